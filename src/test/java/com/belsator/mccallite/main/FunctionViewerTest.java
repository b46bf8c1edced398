/*
 * Drives the function viewer and the function editor end to end under Robolectric, starting from a
 * calculator screen opened by Screen.start. Each test builds the viewer from the intent that Shift
 * plus Assign starts, then acts through its menus, list rows and AlertDialogs. After every action
 * it runs the main looper so that posted work finishes before the next assertion. Results are
 * handed back by hand with receiveResult, from the editor to the viewer and from the viewer to the
 * calculator, whose line is then read. Packages live both in ProgPackageManager's memory and in
 * files on external storage, so setUp drops the memory and tearDown deletes the files.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.en.SAJFunctionTable;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.fe.FunctionEditor;
import com.belsator.mccal.fv.FunctionViewerActivity;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccal.fv.SysFunctionDocs;
import com.belsator.mccal.main.HelpActivity;
import com.belsator.mccal.mvx.BoxIndicator;
import com.belsator.mccal.mvx.M;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/** The function viewer and the function editor, reached from the calculator's key -32. */
@RunWith(RobolectricTestRunner.class)
public class FunctionViewerTest {
	/**
	 * Character that marks an argument slot in pasted calls and in the editor's jump key; pasted
	 * text is matched against it.
	 */
	private static final String BOX = "\u25a0";
	/**
	 * Default locale saved in setUp and restored in tearDown, because some tests switch to Japan.
	 */
	private Locale locale;
	/**
	 * Calculator that starts the viewer and receives its pasted results; one test replaces it with
	 * a calculator it builds itself so it can pause it.
	 */
	private McCalActivity main;

	@Before
	public void setUp() {
		// Mounted storage lets packages and backups be written under the app's external directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Releases the in-memory packages so a Usr package from an earlier test does not carry
		// over.
		ProgPackageManager.surrenderMemory();
		locale = Locale.getDefault();
		// Key -32 is Shift + the assign key of the middle display mode's cursor pad.
		Define.getInstance()._display_mode = Define.Display_MiddleSize;
		// Started only after the display mode is set, so the layout it builds has the middle-size
		// cursor pad.
		main = Screen.start();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		Screen.reset();
		// Removes the app's external directory with everything under it, so programs, index.xml
		// and pkgbackup start empty in the next test.
		delete(Utils.getExternalStorageFileForMcCal(null, null));
	}

	/** The built-in categories come from man.xml (ja/man.xml in Japan); "Usr" is listed. */
	@Test
	public void packageListShowsCategoriesAndUserPackage() {
		// Set before openViewer, so the viewer is built under the Japanese locale.
		Locale.setDefault(Locale.JAPAN);
		FunctionViewerActivity fv = openViewer();
		ExpandableListAdapter list = packageList(fv).getExpandableListAdapter();
		// Group 0 holds the 13 built-in categories; group 1 holds user packages and stays empty
		// until one is made.
		assertEquals(13, list.getChildrenCount(0));
		assertEquals("三角関数", packageRow(fv, 0, 0));
		assertDocsCoverFunctionTable(fv.getFuncDoc());

		newPackage(fv, "Usr", "mine");
		assertEquals(1, list.getChildrenCount(1));
		assertEquals("Usr", packageRow(fv, 1, 0));
	}

	/** A category lists its functions, one shows its documentation, Use pastes it. */
	@Test
	public void systemFunctionIsListedDocumentedAndPasted() {
		FunctionViewerActivity fv = openViewer();
		assertDocsCoverFunctionTable(fv.getFuncDoc());
		// The first category lists seven functions, #sin(x) first; row names carry the # prefix.
		clickChild(fv, 0, 0);
		ListView functions = functionList(fv);
		assertEquals(7, functions.getAdapter().getCount());
		assertEquals("#sin(x)", functionRow(functions, 0));

		// Choosing a function moves the pager to page 2 and loads that function's documentation as
		// HTML into the WebView.
		functions.performItemClick(null, 0, 0);
		idle();
		assertEquals(2, ((ViewPager) fv.findViewById(R.id.packagepager)).getCurrentItem());
		assertTrue(sourceHtml(fv).contains("Sine"));

		// Use finishes the viewer with a result; pasteBack delivers it, and the calculator inserts
		// the call with a box in place of x.
		fv.findViewById(R.id.mPasteButton).performClick();
		pasteBack(fv);
		assertTrue(Screen.text(main), Screen.text(main).contains("#sin(" + BOX + ")"));
	}

	/** New package, manage, backup export and import, delete. */
	@Test
	public void packageDialogsManageBackupAndDelete() {
		// Built with a controller rather than openViewer, so the test can pause and resume the
		// viewer to make it save.
		ActivityController<FunctionViewerActivity> viewer =
				Robolectric.buildActivity(FunctionViewerActivity.class, viewerIntent()).setup();
		FunctionViewerActivity fv = viewer.get();
		newPackage(fv, "Usr", "mine");
		addFunction(fv, "sq(a)", "square");
		// Browsing a category leaves the viewer in system mode; the manage dialog still names Usr.
		clickChild(fv, 0, 0);
		menu(fv, android.R.id.home);
		AlertDialog manage = packageManage(fv);
		assertEquals("Usr", text(manage, R.id.tVPackageTitle));

		click(manage, R.id.buttonBackup);
		// The backup dialog shows the target path ending in pkgbackup/Usr.pk; Save writes that
		// file.
		assertTrue(text(latestDialog(), R.id.textViewFullPath).endsWith("/pkgbackup/Usr.pk"));
		click(latestDialog(), R.id.buttonSaveSD);
		File backup = new File(Utils.getExternalStorageFileNameForMcCal("pkgbackup", "Usr", "pk"));
		assertTrue(backup.exists());
		// The backup leaves the package unsaved: its own file is still written when the viewer pauses.
		File pk = new File(Utils.getExternalStorageFileNameForMcCal("programs", "Usr", "pk"));
		viewer.pause();
		assertTrue(pk.exists());
		viewer.resume();
		// Deleting the package file here lets the last assertion show that the import, not this
		// pause, wrote it again.
		pk.delete();

		click(packageManage(fv), R.id.buttonDelete);
		// Delete asks for confirmation; after OK the user group has no rows.
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, packageList(fv).getExpandableListAdapter().getChildrenCount(1));

		newPackage(fv, "Usr", "again");
		click(packageManage(fv), R.id.buttonBackup);
		// Load reads the backup into the new, empty Usr package, and Content then lists its single
		// function sq.
		click(latestDialog(), R.id.buttonLoadSD);
		click(packageManage(fv), R.id.buttonContent);
		ListView functions = functionList(fv);
		assertEquals(1, functions.getAdapter().getCount());
		assertEquals("#Usr.sq(a)", functionRow(functions, 0));
		// The imported functions are saved when the viewer pauses.
		viewer.pause();
		assertTrue(pk.exists());
	}

	/** Functions are added "name(args)" with a description, edited, deleted and pasted. */
	@Test
	public void functionDialogsAddManageDeleteAndPaste() {
		FunctionViewerActivity fv = openViewer();
		addFunction(fv, "sq(a)", "square");
		addFunction(fv, "cu(a)", "cube");
		// No package was made first: adding a function created Usr, which sits at group 1, child
		// 0.
		clickChild(fv, 1, 0);
		ListView functions = functionList(fv);
		assertEquals(2, functions.getAdapter().getCount());
		// A second sq with other arguments is refused as already present, and "sq." is refused as
		// malformed; each refusal is reported by a toast.
		addFunction(fv, "sq(b)", "again");
		assertEquals(fv.getString(R.string.dlg_function_present_error), ShadowToast.getTextOfLatestToast());
		addFunction(fv, "sq.", "");
		assertEquals(fv.getString(R.string.dlg_function_error), ShadowToast.getTextOfLatestToast());

		AlertDialog manage = functionManage(fv, functions, "#Usr.cu(a)");
		// A user function's manage dialog keeps Copy and Rename disabled.
		assertFalse(manage.findViewById(R.id.buttonCopy).isEnabled());
		assertFalse(manage.findViewById(R.id.buttonRename).isEnabled());
		click(manage, R.id.buttonDelete);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, functions.getAdapter().getCount());
		// After cu is deleted only sq remains, at row 0, with its description in textViewValue.
		assertEquals("square", text(functionRowView(functions, 0), R.id.textViewValue));
		// A space between the name and its arguments still names the function.
		addFunction(fv, "tw (a)", "twice");
		assertEquals(2, functions.getAdapter().getCount());
		// functionManage throws when no row matches, so finding #Usr.tw(a) proves the space was
		// dropped.
		functionManage(fv, functions, "#Usr.tw(a)").dismiss();

		// button1 is Edit: it starts FunctionEditor for a result, passing the package and function
		// names as the pkg and func extras.
		click(functionManage(fv, functions, "#Usr.sq(a)"), R.id.button1);
		Intent edit = shadowOf(fv).getNextStartedActivityForResult().intent;
		assertEquals(FunctionEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals("Usr", edit.getStringExtra("pkg"));
		assertEquals("sq", edit.getStringExtra("func"));

		// ToMccal finishes the viewer with the call, which is pasted with one box per argument.
		click(functionManage(fv, functions, "#Usr.sq(a)"), R.id.buttonToMccal);
		pasteBack(fv);
		assertTrue(Screen.text(main).contains("#Usr.sq(" + BOX + ")"));
	}

	/** The editor's keys, header dialog, Up, paste and menu. */
	@Test
	public void functionEditorKeysHeaderUpPasteAndMenu() throws Exception {
		// Edit with no package chosen opens an empty editor, which Header and Up leave safely.
		FunctionViewerActivity fv = openViewer();
		((ViewPager) fv.findViewById(R.id.packagepager)).setCurrentItem(2);
		idle();
		// Page 2's Edit button is pressed with no function chosen.
		fv.findViewById(R.id.startEditButton).performClick();
		FunctionEditor empty = Robolectric.buildActivity(FunctionEditor.class,
				shadowOf(fv).getNextStartedActivityForResult().intent).setup().get();
		menu(empty, R.id.action_change_header);
		menu(empty, android.R.id.home);
		assertTrue(empty.isFinishing());

		fv = openViewer();
		addFunction(fv, "sq(a)", "square");
		clickChild(fv, 1, 0);
		ListView functions = functionList(fv);
		click(functionManage(fv, functions, "#Usr.sq(a)"), R.id.button1);
		Intent editIntent = shadowOf(fv).getNextStartedActivityForResult().intent;
		FunctionEditor editor = Robolectric.buildActivity(FunctionEditor.class, editIntent).setup().get();
		// The middle display mode gives the editor three key pages; the small mode, below, gives
		// four.
		assertEquals(3, editor.getEditorPagerAdapter().getCount());
		assertTrue(editor.findViewById(R.id.circleIndicatorMain) instanceof BoxIndicator);

		EditText source = (EditText) editor.findViewById(R.id.editSource);
		View flow = pageView(editor, 2);
		assertEquals("!!", ((TextView) flow.findViewById(R.id.buttonNot)).getText().toString());
		// Not on the flow page, CR on the cursor pad, then 7 on page 1 build two lines of source.
		press(flow, R.id.buttonNot);
		press(editor.findViewById(R.id.cursorKeyMid), R.id.buttonCR);
		press(pageView(editor, 1), R.id.buttonSeven);
		assertEquals("!!\n7", source.getText().toString());
		// Jump passes over a selected box to the next one.
		source.setText("#frac(" + BOX + "," + BOX + ")");
		// Index 6 is the first box after "#frac(", and index 7 is the comma, so the jump lands on
		// 8, the second box.
		source.setSelection(6, 7);
		press(editor.findViewById(R.id.cursorKeyMid), R.id.buttonJumpCursor);
		assertEquals(8, source.getSelectionStart());
		// Break re-enables keys that a waiting evaluation disabled.
		editor.getAssociatedEditorController().setKeysDisabled(true);
		press(pageView(editor, 0), R.id.buttonInfiBreak);
		assertFalse(editor.getAssociatedEditorController().isKeysDisabled());

		menu(editor, R.id.action_change_header);
		AlertDialog header = latestDialog();
		((EditText) header.findViewById(R.id.dockEditTitle)).setText("pw(a,b)");
		((EditText) header.findViewById(R.id.dockEditDesc)).setText("power");
		clickButton(header, AlertDialog.BUTTON_POSITIVE);
		// The header dialog changes the function's name and arguments, and the action bar subtitle
		// shows the new header at once.
		assertEquals("pw(a,b)", editor.getSupportActionBar().getSubtitle().toString());

		menu(editor, R.id.action_start_viewer_ed);
		Intent viewer = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(M.class.getName(), viewer.getComponent().getClassName());
		assertEquals("v", viewer.getStringExtra("tabtype"));
		// The viewer item starts M with tabtype "v"; the function-view item starts a
		// FunctionViewerActivity that labels itself read-only.
		menu(editor, R.id.action_start_functionview_ed);
		Intent readOnly = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(FunctionViewerActivity.class.getName(), readOnly.getComponent().getClassName());
		ActivityController<FunctionViewerActivity> readOnlyViewer =
				Robolectric.buildActivity(FunctionViewerActivity.class, readOnly).setup();
		FunctionViewerActivity ro = readOnlyViewer.get();
		assertEquals(ro.getString(R.string.subtitle_read_only), ro.getSupportActionBar().getSubtitle());
		// Coming back to the screen keeps the function chosen in it.
		clickChild(ro, 0, 0);
		functionList(ro).performItemClick(null, 0, 0);
		idle();
		// Pausing and resuming before Use checks that the choice survives; Use then finishes the
		// read-only viewer.
		readOnlyViewer.pause().resume();
		ro.findViewById(R.id.mPasteButton).performClick();
		assertTrue(ro.isFinishing());
		menu(editor, R.id.action_funcedit_help);
		assertEquals(HelpActivity.class.getName(),
				shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		source.setText("a^b\nReturn a^b");
		menu(editor, android.R.id.home);
		// Up saves the source and returns RESULT_OK; passing that result to the viewer redraws the
		// listing with line numbers 1 and 2 beside the two lines.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		shadowOf(fv).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertTrue(sourceHtml(fv).contains("<pre class=\"Num\">1\n2\n</pre><pre>a^b\nReturn a^b\n</pre>"));

		// The renamed function runs at once under its new name, and Edit opens it.
		type("#pw(2,10)");
		// 2^10 = 1024, shown with a thousands separator; the old name sq no longer resolves, so
		// #sq(2) gives an error.
		assertTrue(Screen.waitFor(main, "\u25b6 1,024").endsWith("\u25b6 1,024"));
		type("#sq(2)");
		assertTrue(Screen.waitFor(main, "Error").contains("Error"));
		click(functionManage(fv, functions, "#Usr.pw(a,b)"), R.id.button1);
		editIntent = shadowOf(fv).getNextStartedActivityForResult().intent;
		assertEquals("pw", editIntent.getStringExtra("func"));
		FunctionEditor second = Robolectric.buildActivity(FunctionEditor.class, editIntent).setup().get();
		assertEquals("a^b\nReturn a^b", ((EditText) second.findViewById(R.id.editSource)).getText().toString());
		// The editor's paste result is forwarded to the viewer, which finishes with #Usr.pw and
		// one box for each of its two arguments.
		menu(second, R.id.action_fucn_paste);
		shadowOf(fv).receiveResult(editIntent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
		pasteBack(fv);
		assertTrue(Screen.text(main).contains("#Usr.pw(" + BOX + "," + BOX + ")"));

		Define.getInstance()._display_mode = Define.Display_SmallSize;
		FunctionEditor small = Robolectric.buildActivity(FunctionEditor.class, editIntent).setup().get();
		// The small display mode raises the page count to four and still shows the indicator.
		assertEquals(4, small.getEditorPagerAdapter().getCount());
		assertNotNull(small.findViewById(R.id.circleIndicatorMain));
		// The listing shows a comparison as written.
		((EditText) small.findViewById(R.id.editSource)).setText("If a<b Then\nReturn a\nEnd");
		menu(small, android.R.id.home);
		shadowOf(fv).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(small).getResultIntent());
		// The "<" is escaped as &lt; in the HTML, so the WebView shows it as text.
		assertTrue(sourceHtml(fv).contains("<pre>If a&lt;b Then\nReturn a\nEnd\n</pre>"));
	}

	/** The viewer and the editor save programs/index.xml and Usr.pk; they are read back. */
	@Test
	public void userPackageIsSavedAndReadBack() throws Exception {
		ActivityController<FunctionViewerActivity> viewer =
				Robolectric.buildActivity(FunctionViewerActivity.class, viewerIntent()).setup();
		FunctionViewerActivity fv = viewer.get();
		addFunction(fv, "sq(a)", "square");
		clickChild(fv, 1, 0);
		click(functionManage(fv, functionList(fv), "#Usr.sq(a)"), R.id.button1);
		// Edit has already started the editor for a result; this pause writes index.xml and
		// Usr.pk.
		viewer.pause();
		assertTrue(new File(Utils.getExternalStorageFileNameForMcCal("programs", "index.xml")).exists());
		File pk = new File(Utils.getExternalStorageFileNameForMcCal("programs", "Usr", "pk"));
		assertTrue(pk.exists());

		Intent editIntent = shadowOf(fv).getNextStartedActivityForResult().intent;
		ActivityController<FunctionEditor> editor = Robolectric.buildActivity(FunctionEditor.class, editIntent).setup();
		((EditText) editor.get().findViewById(R.id.editSource)).setText("a*a");
		menu(editor.get(), android.R.id.home);
		// before is measured after Up, so the growth shows that the editor's pause wrote the
		// longer body a*a.
		long before = pk.length();
		editor.pause();
		assertTrue(pk.length() > before);

		// The next start reads the package back from the files, also when a function is defined
		// on the line before the package is opened.
		ProgPackageManager.surrenderMemory();
		// cu is defined before the viewer opens; Usr must still hold sq from the file beside cu,
		// two functions in all.
		type("Function #cu(a){a*a*a}");
		Screen.waitFor(main, "\u25b6");
		fv = openViewer();
		assertEquals("Usr", packageRow(fv, 1, 0));
		clickChild(fv, 1, 0);
		assertEquals(2, functionList(fv).getAdapter().getCount());
		type("#sq(4)");
		// sq now has the saved body a*a, so sq(4) = 16.
		assertTrue(Screen.waitFor(main, "\u25b6 16").contains("\u25b6 16"));
	}

	/** A function defined on the calculator line is listed in Usr, runs and is kept. */
	@Test
	public void functionDefinedOnCalculatorLineIsListedAndRuns() throws Exception {
		// A fresh calculator replaces the one from setUp, so this test can pause and resume it.
		ActivityController<McCalActivity> calculator = Robolectric.buildActivity(McCalActivity.class).setup();
		main = calculator.get();
		type("Function #sq(a) Desc \"square\" {a*a}");
		Screen.waitFor(main, "\u25b6");
		// The main screen saves the packages when it pauses; the next start reads them back.
		calculator.pause();
		ProgPackageManager.surrenderMemory();
		calculator.resume();
		FunctionViewerActivity fv = openViewer();
		assertEquals("Usr", packageRow(fv, 1, 0));
		clickChild(fv, 1, 0);
		assertEquals("#Usr.sq(a)", functionRow(functionList(fv), 0));
		assertEquals("square", text(functionRowView(functionList(fv), 0), R.id.textViewValue));

		type("#sq(3)");
		// sq(3) = 3*3 = 9.
		assertTrue(Screen.waitFor(main, "\u25b6 9").contains("\u25b6 9"));
		// Redefining one of the two functions the lite package holds keeps the other.
		type("Function #cu(a){a*a*a}");
		Screen.waitFor(main, "\u25b6 1");
		type("Function #sq(a){a*a+1}");
		Screen.waitFor(main, "\u25b6 1");
		type("#cu(2)+#sq(3)");
		// cu(2) + sq(3) = 8 + (3*3+1) = 18, so the new sq replaced the old one and cu was kept.
		assertTrue(Screen.waitFor(main, "\u25b6 18").endsWith("\u25b6 18"));
		// Lite: formal arguments other than a, b, c and k fail when the function runs.
		type("Function #f(x){x}");
		Screen.waitFor(main, "\u25b6");
		type("#f(2)");
		// The error names the formal arguments that are allowed.
		assertTrue(Screen.waitFor(main, "Error").contains("a, b, c and k"));
	}

	// --- helpers ---

	private FunctionViewerActivity openViewer() {
		return Robolectric.buildActivity(FunctionViewerActivity.class, viewerIntent()).setup().get();
	}

	private Intent viewerIntent() {
		// Every call presses the keys again and checks that the intent the calculator started has
		// edf set to true.
		Screen.press(main, R.id.buttonShift, R.id.buttonAssign);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("edf", false));
		return intent;
	}

	/** Hands the viewer's result back to the calculator, as its onActivityResult receives it. */
	private void pasteBack(FunctionViewerActivity fv) {
		assertTrue(fv.isFinishing());
		// The request intent is rebuilt with the viewer as its target, so the shadow routes the
		// result to the calculator's onActivityResult.
		Intent request = new Intent(main, FunctionViewerActivity.class);
		shadowOf(main).receiveResult(request, shadowOf(fv).getResultCode(), shadowOf(fv).getResultIntent());
		// Idling lets the calculator finish inserting the text before the test reads the screen.
		idle();
	}

	private void type(String line) {
		EditText edit = (EditText) main.findViewById(R.id.editMain);
		edit.setText(line);
		// The cursor is placed at the end of the line, as after typing, before Eval is pressed.
		edit.setSelection(line.length());
		Screen.press(main, R.id.buttonEval);
	}

	/**
	 * Walks every documented function, checks each against SAJFunctionTable, and compares the
	 * total with the table's size. For "#sin(x)", indexOf('(') is 4, so substring(1, 4) gives
	 * "sin" to look up, and the insert string must start with substring(0, 5), "#sin(". Each entry
	 * must also have a non-empty description and documentation.
	 */
	private static void assertDocsCoverFunctionTable(SysFunctionDocs docs) {
		int count = 0;
		for (int c = 0; c < docs.size(); c++) {
			SysFunctionDocs.FuncCategory cat = docs.getFuncCategoryAt(c);
			for (int f = 0; f < cat.size(); f++, count++) {
				String name = cat.getFuncNameAt(f);
				assertNotNull(name, SAJFunctionTable.getInstance().lookup(name.substring(1, name.indexOf('('))));
				assertTrue(name, cat.getFuncStringAt(f).startsWith(name.substring(0, name.indexOf('(') + 1)));
				assertTrue(name, cat.getFuncDescAt(f).length() > 0 && cat.getFuncDocAt(f).length() > 0);
			}
		}
		// An equal count means each table entry is documented once, provided the documented names
		// are distinct.
		assertEquals(SAJFunctionTable.getInstance().size(), count);
	}

	private static ExpandableListView packageList(FunctionViewerActivity fv) {
		return (ExpandableListView) fv.findViewById(R.id.lvExp);
	}

	private static View packageRowView(FunctionViewerActivity fv, int group, int child) {
		ExpandableListView lv = packageList(fv);
		// Builds a new row view from the adapter instead of reading on-screen children, so rows
		// can be checked even when they are not laid out.
		return lv.getExpandableListAdapter().getChildView(group, child, false, null, lv);
	}

	private static String packageRow(FunctionViewerActivity fv, int group, int child) {
		return text(packageRowView(fv, group, child), R.id.textViewName);
	}

	private static void clickChild(FunctionViewerActivity fv, int group, int child) {
		ExpandableListView lv = packageList(fv);
		// performItemClick takes a flat position, which counts group headers and visible children;
		// the child index is passed as the id.
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		lv.performItemClick(null, flat, child);
		idle();
	}

	private static AlertDialog packageManage(FunctionViewerActivity fv) {
		// This always opens the manage dialog of group 1, child 0, the first user package.
		packageRowView(fv, 1, 0).findViewById(R.id.imageButton1).performClick();
		idle();
		return latestDialog();
	}

	private static void newPackage(FunctionViewerActivity fv, String name, String desc) {
		menu(fv, R.id.action_newpackage);
		AlertDialog dialog = latestDialog();
		((TextView) dialog.findViewById(R.id.functionTitle)).setText(name);
		((TextView) dialog.findViewById(R.id.functionDescription)).setText(desc);
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void addFunction(FunctionViewerActivity fv, String name, String desc) {
		menu(fv, R.id.action_newfunction);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.functionTitle)).setText(name);
		((EditText) dialog.findViewById(R.id.functionDescription)).setText(desc);
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static ListView functionList(FunctionViewerActivity fv) {
		return (ListView) fv.findViewById(android.R.id.list);
	}

	private static View functionRowView(ListView functions, int position) {
		return functions.getAdapter().getView(position, null, functions);
	}

	private static String functionRow(ListView functions, int position) {
		return text(functionRowView(functions, position), R.id.textViewName);
	}

	private static AlertDialog functionManage(FunctionViewerActivity fv, ListView functions, String name) {
		// Finds the row by its displayed name and clicks that row's imageButton1; throws
		// AssertionError if no row matches.
		for (int i = 0; i < functions.getAdapter().getCount(); i++) {
			if (functionRow(functions, i).equals(name)) {
				functionRowView(functions, i).findViewById(R.id.imageButton1).performClick();
				idle();
				return latestDialog();
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private static String sourceHtml(FunctionViewerActivity fv) {
		// Only the HTML most recently passed to loadDataWithBaseURL is returned.
		return shadowOf((WebView) fv.findViewById(R.id.viewFuncSource)).getLastLoadDataWithBaseURL().data;
	}

	private static View pageView(FunctionEditor editor, int page) {
		return ((android.support.v4.app.FragmentPagerAdapter) editor.getEditorPagerAdapter()).getItem(page).getView();
	}

	private static void press(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private static AlertDialog latestDialog() {
		// Returns the most recently shown dialog, so callers read it right after the action that
		// opens one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	private static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so dialogs, page changes and delivered results
		// are done before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void delete(File file) {
		// Children are deleted first, because File.delete removes only empty directories;
		// listFiles gives null for a plain file, and a null file is skipped.
		File[] children = (file == null) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		if (file != null) file.delete();
	}
}
