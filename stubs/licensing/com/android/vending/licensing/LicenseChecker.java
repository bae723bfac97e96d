// Stand-in for the licence library's LicenseChecker (not served by any registry). Its licence
// server always refuses: every check stores NOT_LICENSED in the policy, which then denies access.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	private final ServerManagedPolicy policy;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
		this.policy = policy;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback)
	{
		policy.processServerResponse(ServerManagedPolicy.NOT_LICENSED);
		if (policy.allowAccess())
			callback.allow();
		else
			callback.dontAllow();
	}

	public synchronized void onDestroy()
	{
	}
}
