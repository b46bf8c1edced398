/*
 * Follows one settings round trip. The main screen opens the settings activity for a result, and
 * the test drives two preference dialogs by list position. It then resumes the main screen and
 * checks that the editor uses the new highlight colour. The Define singleton carries the values
 * between the two activities, Define.loadFromPref reloads them after a pause has saved them, and
 * restore clears the singleton after the test.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.belsator.mccal.ep.Define;
import com.belsator.mccal.main.Cb;
import com.belsator.mccal.main.De;
import com.belsator.mccal.main.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void restore() {
		Screen.reset();
	}

	@Test
	public void highlightColourPickedInSettingsShowsOnResumeAndIsKept() {
		ActivityController<McCalActivity> controller = Robolectric.buildActivity(McCalActivity.class).setup();
		McCalActivity main = controller.get();
		shadowOf(main).clickMenuItem(R.id.action_main_settings);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Define.REQ_SETTING_ACTIVITY, started.requestCode);
		// Pausing and stopping the main screen matches it being in the background while settings
		// run, so that restart().resume() later brings it back.
		controller.pause().stop();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The count check guards the list positions 0 and 4 used below.
		assertEquals(8, settings.getPreferenceScreen().getPreferenceCount());
		De highlight = (De) settings.getPreferenceScreen().getPreference(4);
		// Clicking list position 4 opens that preference's dialog.
		settings.getListView().performItemClick(null, 4, 0);
		AlertDialog dialog = (AlertDialog) highlight.getDialog();
		SeekBar red = (SeekBar) dialog.findViewById(R.id.seekBarRed);
		// The expected colour keeps every channel except red, which becomes 10: the mask clears
		// bits 16 to 23 and 10 << 16 fills them, so for example 0xff112233 becomes 0xff0a2233.
		int expected = (Define.getInstance().editorHighliteColor & 0xff00ffff) | (10 << 16);
		red.setProgress(10);
		// setProgress does not fire onStopTrackingTouch, so the callback that a user's drag would
		// end with is called by hand.
		shadowOf(red).getOnSeekBarChangeListener().onStopTrackingTouch(red);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Opened again and cancelled, a dialog keeps what was confirmed before.
		settings.getListView().performItemClick(null, 4, 0);
		((AlertDialog) highlight.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expected, Define.getInstance().editorHighliteColor);
		Cb angle = (Cb) settings.getPreferenceScreen().getPreference(0);
		// Position 0 holds the angle preference: checking radio1a and confirming sets radians, and
		// a reopened dialog that is then cancelled leaves that value.
		settings.getListView().performItemClick(null, 0, 0);
		((RadioButton) angle.getDialog().findViewById(R.id.radio1a)).setChecked(true);
		((AlertDialog) angle.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settings.getListView().performItemClick(null, 0, 0);
		((AlertDialog) angle.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Define.MODE_ANGLE_RADIAN, Define.getInstance()._modeAngle);
		// Settings are finished before the main screen is restarted.
		settings.finish();

		controller.restart().resume();
		// After resume, the editor's highlight colour must be the confirmed one.
		assertEquals(expected, ((EditText) main.findViewById(R.id.editMain)).getHighlightColor());

		// Pausing saves the settings; loading them again restores the highlight and keeps the
		// background colour.
		controller.pause();
		int back = Define.getInstance().editorBackColor;
		// reset drops the in-memory singleton, so loadFromPref reads only what the pause saved.
		Screen.reset();
		Define.loadFromPref(main);
		assertEquals(expected, Define.getInstance().editorHighliteColor);
		// The background colour, which was never edited, must come back unchanged.
		assertEquals(back, Define.getInstance().editorBackColor);
	}
}
