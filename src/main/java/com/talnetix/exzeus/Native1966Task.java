/*
 * Posts the native1966 hook from the UI thread, then tears down the activity's license checker and
 * clears its field.
 */
package com.talnetix.exzeus;

class Native1966Task implements Runnable
{
	final exzeus owner;

	Native1966Task(exzeus activity)
	{
		owner = activity;
	}

	/**
	 * Runs after the license check ends; mChecker is nulled so onDestroy does not tear the same
	 * checker down a second time.
	 */
	public void run()
	{
		exzeus.native1966();
		owner.mChecker.onDestroy();
		owner.mChecker = null;
	}
}
