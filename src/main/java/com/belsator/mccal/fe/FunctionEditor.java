/*
 * An activity in which the user edits the body of one user function of a package. onCreate picks a
 * layout by display mode, sets up a pager of key pages, reads the package and function names from
 * the intent extras, loads the package, looks up the function or creates and installs a new one,
 * and fills the code editor. Key presses from the pager pages reach onClick and pass to the
 * CodeEditorController, which owns the edited text. saveTheText writes that text back into the
 * function before the menu actions leave, and onPause stores all packages. Results from viewer
 * activities are inserted into the text.
 */
package com.belsator.mccal.fe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belsator.mccal.cp.AbstractActivityInterface;
import com.belsator.mccal.cp.AbstractEditorController;
import com.belsator.mccal.cp.CodeEditorController;
import com.belsator.mccal.cp.KeyTop2;
import com.belsator.mccal.en.FunctionNamesHolder;
import com.belsator.mccal.en.UserFunction;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.fv.FunctionViewerActivity;
import com.belsator.mccal.fv.ProgPackage;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccal.main.HelpActivity;
import com.belsator.mccal.main.McCalDialogFragment;
import com.belsator.mccal.mvx.BoxIndicator;
import com.belsator.mccal.mvx.M;
import com.belsator.mccallite.main.R;

import java.io.IOException;

/**
 * An activity associated with {@link UserFunction}
 *
 * This class provides the GUI(activity) for function editing.
 * This class extends {@link AbstractActivityInterface}.
 */
public class FunctionEditor extends AbstractActivityInterface {
	public static final String TAG = "FnEditor";
	/**
	 * Key for the function name, read from the start intent and also written into the result by
	 * goBackWithNothing.
	 */
	public static final String extrasKeyFunction = "func";
	public static final String extrasKeyPackage = "pkg";
	/**
	 * Its value 1 is also the result code that onActivityResult treats as a pasted function, read
	 * under the same "retpast" key that goBackToMcCal writes.
	 */
	public static final int FUNCTION_EDITOR_REQCODE = 1;

	protected Toolbar mToolbar;
	/**
	 * A pager adapter embedded in {@link ViewPager}
	 */
	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	protected CodeEditorController mEditorController;
	protected String mPackageName;
	protected UserFunction mFunction;
	/**
	 * The lookup key of the function inside its package; the header dialog replaces it after a
	 * rename.
	 */
	protected String mFunctionName;

	private EditText mEditTextPackageName;
	private EditText mEditTextPackageDesc;

	protected EditText mEditTextObj;

	private BoxIndicator mCircleIndicator;

	public PagerAdapter getEditorPagerAdapter() {
		return mPagerAdapter;
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	@Override
	public AbstractEditorController getAssociatedEditorController() {
		return mEditorController;
	}

	@Override
	public Define getAssociatedDefineStructure() {
		return Define.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Define mDefine = Define.getInstance();
		// Mode 2 selects the mid-size layout with EditorPagerAdapter; any other mode selects the
		// small layout with EditorPagerAdapterSmall, each with its own pager id.
		if (mDefine._display_mode == 2) {
			setContentView(R.layout.editor_main2mid);
			mToolbar = (Toolbar) findViewById(R.id.tool_bar_editor);
			setSupportActionBar(mToolbar);
			
			mPagerAdapter = new EditorPagerAdapter(getSupportFragmentManager());
			mViewPager = (ViewPager) findViewById(R.id.viewpager_editorkey);
			mViewPager.setAdapter(mPagerAdapter);
		} else {
			setContentView(R.layout.editor_main2small);
			mToolbar = (Toolbar) findViewById(R.id.tool_bar_editor);
			setSupportActionBar(mToolbar);

			mPagerAdapter = new EditorPagerAdapterSmall(getSupportFragmentManager());
			mViewPager = (ViewPager) findViewById(R.id.viewpager_editorkey_cl);
			mViewPager.setAdapter(mPagerAdapter);
		}

		mCircleIndicator = (BoxIndicator) findViewById(R.id.circleIndicatorMain);
		// The box indicator is bound to the pager so that it follows the current key page.
		mCircleIndicator.setViewPager(mViewPager, null);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		// Names are read only when the package key is present; otherwise both stay null, the
		// package lookup below returns null, and mFunction stays null.
		if (extras.containsKey(extrasKeyPackage)) {
			mPackageName = (String) extras.get(extrasKeyPackage);
			mFunctionName = (String) extras.get(extrasKeyFunction);
		} else {
			mPackageName = null;
			mFunctionName = null;
		}

		ProgPackage pkg = findUpdatedPackageFromName();
		if (pkg != null) {
			mFunction = pkg.lookup(mFunctionName);
			FunctionNamesHolder fnh = null;
			if (mFunction == null) {
				//this is a new function to be created
				if (mFunctionName == null) {
					// A new function with no name is given the header "temp()" so it can still be
					// parsed and installed.
					mFunctionName = "temp()";
				}
				// If the name fails to parse, fnh stays null and no function is created.
				try {
					fnh = new FunctionNamesHolder(mFunctionName,
							getString(R.string.dlg_function_add_description), pkg);
				} catch (EvalException e) {}
				if (fnh != null) {
					mFunction = new UserFunction(fnh.getFunctionName(), fnh.getArgs(),
							fnh.getDescription(), pkg, null);
					// The new function is installed under its own key name, so later lookups by
					// mFunctionName in this package find it.
					mFunction.setNewFunctionByNamesFolder(fnh);
					pkg.install(mFunction.getKeyName(), mFunction);
				}
			}
		}

		mEditTextObj = (EditText)findViewById(R.id.editSource);
		mEditTextObj.setTextColor(Color.BLACK);
		// Every later edit, key press, inserted result and save goes through this controller.
		mEditorController = new CodeEditorController(mEditTextObj, this);

		if (mFunction != null) {
			mEditorController.setEditorString(mFunction.getFuncBody());

			String fullName = mFunction.createFullFunctionNameWithArg();
			mToolbar.setSubtitle(fullName);
		} else {
			mToolbar.setSubtitle(mFunctionName);
		}

		// mFunction is null when the package lookup returned null.
		String src = (mFunction != null) ? mFunction.getFuncBody() : null;
		if (src != null) {
			mEditTextObj.setText(src);
		}

		// The pager opens on its second page (index 1), not the first.
		mViewPager.setCurrentItem(1);

		// The soft keyboard stays hidden on entry; input comes from the key pages unless a key or
		// menu item opens it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void setUpToolBar(String subtitle) {
		mToolbar.setSubtitle(subtitle);
	}

	@Override
	public void onClick(View view) {
		// The code is the one attached to the button by KeyTop2.associateKeyWithView; the
		// controller handles it first, and codes 52 and 66 then also show the soft keyboard.
		int code = KeyTop2.getCode(view);
		mEditorController.onCalcKeyClick(code);

		if (code == 52 || code == 66) {
			mEditorController.showSoftKeyboard();
		}
	}

	@Override
	public void hideToolBar() {
		super.hideToolBar();

		ActionBar ab = getSupportActionBar();
		ab.hide();
	}

	@Override
	public void showToolBar() {
		super.showToolBar();
		ActionBar ab = getSupportActionBar();
		ab.show();
	}

	/**
	 * Returns null for a null name or an unknown package; a package not yet loaded reads its XML
	 * first, and on IOException it is marked as unable to load but is still returned.
	 */
	private ProgPackage findUpdatedPackageFromName() {
		if (mPackageName == null) return null;

		ProgPackageManager manager = ProgPackageManager.getInstance();

		ProgPackage mPackage = manager.lookupPackage(mPackageName);

		if (mPackage == null) {
			mPackage = null;
		} else {
			if (!mPackage.isLoaded()) {
				try {
					mPackage.readXml(true);
				} catch (IOException e) {
					mPackage.setAsCannotLoad();
				}
			}
		}
		return mPackage;
	}

	/**
	 * Returns null unless the package resolves and mFunctionName is non-empty; the package is
	 * re-resolved on every call.
	 */
	protected UserFunction findUserFunction() {
		ProgPackage pkg = this.findUpdatedPackageFromName();

		if (pkg != null) {
			if (mFunctionName != null && mFunctionName.length() != 0) {
				UserFunction uf = pkg.lookup(mFunctionName);
				return uf;
			}
		}
		return null;
	}

	/**
	 * The target page is clamped to the adapter's range: with 3 pages, current page 2 and delta
	 * +2, the target 4 becomes 2; from page 0 with delta -1 it stays 0.
	 */
	protected void pageShift(int delta) {
		int count = mPagerAdapter.getCount();
		int target = mViewPager.getCurrentItem() + delta;
		if (target < 0) {
			target = 0;
		} else if (target >= count) {
			target = count -1;
		}
		mViewPager.setCurrentItem(target);
	}

	@Override
	public void startViewer(int type) {
		// Types 1 to 5 open M with a one-letter tab type and a request code, 4 and 5 sharing
		// REQ_VIEWER_DOCK; 0 and any other value start nothing.
		if (type == 0) return;
		
		Intent intent = new Intent(this, M.class);

		if (type == 1) {
			intent.putExtra("tabtype", "c");
			this.startActivityForResult(intent, Define.REQ_VIEWER_CONSTANT);
		} else if (type == 2) {
			intent.putExtra("tabtype", "v");
			this.startActivityForResult(intent, Define.REQ_VIEWER_VARIABLE);
		} else if (type == 3) {
			intent.putExtra("tabtype", "h");
			this.startActivityForResult(intent, Define.REQ_VIEWER_HISTORY);
		} else if (type == 4) {
			intent.putExtra("tabtype", "m");
			this.startActivityForResult(intent, Define.REQ_VIEWER_DOCK);
		} else if (type == 5) {
			intent.putExtra("tabtype", "f");
			this.startActivityForResult(intent, Define.REQ_VIEWER_DOCK);
		}
	}

	public void startFunctionEditor(String keyForFunction) {
	}

	@Override
	public void startFunctionViewer() {
		Intent intent = new Intent(this, FunctionViewerActivity.class);
		startActivityForResult(intent, Define.REQ_VIEWER_FUNCTION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The returned intent may be null, and then neither branch inserts anything.
		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();

		// RESULT_OK results insert the returned text; a macro or a history line is also copied
		// into the dock first.
		if (resultCode == Activity.RESULT_OK) {
			if (extras != null) {					
				String tabtype = extras.getString("tab");
				String result = extras.getString("result");
				
				// Results from the doc and history tabs are also placed in the dock; every
				// RESULT_OK result is then inserted at the editor.
				if (M.TAB_STRING_Doc.equals(tabtype) || M.TAB_STRING_Hist.equals(tabtype)) {
					mEditorController.setDockString(result);
				}
				mEditorController.insertStr(result);
			}
		} else if (resultCode == 1) {
			// Result code 1 carries a function call text under "retpast", as produced by
			// goBackToMcCal.
			if (extras != null) {
				String funcname = extras.getString("retpast");
				
				mEditorController.insertStr(funcname);
			}
		}

	}

	@Override
	public void startInspector() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mc_functioneditor_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
					// Both leaving actions save the editor text into the function first, so the
					// body is stored before finish().
					saveTheText();
					goBackWithNothing();
				break;
			case R.id.action_showkeyboard:
					toggleSoftKeyboard();
				break;
			case R.id.action_funcedit_help:
					Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
					intent.putExtra(getString(R.string.menu_help), "FnEditor");
					startActivity(intent);
				break;
			case R.id.action_fucn_paste:
					saveTheText();
					goBackToMcCal();
				break;
			case R.id.action_change_header:
					// The dialog gets the package name and the current name with arguments; it
					// uses them to find and re-key the function.
					if (mFunction != null)
						showFunctionDialogWithId(FuncEditorDialogFragment.DIALOG_CHANGE_HEADER,
								mFunction.getParentPackageName(), mFunction.createFunctionNameWithArg());
				break;
			case R.id.action_pagecycleEd:
					// The pages cycle: with 3 pages, page 2 plus 1 gives 3, which equals the count
					// and wraps to 0.
					int count = mPagerAdapter.getCount();
					int nextPage = mViewPager.getCurrentItem() + 1;
					if (nextPage == count) {
						nextPage = 0;
					}
					mViewPager.setCurrentItem(nextPage);
				break;
			case R.id.action_start_viewer_ed:
					startViewer(2);
				break;
			case R.id.action_start_functionview_ed:
					startFunctionViewer();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	protected void hideSoftKeyboard() {
		InputMethodManager ime = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		ime.hideSoftInputFromWindow(mEditTextObj.getWindowToken(), 0);
	}

	protected void showSoftKeyboard() {
		InputMethodManager ime = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		ime.showSoftInput(mEditTextObj, 0);
	}

	public void toggleSoftKeyboard() {
		InputMethodManager ime = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		ime.toggleSoftInputFromWindow(mEditTextObj.getWindowToken(), 0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mEditorController.prepareOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The controller is paused first, then the manager writes the packages and index on every
		// pause, so text stored by saveTheText is persisted.
		mEditorController.prepareOnPause();
		ProgPackageManager.getInstance().savePackagesAndIndex(this);
	}

	@Override
	public void saveTheText() {
		String src = mEditorController.getEditorString();
		// With no function there is nothing to store into, so the editor text is dropped.
		if (mFunction == null) return;
		mFunction.setFuncBody(src);
		// The function is flagged as needing an update after its body is replaced.
		mFunction.setAsNeedUpdate();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEditorController.prepForDestroy();
	}

	private void goBackToMcCal() {
		final ProgPackage pkg = findUpdatedPackageFromName();
		// If the package or function cannot be found, no result is set and the activity stays
		// open.
		if (pkg == null) return;
		
		final UserFunction uf = pkg.lookup(mFunctionName);
		if (uf == null) return;
		
		// The function's full name text goes back with result code 1 under "retpast"; a receiving
		// onActivityResult inserts it.
		String ret = uf.createFullFunctionNameWithBox();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra("retpast", ret);
		setResult(FUNCTION_EDITOR_REQCODE, intent);
		finish();
	}

	private void goBackWithNothing() {
		// The function's key goes back, so the viewer selects it also after a rename.
		setResult(Activity.RESULT_OK, new Intent().putExtra(extrasKeyFunction, mFunctionName));
		finish();
	}

	/**
	 * The new header is parsed from the package-name field; on a parse error only a toast is
	 * shown, otherwise the manager renames the function and, when it returns one, the activity's
	 * function, package name and function key follow it.
	 */
	private void renameFunctionName() {
		final String newFullFunctionName = mEditTextPackageName.getText().toString().trim();
		final String newFunctionDesc = mEditTextPackageDesc.getText().toString().trim();

		boolean errorFlag = false;
		FunctionNamesHolder fnh = null;
		try {
			fnh = new FunctionNamesHolder(newFullFunctionName, 0);
			fnh.setDescription(newFunctionDesc);
		} catch (EvalException e) {
			errorFlag = true;
		}

		if (errorFlag) {
			Toast.makeText(this, R.string.dlg_function_error, Toast.LENGTH_SHORT).show();
		} else {
			final UserFunction uf = ProgPackageManager.renameFunction(mFunction, fnh);

			if (uf != null) {
				mFunction = uf;
				mPackageName = fnh.getPackageName();
				mFunctionName = fnh.getFunctionName();
			}
		}
	}

	/**
	 * Removes the function stored under the given key; nothing happens when the package cannot be
	 * found.
	 */
	protected void deleteFunction(String keyForFunction) {
		final ProgPackage pkg = findUpdatedPackageFromName();
		if (pkg == null) return;

		pkg.remove(keyForFunction);
	}

	/**
	 * Show a dialog of the given type.
	 *
	 * @param id Specifies one of the dialog types.
	 */
	@Override
	public void showDialogWithId(int id) {
		// General dialogs and function dialogs are shown under the same fragment tag, TAG followed
		// by " d".
		McCalDialogFragment newFragment = McCalDialogFragment.newInstance(id);
		newFragment.show(getSupportFragmentManager(), TAG+" d");
	}

	/**
	 * @param dialog_type specifies one of the function editor dialog types.
	 * @param pkgName
	 * @param funcNameWithArg
	 */
	public void showFunctionDialogWithId(int dialog_type, String pkgName, String funcNameWithArg) {
		FuncEditorDialogFragment newFragment = new FuncEditorDialogFragment();
		newFragment.setUpDialog(dialog_type, pkgName, funcNameWithArg);
		newFragment.show(getSupportFragmentManager(), TAG+" d");
	}

	@Override
	public void doCheck() {
		//NOP - not to use any check function
	}

	@Override
	public void activateBreakContinueKeys(boolean flag) {
		//NOP - not to use
	}

	@Override
	public void dialog_callback(int type, String firstText, String secondText) {
		// The callback only logs the two texts; it changes no state.
		Log.d(TAG, "dialog_callback: "+firstText+", "+secondText);
	}
}
