package com.talnetix.exzeus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The end-user licence agreement. It shows once; accepting it is stored in the preferences, so
 * later launches skip it.
 */
class eula
{
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	interface OnEulaAgreedTo
	{
		void onEulaAgreedTo();
	}

	// Returns 1 when the agreement was accepted before, else shows it and returns 0
	static int show(final Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
			return 1;

		new AlertDialog.Builder(activity)
			.setTitle(R.string.eula_title)
			.setMessage(R.string.eula_body)
			.setCancelable(false)
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
					((OnEulaAgreedTo)activity).onEulaAgreedTo();
				}})
			.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}})
			.show();
		return 0;
	}
}
