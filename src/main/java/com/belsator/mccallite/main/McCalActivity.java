package com.belsator.mccallite.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.belsator.mccal.cp.AbstractActivityInterface;
import com.belsator.mccal.cp.AbstractEditorController;
import com.belsator.mccal.cp.EvalThread;
import com.belsator.mccal.cp.KeyTop2;
import com.belsator.mccal.cp.McCalEditor;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.fv.FunctionViewerActivity;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccal.main.HelpActivity;
import com.belsator.mccal.main.LoggingActivity;
import com.belsator.mccal.main.McCalDialogFragment;
import com.belsator.mccal.main.MyPagerAdapter;
import com.belsator.mccal.main.MyPagerAdapterSmallDisp;
import com.belsator.mccal.main.Sf;
import com.belsator.mccal.main.SettingsActivity;
import com.belsator.mccal.mmd.SAJDraw;
import com.belsator.mccal.mmd.Vm;
import com.belsator.mccal.mvx.M;

/**
 * The calculator's main screen: the editor line with the formula view over it, and the key pads
 * chosen by the display mode.
 */
public class McCalActivity extends AbstractActivityInterface {
	public static final String TAG = "McCal";

	private McCalEditor mEditor;
	private EditText mEditText;
	private Vm mMathView;
	private Toolbar mToolbar;
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The key pads are not restored: after a change of display mode or orientation the
		// layout's fragment slots and pager pages would take back the old mode's pads.
		super.onCreate(null);

		Define mDefine = Define.getInstance();
		// Each display mode has its own key pads; the small mode pages through three pads.
		switch (mDefine._display_mode) {
		case Define.Display_SmallSize:
			setContentView(R.layout.main_small);
			mPagerAdapter = new MyPagerAdapterSmallDisp(getSupportFragmentManager());
			break;
		case Define.Display_MiddleSize:
			setContentView(R.layout.main_mid);
			break;
		case Define.Display_BigSize:
			setContentView(R.layout.main_big);
			break;
		default:
			setContentView(R.layout.main_classic);
			mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
			break;
		}
		mToolbar = (Toolbar) findViewById(R.id.tool_bar_main);
		setSupportActionBar(mToolbar);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// In the middle and big modes mPagerAdapter stays null; layouts without a pager skip this.
		if (mViewPager != null) {
			mViewPager.setAdapter(mPagerAdapter);
		}

		// A long press on Shift shows or hides the toolbar.
		View shift = findViewById(R.id.buttonShift);
		if (shift != null) {
			shift.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					dialog_callback(SHIFT_KEY_LONGPRESSED, null, null);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}

		mEditText = (EditText) findViewById(R.id.editMain);
		mMathView = (Vm) findViewById(R.id.mathView);
		mEditor = new McCalEditor(mEditText, mMathView, this);
		mEditor.setEditorBackColor(mDefine.editorBackColor);
		mEditor.setEditorHighliteColor(mDefine.editorHighliteColor);
		// Published in Define so other parts reach the editor. Each recreate replaces it.
		mDefine.editorInstance = mEditor;

		// The soft keyboard stays hidden, and input comes from the key pads.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings changed elsewhere raise these flags; they are applied here.
		Define mDefine = Define.getInstance();
		// Each flag is cleared once applied, so a colour is set again only after its next change.
		if (mDefine.colorEditorBackNeedsUpdate) {
			mEditor.setEditorBackColor(mDefine.editorBackColor);
			mDefine.colorEditorBackNeedsUpdate = false;
		}
		if (mDefine.colorEditorHighliteNeedsUpdate) {
			mEditor.setEditorHighliteColor(mDefine.editorHighliteColor);
			mDefine.colorEditorHighliteNeedsUpdate = false;
		}
		if (mDefine.colorNeedsUpdate) {
			SAJDraw.setItalicPaintColor(mDefine.drawingColor);
			mDefine.colorNeedsUpdate = false;
		}
		if (mDefine.colorNormalNeedsUpdate) {
			SAJDraw.setNormalPaintColor(mDefine.drawingColorNormal);
			// The normal colour also becomes the default paint colour.
			SAJDraw.setDefaultPaintColor(mDefine.drawingColorNormal);
			mDefine.colorNormalNeedsUpdate = false;
		}
		if (mDefine.colorBoxNeedsUpdate) {
			SAJDraw.setBoxPaintColor(mDefine.drawingColorBox);
			mDefine.colorBoxNeedsUpdate = false;
		}
		mEditor.prepareOnResume();

		// Output is delivered directly again, and what was held while paused is shown.
		postToEvalThread(EvalThread.MSG_ACTIVITY_ON_RESUME);
		((MA) getApplicationContext()).getIOManager().sendBufferedMessageIfPresent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mEditor.prepareOnPause();
		// Settings and packages are written on every pause.
		Define.getInstance().saveToPref(this);
		ProgPackageManager.getInstance().savePackagesAndIndex(this);
		postToEvalThread(EvalThread.MSG_ON_PAUSE_WARNING);
	}

	@Override
	protected void onDestroy() {
		// The editor is prepared before the activity is torn down.
		mEditor.prepForDestroy();
		super.onDestroy();
	}

	private void postToEvalThread(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		((MA) getApplicationContext()).getIOManager().post(msg);
	}

	@Override
	public void onClick(View v) {
		int code = KeyTop2.getCode(v);
		mEditor.onCalcKeyClick(code);
	}

	@Override
	public void hideToolBar() {
		super.hideToolBar();
		getSupportActionBar().hide();
	}

	@Override
	public void showToolBar() {
		super.showToolBar();
		getSupportActionBar().show();
	}

	/**
	 * The licence hook, run after the first evaluation. There is no licence server, so when the
	 * check is on it always refuses, and the calculator closes as it hands over to Sf.
	 */
	@Override
	public void doCheck() {
		if (Define.FLAG_doCheck) {
			Intent intent = new Intent(this, Sf.class);
			intent.putExtra("code", 3);
			startActivity(intent);
			// The calculator closes after handing over to Sf.
			finish();
		}
	}

	@Override
	public void startFunctionViewer() {
		Intent intent = new Intent(this, FunctionViewerActivity.class);
		intent.putExtra("edf", true);
		startActivityForResult(intent, Define.FUNCTION_VIEW_REQCODE);
	}

	/**
	 * The Ans key's first code; it inserts the last answer as the key's second code does.
	 */
	@Override
	public void startInspector() {
		mEditor.onCalcKeyClick(KeyTop2.kCodeAns);
	}

	@Override
	public void showDialogWithId(int dialogId) {
		McCalDialogFragment.show(getSupportFragmentManager(), dialogId);
	}

	@Override
	public void saveTheText() {
	}

	/**
	 * Type 0 opens the tab used last; 1 to 4 open the constants, variables, history and macros.
	 */
	@Override
	public void startViewer(int type) {
		Define mDefine = Define.getInstance();
		if (type == Define.REQ_VIEWER_DEFAULT_TAB) {
			// The last-used tab replaces the default request before the range check.
			type = mDefine.tab_id_viewer_last_used;
		}
		String[] keys = {M.TAB_KEY_Const, M.TAB_KEY_Variable, M.TAB_KEY_Hist, M.TAB_KEY_Dock};
		// Any type outside 1..4 falls back to the history tab.
		if (type < Define.REQ_VIEWER_CONSTANT || type > Define.REQ_VIEWER_DOCK) {
			type = Define.REQ_VIEWER_HISTORY;
		}
		// The stored type is the one after correction, so it is always 1..4.
		mDefine.tab_id_viewer_last_used = type;
		Intent intent = new Intent(this, M.class);
		// Types 1..4 index keys from 0, so type 4 opens keys[3], the macro tab.
		intent.putExtra(M.TAB_TYPE_KEY_FOR_INTENT, keys[type - 1]);
		intent.putExtra("edf", true);
		// The tab type doubles as the request code.
		startActivityForResult(intent, type);
	}

	@Override
	public void activateBreakContinueKeys(boolean isDebugging) {
		View breakKey = findViewById(R.id.buttonInfiBreak);
		if (breakKey != null) {
			breakKey.setEnabled(isDebugging);
		}
		Button evalKey = (Button) findViewById(R.id.buttonEval);
		if (evalKey != null) {
			// While debugging, the Eval key reads as Continue.
			evalKey.setText(isDebugging ? R.string.key_cont : R.string.key_eval);
		}
	}

	@Override
	public Define getAssociatedDefineStructure() {
		return Define.getInstance();
	}

	@Override
	public AbstractEditorController getAssociatedEditorController() {
		return mEditor;
	}

	public void setAngleMode(int mode) {
		Define.getInstance()._modeAngle = mode;
		// Saved at once rather than waiting for the next pause.
		Define.getInstance().saveToPref(this);
	}

	/**
	 * The caller has raised formatterNeedsUpdate; the formatter is rebuilt at the next result.
	 */
	public void setFormattingMode() {
		Define.getInstance().saveToPref(this);
	}

	public void setFormattingMode(int mode) {
		Define mDefine = Define.getInstance();
		mDefine.MODE_FORMAT = mode;
		mDefine.formatterNeedsUpdate = true;
		setFormattingMode();
	}

	public void setDisplayMode(int mode) {
		Define mDefine = Define.getInstance();
		mDefine._display_mode = mode;
		mDefine.saveToPref(this);
		// Recreating rebuilds onCreate with the new mode's layout and key pads.
		recreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mc_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_main_help: {
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra(getString(R.string.menu_help), "MtV");
			startActivity(intent);
			return true;
		}
		case R.id.action_main_logging:
			startActivityForResult(new Intent(this, LoggingActivity.class), Define.REQ_LOGGING_ACTIVITY);
			return true;
		case R.id.action_main_settings:
			startActivityForResult(new Intent(this, SettingsActivity.class), Define.REQ_SETTING_ACTIVITY);
			return true;
		case R.id.action_main_quickhelp:
			showDialogWithId(1);
			return true;
		case R.id.action_main_clearvar:
			showDialogWithId(6);
			return true;
		case R.id.action_main_layout:
			showDialogWithId(9);
			return true;
		case R.id.action_main_functionviewer:
			startFunctionViewer();
			return true;
		case R.id.action_main_viewer:
			startViewer(Define.REQ_VIEWER_DEFAULT_TAB);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bundle extras = (intent == null) ? null : intent.getExtras();
		// Results without extras, such as a cancel, are ignored.
		if (extras == null) {
			return;
		}
		if (resultCode == RESULT_OK && extras.containsKey(M.RESULT_STRING)) {
			String result = extras.getString(M.RESULT_STRING);
			String tab = extras.getString(M.TAB_STRING);
			// A macro or a history line also becomes the string of the macro key.
			if (M.TAB_STRING_Doc.equals(tab) || M.TAB_STRING_Hist.equals(tab)) {
				mEditor.setDockString(result);
			}
			mEditor.insertStr(result);
		} else if (resultCode == Define.RESULT_RETURN_AND_PASTE) {
			mEditor.insertStr(extras.getString(Define.ReturnAndPaste));
		}
	}
}
