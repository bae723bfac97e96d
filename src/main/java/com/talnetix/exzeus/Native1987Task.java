/*
 * Posts the native1987 hook from the UI thread, then tears down the activity's license checker and
 * clears its field.
 */
package com.talnetix.exzeus;

class Native1987Task implements Runnable
{
	final exzeus owner;

	Native1987Task(exzeus activity)
	{
		owner = activity;
	}

	/**
	 * Runs after a refused license check; the checker is released here and its field is nulled, so
	 * onDestroy skips it later.
	 */
	public void run()
	{
		exzeus.native1987();
		owner.mChecker.onDestroy();
		owner.mChecker = null;
	}
}
