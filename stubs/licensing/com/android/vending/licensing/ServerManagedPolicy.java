// Stand-in for the licence library's ServerManagedPolicy (not served by any registry): it keeps the
// licence server's last response in SharedPreferences, obfuscated through the given Obfuscator.
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy
{
	static final int LICENSED = 0x0100;
	static final int NOT_LICENSED = 0x0231;
	private static final String PREFERENCE_LAST_RESPONSE = "lastResponse";

	private final SharedPreferences preferences;
	private final Obfuscator obfuscator;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator)
	{
		preferences = context.getSharedPreferences("com.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE);
		this.obfuscator = obfuscator;
	}

	void processServerResponse(int response)
	{
		preferences.edit().putString(PREFERENCE_LAST_RESPONSE, obfuscator.obfuscate(Integer.toString(response))).commit();
	}

	boolean allowAccess()
	{
		try
		{
			return Integer.parseInt(obfuscator.unobfuscate(preferences.getString(PREFERENCE_LAST_RESPONSE, ""))) == LICENSED;
		}
		catch (ValidationException e)
		{
			return false;
		}
	}
}
