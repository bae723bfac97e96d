package com.talnetix.exzeus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start. Robolectric is the host, and this launcher does the host's part: it grants the
 * install-time permissions, mounts external storage, gives the device an accelerometer, builds the
 * activity to resumed, plays the GL thread, runs the main looper and prints the engine's log and
 * the dialogs that show, then pauses and destroys the activity. Run it with
 * mvn test -Dtest=Launcher (README.md); surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	static ActivityController<exzeus> launch()
	{
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.INTERNET, "com.android.vending.CHECK_LICENSE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(application.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return Robolectric.buildActivity(exzeus.class).setup();
	}

	static DemoGLSurfaceView view(exzeus activity)
	{
		return (DemoGLSurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Plays the GL thread, which gets no surface under Robolectric
	static Thread play(final DemoRenderer renderer, final AtomicBoolean running)
	{
		final DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Thread thread = new Thread(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, screen.widthPixels, screen.heightPixels);
			while (running.get())
			{
				renderer.onDrawFrame(null);
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		thread.start();
		return thread;
	}

	// onPause waits for the GL thread to pause the game, so a GL thread plays while the action runs
	static void playing(DemoRenderer renderer, Callable<?> action) throws Exception
	{
		AtomicBoolean running = new AtomicBoolean(true);
		Thread gl = play(renderer, running);
		action.call();
		running.set(false);
		gl.join();
	}

	static void close(ActivityController<exzeus> controller) throws Exception
	{
		playing(view(controller.get()).mRenderer, () -> controller.pause().stop().destroy());
	}

	static List<String> engineLog()
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			messages.add(item.msg);
		return messages;
	}

	// Runs the main looper until the engine has logged the message, for ten seconds at most
	static boolean await(String message) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (engineLog().contains(message))
				return true;
		}
		return false;
	}

	private int printedLines;
	private int printedDialogs;

	private void print()
	{
		List<String> log = engineLog();
		for (; printedLines < log.size(); printedLines++)
			System.out.println("engine: " + log.get(printedLines));
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; printedDialogs < dialogs.size(); printedDialogs++)
		{
			AlertDialog dialog = (AlertDialog)dialogs.get(printedDialogs);
			StringBuilder buttons = new StringBuilder();
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE })
			{
				Button button = dialog.getButton(which);
				if (button != null && button.getText().length() > 0)
					buttons.append(" [").append(button.getText()).append(']');
			}
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + buttons);
		}
	}

	@Test
	public void start() throws Exception
	{
		ActivityController<exzeus> controller = launch();
		playing(view(controller.get()).mRenderer, () -> {
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
			{
				shadowOf(Looper.getMainLooper()).idle();
				print();
			}
			return controller.pause().stop().destroy();
		});
		print();
	}
}
