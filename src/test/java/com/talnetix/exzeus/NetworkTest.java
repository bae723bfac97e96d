/*
 * Checks the engine's two network paths, a session with a line-echo server and a file download.
 * The system properties game.server and game.download set the target, the first frame starts the
 * request, and Launcher.await idles the main looper until the result line is logged.
 */
package com.talnetix.exzeus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import gameserver.GameServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	private ActivityController<exzeus> controller;

	@After
	public void close() throws Exception
	{
		// The activity is closed before the properties are cleared, and clearing them keeps the
		// next test from inheriting a server or a download.
		Launcher.close(controller);
		System.clearProperty("game.server");
		System.clearProperty("game.download");
	}

	// The engine asks for the session or the download on the first frame
	private void play() throws InterruptedException
	{
		controller = Launcher.launch();
		Launcher.view(controller.get()).mRenderer.onDrawFrame(null);
	}

	@Test
	public void sessionExchangesWithTheServer() throws Exception
	{
		System.setProperty("game.server", "127.0.0.1");
		// This binds loopback port 8080, the one GameServer.main uses. Closing the socket at the
		// end of the try ends serve's accept loop.
		try (ServerSocket server = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> GameServer.serve(server)).start();
			play();
			// await gives up after ten seconds; "session result 0" reports success.
			assertTrue(Launcher.await("session result 0"));
			assertTrue(Launcher.engineLog().contains("session received its echo"));
		}
	}

	@Test
	public void sessionWithoutServerReportsFailure() throws InterruptedException
	{
		System.setProperty("game.server", "127.0.0.1");
		play();
		// Nothing listens on port 8080, so the session fails and reports result 1.
		assertTrue(Launcher.await("session result 1"));
	}

	@Test
	public void downloadHandsEveryByteToTheEngine() throws Exception
	{
		byte[] served = new byte[300000];
		// A fixed seed makes the 300000 bytes the same on every run.
		new Random(1).nextBytes(served);
		File file = File.createTempFile("served", ".bin");
		Files.write(file.toPath(), served);
		System.setProperty("game.download", file.toURI().toString());
		play();
		// The result line carries the byte count, and the file is then compared byte for byte.
		assertTrue(Launcher.await("download result 0, 300000 bytes"));
		File downloaded = new File(Environment.getExternalStorageDirectory(), "talnetix/exzeus/download");
		assertArrayEquals(served, Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void downloadOfAMissingFileReportsFailure() throws InterruptedException
	{
		// The file is never created, so the download fails with 0 bytes.
		System.setProperty("game.download", new File("missing.bin").toURI().toString());
		play();
		assertTrue(Launcher.await("download result 1, 0 bytes"));
	}
}
