/*
 * Robolectric tests that drive the calculator's main screen by key presses, take the intent it
 * starts for a result, build that activity from the intent, work its tabs, list rows and dialogs,
 * and hand the finished activity's result back by hand with receiveResult. mViewerIntent and
 * mViewer keep the last opened intent and controller, so giveBack and the tests that recreate or
 * destroy that activity reach the same instance. Almost every action is followed by idling the
 * main looper, so queued work such as the tab scroll Runnable and menu rebuilds has run before
 * anything is asserted. Results of nested activities (Aa, Mxa, FunctionEditor) are relayed one hop
 * at a time, from the inner activity to its starter and then on to the calculator.
 */
package com.belsator.mccal.mvx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.fe.FunctionEditor;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccal.main.Aa;
import com.belsator.mccal.vmv.Mxa;
import com.belsator.mccallite.main.McCalActivity;
import com.belsator.mccallite.main.R;
import com.belsator.mccallite.main.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The viewer M and the array viewers Aa and Mxa, opened from the calculator's keys. */
@RunWith(RobolectricTestRunner.class)
public class MTest {
	/**
	 * Intent taken by the latest open call; giveBack passes it to receiveResult so the result is
	 * matched to the request that started the activity.
	 */
	private Intent mViewerIntent;
	/**
	 * Controller of the latest activity built by open, reused to recreate, pause, stop or destroy
	 * that same instance.
	 */
	private ActivityController<M> mViewer;

	@Before
	public void setUp() {
		// Code that reads Environment.getExternalStorageState sees MEDIA_MOUNTED in every test,
		// which the backup files checked under "databackup" and "user_data" rely on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		Screen.reset();
	}

	private static void idle() {
		// Runs the tasks now due on the main looper, for example the Runnable that
		// SlidingTabLayout.markSelected posts to scroll the selected tab into view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the keys that open the viewer and builds the M they start. */
	private M open(McCalActivity a, int... keys) {
		Screen.press(a, keys);
		// Takes the oldest recorded start for a result, so each open uses up one start; if the
		// keys started nothing for a result, the call returns null and reading intent throws.
		mViewerIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		// setup runs create, start, postCreate, resume and visible, so the returned activity has
		// its views and pages built.
		mViewer = Robolectric.buildActivity(M.class, mViewerIntent).setup();
		idle();
		return mViewer.get();
	}

	/** Hands what the viewer returned back to the calculator. */
	private void giveBack(McCalActivity a, M m) {
		ShadowActivity s = shadowOf(m);
		// A result is read only from a finishing activity, so an action that did not call finish
		// fails here instead of passing on an empty result.
		assertTrue(m.isFinishing());
		// The calculator's onActivityResult then inserts RESULT_STRING or the ReturnAndPaste text
		// into the editor, as McCalActivity shows.
		shadowOf(a).receiveResult(mViewerIntent, s.getResultCode(), s.getResultIntent());
		idle();
	}

	private static void evaluate(McCalActivity a, String shown, int... keys) throws Exception {
		Screen.press(a, keys);
		Screen.press(a, R.id.buttonEval);
		assertTrue(Screen.waitFor(a, shown).contains(shown));
	}

	/** Whether the viewer's menu shows the item now. */
	private static boolean menuShows(M m, int id) {
		idle();
		// Read after idling, because SlidingTabLayout invalidates the options menu on every page
		// change and the rebuild may run later.
		return ((Toolbar) m.findViewById(R.id.tool_bar_mcv)).getMenu().findItem(id).isVisible();
	}

	private static ListView list(M m, int page) {
		// Casting to ListFragment requires the adapter's page at that index to be a list page, as
		// pages 0 to 3 are in these tests.
		return ((ListFragment) m.mAdapter.getItem(page)).getListView();
	}

	/**
	 * Clicks the tab with the page's index inside the first child of the sliding_tabs view, then
	 * idles so the page switch and its listeners finish.
	 */
	private static void tab(M m, int page) {
		((ViewGroup) ((ViewGroup) m.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(page).performClick();
		idle();
	}

	/** Texts of the shown rows, a row's texts joined by " " and rows ended by "|". */
	private static String rows(ListView lv) {
		// Only rows currently laid out as children are read; for example a row whose views hold
		// "a" and "5" becomes "a 5 ", trimmed to "a 5", then "|".
		idle();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			sb.append(texts(lv.getChildAt(i)).trim()).append('|');
		}
		return sb.toString();
	}

	private static String texts(View v) {
		// Walks the view tree depth first and adds each TextView's text with one space after it;
		// an EditText counts too, and other leaf views add nothing.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Taps a row and returns the dialog it opens. */
	private static AlertDialog tapRow(ListView lv, int pos) {
		// The newest AlertDialog is returned; for a row tap that opens none, callers ignore the
		// return value.
		shadowOf(lv).performItemClick(pos);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog menu(Activity m, int id) {
		// clickMenuItem routes the item through the activity's onOptionsItemSelected, and the
		// newest dialog is returned for the caller to fill in.
		shadowOf(m).clickMenuItem(id);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, int id) {
		// Dialog buttons here are views looked up by id in the dialog's content, not the dialog's
		// own positive or negative buttons.
		d.findViewById(id).performClick();
		idle();
	}

	private static void ok(AlertDialog d) {
		// Used for dialogs whose confirm action is the standard positive button, such as the macro
		// title and constant dialogs.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void type(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static void newVariable(M m, String exp) {
		// The new-item dialog belongs to the current page, so callers are on the variables page
		// first.
		AlertDialog d = menu(m, R.id.action_viewer_newitem);
		type(d, R.id.editValue, exp);
		// The typed text is the whole statement, such as "a=5" or "Dim c[2][2][2]", which the row
		// checks then show as a name and a value.
		click(d, R.id.buttonVarEdit);
	}

	private static File file(Activity m, String dir, String name) {
		return Utils.getExteralStorageFile(m, dir, name);
	}

	private static Intent startedFrom(Activity m, Class<?> cls, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
		// Both the class and the request code are checked: 8 for Mxa, 7 for Aa and 2 for the
		// viewer started from FunctionEditor.
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	@Test
	public void tabsShowTitlesSelectOnTapAndFollowSwipes() {
		McCalActivity a = Screen.start();
		// -29 opens the tab used last, the history at the first start
		M m = open(a, R.id.buttonFuncView);
		// The tabs are the children of the strip, the first child of sliding_tabs, one per page in
		// page order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) m.findViewById(R.id.sliding_tabs)).getChildAt(0);
		int[] titles = {R.string.tab_var, R.string.tab_hist, R.string.tab_macro, R.string.tab_const};
		assertEquals(4, strip.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(m.getString(titles[i]), ((TextView) strip.getChildAt(i)).getText().toString());
		}
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		// Page 1 is current on a first start, and markSelected marks its tab selected.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(strip.getChildAt(1).isSelected());
		assertFalse(menuShows(m, R.id.action_viewer_newitem));

		// a swipe to the left moves to the next page
		pager.beginFakeDrag();
		// A drag of 0.7 of the width to the left goes past half a page, so the pager settles on
		// the next page, from 1 to 2.
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		idle();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(strip.getChildAt(2).isSelected());
		assertFalse(strip.getChildAt(1).isSelected());
		// the menu follows the page: History hides New, Backup and Import
		assertTrue(menuShows(m, R.id.action_viewer_newitem));

		// A tab click goes through the same onPageSelected listener as a swipe, so selection and
		// menu follow in the same way.
		tab(m, 1);
		assertFalse(menuShows(m, R.id.action_viewer_backup));
		tab(m, 0);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(strip.getChildAt(0).isSelected());
		assertFalse(strip.getChildAt(2).isSelected());
		assertTrue(menuShows(m, R.id.action_viewer_import));
	}

	@Test
	public void variablesTabListsSetsViewsDeletesAndPastes() {
		// Set before Screen.start so that McCalActivity.onCreate takes the main_big layout.
		Define.getInstance()._display_mode = Define.Display_BigSize;
		McCalActivity a = Screen.start();
		// Shift then Assign gives -18: the variables
		M m = open(a, R.id.buttonShift, R.id.buttonAssign);
		assertEquals(0, m.getCurrentPage());
		ListView lv = list(m, 0);
		newVariable(m, "a=5");
		newVariable(m, "b=[1,2]");
		newVariable(m, "Dim c[2][2][2]");
		// A scalar shows its value, and an array shows "array" with one bracket per dimension and
		// its size, such as [2][2][2].
		assertEquals("a 5|b array[2]|c array[2][2][2]|", rows(lv));

		AlertDialog d = tapRow(lv, 0);
		assertEquals("5", ((TextView) d.findViewById(R.id.textVarValue)).getText().toString());
		type(d, R.id.editValue, "2*4");
		click(d, R.id.buttonVarEdit);
		assertEquals("a 8|b array[2]|c array[2][2][2]|", rows(lv));
		// a line with a syntax error leaves the value as it was
		d = tapRow(lv, 0);
		type(d, R.id.editValue, "2*/3");
		click(d, R.id.buttonVarEdit);
		assertEquals("a 8|b array[2]|c array[2][2][2]|", rows(lv));

		// a scalar is turned into an array first
		click(tapRow(lv, 0), R.id.btnViewArray);
		// Confirms the dialog that turns the scalar into an array before it is opened.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// The variable name travels under "vnk"; the 1-D arrays go to Mxa with code 8, and the 3-D
		// c goes to Aa with code 7.
		assertEquals("a", startedFrom(m, Mxa.class, 8).getStringExtra("vnk"));
		assertEquals("a array[1]|b array[2]|c array[2][2][2]|", rows(lv));
		click(tapRow(lv, 1), R.id.btnViewArray);
		assertEquals("b", startedFrom(m, Mxa.class, 8).getStringExtra("vnk"));
		click(tapRow(lv, 2), R.id.btnViewArray);
		assertEquals("c", startedFrom(m, Aa.class, 7).getStringExtra("vnk"));

		click(tapRow(lv, 1), R.id.btnVarDelete);
		// After b is deleted the rows move up, so c is now row 1, as the next check confirms.
		assertEquals("a array[1]|c array[2][2][2]|", rows(lv));
		d = tapRow(lv, 1);
		assertEquals("c", ((TextView) d.findViewById(R.id.textVarTitle)).getText().toString());

		// Paste on a variable finishes the activity, and the calculator receives the variable's
		// name.
		click(d, R.id.btnVarPaste);
		giveBack(a, m);
		assertEquals("c", Screen.text(a));
	}

	@Test
	public void variablesBackupAndImport() {
		McCalActivity a = Screen.start();
		M m = open(a, R.id.buttonFuncView);
		tab(m, 0);
		ListView lv = list(m, 0);
		newVariable(m, "k=7");
		menu(m, R.id.action_viewer_backup);
		assertTrue(file(m, "databackup", "variable.xml").exists());
		click(tapRow(lv, 0), R.id.btnVarDelete);
		// An empty list gives the empty string, because rows adds nothing without children.
		assertEquals("", rows(lv));
		menu(m, R.id.action_viewer_import);
		assertEquals("k 7|", rows(lv));
	}

	@Test
	public void historyRowsPasteExpressionOrAnswerAndMoveToMacros() throws Exception {
		McCalActivity a = Screen.start();
		evaluate(a, "\u25b6 3", R.id.buttonOne, R.id.buttonPlus, R.id.buttonTwo);
		evaluate(a, "\u25b6 12", R.id.buttonThree, R.id.buttonMultiply, R.id.buttonFour);
		M m = open(a, R.id.buttonFuncView);
		ListView lv = list(m, 1);
		// Newest first: the entry 3*4 is row 0, labelled -1, and 1+2 is row 1, labelled -2.
		assertEquals("-1 \u25b6 12|-2 \u25b6 3|", rows(lv));
		ImageView exp = (ImageView) lv.getChildAt(0).findViewById(R.id.imageHistMath);
		// drawn by MathBitmapBuilder, as wide as the list and 90 high
		Bitmap b = ((BitmapDrawable) exp.getDrawable()).getBitmap();
		assertEquals(lv.getWidth() + "x90", b.getWidth() + "x" + b.getHeight());

		AlertDialog d = tapRow(lv, 1);
		assertEquals("1+2", ((TextView) d.findViewById(R.id.textViewExp)).getText().toString());
		click(d, R.id.btnMoveDock);
		// Moving a history line to the macros switches to page 2 and opens the title dialog
		// fetched next.
		assertEquals(2, m.getCurrentPage());
		d = ShadowAlertDialog.getLatestAlertDialog();
		type(d, R.id.dockEditTitle, "sum");
		ok(d);
		assertEquals("sum|", rows(list(m, 2)));

		tab(m, 1);
		click(tapRow(lv, 0), R.id.btnAnswer);
		giveBack(a, m);
		assertEquals("12", Screen.text(a));

		m = open(a, R.id.buttonFuncView);
		click(tapRow(list(m, 1), 0), R.id.btnPasteExp);
		giveBack(a, m);
		// The editor is not cleared in between, so the expression is inserted after the "12"
		// pasted before.
		assertEquals("12" + "3*4", Screen.text(a));
		// the expression is also the macro key's string
		Screen.press(a, R.id.buttonClear, R.id.buttonDock);
		assertEquals("3*4", Screen.text(a));
	}

	@Test
	public void macrosUpdateDeleteBackupImportAndComeBackOnNextStart() throws Exception {
		McCalActivity a = Screen.start();
		evaluate(a, "\u25b6 3", R.id.buttonOne, R.id.buttonPlus, R.id.buttonTwo);
		M m = open(a, R.id.buttonFuncView);
		click(tapRow(list(m, 1), 0), R.id.btnMoveDock);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		type(d, R.id.dockEditTitle, "sum");
		ok(d);
		// A rotation builds the viewer again; the update below reaches the page that is shown.
		mViewer.recreate();
		m = mViewer.get();
		tab(m, 2);
		ListView lv = list(m, 2);
		d = tapRow(lv, 0);
		assertEquals("1+2", ((TextView) d.findViewById(R.id.textDockString)).getText().toString());
		type(d, R.id.textDockTitle, "total");
		type(d, R.id.textDockString, "1+2+3");
		click(d, R.id.btnUpdateExp);
		assertEquals("total|", rows(lv));

		menu(m, R.id.action_viewer_backup);
		assertTrue(file(m, "databackup", "macro.xml").exists());
		click(tapRow(lv, 0), R.id.btnDockManDelete);
		assertEquals("", rows(lv));
		menu(m, R.id.action_viewer_import);
		assertEquals("total|", rows(lv));

		// lite: New only shows the info page
		d = menu(m, R.id.action_viewer_newitem);
		String url = m.getString(R.string.webview_url_alertmacro);
		assertEquals(url, shadowOf((WebView) shadowOf(d).getView()).getLastLoadedUrl());
		assertNotNull(m.getAssets().open(url.substring("file:///android_asset/".length())));

		// Destroying the activity writes the macros under "user_data", which the next open reads
		// back.
		mViewer.pause().stop().destroy();
		assertTrue(file(m, "user_data", "macro.xml").exists());
		m = open(a, R.id.buttonFuncView);
		tab(m, 2);
		lv = list(m, 2);
		assertEquals("total|", rows(lv));
		click(tapRow(lv, 0), R.id.btnPasteExp);
		giveBack(a, m);
		assertEquals("1+2+3", Screen.text(a));
		Screen.press(a, R.id.buttonClear, R.id.buttonDock);
		assertEquals("1+2+3", Screen.text(a));
	}

	@Test
	public void constantsPasteAddAtMostFiveBackupAndImport() {
		McCalActivity a = Screen.start();
		M m = open(a, R.id.buttonFuncView);
		tab(m, 3);
		ListView lv = list(m, 3);
		// The number of built-in constants comes from the Constants string array, so the counts
		// below do not depend on its contents.
		int builtin = m.getResources().getStringArray(R.array.Constants).length;
		assertEquals(builtin, lv.getAdapter().getCount());
		assertTrue(rows(lv), rows(lv).startsWith("Speed of light c 2.99792458E8|"));
		// Six adds are tried, and only five are kept.
		for (int i = 1; i <= 6; i++) {
			AlertDialog d = menu(m, R.id.action_viewer_newitem);
			type(d, R.id.constAddEditTitle, "u" + i);
			type(d, R.id.constAddEditVal, "" + i);
			ok(d);
		}
		// lite: at most five of the user's
		assertEquals(builtin + 5, lv.getAdapter().getCount());
		menu(m, R.id.action_viewer_backup);
		assertTrue(file(m, "databackup", "const.xml").exists());

		mViewer.pause().stop().destroy();
		// Deleting the saved file makes the next open show only the built-ins, so the import below
		// must restore the five from "databackup".
		assertTrue(file(m, "user_data", "const.xml").delete());
		m = open(a, R.id.buttonFuncView);
		tab(m, 3);
		lv = list(m, 3);
		assertEquals(builtin, lv.getAdapter().getCount());
		menu(m, R.id.action_viewer_import);
		assertEquals(builtin + 5, lv.getAdapter().getCount());

		// A constant row opens no dialog here: the tap alone finishes the activity with the value,
		// which giveBack checks.
		tapRow(lv, 0);
		giveBack(a, m);
		assertEquals("2.99792458E8", Screen.text(a));
	}

	@Test
	public void threeDimensionalArrayViewerEditsAnElementAndReturnsItsName() {
		McCalActivity a = Screen.start();
		M m = open(a, R.id.buttonFuncView);
		tab(m, 0);
		newVariable(m, "Dim c[2][2][2]");
		click(tapRow(list(m, 0), 0), R.id.btnViewArray);
		Intent i = startedFrom(m, Aa.class, 7);
		Aa aa = Robolectric.buildActivity(Aa.class, i).setup().get();
		ListView lv = (ListView) aa.findViewById(R.id.listArray);
		// 2*2*2 gives 8 elements, listed with the last index changing fastest, so row 3 is
		// c[0][1][1].
		assertEquals(8, lv.getAdapter().getCount());
		assertTrue(rows(lv), rows(lv).startsWith("c[0][0][0] 0|c[0][0][1] 0|c[0][1][0] 0|c[0][1][1] 0|"));

		AlertDialog d = tapRow(lv, 3);
		type(d, R.id.editValue, "2*3");
		click(d, R.id.buttonVarEdit);
		assertTrue(rows(lv), rows(lv).contains("|c[0][1][1] 6|"));
		d = tapRow(lv, 3);
		assertEquals("6", ((TextView) d.findViewById(R.id.textVarValue)).getText().toString());
		click(d, R.id.btnVarPaste);
		assertTrue(aa.isFinishing());
		// Two hops: Aa's result goes to the activity that started it, and then giveBack passes
		// that activity's result to the calculator.
		shadowOf(m).receiveResult(i, shadowOf(aa).getResultCode(), shadowOf(aa).getResultIntent());
		giveBack(a, m);
		assertEquals("c[0][1][1]", Screen.text(a));
	}

	@Test
	public void matrixViewerEditsCopiesAndPastesTheRegionKeptByMAndReturnsAnElementsName() {
		McCalActivity a = Screen.start();
		M m = open(a, R.id.buttonFuncView);
		tab(m, 0);
		newVariable(m, "a=[1,2,3]");
		newVariable(m, "b=[4,5]");
		click(tapRow(list(m, 0), 0), R.id.btnViewArray);
		Intent i = startedFrom(m, Mxa.class, 8);
		// Nothing has been copied yet, so no "Cpd" extra is sent, and Mxa disables its paste
		// button.
		assertFalse(i.hasExtra("Cpd"));
		Mxa x = Robolectric.buildActivity(Mxa.class, i).setup().get();
		ListView lv = (ListView) x.findViewById(R.id.listArray);
		assertEquals("a[0] 1|a[1] 2|a[2] 3|", rows(lv));
		assertFalse(x.findViewById(R.id.btnPasteRegion).isEnabled());
		AlertDialog d = tapRow(lv, 1);
		type(d, R.id.editValue, "9");
		click(d, R.id.buttonVarEdit);
		// Copying after a[1] is set to 9 makes the region hold 1, 9, 3.
		x.findViewById(R.id.btnCopyRegion).performClick();
		// Back finishes Mxa through execFinish, which adds the region under "Cpd" to the result.
		x.findViewById(R.id.mArrayBack).performClick();
		assertTrue(x.isFinishing());
		// M, rebuilt by a rotation while Mxa was open, gets the result before its pages are shown.
		Bundle saved = new Bundle();
		// The state is saved before destroy and handed to the new instance's create and restore
		// steps.
		mViewer.pause().saveInstanceState(saved).stop().destroy();
		mViewer = Robolectric.buildActivity(M.class, mViewerIntent).create(saved).start()
				.restoreInstanceState(saved).postCreate(saved);
		m = mViewer.get();
		// The result is delivered before resume, so the region must be kept without the pages
		// being shown.
		shadowOf(m).receiveResult(i, shadowOf(x).getResultCode(), shadowOf(x).getResultIntent());
		mViewer.resume().visible();
		tab(m, 0);

		// M hands the region to the next launch
		click(tapRow(list(m, 0), 1), R.id.btnViewArray);
		i = startedFrom(m, Mxa.class, 8);
		x = Robolectric.buildActivity(Mxa.class, i).setup().get();
		lv = (ListView) x.findViewById(R.id.listArray);
		assertEquals("b[0] 4|b[1] 5|", rows(lv));
		x.findViewById(R.id.btnPasteRegion).performClick();
		// Paste replaces b with a copy of the region, so b grows from 2 to 3 elements.
		assertEquals("b[0] 1|b[1] 9|b[2] 3|", rows(lv));

		// an element's Paste goes through M to the calculator, and M's row shows the pasted array
		click(tapRow(lv, 2), R.id.btnVarPaste);
		assertTrue(x.isFinishing());
		shadowOf(m).receiveResult(i, shadowOf(x).getResultCode(), shadowOf(x).getResultIntent());
		// Calling rows on this list also idles, so the refreshed row of b shows array[3].
		assertEquals("a array[3]|b array[3]|", rows(list(m, 0)));
		giveBack(a, m);
		assertEquals("b[2]", Screen.text(a));
	}

	@Test
	public void editorPastesWhatTheViewerReturnsAndSetsTheMacroString() throws Exception {
		McCalActivity a = Screen.start();
		evaluate(a, "\u25b6 3", R.id.buttonOne, R.id.buttonPlus, R.id.buttonTwo);
		// the package a new package dialog makes, and the editor as the function viewer's Edit starts it
		ProgPackageManager.getInstance().lookupOrCreateIfAbsent("Usr");
		Intent e = new Intent(a, FunctionEditor.class).putExtra("pkg", "Usr").putExtra("func", "temp()");
		FunctionEditor fe = Robolectric.buildActivity(FunctionEditor.class, e).setup().get();
		shadowOf(fe).clickMenuItem(R.id.action_start_viewer_ed);
		Intent v = startedFrom(fe, M.class, 2);
		M m = Robolectric.buildActivity(M.class, v).setup().get();
		idle();
		tab(m, 1);
		click(tapRow(list(m, 1), 0), R.id.btnPasteExp);
		assertTrue(m.isFinishing());
		shadowOf(fe).receiveResult(v, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		idle();
		// The history expression lands in the function editor's source text.
		assertTrue(((EditText) fe.findViewById(R.id.editSource)).getText().toString().contains("1+2"));
		Screen.press(a, R.id.buttonClear, R.id.buttonDock);
		// The calculator's macro key also gives the expression, although the result went to the
		// function editor and not to the calculator.
		assertEquals("1+2", Screen.text(a));
	}
}
