/*
 * Checks what a running game does: frames, sound, pause and resume, touches, tilt, the back key
 * and the choice of surface size. Frames are drawn directly on the renderer from the test thread,
 * and engine effects are checked through the log and the renderer's static flags. Sound is
 * observed through a ShadowAudioTrack listener, or through a replacement shadow whose every write
 * fails. Lifecycle steps that wait on the GL thread go through Launcher.playing.
 */
package com.talnetix.exzeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PlayTest
{
	private ActivityController<exzeus> controller;

	@After
	public void close() throws Exception
	{
		// The first test closes its own controller and sets it to null, so it is not closed twice.
		if (controller != null)
			Launcher.close(controller);
	}

	private DemoRenderer launch()
	{
		controller = Launcher.launch();
		return Launcher.view(controller.get()).mRenderer;
	}

	private static void awaitSound(List<byte[]> played) throws InterruptedException
	{
		// Waits up to five seconds for played data; if none comes, get(0) throws and the test
		// fails.
		for (long end = System.currentTimeMillis() + 5000; played.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
			;
		byte[] samples = played.get(0);
		// Data that is only zeros does not count as sound.
		assertTrue(samples.length > 0 && !Arrays.equals(samples, new byte[samples.length]));
	}

	@Test
	public void framesStreamSoundAndPauseResumeAndDestroy() throws Exception
	{
		// The list is synchronized because the test thread polls it while track writes add to it.
		List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		DemoRenderer renderer = launch();
		exzeus activity = controller.get();
		// Both flags are cleared first, so the assertions prove that the first frame sets them.
		DemoRenderer.Is60Hz = false;
		activity.ExitOnBack = false;
		renderer.onDrawFrame(null);
		assertFalse(DemoRenderer.GamePaused);
		assertTrue(DemoRenderer.Is60Hz);
		assertTrue(activity.ExitOnBack);
		awaitSound(played);

		// Pausing waits for the GL thread, so a GL thread must play during the pause or it would
		// block.
		Launcher.playing(renderer, controller::pause);
		assertTrue(DemoRenderer.GamePaused);
		assertFalse(DemoRenderer.SoundRunning);
		assertTrue(Launcher.engineLog().contains("quit"));

		controller.resume();
		renderer.onDrawFrame(null);
		assertFalse(DemoRenderer.GamePaused);
		// Old buffers are dropped, so awaitSound sees only sound played after the resume.
		played.clear();
		awaitSound(played);

		// A checker is set so the close can prove that destroy clears it.
		activity.mChecker = new LicenseChecker(activity, new ServerManagedPolicy(activity, new Base64Obfuscator()), "");
		Launcher.close(controller);
		// Null makes the @After skip a second close.
		controller = null;
		assertEquals("close", Launcher.engineLog().get(Launcher.engineLog().size() - 1));
		assertNull(activity.mChecker);
	}

	// The device is lost: every write is refused with ERROR_DEAD_OBJECT
	@Implements(AudioTrack.class)
	public static class LostTrack extends ShadowAudioTrack
	{
		/**
		 * Static and atomic, since the test thread reads the count while track writes increase it.
		 */
		static final AtomicInteger writes = new AtomicInteger();

		@Implementation
		protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking)
		{
			writes.incrementAndGet();
			return AudioTrack.ERROR_DEAD_OBJECT;
		}
	}

	@Test
	@Config(shadows = LostTrack.class)
	public void soundGoesOnFillingWhenTheTrackRefusesWrites() throws Exception
	{
		launch().onDrawFrame(null);
		// The wait ends at 100 writes or after two seconds; reaching 100 shows that sound writing
		// goes on after each refused write.
		for (long end = System.currentTimeMillis() + 2000; LostTrack.writes.get() < 100 && System.currentTimeMillis() < end; Thread.sleep(20))
			;
		assertTrue(LostTrack.writes.get() >= 100);
	}

	@Test
	public void touchesReachTheEngineThroughTheMultiPointerPath()
	{
		DemoGLSurfaceView view = Launcher.view(launch().master);
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[0].id = 0;
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 10;
		coords[0].y = 20;
		coords[1].x = 30;
		coords[1].y = 40;
		// The pointer index 1 is shifted into the action, so the pointer actions apply to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN | second,
			MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP })
		{
			// Only the pointer actions (masked value ACTION_POINTER_DOWN or above) carry both
			// pointers; DOWN, MOVE, CANCEL and UP carry the first finger alone.
			int count = (action & MotionEvent.ACTION_MASK) >= MotionEvent.ACTION_POINTER_DOWN ? 2 : 1;
			view.onTouchEvent(MotionEvent.obtain(t, t, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The first finger has lifted and the second, id 1, moves alone at index 0
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pointers[1] },
			new MotionEvent.PointerCoords[] { coords[1] }, 0, 0, 1, 1, 0, 0, 0, 0));
		assertTrue(Launcher.engineLog().contains("multitouch"));
		// Seven events give six touch lines: the third field is 0 for a press, 1 for a lift and 2
		// for a move. The second finger reports its own coordinates (30 40), both on its pointer
		// actions and on its lone move at index 0.
		assertEquals(Arrays.asList("touch 10 20 0", "touch 10 20 2", "touch 30 40 0", "touch 30 40 1", "touch 10 20 1", "touch 30 40 2"),
			Launcher.engineLog().stream().filter(m -> m.startsWith("touch")).collect(Collectors.toList()));
	}

	@Test
	public void tiltIsFilteredIntoTheRender()
	{
		DemoRenderer renderer = launch();
		ShadowSensorManager sensors = shadowOf(controller.get().getSystemService(SensorManager.class));
		Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		// The same reading is sent twice, so the value the render logs is a filtered one, not the
		// raw vector.
		for (int i = 0; i < 2; i++)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 9.81f, 0, -9.81f }).setTimestamp(i).build());
		renderer.onDrawFrame(null);
		assertTrue(Launcher.engineLog().contains("tilt 0.750 0.000 -0.750"));
	}

	@Test
	public void backKeyReachesTheNextFrameOnceAndExitsWhenAsked()
	{
		DemoRenderer renderer = launch();
		exzeus activity = controller.get();
		// With ExitOnBack false, a back press is handed to the engine instead of finishing the
		// activity.
		activity.ExitOnBack = false;
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// onKeyUp also claims the search key, returning true.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)));
		assertFalse(activity.isFinishing());
		renderer.onDrawFrame(null);
		// Two frames but one "back pressed" line: the press is used up by the first frame.
		renderer.onDrawFrame(null);
		assertEquals(1, Launcher.engineLog().stream().filter("back pressed"::equals).count());

		// The frames have set ExitOnBack back to true, so this press finishes the activity.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenTypeFixesTheSurfaceWhenTheScreenIsLargeEnough()
	{
		exzeus activity = launch().master;
		List<String> fixed = new ArrayList<>();
		// The proxy holder records each setFixedSize call as "widthxheight" and does nothing for
		// other calls.
		SurfaceHolder holder = (SurfaceHolder)Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
			(proxy, method, args) -> {
				if (method.getName().equals("setFixedSize"))
					fixed.add(args[0] + "x" + args[1]);
				return null;
			});
		// Each row is a screen type, a width and a height. The five views call setFixedSize only
		// twice between them.
		for (int[] screen : new int[][] { { 0, 800, 480 }, { 0, 532, 480 }, { 1, 800, 480 }, { 2, 800, 480 }, { 2, 800, 319 } })
			new DemoGLSurfaceView(activity, activity, screen[0], screen[1], screen[2])
			{
				@Override
				public SurfaceHolder getHolder()
				{
					// The view's constructor reaches the holder through getHolder, so its calls go
					// to the proxy.
					return holder;
				}
			};
		assertEquals(Arrays.asList("533x320", "480x320"), fixed);
		// The 319-high screen is still reported to the engine.
		assertTrue(Launcher.engineLog().contains("screen 800x319"));
	}
}
