/*
 * Exercises the main calculator screen through its own views. Keys edit the line in editMain, Eval
 * runs it and the test waits for the result marker, and dialogs shown by the fragment tagged
 * McCalDialogFragment insert items or set modes. Menu items and some keys start other activities
 * for results, and the layout dialog recreates the activity with different key pad fragments. Each
 * test sets a display mode on the Define singleton before starting, and restoreSettings resets it
 * afterwards so modes and variables do not leak between tests. Helpers idle the main looper
 * because clicks and dialogs post their work instead of running it at once.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.TransformationMethod;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;

import com.belsator.mccal.ep.Define;
import com.belsator.mccal.fv.FunctionViewerActivity;
import com.belsator.mccal.main.HelpActivity;
import com.belsator.mccal.main.LoggingActivity;
import com.belsator.mccal.mvx.M;

import java.util.ArrayList;
import java.util.List;

/** The main screen's jobs, each through the views of McCalActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * BOX is the placeholder a function key puts in each empty argument slot, and RESULT is the
	 * prefix the screen writes before every result.
	 */
	private static final String BOX = "\u25a0", RESULT = "\u25b6 ";

	/**
	 * Written by the lifecycle callback registered in chooseLayout, and read back as the activity
	 * that recreate() built.
	 */
	private McCalActivity created;

	@After
	public void restoreSettings() {
		// Define keeps its settings in a static instance, so without this reset a mode set by
		// start() would carry into the next test.
		Screen.reset();
	}

	private static McCalActivity start(int mode) {
		// The mode is set before the activity is built, so it is already in place when the screen
		// creates its pads.
		Define.getInstance()._display_mode = mode;
		return Screen.start();
	}

	private static EditText edit(Activity a) {
		return (EditText) a.findViewById(R.id.editMain);
	}

	/** Stands in for the soft keyboard, which the keys open for letters. */
	private static void type(McCalActivity a, String s) {
		edit(a).setText(s);
		// Placing the cursor at the end makes the next key act after the typed text.
		edit(a).setSelection(s.length());
	}

	private static AlertDialog dialog(McCalActivity a) {
		// A DialogFragment is shown through a fragment transaction that commits on a later loop
		// turn, hence the idle. The method returns null when no such fragment exists, and
		// functionDialogsInsertTheChosenItem relies on that to check that a dialog has closed.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag("McCalDialogFragment");
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	private static void ok(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> pads(McCalActivity a) {
		List<String> names = new ArrayList<String>();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// getFragments() can hold null slots, so they are skipped.
			if (f != null) names.add(f.getClass().getSimpleName());
		}
		return names;
	}

	/** Picks a display mode in dialog 9 and returns the screen that recreate() builds. */
	private McCalActivity chooseLayout(McCalActivity a, int mode) {
		created = null;
		// recreate() builds a new activity object the test cannot otherwise reach, so a lifecycle
		// callback captures it when it is created. Each call registers one more callback, and all
		// of them write the same field.
		a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity x, Bundle b) { created = (McCalActivity) x; }
			public void onActivityStarted(Activity x) {}
			public void onActivityResumed(Activity x) {}
			public void onActivityPaused(Activity x) {}
			public void onActivityStopped(Activity x) {}
			public void onActivitySaveInstanceState(Activity x, Bundle b) {}
			public void onActivityDestroyed(Activity x) {}
		});
		shadowOf(a).clickMenuItem(R.id.action_main_layout);
		AlertDialog d = dialog(a);
		assertEquals(a.getString(R.string.dlg_layout_title), shadowOf(d).getTitle().toString());
		// The test passes the mode constant as the list position in the layout dialog.
		shadowOf(d).clickOnItem(mode);
		shadowOf(Looper.getMainLooper()).idle();
		// The old screen being destroyed shows that the choice caused a recreation.
		assertTrue(a.isDestroyed());
		return created;
	}

	/** Clears the line and evaluates digit+digit with the screen's own keys. */
	private static void assertEvaluates(McCalActivity a, int digitKey, String digit, String sum)
			throws InterruptedException {
		// Clearing first keeps the editor text to this one sum, so for digit 1 the line becomes
		// 1+1 and the wait ends on the marker followed by 2.
		Screen.press(a, R.id.buttonClear, digitKey, R.id.buttonPlus, digitKey, R.id.buttonEval);
		assertEquals(digit + "+" + digit + "\n" + RESULT + sum, Screen.waitFor(a, RESULT + sum));
	}

	@Test
	public void keysInsertAndEditTheLine() {
		McCalActivity a = start(Define.Display_classic);
		// sin inserts #sin( followed by BOX and ), and selects the box: the selection 5..6 covers
		// the single character right after the five characters of #sin(.
		Screen.press(a, R.id.buttonSin);
		assertEquals("#sin(" + BOX + ")", Screen.text(a));
		assertEquals(5, edit(a).getSelectionStart());
		assertEquals(6, edit(a).getSelectionEnd());
		// A key pressed while the box is selected replaces it, giving #sin(3).
		Screen.press(a, R.id.buttonThree);
		assertEquals("#sin(3)", Screen.text(a));
		// Shift gives the second code once.
		Screen.press(a, R.id.buttonClear, R.id.buttonShift, R.id.buttonSin, R.id.buttonCos);
		assertEquals("#asin(#cos(" + BOX + "))", Screen.text(a));
		// The Shift label has returned to its normal text after a single shifted key.
		assertEquals(a.getString(R.string.key_shift), ((Button) a.findViewById(R.id.buttonShift)).getText());
		// Hyp moves sin/cos/tan and their inverses to the hyperbolic functions.
		Screen.press(a, R.id.buttonClear, R.id.buttonHyp, R.id.buttonCos, R.id.buttonHyp, R.id.buttonShift,
				R.id.buttonTan);
		// Hyp turns cos into cosh, and a second Hyp together with Shift turns tan into atanh,
		// nested inside the cosh already inserted.
		assertEquals("#cosh(#atanh(" + BOX + "))", Screen.text(a));
		// The cursor strip and the second pager page.
		Screen.press(a, R.id.buttonClear, R.id.buttonOne, R.id.buttonPlus, R.id.buttonTwo, R.id.buttonMovLeft,
				R.id.buttonBS);
		assertEquals("12", Screen.text(a));
		Screen.press(a, R.id.buttonShift, R.id.buttonMovLeft, R.id.buttonPrint, R.id.buttonShift,
				R.id.buttonMovRight, R.id.buttonEQ, R.id.buttonParenStart);
		// The result shows that shifted left goes to the start of the line, where Print is
		// inserted, and that shifted right returns to the end, before == and ( are added.
		assertEquals("Print 12==(", Screen.text(a));
		// Jump selects the next box.
		Screen.press(a, R.id.buttonClear, R.id.buttonFrac, R.id.buttonOne, R.id.buttonJumpCursor, R.id.buttonTwo);
		// Frac inserts two boxes with the first one selected. 1 fills the first box, Jump selects
		// the second, and 2 fills it.
		assertEquals("#frac(1,2)", Screen.text(a));
		// With a box selected, as a function key leaves it, Jump selects the next one.
		Screen.press(a, R.id.buttonClear, R.id.buttonFrac, R.id.buttonJumpCursor, R.id.buttonTwo);
		// Jump is pressed while the first box is still selected, so 2 fills the second slot and
		// the first still shows BOX.
		assertEquals("#frac(" + BOX + ",2)", Screen.text(a));
		Screen.press(a, R.id.buttonClear);
		assertEquals("", Screen.text(a));
	}

	@Test
	public void evalShowsResultsAnswersAndErrors() throws Exception {
		McCalActivity a = start(Define.Display_classic);
		String[] errors = a.getResources().getStringArray(R.array.errorString);
		Screen.press(a, R.id.buttonOne, R.id.buttonPlus, R.id.buttonTwo, R.id.buttonEval);
		Screen.waitFor(a, RESULT + "3");
		Screen.press(a, R.id.buttonMultiply, R.id.buttonTwo, R.id.buttonEval);
		// A line starting with an operator works on the previous answer: the earlier 3 times 2
		// gives 6.
		assertEquals("*2\n" + RESULT + "6", Screen.waitFor(a, RESULT));
		Screen.press(a, R.id.buttonOne, R.id.buttonDivide, R.id.buttonZero, R.id.buttonEval);
		// Division by zero shows "Error: " followed by entry 16 of the errorString array.
		assertEquals("1/0\n" + RESULT + "Error: " + errors[16], Screen.waitFor(a, RESULT));
		type(a, "#foo(1)");
		Screen.press(a, R.id.buttonEval);
		// An unknown function name gives entry 8 of the same array.
		assertEquals("#foo(1)\n" + RESULT + "Error: " + errors[8], Screen.waitFor(a, RESULT));
		// An empty line leaves the evaluation thread running.
		Screen.press(a, R.id.buttonClear, R.id.buttonEval);
		Screen.waitFor(a, RESULT);
		Screen.press(a, R.id.buttonFour, R.id.buttonEval);
		assertEquals("4\n" + RESULT + "4", Screen.waitFor(a, RESULT));
	}

	@Test
	public void typingDrawsTheFormula() {
		McCalActivity a = start(Define.Display_classic);
		Screen.press(a, R.id.buttonOne, R.id.buttonDivide, R.id.buttonTwo);
		// The view is drawn onto a fresh bitmap canvas so that ShadowCanvas records the text
		// calls. For 1/2, only the two digits are drawn as text, numerator first.
		ShadowCanvas drawn = draw(a);
		assertEquals(2, drawn.getTextHistoryCount());
		assertEquals("1", drawn.getDrawnTextEvent(0).text);
		assertEquals("2", drawn.getDrawnTextEvent(1).text);
		Screen.press(a, R.id.buttonClear);
		// After Clear, no text is drawn at all.
		assertEquals(0, draw(a).getTextHistoryCount());
	}

	private static ShadowCanvas draw(McCalActivity a) {
		View view = a.findViewById(R.id.mathView);
		// The bitmap uses the view's current laid-out width and height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	@Test
	public void printInputAndLoopTalkToTheRunningLine() throws Exception {
		McCalActivity a = start(Define.Display_classic);
		Screen.press(a, R.id.buttonPrint, R.id.buttonFive, R.id.buttonEval);
		// Print echoes its value on its own line, after a space and a marker character, before the
		// result line.
		assertEquals("Print 5\n \u25bd5\n" + RESULT + "5", Screen.waitFor(a, RESULT));
		// #input shows its prompt and evaluates the answer typed after it.
		Screen.press(a, R.id.buttonInput, R.id.buttonSeven, R.id.buttonEval);
		// The prompt is the argument followed by " ? ", and seeing it means the line is paused for
		// input.
		Screen.waitFor(a, "7 ? ");
		Screen.press(a, R.id.buttonTwo, R.id.buttonPlus, R.id.buttonThree, R.id.buttonEval);
		// The answer is typed onto the prompt line and evaluated, and its value, 5, becomes the
		// result of the #input line.
		assertEquals("#input(\"7\")\n7 ? 2+3\n" + RESULT + "5", Screen.waitFor(a, RESULT + "5"));
		// #loop asks to continue: Eval (shown as Cont) continues, Break ends with the count.
		Button eval = (Button) a.findViewById(R.id.buttonEval);
		View breakKey = a.findViewById(R.id.buttonInfiBreak);
		Screen.press(a, R.id.buttonLoopFunc, R.id.buttonNine, R.id.buttonEval);
		// Each pause shows in brackets how many passes have run.
		Screen.waitFor(a, "Continue (1) ? ");
		assertEquals(a.getString(R.string.key_cont), eval.getText().toString());
		assertTrue(breakKey.isEnabled());
		Screen.press(a, R.id.buttonEval);
		Screen.waitFor(a, "Continue (2) ? ");
		Screen.press(a, R.id.buttonInfiBreak);
		// Break stops at the second pause, and the result is the count reached, 2; the keys then
		// return to their idle state.
		assertTrue(Screen.waitFor(a, "? \n" + RESULT).endsWith("Continue (2) ? \n" + RESULT + "2"));
		assertEquals(a.getString(R.string.key_eval), eval.getText().toString());
		assertFalse(breakKey.isEnabled());
		// Cancel ends it with an error.
		Screen.press(a, R.id.buttonLoopFunc, R.id.buttonNine, R.id.buttonEval);
		Screen.waitFor(a, "Continue (1) ? ");
		Screen.press(a, R.id.buttonInfiCancel);
		// Cancel gives entry 40 of errorString, and the Eval key's label is restored.
		String cancelled = a.getResources().getStringArray(R.array.errorString)[40];
		assertTrue(Screen.waitFor(a, "Error").endsWith(RESULT + "Error: " + cancelled));
		assertEquals(a.getString(R.string.key_eval), eval.getText().toString());
	}

	@Test
	public void historyKeysRecallAndListEarlierLines() throws Exception {
		McCalActivity a = start(Define.Display_MiddleSize);
		assertEvaluates(a, R.id.buttonOne, "1", "2");
		assertEvaluates(a, R.id.buttonTwo, "2", "4");
		// Each Hist press goes one line further back and wraps after the oldest line: 2+2, then
		// 1+1, then 2+2 again.
		Screen.press(a, R.id.buttonHist);
		assertEquals("2+2", Screen.text(a));
		Screen.press(a, R.id.buttonHist);
		assertEquals("1+1", Screen.text(a));
		Screen.press(a, R.id.buttonHist);
		assertEquals("2+2", Screen.text(a));
		Screen.press(a, R.id.buttonClear, R.id.buttonShift, R.id.buttonHist);
		// Shifted Hist lists every line oldest first, each with a negative index and on its own
		// line.
		assertEquals("-2: 1+1\n-1: 2+2\n", Screen.text(a));
	}

	// The dialogs that insert their chosen item
	@Test
	public void functionDialogsInsertTheChosenItem() {
		McCalActivity a = start(Define.Display_classic);
		int[] keys = {R.id.buttonImag, R.id.buttonAlpha, R.id.buttonPlus, R.id.buttonFour, R.id.buttonFive};
		// items[i] is the list position clicked in the dialog opened by Shift and keys[i], and
		// inserted[i] is the expected line; for example, Shift and Plus with item 0 give #max with
		// two boxes.
		int[] items = {0, 1, 0, 0, 0};
		String[] inserted = {"#re(" + BOX + ")", ",", "#max(" + BOX + "," + BOX + ")", "#hex(" + BOX + ")",
				"#mxInv(" + BOX + ")"};
		for (int i = 0; i < keys.length; i++) {
			Screen.press(a, R.id.buttonClear, R.id.buttonShift, keys[i]);
			shadowOf(dialog(a)).clickOnItem(items[i]);
			assertEquals(inserted[i], Screen.text(a));
			// Picking an item also closes the dialog, so no dialog fragment is left.
			assertNull(dialog(a));
		}
	}

	// Angle mode, number format and decimal places
	@Test
	public void angleAndFormatDialogsSetTheModes() throws Exception {
		McCalActivity a = start(Define.Display_classic);
		// cos(pi) comes out as -1 only in radians (in degrees it would be about 0.998), so item 1
		// of this first dialog must select radians.
		Screen.press(a, R.id.buttonShift, R.id.buttonJumpCursor);
		AlertDialog d = dialog(a);
		shadowOf(d).clickOnItem(1);
		ok(d, AlertDialog.BUTTON_POSITIVE);
		Screen.press(a, R.id.buttonShift, R.id.buttonHist);
		d = dialog(a);
		shadowOf(d).clickOnItem(2);
		((SeekBar) d.findViewById(R.id.seekBarPlaces)).setProgress(3);
		ok(d, AlertDialog.BUTTON_POSITIVE);
		Screen.press(a, R.id.buttonCos, R.id.buttonPI, R.id.buttonEval);
		assertEquals("#cos(#pi())\n" + RESULT + "-1.000", Screen.waitFor(a, RESULT));
	}

	// Help page (1) and clearing the variables (6), both from the menu as well
	@Test
	public void helpAndClearVariableDialogs() throws Exception {
		McCalActivity a = start(Define.Display_classic);
		shadowOf(a).clickMenuItem(R.id.action_main_quickhelp);
		AlertDialog d = dialog(a);
		// The help dialog holds a WebView somewhere in its view tree, and find() searches the tree
		// for it.
		WebView page = find(d.getWindow().getDecorView(), WebView.class);
		String url = a.getString(R.string.webview_url_help);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// The asset named by the last path segment of the URL is opened; AssetManager.open throws
		// if that asset does not exist.
		a.getAssets().open(url.substring(url.lastIndexOf('/') + 1)).close();
		ok(d, AlertDialog.BUTTON_POSITIVE);
		// Gives a the value 3, so that clearing the variables afterwards has an effect to show.
		type(a, "3\u21d2a");
		Screen.press(a, R.id.buttonEval);
		Screen.waitFor(a, RESULT);
		shadowOf(a).clickMenuItem(R.id.action_main_clearvar);
		ok(dialog(a), AlertDialog.BUTTON_POSITIVE);
		type(a, "a");
		Screen.press(a, R.id.buttonEval);
		// After the clear, a gives entry 10 of errorString.
		String undefined = a.getResources().getStringArray(R.array.errorString)[10];
		assertEquals("a\n" + RESULT + "Error: " + undefined, Screen.waitFor(a, RESULT));
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search that returns the first view of the requested type, or null if there
		// is none.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	// The layout dialog recreates the screen with each mode's pads
	@Test
	public void layoutDialogRecreatesTheScreenWithTheModesPads() throws Exception {
		McCalActivity a = start(Define.Display_classic);
		// chooseLayout returns the recreated screen, so a is reassigned each time; the previous
		// screen has already been destroyed.
		a = chooseLayout(a, Define.Display_SmallSize);
		// containsAll is used so that other fragments, such as the dialog's, may also be in the
		// list.
		assertTrue(pads(a).containsAll(java.util.Arrays.asList("FragmentSmallSetCursor",
				"FragmentSmallSetCursorMid", "FragmentFuncKeySmallLand", "FragmentTenKeySmallLand")));
		// Evaluating after each switch checks that the new pads' keys still drive the line.
		assertEvaluates(a, R.id.buttonOne, "1", "2");
		a = chooseLayout(a, Define.Display_MiddleSize);
		assertTrue(pads(a).containsAll(java.util.Arrays.asList("FragmentCursorKeyMid", "FragmentFuncTenKeyMid")));
		assertEvaluates(a, R.id.buttonTwo, "2", "4");
		a = chooseLayout(a, Define.Display_BigSize);
		assertTrue(pads(a).containsAll(java.util.Arrays.asList("FragmentSmallSetCursor", "FragmentKeyStrip",
				"FragmentSmallSet3Cursor", "Fragment_FuncKey_WOShift", "FragmentTenKeySmall")));
		assertEvaluates(a, R.id.buttonThree, "3", "6");
		a = chooseLayout(a, Define.Display_classic);
		assertTrue(pads(a).containsAll(java.util.Arrays.asList("FragmentCursorKey", "FragmentFuncTenKey",
				"FragmentSpecialKey")));
		assertEvaluates(a, R.id.buttonFour, "4", "8");
	}

	// The pads that only landscape uses
	@Test
	@Config(qualifiers = "land")
	public void landscapeLayoutsHoldTheRemainingPads() throws Exception {
		McCalActivity a = start(Define.Display_SmallSize);
		assertTrue(pads(a).contains("FragmentSmallSet2Cursor"));
		assertEvaluates(a, R.id.buttonOne, "1", "2");
		a = chooseLayout(a, Define.Display_BigSize);
		assertTrue(pads(a).contains("FragmentFuncKeySmall"));
		// This pad's arcsin key inserts #asin with a box.
		Screen.press(a, R.id.arcsin);
		assertEquals("#asin(" + BOX + ")", Screen.text(a));
		assertEvaluates(a, R.id.buttonTwo, "2", "4");
	}

	@Test
	public void toggleKeyAndLongShiftHideAndShowTheToolbar() {
		McCalActivity a = start(Define.Display_classic);
		// Together with Shift, the FuncView key toggles the toolbar instead of opening the viewer,
		// as it does without Shift.
		Screen.press(a, R.id.buttonShift, R.id.buttonFuncView);
		assertFalse(a.getSupportActionBar().isShowing());
		Screen.press(a, R.id.buttonShift, R.id.buttonFuncView);
		assertTrue(a.getSupportActionBar().isShowing());
		// A long press on Shift toggles the toolbar in the same way.
		a.findViewById(R.id.buttonShift).performLongClick();
		assertFalse(a.getSupportActionBar().isShowing());
		a.findViewById(R.id.buttonShift).performLongClick();
		assertTrue(a.getSupportActionBar().isShowing());
	}

	@Test
	public void ansKeyInsertsTheAnswer() throws Exception {
		McCalActivity a = start(Define.Display_MiddleSize);
		assertEvaluates(a, R.id.buttonFour, "4", "8");
		// Ans inserts #ans() as text and starts no activity; evaluating it gives the last answer,
		// 8.
		Screen.press(a, R.id.buttonAns);
		assertEquals("#ans()", Screen.text(a));
		assertNull(shadowOf(a).getNextStartedActivity());
		Screen.press(a, R.id.buttonEval);
		assertEquals("#ans()\n" + RESULT + "8", Screen.waitFor(a, RESULT));
	}

	@Test
	public void viewerKeysOpenTheViewersAndPasteTheirResult() {
		McCalActivity a = start(Define.Display_classic);
		Screen.press(a, R.id.buttonFuncView);
		// FuncView starts M for a result, with the history tab key in its intent.
		ShadowActivity.IntentForResult viewer = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(M.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(M.TAB_KEY_Hist, viewer.intent.getStringExtra(M.TAB_TYPE_KEY_FOR_INTENT));
		// Building M checks that it starts with this intent. The result is delivered by hand
		// because Robolectric does not return one between activities.
		Robolectric.buildActivity(M.class, viewer.intent).setup();
		shadowOf(a).receiveResult(viewer.intent, Activity.RESULT_OK,
				new Intent().putExtra(M.RESULT_STRING, "b").putExtra(M.TAB_STRING, M.TAB_STRING_Hist));
		Screen.press(a, R.id.buttonDock);
		assertEquals("bb", Screen.text(a));

		// In middle mode, Shift and Assign open the function viewer with "edf" set, and a
		// RESULT_RETURN_AND_PASTE result puts its ReturnAndPaste string into the line.
		McCalActivity mid = start(Define.Display_MiddleSize);
		Screen.press(mid, R.id.buttonShift, R.id.buttonAssign);
		ShadowActivity.IntentForResult functions = shadowOf(mid).getNextStartedActivityForResult();
		assertEquals(FunctionViewerActivity.class.getName(), functions.intent.getComponent().getClassName());
		assertTrue(functions.intent.getBooleanExtra("edf", false));
		Robolectric.buildActivity(FunctionViewerActivity.class, functions.intent).setup();
		shadowOf(mid).receiveResult(functions.intent, Define.RESULT_RETURN_AND_PASTE,
				new Intent().putExtra(Define.ReturnAndPaste, "#f.g(1)"));
		assertEquals("#f.g(1)", Screen.text(mid));

		// In big mode the same keys open M on the variable tab instead, and its RESULT_STRING is
		// inserted into the line.
		McCalActivity big = start(Define.Display_BigSize);
		Screen.press(big, R.id.buttonShift, R.id.buttonAssign);
		ShadowActivity.IntentForResult variables = shadowOf(big).getNextStartedActivityForResult();
		assertEquals(M.TAB_KEY_Variable, variables.intent.getStringExtra(M.TAB_TYPE_KEY_FOR_INTENT));
		shadowOf(big).receiveResult(variables.intent, Activity.RESULT_OK,
				new Intent().putExtra(M.RESULT_STRING, "c").putExtra(M.TAB_STRING, M.TAB_STRING_Variable));
		assertEquals("c", Screen.text(big));
	}

	@Test
	public void menuOpensHelpLoggingAndTheViewers() {
		McCalActivity a = start(Define.Display_classic);
		shadowOf(a).clickMenuItem(R.id.action_main_help);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The help intent carries "MtV" under the key given by the menu_help string.
		assertEquals("MtV", help.getStringExtra(a.getString(R.string.menu_help)));
		Robolectric.buildActivity(HelpActivity.class, help).setup();
		shadowOf(a).clickMenuItem(R.id.action_main_logging);
		ShadowActivity.IntentForResult logging = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoggingActivity.class.getName(), logging.intent.getComponent().getClassName());
		assertEquals(Define.REQ_LOGGING_ACTIVITY, logging.requestCode);
		// Building the logging screen checks that it can start with the recorded intent.
		Robolectric.buildActivity(LoggingActivity.class, logging.intent).setup();
		// No key of the classic layout opens the viewers; the menu does.
		shadowOf(a).clickMenuItem(R.id.action_main_functionviewer);
		ShadowActivity.IntentForResult functions = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FunctionViewerActivity.class.getName(), functions.intent.getComponent().getClassName());
		assertTrue(functions.intent.getBooleanExtra("edf", false));
		shadowOf(a).clickMenuItem(R.id.action_main_viewer);
		ShadowActivity.IntentForResult viewer = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(M.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(M.TAB_KEY_Hist, viewer.intent.getStringExtra(M.TAB_TYPE_KEY_FOR_INTENT));
	}

	private static List<Button> keys(View v, List<Button> found) {
		if (v instanceof Button) found.add((Button) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) keys(((ViewGroup) v).getChildAt(i), found);
		}
		return found;
	}

	// The pads show their labels as written, and in big mode every key row is as high as the others
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void keyPadsShowTheirLabelsAsWrittenAndBigModeRowsShareTheHeight() {
		List<Button> big = null;
		for (int mode : new int[] {Define.Display_classic, Define.Display_SmallSize, Define.Display_MiddleSize,
				Define.Display_BigSize}) {
			// Each mode's screen is started and all of its buttons are collected. The list left in
			// big belongs to the last mode started, the big-size one.
			big = keys(start(mode).getWindow().getDecorView(), new ArrayList<Button>());
			for (Button b : big) {
				TransformationMethod shown = b.getTransformationMethod();
				// A TransformationMethod may change how a label is shown, so the shown text is
				// compared with the text that was set.
				CharSequence label = (shown == null) ? b.getText() : shown.getTransformation(b.getText(), b);
				assertEquals(b.getText().toString(), label.toString());
			}
		}
		int low = Integer.MAX_VALUE, high = 0;
		for (Button b : big) {
			low = Math.min(low, b.getHeight());
			high = Math.max(high, b.getHeight());
		}
		// The message reports the range; heights must be positive and may differ by at most one
		// pixel.
		assertTrue(low + ".." + high, low > 0 && high - low <= 1);
	}

	@Test
	public void firstEvalRunsNoLicenceCheck() throws Exception {
		McCalActivity a = start(Define.Display_classic);
		assertEvaluates(a, R.id.buttonFive, "5", "10");
		// Evaluating on this screen starts no other activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void stateSurvivesPauseAndOutputWaitsForResume() throws Exception {
		ActivityController<McCalActivity> c = Robolectric.buildActivity(McCalActivity.class).setup();
		McCalActivity a = c.get();
		MA app = (MA) a.getApplication();
		// McCalPrefs holds no display sizes until the first pause writes them.
		assertFalse(a.getSharedPreferences("McCalPrefs", 0).contains(Define.Key_DisplaySizes));
		c.pause();
		assertTrue(a.getSharedPreferences("McCalPrefs", 0).contains(Define.Key_DisplaySizes));
		Screen.press(a, R.id.buttonSeven, R.id.buttonEval);
		// While the screen is paused the result does not appear in the editor, so the test polls
		// the history count, for up to 5 s, to know the evaluation has finished.
		for (int i = 0; i < 250 && app.getDefaultHistoryManager().numHistory() == 0; i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// While paused, the editor shows only the input line and its newline.
		assertEquals("7\n", Screen.text(a));
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Resuming the screen shows the output that was held back.
		assertEquals("7\n" + RESULT + "7", Screen.text(a));
		c.pause().stop().destroy();
		// With _editorInfo cleared on the application, a newly started screen still shows the
		// earlier line and its result.
		app._editorInfo = null;
		assertEquals("7\n" + RESULT + "7", Screen.text(Screen.start()));
	}
}
