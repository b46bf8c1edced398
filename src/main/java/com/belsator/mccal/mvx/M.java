/*
 * Hosts four list pages (variables, history, macros, constants) in a ViewPager with sliding tabs,
 * and acts as the callback target for the dialogs these pages open through showDialogWithId.
 * Dialog answers arrive as a return index with up to two strings: paste answers end the activity
 * with the text and a tab tag for the caller, evaluation answers run through the application's
 * shared Evaluator and refresh the variable page, and array answers open Mxa or Aa. The pager
 * adapter caches one fragment per page so the activity reaches the same instances through getItem.
 * Results from the launched viewers are passed on to this activity's caller in onActivityResult.
 */
package com.belsator.mccal.mvx;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccal.main.Aa;
import com.belsator.mccal.main.HelpActivity;
import com.belsator.mccal.vmv.Mxa;
import com.belsator.mccallite.main.MA;
import com.belsator.mccallite.main.R;

public class M extends ActionBarActivity implements ActionBar.TabListener, 
										DialogCallBackInterface {

	public static final String TAG = "M";
	
	ViewPagerAdapter mAdapter;
	Toolbar 		mToolbar;
	ViewPager 		mViewPager;
	private SlidingTabLayout mSlidingTabLayout;

	
	public static final String TAB_STRING = "tab";
	public static final String TAB_STRING_Variable = "var";
	public static final String TAB_STRING_Hist = "hist";
	public static final String TAB_STRING_Const = "const";
	public static final String TAB_STRING_Doc = "doc";
	public static final String TAB_STRING_FuncPackage = "func";
	
	public static final String TAB_KEY_Variable = "v";
	public static final String TAB_KEY_Hist = "h";
	public static final String TAB_KEY_Dock = "m";
	public static final String TAB_KEY_Const = "c";
	
	public static final int TAB_TYPE_Variable = 0;
	public static final int TAB_TYPE_Hist = 1;
	public static final int TAB_TYPE_Dock = 2;
	public static final int TAB_TYPE_Const = 3;
	/**
	 * Highest valid page index; the four TAB_TYPE values double as pager positions and must stay
	 * in step with getCount.
	 */
	public static final int TAB_TYPE_MAX = 3;

	
	/**
	 * Intent extra naming the page to open; its value is compared with the TAB_KEY strings.
	 */
	public static final String TAB_TYPE_KEY_FOR_INTENT = "tabtype";
	public static final String RESULT_STRING = "result";
	
	public static final String INTENT_SENDER_KEY = "sndr";
	public static final String INTENT_SENDER_VALUE_MCCAL = "mca";
	public static final String INTENT_SENDER_VALUE_SUB = "ped";
	
	/**
	 * Return indices passed to dialog_callback and dialog_callback2 to say which answer a dialog
	 * gives.
	 */
	public static final int DIALOG_RETURN_PASTE_STRING_Const = 1;
	public static final int DIALOG_RETURN_PASTE_STRING_Var = 2;
	public static final int DIALOG_RETURN_PASTE_STRING_History_Exp = 3;
	public static final int DIALOG_RETURN_PASTE_STRING_History_Result = 4;
	public static final int DIALOG_RETURN_PASTE_STRING_Macro = 5;
	public static final int DIALOG_RETURN_UPDATE_Macro = 6;
	public static final int DIALOG_RETURN_MoveToMacro = 7;
	public static final int DIALOG_RETURN_MoveToMacro_2nd = 8;
	public static final int DIALOG_RETURN_EvalNewVarValue = 9;
	public static final int DIALOG_RETURN_Eval_Simple = 10;
	public static final int DIALOG_RETURN_StartArrayViewer = 11;
	public static final int DIALOG_RETURN_DELETE_VAR = 12;
	public static final int DIALOG_RETURN_DELETE_Macro = 13;
	public static final int DIALOG_RETURN_StartArrayViewerForScalar = 14;
	
	public static final String Package_Extension = "pk";
	
	/**
	 * Dialog ids handed to McViewDialogFragment.newInstance through showDialogWithId.
	 */
	public static final int DIALOG_VAR_MANAGE = 0;
	public static final int DIALOG_HISTORY = 1;
	public static final int DIALOG_MACRO = 2;
	public static final int DIALOG_CONST_MANAGE = 3;
	public static final int DIALOG_MACRO_ADD = 3;
	public static final int DIALOG_MACRO_ALERT = 4;
	public static final int DIALOG_VAR_ADD = 5;
	public static final int DIALOG_CONST_ADD = 6;
	public static final int DIALOG_RETURN_CONST_ADD = 0;
	
	public static final int DIALOG_BACKUP_WARNING = 7;
	
	public static final int DIALOG_VAR_TURNINGTO_ARRAY = 8;

	/**
	 * Prefix put before pasted variable names longer than one character.
	 */
	private static final String STRINGACCESSOR = "@";
	
	/**
	 * Out-of-range pages fall back to page 0. The menu is rebuilt only when page 1 is entered or
	 * left, since only that page hides items in onPrepareOptionsMenu; moving 0 to 1 or 1 to 3
	 * rebuilds it, 0 to 2 does not. The current page is read before moving so the page being left
	 * is known.
	 */
	public void setCurrentPage(int page) {
		int	p = getCurrentPage();
		if (page >= 0 && page <= TAB_TYPE_MAX) {
			mViewPager.setCurrentItem(page);	
			if (page == 1 || p == 1) {
				ActivityCompat.invalidateOptionsMenu(this);	
			}
		} else {
			mViewPager.setCurrentItem(0);
		}
	}

	public int getCurrentPage() {
		int pos = mViewPager.getCurrentItem();
		return pos;
	}

	/**
	 * Unknown keys, including the empty string used when no extra was given, leave the pager on
	 * its current page.
	 */
	private void setCurrentPageByKeyString(String tabK) {
		if (TAB_KEY_Variable.equals(tabK)) {
			setCurrentPage(0);
		} else if (TAB_KEY_Hist.equals(tabK)) {
			setCurrentPage(1);
		} else if (TAB_KEY_Dock.equals(tabK)) {
			setCurrentPage(2);
		} else if (TAB_KEY_Const.equals(tabK)) {
			setCurrentPage(3);
		}
	}
	
	/**
	 * Region last copied in the matrix viewer, handed back to it on its next launch; set from the
	 * viewer's result.
	 */
	MathValue mCopiedRegion = null;
	
	/**
	 * Read-only unless the launching intent sets the boolean extra edf; it chooses the menu and
	 * the subtitle.
	 */
	private boolean gFlagEditEnabledProgram = false;
	
	public boolean isEditableProgram() {
		return gFlagEditEnabledProgram;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mcv);
		
        mToolbar = (Toolbar) findViewById(R.id.tool_bar_mcv);
        setSupportActionBar(mToolbar);		
        mToolbar.setTitle(R.string.title_activity_mcv);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
		
		mAdapter = new ViewPagerAdapter (getSupportFragmentManager());
		
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);

        mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
		// Landscape tabs keep their natural widths on the darker colour; portrait tabs share the
		// width evenly on the lighter colour.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    mSlidingTabLayout.setDistributeEvenly(false);
		    mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.my_awesome_color));
		} else {
			mSlidingTabLayout.setDistributeEvenly(true);
		    mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.my_awesome_lighter_color));
		}
        mSlidingTabLayout.setViewPager(mViewPager);
		
		String tabK = "";
		Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey(TAB_TYPE_KEY_FOR_INTENT)) {
			tabK = (String)extras.get(TAB_TYPE_KEY_FOR_INTENT);
		}
		
		// The page is chosen before the edit flag is read; the options menu is built after
		// onCreate, from the flag.
		setCurrentPageByKeyString(tabK);
		
		// check flag
		gFlagEditEnabledProgram = false;
		
		if (extras != null && extras.containsKey("edf")) {
			gFlagEditEnabledProgram = extras.getBoolean("edf");
		}

		if (!gFlagEditEnabledProgram) {
			mToolbar.setSubtitle(R.string.subtitle_read_only);
		}		
	}

	/**
	 * FragmentPagerAdapter asks getItem only for pages it has no fragment for, but this activity
	 * also calls getItem directly to reach a page, so getItem returns the cached instance and
	 * creates one only while the field is still null.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {
				
		public ViewPagerAdapter(FragmentManager fm){
			super(fm);			
		}

		// Don't restore any previous state.
	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {
	    }
	    
	    // Don't save any state
	    @Override
	    public Parcelable saveState() {
	    	return null;
	    }
	    
		/**
		 * One cached fragment per page; each stays null until getItem or instantiateItem sets it.
		 */
		ConstantViewFragment constantPage = null;
	    VariableViewFragment variablePage = null;
	    HistoryViewFragment historyPage = null;
	    MacroViewFragment   macroPage = null;
	    
	    public void updateMacroUsing(String text1, String text2) {
	    	// macroPage is null until page 2 has been instantiated.
	    	macroPage.updateUsing(text1, text2);    	
	    }

	    // Keep the cached fields pointing at the fragments actually attached to the pager.
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	Object obj = super.instantiateItem(container, position);
	    	// Positions outside the four page types leave every field unchanged.
	    	switch (position) {
	    	case TAB_TYPE_Variable: variablePage = (VariableViewFragment)obj; break;
	    	case TAB_TYPE_Hist: historyPage = (HistoryViewFragment)obj; break;
	    	case TAB_TYPE_Dock: macroPage = (MacroViewFragment)obj; break;
	    	case TAB_TYPE_Const: constantPage = (ConstantViewFragment)obj; break;
	    	}
	    	return obj;
	    }
	    
		@Override
		public int getCount() {
			// Must equal TAB_TYPE_MAX + 1, since each position below this count has a case in
			// getItem and a title.
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns null for a position outside 0 to 3.
			Fragment fragment = null;
			switch (position) {
			case TAB_TYPE_Variable: 
				if (variablePage == null) {
					variablePage = new VariableViewFragment();
				}				
				fragment = variablePage; break;
			case TAB_TYPE_Hist:
				if (historyPage == null) {
					historyPage = new HistoryViewFragment();
				}
				fragment = historyPage; break;
			case TAB_TYPE_Dock: 
				if (macroPage == null) {
	                macroPage = new MacroViewFragment();
	            }
				fragment = macroPage; break;
			case TAB_TYPE_Const: 
				if (constantPage == null) {
					constantPage = new ConstantViewFragment();
				}
				fragment = constantPage; break;
			}
			return fragment;
		}
		
		// tab title for each page
		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0 to 3 get an empty title.
			String title = "";
            switch (position) {
                case 0:
                	title = M.this.getString(R.string.tab_var);
                	break;
                case 1:
                	title = M.this.getString(R.string.tab_hist);
                	break;
                case 2:
                	title = M.this.getString(R.string.tab_macro);
                	break;
                case 3:
                	title = M.this.getString(R.string.tab_const);
                	break;
            }
            return title;
        }

	}
	


	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Reselection only moves the pager and skips the menu refresh that setCurrentPage does.
		int pos = tab.getPosition();
		mViewPager.setCurrentItem(pos);
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int pos = tab.getPosition();
		setCurrentPage(pos);
	}


	// Called when a tab exits the selected state.
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	


    /**
     * Every dialog is shown under the same tag; the add dialogs pass null for both strings.
     */
    public void showDialogWithId(int dialogId, String expString, String resultString) {
    	McViewDialogFragment newFragment = McViewDialogFragment.newInstance(dialogId, expString, resultString);
        newFragment.show(getSupportFragmentManager(), "M d");
    }

	
	
	/**
	 * The edit flag picks the full menu or the read-only menu; it is fixed in onCreate, so the
	 * choice holds for the activity's life.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (gFlagEditEnabledProgram) {
			// edit enabled
			getMenuInflater().inflate(R.menu.mc_view, menu);
		} else {
			// edit disabled, read only viewer
			getMenuInflater().inflate(R.menu.mc_view_read, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * findItem returns null for ids the inflated menu lacks, so each lookup is checked. Page 1
	 * hides the new-item, backup and import actions; pages 0, 2 and 3 show them. This runs again
	 * after invalidateOptionsMenu from setCurrentPage.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// use this method to disable or enable menu items' visibility		
		int page = getCurrentPage();;		
		switch (page) {
		case 0:
			MenuItem item = menu.findItem(R.id.action_viewer_newitem);
			if (item != null)
				item.setVisible(true);
			item = menu.findItem(R.id.action_viewer_backup);
			if (item != null)
				item.setVisible(true);
			item = menu.findItem(R.id.action_viewer_import);			
			if (item != null)
				item.setVisible(true);
			break;
		case 1:
			item = menu.findItem(R.id.action_viewer_newitem);
			if (item != null)
				item.setVisible(false);
			item = menu.findItem(R.id.action_viewer_backup);
			if (item != null)
				item.setVisible(false);
			item = menu.findItem(R.id.action_viewer_import);
			if (item != null)
				item.setVisible(false);			
			break;			
		case 2:
			item = menu.findItem(R.id.action_viewer_newitem);
			if (item != null)
				item.setVisible(true);
			item = menu.findItem(R.id.action_viewer_backup);
			if (item != null)
				item.setVisible(true);
			item = menu.findItem(R.id.action_viewer_import);
			if (item != null)
				item.setVisible(true);			
			break;
		case 3:
			item = menu.findItem(R.id.action_viewer_newitem);
			if (item != null)
				item.setVisible(true);
			item = menu.findItem(R.id.action_viewer_backup);
			if (item != null)
				item.setVisible(true);
			item = menu.findItem(R.id.action_viewer_import);
			if (item != null)
				item.setVisible(true);			
			break;		
		}
		return super.onPrepareOptionsMenu(menu);
	}	

	
	/**
	 * Home ends the activity with RESULT_OK and an intent without extras, so the caller gets no
	 * paste text. Every item, unknown ones included, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		int id = item.getItemId();
		int page = getCurrentPage();
		
		switch (id) {
		case android.R.id.home: {
				Intent intent = new Intent();
		        setResult(RESULT_OK, intent);
		        finish();				
			}
			return true;

			
		case R.id.action_viewer_newitem:
			addNewItemForPage(page);
			return true;
		case R.id.action_viewer_backup:
			backupdataForPage(page);
			return true;
		case R.id.action_viewer_import:
			importdataForPage(page);
			return true;
		case R.id.action_viewer_help: {
				// Help opens with the value M under the key given by the menu_help string.
				Intent intentHelp = new Intent(getApplicationContext(), HelpActivity.class);
				intentHelp.putExtra(getString(R.string.menu_help), "M");
				startActivity(intentHelp);
			}
			return true;
		default:
			break;
		}
		
        return true;
	}


	/**
	 * The macro page opens DIALOG_MACRO_ALERT rather than an add dialog, and the history page does
	 * nothing.
	 */
	private void addNewItemForPage(int page) {
		if (page == TAB_TYPE_Const) {
			showDialogWithId(DIALOG_CONST_ADD, null, null);
		} else if (page == TAB_TYPE_Variable){
			showDialogWithId(DIALOG_VAR_ADD, null, null);
		} else if (page == TAB_TYPE_Hist) {
			// history has no new items
		} else if (page == TAB_TYPE_Dock) {
			showDialogWithId(DIALOG_MACRO_ALERT, null, null);
		}
	}


	/**
	 * Relies on each page fragment implementing McViewFragmentInterface; the history page's backup
	 * and import are empty, and the menu hides both actions on that page.
	 */
	private void backupdataForPage(int page) {
        McViewFragmentInterface fra = (McViewFragmentInterface)mAdapter.getItem(page);
        if (fra != null)
        fra.backupToSDCard();
	}

	private void importdataForPage(int page) {
        McViewFragmentInterface fra = (McViewFragmentInterface)mAdapter.getItem(page);
        if (fra != null)
        fra.importFromSDCard();
	}

	
	/**
	 * text1 and text2 mean different things per return index: paste text, a variable name and an
	 * expression, or a macro pair. Paste answers put the text under RESULT_STRING with a
	 * TAB_STRING tag naming the source page, return RESULT_OK and close this activity.
	 */
	@Override
	public void dialog_callback(int returnIndex, String text1, String text2) {
		switch (returnIndex) {
			// case of returns from dialogs
		case DIALOG_RETURN_PASTE_STRING_Const: {	
			
				Intent intent = new Intent();
				{
					intent.putExtra(RESULT_STRING, text1);
					intent.putExtra(TAB_STRING, TAB_STRING_Const);
					
					setResult(RESULT_OK, intent);
					finish();	
				}
			}
			break;
			
		case DIALOG_RETURN_PASTE_STRING_Var: {	
				Intent intent = new Intent();
				{

					// A one-character name is pasted as is, longer names get the @ prefix: x stays
					// x, abc becomes @abc.
					if (text1.length() > 1) {
						text1 = M.STRINGACCESSOR + text1;
					}
					intent.putExtra(RESULT_STRING, text1);
					intent.putExtra(TAB_STRING, TAB_STRING_Variable);
					
					setResult(RESULT_OK, intent);
					finish();	
				}
			}
			break;
			
		case DIALOG_RETURN_PASTE_STRING_History_Exp: {	
				Intent intent = new Intent();
				{
					intent.putExtra(RESULT_STRING, text1);
					intent.putExtra(TAB_STRING, TAB_STRING_Hist);
				
					setResult(RESULT_OK, intent);
					finish();	
				}
			}
			break;
			
		// Expression and result pastes carry the same hist tag; only the text differs.
		case DIALOG_RETURN_PASTE_STRING_History_Result: {	
				Intent intent = new Intent();
				{
					intent.putExtra(RESULT_STRING, text1);
					intent.putExtra(TAB_STRING, TAB_STRING_Hist);
				
					setResult(RESULT_OK, intent);
					finish();	
				}
			}
			break;
			
		case DIALOG_RETURN_PASTE_STRING_Macro: {	
				Intent intent = new Intent();
				{
					intent.putExtra(RESULT_STRING, text1);
					intent.putExtra(TAB_STRING, TAB_STRING_Doc);
					setResult(RESULT_OK, intent);
					finish();	
				}
			}
			break;

		case DIALOG_RETURN_UPDATE_Macro:
			mAdapter.updateMacroUsing(text1, text2);
			break;
			
		case DIALOG_RETURN_MoveToMacro: {				// from variable viewer to macro viewer
			// The pager moves to the macro page before the add dialog opens with the two texts
			// filled in.
			setCurrentPage(2); // change tab to macro 
			showDialogWithId(DIALOG_MACRO_ADD, text1, text2);
			}
			break;
			
		case DIALOG_RETURN_MoveToMacro_2nd: {
			// getItem returns the cached macro page, creating a new one if the pager has not built
			// it yet.
			MacroViewFragment macroFra = (MacroViewFragment)mAdapter.getItem(TAB_TYPE_Dock); // macro
			macroFra.addItem(text1, text2);
			}
			break;
			
		case DIALOG_RETURN_EvalNewVarValue: {

			// text1 names the variable and text2 is the expression for its new value; an empty
			// expression changes nothing and skips the refresh.
			if (text2 != null && text2.length() > 0) {
				MA app = (MA)getApplicationContext();
				Evaluator evalEnv = app.getDefaultEvalEnv();
				
				try {
					SAJExpression ex = new SAJExpression();
					// Compiles the whole of text2, from index 0 to its length, and evaluates it in
					// the shared environment; the root node then holds the result, which is copied
					// into the variable found by name in the evaluator's variable table.
					ex.compileWithException(text2, 0, text2.length());
					evalEnv.evalString(ex);
					
					Token top = ex.getRootNode();
					MathValue n = evalEnv.getVariableTable().lookupLocal(text1); // use Evaluator's VariableTable 
					n.setNumber(top);
					
				} catch (EvalException e1) {
				}
				// An evaluation error is dropped, but the variable page is refreshed in either
				// case.
				VariableViewFragment fra = (VariableViewFragment)mAdapter.getItem(TAB_TYPE_Variable); // variable
				fra.update();			
			}
		}break;
		
		case DIALOG_RETURN_Eval_Simple: {

				if (text1 != null && text1.length() > 0) {
					MA app = (MA)getApplicationContext();
					Evaluator evalEnv = app.getDefaultEvalEnv();
					
					try {
						// Evaluated only for its effect on variables, such as an assignment; the
						// result itself is not kept.
						SAJExpression ex = new SAJExpression(text1);
						evalEnv.evalString(ex);
						
					} catch (EvalException e1) {
					}
					VariableViewFragment fra = (VariableViewFragment)mAdapter.getItem(TAB_TYPE_Variable); // variable
					fra.update();			
				}
			}break;
			
		case DIALOG_RETURN_StartArrayViewer:
			startArrayViewer(text1);
			break;
			
		case DIALOG_RETURN_DELETE_VAR:
			// Deletes by the name the dialog returns.
			VariableViewFragment fra = (VariableViewFragment)mAdapter.getItem(TAB_TYPE_Variable); // variable
			fra.deleteItemWithName(text1);
			break;

		case DIALOG_RETURN_DELETE_Macro:
			MacroViewFragment fra2 = (MacroViewFragment)mAdapter.getItem(TAB_TYPE_Dock); // macro
			// The macro page removes its item in focus; text1 is not used.
			fra2.deleteCurrentItem();
			break;
			
		// DIALOG_RETURN_CONST_ADD is 0, apart from the other return indices, which start at 1.
		case DIALOG_RETURN_CONST_ADD: {
			ConstantViewFragment fra3 = (ConstantViewFragment)mAdapter.getItem(TAB_TYPE_Const); // const
			fra3.addNewConstantItem(text1, text2);
			}
			break;
			
		default:
			break;
		}		
	}

	
	@Override
	public void dialog_callback2(int returnIndex, String text1) {
		switch (returnIndex) {
		case DIALOG_RETURN_StartArrayViewerForScalar: {

				try {
					// Turns the scalar into a one-element array, refreshes the variable page and
					// opens the viewer. The viewer is opened even when conversion throws, and
					// startArrayViewer then acts on whatever dimension the variable has.
					turnVar_Scaler2Array(text1);
				} catch (MathException e1) {
					Log.d(TAG, "Sc");
				}
				((VariableViewFragment)mAdapter.getItem(TAB_TYPE_Variable)).update();
				startArrayViewer(text1);
			}
			break;
		default:
			break;
		}
	}
	

	@Override
	public boolean isEditable() {
		// M only supports editable mode.
		return true;
	}
	
	/**
	 * Looks the name up in the shared evaluator; an unknown name does nothing. One- and
	 * two-dimensional arrays open Mxa with the name under vnk and any copied region under Cpd,
	 * three-dimensional ones open Aa, and any other dimension shows DIALOG_VAR_TURNINGTO_ARRAY for
	 * the name.
	 */
	public void startArrayViewer(String varName) {		
		MA app = (MA)getApplicationContext();
		Evaluator evalEnv = app.getDefaultEvalEnv();
		MathValue n = evalEnv.getVariableTable().lookupLocal(varName);
		if (n != null) {

			int numDim = n.getArrayDimension();
			if (numDim == 2 || numDim == 1) {
		
				Intent intent = new Intent(M.this, Mxa.class);
				Bundle bundle = new Bundle();
				bundle.putString("vnk", varName);				
				if (mCopiedRegion != null) {
					bundle.putParcelable("Cpd", mCopiedRegion);
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, Define.MATRIX_VIEW_REQCODE);					

			} else if (numDim == 3) {
							
				Intent intent = new Intent(M.this, Aa.class);				
				intent.putExtra("vnk", varName);				
				startActivityForResult(intent, Define.ARRAY_VIEW_REQCODE);					
				
			} else {
				showDialogWithId(DIALOG_VAR_TURNINGTO_ARRAY, varName, null);
			}
		}		
	}
	
	/**
	 * Builds a temporary array with sizes {1, 0, 0}, copies the variable's value into element 0
	 * and then swaps the two values, so the named variable becomes the array that holds its old
	 * value. Returns false when the name is unknown or the array has no element storage.
	 */
	private boolean turnVar_Scaler2Array(String varName) throws MathException {
		boolean toArray = false;
		MA app = (MA)getApplicationContext();
		Evaluator evalEnv = app.getDefaultEvalEnv();
		MathValue n = evalEnv.getVariableTable().lookupLocal(varName);
		
		if (n != null) {
			MathValue temp = new MathValue();
			
			int [] sizes = new int[3]; 

			sizes[0] = 1;
			sizes[1] = sizes[2] = 0;
			temp.setUpAsArrayType(sizes);
			
			MathValue[] tempAtZero = temp.getArrayObj();
			if (tempAtZero != null) {
				tempAtZero[0].setNumber(n);
				n.swapNumber(temp);
				toArray = true;
			}
		}
		return toArray;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

			// Request 7 (Aa) and request 10 pass an OK result straight back to this activity's
			// caller and close, as request 8 (Mxa) does when it carries a result. Request 10 also
			// forwards result code 1.
			if (requestCode == Define.ARRAY_VIEW_REQCODE) {
				
				// Any other result keeps this activity open.
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (requestCode == Define.MATRIX_VIEW_REQCODE) {		// Array Viewer
				switch (resultCode) {
				case RESULT_OK: {						
					// getParcelable returns null when Cpd is absent, so such a result clears the
					// copied region.
					Bundle extras = intent.getExtras();
					// Keeps the region copied in the array viewer so that the next launch of the
					// viewer can paste it; a pasted element name is passed on as request 7 does.
					mCopiedRegion = (MathValue)extras.getParcelable("Cpd");
					// After a rotation this arrives before the pager shows its pages again; the
					// page that comes back reads the variables itself.
					VariableViewFragment variables = (VariableViewFragment)mAdapter.getItem(TAB_TYPE_Variable);
					if (variables.isAdded()) variables.update();
					// Without a RESULT_STRING the activity stays open on its pages, with the
					// copied region kept for the next viewer launch.
					if (extras.containsKey(RESULT_STRING)) {
						setResult(RESULT_OK, intent);
						finish();
					}
				}
					break;

				default:
					break;
				}
			} else if (requestCode == Define.FUNCTION_VIEW_REQCODE) {
				
				// Any other result code keeps this activity open.
				if (resultCode == RESULT_OK) {		
					setResult(RESULT_OK, intent);
					finish();
				} else if (resultCode == 1) {
					setResult(1, intent);
					finish();
				}
				
			}
	}
}
