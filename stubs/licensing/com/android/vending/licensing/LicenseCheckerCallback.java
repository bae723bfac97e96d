// Stand-in for the licence library's LicenseCheckerCallback (not served by any registry).
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	// This stand-in raises no application error, so it names none.
	enum ApplicationErrorCode
	{
	}
}
