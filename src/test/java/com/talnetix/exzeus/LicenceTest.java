/*
 * Drives the licence agreement and the licence check through their dialogs. The licence checker in
 * use stores NOT_LICENSED on every check, so each launch logs "unlicensed" and the engine asks for
 * the unlicensed dialog on a later frame. Helpers click buttons on the newest alert dialog and
 * idle the main looper, so the listeners' effects are in place before each assertion. Each test
 * leaves its controller in the field for the @After close, which pauses and destroys the activity
 * while a GL thread plays.
 */
package com.talnetix.exzeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.ValidationException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
	private ActivityController<exzeus> controller;

	@After
	public void close() throws Exception
	{
		Launcher.close(controller);
	}

	/**
	 * Returns the dialog that was clicked, so a caller can still read its title after the click
	 * has dismissed it.
	 */
	private static AlertDialog click(int which)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Work the listener posts to the main thread only runs once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	// The engine asks for the unlicensed dialog on the next frame
	private AlertDialog unlicensedDialog()
	{
		// The frame is drawn on the test thread, and the dialog it requests is shown only after
		// the main looper is idled.
		Launcher.view(controller.get()).mRenderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title shows that the newest dialog is the unlicensed one and not the
		// agreement.
		assertEquals("Application not licensed", shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void eulaAcceptedIsStoredAndReachesTheEngine() throws Exception
	{
		controller = Launcher.launch();
		assertTrue(Launcher.engineLog().get(0).contains(" eula=0 "));
		// In eula.show the positive button stores eula.accepted and calls onEulaAgreedTo, which
		// leads to the "eula accepted" log line.
		assertEquals("License agreement", shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getTitle());
		assertTrue(Launcher.engineLog().contains("eula accepted"));
		// The first activity is closed here; the @After closes the second one.
		Launcher.close(controller);

		// Shown dialogs accumulate over the whole test, so the count before the relaunch is the
		// baseline.
		int dialogs = ShadowDialog.getShownDialogs().size();
		controller = Launcher.launch();
		// The second launch's init line follows the "close" that the first activity logged on
		// destroy. Its eula=1 comes from the preference kept from the first launch within this
		// test.
		assertTrue(Launcher.engineLog().get(Launcher.engineLog().lastIndexOf("close") + 1).contains(" eula=1 "));
		// An unchanged count means the agreement was not shown again.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void eulaRefusedFinishes()
	{
		controller = Launcher.launch();
		// The negative button runs activity.finish.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void refusedLicenceShowsTheDialogAndBuyOpensTheMarket() throws ValidationException
	{
		controller = Launcher.launch();
		exzeus activity = controller.get();
		// The licence check runs during launch, and its refusal leads to the dontAllow path.
		assertTrue(Launcher.engineLog().contains("unlicensed"));
		assertNull(activity.mChecker);
		String stored = activity.getSharedPreferences("com.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE)
			.getString("lastResponse", null);
		// 0x0231 is ServerManagedPolicy.NOT_LICENSED, which processServerResponse stores as its
		// decimal string.
		assertEquals(Integer.toString(0x0231), new Base64Obfuscator().unobfuscate(stored));

		AlertDialog dialog = unlicensedDialog();
		assertEquals("This application is not licensed. Please buy it from the Android Market.", shadowOf(dialog).getMessage());
		assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The positive button is the buy choice: it starts the market view and finishes the
		// activity.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=com.talnetix.exzeus", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void retryChecksAgainAndQuitFinishes()
	{
		controller = Launcher.launch();
		unlicensedDialog();
		// The neutral button retries the check; because the checker refuses again, "licence retry"
		// is followed straight away by "unlicensed".
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("licence retry", Launcher.engineLog().get(Launcher.engineLog().size() - 2));
		assertEquals("unlicensed", Launcher.engineLog().get(Launcher.engineLog().size() - 1));
		assertFalse(controller.get().isFinishing());

		// A further frame brings up a new unlicensed dialog, which shows that the retry asked for
		// one again.
		unlicensedDialog();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void allowAndApplicationErrorReachNative1966()
	{
		controller = Launcher.launch();
		exzeus activity = controller.get();
		for (Runnable callback : new Runnable[] { activity::allow, () -> activity.applicationError(null) })
		{
			// A new checker each round makes the null check prove that each callback cleared it
			// itself.
			activity.mChecker = new LicenseChecker(activity, new ServerManagedPolicy(activity, new Base64Obfuscator()), "");
			callback.run();
			// allow and applicationError(null) must both end in the same "licensed" line.
			assertEquals("licensed", Launcher.engineLog().get(Launcher.engineLog().size() - 1));
			assertNull(activity.mChecker);
		}
	}

	@Test
	public void obfuscatorRoundTripsAndRejectsBadText() throws ValidationException
	{
		controller = Launcher.launch();
		Base64Obfuscator obfuscator = new Base64Obfuscator();
		// One short text and one longer than 32 characters, each of which must come back
		// unchanged.
		for (String text : new String[] { "561", "a text that is longer than thirty-two characters" })
			assertEquals(text, obfuscator.unobfuscate(obfuscator.obfuscate(text)));

		String obfuscated = obfuscator.obfuscate("561");
		// One case cuts the text to 17 characters; the other swaps the character at index 10
		// between '0' and '1'. Each must fail with its own message.
		String[][] cases = {
			{ obfuscated.substring(0, 17), "illegal string size" },
			{ obfuscated.substring(0, 10) + (obfuscated.charAt(10) == '0' ? '1' : '0') + obfuscated.substring(11), "Checksum mismatch" } };
		for (String[] bad : cases)
		{
			try
			{
				obfuscator.unobfuscate(bad[0]);
				// fail throws an AssertionError, which the catch below does not stop, so a text
				// that is accepted fails the test with the expected message.
				fail(bad[1]);
			}
			catch (ValidationException e)
			{
				assertEquals(bad[1], e.getMessage());
			}
		}
	}
}
