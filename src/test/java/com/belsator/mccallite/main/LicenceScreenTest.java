/*
 * Checks that the activity Sf, started with an optional int extra named "code", shows a dialog
 * whose title depends on that code. It also checks that pressing the dialog's positive button
 * finishes the activity and launches a different follow-up in each case. pressPositive runs one
 * start-and-press round, and quitRetryAndBuy runs three rounds and inspects what each one started.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.belsator.mccal.main.Sf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceScreenTest {
	/** Starts the screen with the code (none when null) and presses the dialog's first button. */
	private static Sf pressPositive(Integer code, int title) {
		Intent intent = new Intent();
		if (code != null) {
			intent.putExtra("code", code.intValue());
		}
		// setup() runs create, start and resume, so the dialog is already showing when the latest
		// one is fetched.
		Sf sf = Robolectric.buildActivity(Sf.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sf.getString(title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicks and finish() post their work, so the main looper is idled before isFinishing and
		// the started intents are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sf.isFinishing());
		return sf;
	}

	@Test
	public void quitRetryAndBuy() {
		Sf quit = pressPositive(3, R.string.license_error_dialog_title);
		// With code 3 the press only finishes the screen, and no activity is started.
		assertNull(shadowOf(quit).getNextStartedActivity());

		Sf retry = pressPositive(1, R.string.unlicensed_dialog_title);
		assertEquals(McCalActivity.class.getName(), shadowOf(retry).getNextStartedActivity().getComponent().getClassName());

		// Without the extra, the unlicensed title appears and the press starts an ACTION_VIEW
		// intent for the store page.
		Sf buy = pressPositive(null, R.string.unlicensed_dialog_title);
		Intent market = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("http://market.android.com/details?id=com.belsator.mccallite.main"), market.getData());
	}
}
