/*
 * Boots the activity under Robolectric through Launcher and checks the first state it reaches:
 * resumed, with its GL view shown, its document folder created and the engine's start-up lines
 * logged.
 */
package com.talnetix.exzeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	private ActivityController<exzeus> controller;

	@After
	public void close() throws Exception
	{
		Launcher.close(controller);
	}

	@Test
	public void launchesToResumedWithTheEngineAndShowsTheGlView()
	{
		controller = Launcher.launch();
		exzeus activity = controller.get();
		assertTrue(activity.isResumed());
		assertTrue(Launcher.view(activity).isShown());
		File doc = new File(Environment.getExternalStorageDirectory(), "talnetix/exzeus");
		assertTrue(doc.isDirectory());
		// The init line must be the very first engine line, so it is matched by index 0. eula=0
		// holds because Robolectric starts each test with empty preferences, so eula.show finds no
		// stored acceptance.
		assertEquals("init doc=" + doc + " id=000000000000000 mounted=1 eula=0 sdk=35 install.scr=27 reflet1.scr=13 reflet2.scr=29",
			Launcher.engineLog().get(0));
		// The screen line has no fixed position, so any log line may match it.
		assertTrue(Launcher.engineLog().contains("screen 320x470"));
	}
}
