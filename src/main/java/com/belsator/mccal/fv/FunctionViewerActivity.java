/*
 * Runs a three-page pager for browsing function packages. Page 0 lists packages: system
 * documentation categories in mode 0, or user packages held by an ExtendedProgPackageManager in
 * mode 1. Page 1 lists the functions of the chosen package, and page 2 shows one function's body.
 * Three fields (mode, package index and function index) are the shared selection, with -1 meaning
 * nothing chosen. The getMcCal accessors read that selection, while selection handlers, dialog
 * callbacks and package or function edits write it and then refresh the visible page. The
 * selection is saved to the application in onPause and read back on the first onResume.
 */
package com.belsator.mccal.fv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.belsator.mccal.cp.AbstractActivityInterface;
import com.belsator.mccal.cp.AbstractEditorController;
import com.belsator.mccal.en.FunctionNamesHolder;
import com.belsator.mccal.en.UserFunction;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.fe.FunctionEditor;
import com.belsator.mccal.main.HelpActivity;
import com.belsator.mccal.mvx.DialogCallBackInterface;
import com.belsator.mccallite.main.MA;
import com.belsator.mccallite.main.R;

/**
 * Dialog fragments report choices back through the DialogCallBackInterface methods near the end of
 * the class; most of the other interface methods are empty here.
 */
public class FunctionViewerActivity extends AbstractActivityInterface implements DialogCallBackInterface {

    /**
     * Both pager fields stay null when the layout has no packagepager view; updateAllListViews and
     * updateSourceView test the adapter before use.
     */
    ViewPagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    public static final String HTAG = "Fvh";
    public static final boolean DEBUG_FUNCVIEW_LIFECYCLE = false;
    public static final boolean DEBUG_FUNCVIEW = false;

    /**
     * Mode values for mCurrentSelectedMode; the methods below compare against the literals 0 and 1
     * rather than these names.
     */
    public static final int SYS = 0;
    public static final int USR = 1;
    /**
     * Each of the three selection fields uses -1 for "none", and every mode check falls through to
     * an empty or null result for -1.
     */
    private int mCurrentSelectedMode = -1;
    private int mCurrentSelectedPackageIndex = -1;
    private int mCurrentSelectedFunctionIndex = -1;
    /**
     * Only setCurrentPage writes this field, so a swipe between pages leaves getCurrentPage
     * reporting the last page set in code.
     */
    private int mTabTypeSelected;
    /**
     * Created fresh in onCreate; initController creates it only when absent, so existing package
     * data survives a reset of the selection.
     */
    public ExtendedProgPackageManager mExtendedProgPackageManager;

    /**
     * A boxed Boolean set in onCreate before any refresh can run; updateAllListViews unboxes it.
     */
    Boolean mFlagViewPager;
    /**
     * Loaded in onCreate and loaded again on every onResume from the environment object that the
     * application supplies.
     */
    private SysFunctionDocs functionDocuments;

    public static final int TAB_TYPE_PackageName = 0;
    public static final int TAB_TYPE_FunctionName = 1;
    public static final int TAB_TYPE_FunctionBody = 2;
    /**
     * This is the last valid page index, so the adapter has TAB_TYPE_MAX + 1 = 3 pages and
     * setCurrentPage accepts 0..2.
     */
    public static final int TAB_TYPE_MAX = 2; // MAX = last item

    /**
     * Result codes passed to the dialog callbacks; of these, dialog_callback handles 5, 6 and 10
     * and dialog_callback2 handles 0, and the rest fall to default.
     */
    public static final int DIALOG_RETURN_SHOW_PACKAGE_CONTENT = 0;
    public static final int DIALOG_RETURN_BACKUP_PACKAGE = 1;
    public static final int DIALOG_RETURN_DELETE_PACKAGE = 2;
    public static final int DIALOG_RETURN_RENAME_PACKAGE = 3;
    public static final int DIALOG_RETURN_COPY_PACKAGE = 4;
    public static final int DIALOG_RETURN_START_FUNCTION_EDITOR = 5;
    public static final int DIALOG_RETURN_GOBACK_TO_MCCAL = 6;
    public static final int DIALOG_RETURN_Copy_FUNCTION = 7;
    public static final int DIALOG_RETURN_ADDNEW_PACKAGE = 10;

    public static final String TAG = "fnvw";

    /**
     * Extras keys: the package and function keys go to the function editor, and the editable flag
     * is read from the launching intent in onCreate.
     */
    public static final String extrasKeyPackage = "pkg";
    public static final String extrasKeyFunction = "func";
    public static final String extrasKeyEditableFlag = "edf";
    public static final String keyForProgram = "pkey";
    public static final String zeroString = "";

    public SysFunctionDocs getFuncDoc() {
        return this.functionDocuments;
    }

    /**
     * Clears all three selection fields but keeps any existing manager, and creates a manager only
     * if there is none yet.
     */
    public void initController() {
        mCurrentSelectedMode = -1;
        mCurrentSelectedPackageIndex = -1;
        mCurrentSelectedFunctionIndex = -1;
        if (mExtendedProgPackageManager == null) mExtendedProgPackageManager = new ExtendedProgPackageManager();
    }

    public void setCurrentPackageMode(int mode) {
        this.mCurrentSelectedMode = mode;
    }

    public int getCurrentPackageMode() {
        return this.mCurrentSelectedMode;
    }

    private void unselectPackage() {
        this.mCurrentSelectedPackageIndex = -1;
        this.mCurrentSelectedFunctionIndex = -1;
    }

    /**
     * Reads the user package at the activity's selected package index, not at an index kept by the
     * manager.
     */
    private ProgPackage lookupDefaultPackage() {
        return mExtendedProgPackageManager.getProgPackageAt(mCurrentSelectedPackageIndex);
    }

    /**
     * In mode 0 the argument picks the documentation category. In mode 1 the argument is ignored
     * and the selected user package is counted instead. Any other mode, or a missing package,
     * gives 0.
     */
    public int getMcCalFunctionCountOf(int pakcageindex) {
        int val = 0;
        if (mCurrentSelectedMode == 0) {
            val = getFuncDoc().functionCountOfCategoryAt(pakcageindex);
        } else if (mCurrentSelectedMode == 1) {
            ProgPackage pkg = lookupDefaultPackage();
            if (pkg != null) val = pkg.size();
        }
        return val;
    }

    public int getMcCalCurrentPackageIndex() {
        return this.mCurrentSelectedPackageIndex;
    }

    public int getMcCalCurrentFunctionIndex() {
        return this.mCurrentSelectedFunctionIndex;
    }

    /**
     * Looks the name up among user packages only, whatever the current mode is.
     */
    public int getMcCalIndexForPackageName(String pkgName) {
        return this.mExtendedProgPackageManager.indexForPackageName(pkgName);
    }

    public ProgPackage getMcCalPackageAt(int index) {
        return this.mExtendedProgPackageManager.getProgPackageAt(index);
    }

    /**
     * Mode 0 reads a category name and mode 1 a user package name; with no mode set, or no package
     * at that index, the empty default is returned.
     */
    public String getMcCalPackageName(int index) {
        String val = FunctionViewerActivity.zeroString;
        if (mCurrentSelectedMode == 0) {
            val = getFuncDoc().getCategoryNameAt(index);
        } else if (mCurrentSelectedMode == 1) {
            ProgPackage pkg = mExtendedProgPackageManager.getProgPackageAt(index);
            if (pkg != null) val = pkg.getName();
        }
        return val;
    }

    public String getMcCalPackageName() {
        return getMcCalPackageName(mCurrentSelectedPackageIndex);
    }

    public String getMcCalPackageDescription() {
        return getMcCalPackageDescription(mCurrentSelectedMode, mCurrentSelectedPackageIndex);
    }

    /**
     * Takes the mode as a parameter, so a caller can read a description for a mode other than the
     * selected one.
     */
    public String getMcCalPackageDescription(int mode, int pkgIndex) {
        String val = FunctionViewerActivity.zeroString;
        if (mode == 0) {
            val = getFuncDoc().getCategoryDescAt(pkgIndex);
        } else if (mode == 1) {
            ProgPackage pkg = mExtendedProgPackageManager.getProgPackageAt(pkgIndex);
            if (pkg != null) val = pkg.getDescription();
        }
        return val;
    }

    /**
     * Returns null outside mode 1. The manager call receives only a position, so the package it
     * reads from is whatever the manager holds, not mCurrentSelectedPackageIndex; callers that
     * change the package also update the manager's default package.
     */
    public UserFunction getMcCalUserFunction(int position) {
        if (getCurrentPackageMode() != 1) return null;
        return mExtendedProgPackageManager.getUserFunctionAt(position);
    }

    /**
     * Mode 0 returns the documentation text of the function in the selected category; mode 1
     * returns the stored body of the user function.
     */
    public String getMcCalFunctionBody(int index) {
        String val = FunctionViewerActivity.zeroString;
        if (mCurrentSelectedMode == 0) {
            SysFunctionDocs.FuncCategory fc = getFuncDoc().getFuncCategoryAt(mCurrentSelectedPackageIndex);
            if (fc != null) val = fc.getFuncDocAt(index);
        } else if (mCurrentSelectedMode == 1) {
            UserFunction uf = getMcCalUserFunction(index);
            if (uf != null) val = uf.getFuncBody();
        }
        return val;
    }

    public String getMcCalFunctionBody() {
        return getMcCalFunctionBody(mCurrentSelectedFunctionIndex);
    }

    /**
     * Mode 0 gives the documented function name. Mode 1 gives the user function's name built
     * together with its arguments.
     */
    public String getMcCalFunctionFullName(int position) {
        String val = FunctionViewerActivity.zeroString;
        if (getCurrentPackageMode() == 0) {
            SysFunctionDocs.FuncCategory fc = getFuncDoc().getFuncCategoryAt(mCurrentSelectedPackageIndex);
            if (fc != null) val = fc.getFuncNameAt(position);
        } else if (getCurrentPackageMode() == 1) {
            UserFunction uf = getMcCalUserFunction(position);
            if (uf != null) val = uf.createFullFunctionNameWithArg();
        }
        return val;
    }

    public String getMcCalFunctionFullName() {
        return getMcCalFunctionFullName(mCurrentSelectedFunctionIndex);
    }

    /**
     * Gives the identifier passed to the function dialog and to the editor. In mode 0 this is the
     * same documented name that getMcCalFunctionFullName returns; in mode 1 it is the user
     * function's key name.
     */
    public String getMcCalFunctionKey() {
        String val = FunctionViewerActivity.zeroString;
        if (getCurrentPackageMode() == 0) {
            SysFunctionDocs.FuncCategory fc = getFuncDoc().getFuncCategoryAt(mCurrentSelectedPackageIndex);
            if (fc != null) val = fc.getFuncNameAt(mCurrentSelectedFunctionIndex);
        } else if (getCurrentPackageMode() == 1) {
            UserFunction uf = getMcCalUserFunction(mCurrentSelectedFunctionIndex);
            if (uf != null) val = uf.getKeyName();
        }
        return val;
    }

    public String getMcCalFunctionDesc(int position) {
        String val = FunctionViewerActivity.zeroString;
        if (getCurrentPackageMode() == 0) {
            SysFunctionDocs.FuncCategory fc = getFuncDoc().getFuncCategoryAt(mCurrentSelectedPackageIndex);
            if (fc != null) val = fc.getFuncDescAt(position);
        } else if (getCurrentPackageMode() == 1) {
            UserFunction uf = getMcCalUserFunction(position);
            if (uf != null) val = uf.getDescription();
        }
        return val;
    }

    public String getMcCalFunctionDesc() {
        return getMcCalFunctionDesc(mCurrentSelectedFunctionIndex);
    }

    /**
     * Selects the renamed package by the name on the returned package object, clears the function
     * selection and refreshes the shown page.
     */
    public ProgPackage renameMcCalPackage(String oldPkgName, String pkgString, String desc) {
        ProgPackage pkg = mExtendedProgPackageManager.renamePackage(oldPkgName, pkgString, desc);
        String pkgName = pkg.getName();
        mCurrentSelectedPackageIndex = mExtendedProgPackageManager.setDefaultPackageName(pkgName);
        mCurrentSelectedFunctionIndex = -1;
        this.completeUpdateAllListViews();
        return pkg;
    }

    /**
     * After copying, the package is selected by the requested new name pkgString rather than by
     * the returned object's name.
     */
    public ProgPackage copyMcCalPackage(String srcPkgName, String pkgString, String desc) {
        ProgPackage pkg = mExtendedProgPackageManager.copyPackage(srcPkgName, pkgString, desc);
        mCurrentSelectedPackageIndex = mExtendedProgPackageManager.setDefaultPackageName(pkgString);
        mCurrentSelectedFunctionIndex = -1;
        this.completeUpdateAllListViews();
        return pkg;
    }

    /**
     * Clears the selection both here and in the manager (default index -1) before refreshing, so
     * no page keeps pointing at the removed package.
     */
    public ProgPackage deleteMcCalPackage(String pkgName) {
        ProgPackage pkg = mExtendedProgPackageManager.deletePackage(pkgName);
        this.unselectPackage();
        int unselectIndex = -1;
        mExtendedProgPackageManager.setDefaultPackageIndex(unselectIndex);
        this.completeUpdateAllListViews();
        return pkg;
    }

    /**
     * A null or empty name adds nothing and returns null. Otherwise the package is built with a
     * fixed name and the given description, and the index returned by addPackage becomes both the
     * manager default and the selected package.
     */
    public ProgPackage addMcCalPackageForName(String pkgName, String desc) {
        ProgPackage pkg = null;
        if (pkgName != null) {
            if (pkgName.length() != 0) {
                String capitalizedPkgName = "Usr";
                pkg = new ProgPackage(capitalizedPkgName, desc);
                int id = mExtendedProgPackageManager.addPackage(pkg);
                mExtendedProgPackageManager.setDefaultPackageIndex(id);
                mCurrentSelectedPackageIndex = id;
                mCurrentSelectedFunctionIndex = -1;
                this.completeUpdateAllListViews();
            }
        }
        return pkg;
    }

    /**
     * The new name is parsed into a FunctionNamesHolder first. If parsing throws EvalException,
     * only a toast is shown and nothing is renamed. On success the old package is reselected,
     * because renaming a function does not move it.
     */
    public void renameMcCalFunction(String oldPkgName, String oldFuncName, String funcString, String desc) {
        boolean errorFlag = false;
        FunctionNamesHolder fnh = null;
        try {
            fnh = new FunctionNamesHolder(funcString, 0);
            fnh.setDescription(desc);
        } catch (EvalException e) {
            errorFlag = true;
        }
        if (errorFlag) {
            Toast.makeText(this, R.string.dlg_function_error, Toast.LENGTH_SHORT).show();
        } else {
            mExtendedProgPackageManager.renameFunction(oldPkgName, oldFuncName, fnh);
            mCurrentSelectedPackageIndex = mExtendedProgPackageManager.setDefaultPackageName(oldPkgName);
            mCurrentSelectedFunctionIndex = -1;
            this.completeUpdateAllListViews();
        }
    }

    /**
     * Parses the target name like renameMcCalFunction. A name that parses with no package part is
     * copied into the source package. After the copy, the destination package becomes the selected
     * one.
     */
    public void copyMcCalFunction(String oldPkgName, String oldFuncName, String funcString, String desc) {
        boolean errorFlag = false;
        FunctionNamesHolder fnh = null;
        try {
            fnh = new FunctionNamesHolder(funcString, 0);
            fnh.setDescription(desc);
            String pkg = fnh.getPackageName();
            if (pkg == null || pkg.length() == 0) fnh.setPackageName(oldPkgName);
        } catch (EvalException e) {
            errorFlag = true;
        }
        if (errorFlag) {
            Toast.makeText(this, R.string.dlg_function_error, Toast.LENGTH_SHORT).show();
        } else {
            mExtendedProgPackageManager.copyFunction(oldPkgName, oldFuncName, fnh);
            String copyedPkgName = fnh.getPackageName();
            // setMcCalPackageName also clears the function selection and refreshes, so the
            // function list shows the package that received the copy.
            this.setMcCalPackageName(copyedPkgName);
            this.completeUpdateAllListViews();
        }
    }

    /**
     * Both add and delete leave the selection indices untouched and only refresh the page
     * currently shown.
     */
    public void addFunction(String pkgName, UserFunction uf) {
        mExtendedProgPackageManager.addFunction(pkgName, uf);
        this.completeUpdateAllListViews();
    }

    public void deleteMcCalFunction(String packageName, String functionName) {
        mExtendedProgPackageManager.deleteFunction(packageName, functionName);
        this.completeUpdateAllListViews();
    }

    /**
     * Mode and package must be stored before getMcCalPackageName runs, because that lookup reads
     * them. In mode 1 the manager's default index is synced too, so getMcCalUserFunction reads
     * from the same package. instantiateItem returns the function-list fragment that the adapter
     * already holds, or creates it, so the title can be set on it.
     */
    public void onCategorySelected(Fragment sender, int mode, int id) {
        setCurrentPackageMode(mode);
        mCurrentSelectedPackageIndex = id;
        mCurrentSelectedFunctionIndex = -1;
        if (mode == 1) mExtendedProgPackageManager.setDefaultPackageIndex(id);
        setCurrentPage(TAB_TYPE_FunctionName);
        String str = this.getMcCalPackageName();
        FragmentFunctionList fl = (FragmentFunctionList) mPagerAdapter.instantiateItem(mViewPager, 1);
        fl.setTitle(str);
    }

    /**
     * Resolves the name among user packages, then follows the index path above.
     */
    public void onCategorySelected(Fragment sender, int mode, String pkgName) {
        int id = this.getMcCalIndexForPackageName(pkgName);
        onCategorySelected(sender, mode, id);
    }

    /**
     * Mode 0 opens the documentation body directly. Mode 1 stores the index and opens function
     * dialog type 1, but only if a user function exists at that position.
     */
    public void onListItemFunctionSelection(int funcId) {
        if (getCurrentPackageMode() == 0) {
            onFunctionSelectedForOpen(funcId);
        } else if (getCurrentPackageMode() == 1) {
            mCurrentSelectedFunctionIndex = funcId;
            UserFunction func = getMcCalUserFunction(funcId);
            if (func != null) {
                String pkgName = this.getMcCalPackageName();
                String funcName = this.getMcCalFunctionKey();
                this.showFunctionDialogWithId(1, pkgName, funcName);
            }
        }
    } // end of onListItemSelection

    /**
     * The index is stored before the page switch and redraw, because the source page reads the
     * selection when it redraws.
     */
    public void onFunctionSelectedForOpen(int position) { // document category
        mCurrentSelectedFunctionIndex = position;
        setCurrentPage(TAB_TYPE_FunctionBody);
        updateSourceView();
    }

    /**
     * The selected index is read back from the manager after setting the name, so it is whatever
     * index the manager reports for that name; the home button passes null here when returning to
     * the package list.
     */
    public void setMcCalPackageName(String pkgName) {
        mExtendedProgPackageManager.setDefaultPackageName(pkgName);
        int ind = mExtendedProgPackageManager.getDefaultPackageIndex();
        mCurrentSelectedPackageIndex = ind;
        mCurrentSelectedFunctionIndex = -1;
        updateAllListViews();
    }

    /**
     * Builds the text handed back to the caller: in mode 0 the documented function string, in mode
     * 1 the user function name with a box. The result is null with no mode or no function.
     */
    private String getFunctionStringForMcCalUse() {
        String val = null;
        if (getCurrentPackageMode() == 0) {
            SysFunctionDocs.FuncCategory fc = getFuncDoc().getFuncCategoryAt(mCurrentSelectedPackageIndex);
            if (fc != null) val = fc.getFuncStringAt(mCurrentSelectedFunctionIndex);
        } else if (getCurrentPackageMode() == 1) {
            UserFunction uf = getMcCalUserFunction(mCurrentSelectedFunctionIndex);
            if (uf != null) val = uf.createFullFunctionNameWithBox();
        }
        return val;
    }

    /**
     * On success, returns result code 1 with the text under "retpast" and finishes; a null text
     * shows a toast and keeps the viewer open.
     */
    public void goBackToMcCalUsingCurrent() {
        String ret = getFunctionStringForMcCalUse();
        if (ret != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra("retpast", ret);
            this.setResult(1, intent);
            finish();
        } else {
            Toast.makeText(this, R.string.dlg_function_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes only the page shown in the pager, and does nothing when the layout has no pager.
     */
    protected void updateAllListViews() {
        if (mFlagViewPager) {
            if (mPagerAdapter != null) {
                int page = mViewPager.getCurrentItem();
                mPagerAdapter.updateView(page);
            }
        }
    }

    protected void completeUpdateAllListViews() {
        updateAllListViews();
    }

    /**
     * Always refreshes the body page, whichever page is visible.
     */
    public void updateSourceView() {
        if (mPagerAdapter != null) {
            mPagerAdapter.updateView(TAB_TYPE_FunctionBody);
        }
    }

    /**
     * Out-of-range pages fall back to 0; for example setCurrentPage(5) fails 5 <= 2 and shows the
     * package list.
     */
    public void setCurrentPage(int page) {
        if (0 <= page && page <= TAB_TYPE_MAX) {
            mViewPager.setCurrentItem(page);
            mTabTypeSelected = page;
        } else {
            mTabTypeSelected = 0;
            mViewPager.setCurrentItem(0);
        }
    }

    public int getCurrentPage() {
        return mTabTypeSelected;
    }

    /**
     * Defaults to read-only. onCreate sets it from the launch extras, and it then picks the menu
     * and decides whether the selection is saved and restored.
     */
    private boolean gFlagEditEnabledProgram = false;
    /**
     * False until the first onResume, so the saved selection is applied only once per instance.
     */
    private boolean mSelectionRestored = false;

    public boolean isEditableProgram() {
        return gFlagEditEnabledProgram;
    }

    @Override
    public void startInspector() {}

    /**
     * Sends the selected package name and function key; the editor's answer comes back to
     * onActivityResult under the same request code.
     */
    public void startFunctionEditorActivity() {
        Intent intent = new Intent(getApplicationContext(), FunctionEditor.class);
        String pkgName = getMcCalPackageName();
        String keyForFunction = getMcCalFunctionKey();
        intent.putExtra(extrasKeyPackage, pkgName);
        intent.putExtra(extrasKeyFunction, keyForFunction);
        startActivityForResult(intent, Define.FUNCTION_EDITOR_REQCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Define.FUNCTION_EDITOR_REQCODE) {
            // Result 1 means the editor chose a function for use, so its intent is passed straight
            // to this activity's caller and the viewer closes too.
            if (resultCode == 1) {
                this.setResult(1, intent);
                finish();
            } else {
                // The editor may have renamed the function: the key list is read again, and the
                // key that the editor hands back is selected.
                mExtendedProgPackageManager.setDefaultPackageName(getMcCalPackageName());
                // A null intent, or no key in it, leaves key null.
                String key = (intent == null) ? null : intent.getStringExtra(extrasKeyFunction);
                // The count is evaluated again on each pass. A null key matches nothing, so the
                // old index stays; if several keys match, the last one wins.
                for (int i = 0; i < getMcCalFunctionCountOf(mCurrentSelectedPackageIndex); i++) {
                    UserFunction uf = getMcCalUserFunction(i);
                    if (uf != null && uf.getKeyName().equals(key)) mCurrentSelectedFunctionIndex = i;
                }
                // The overridden notifyDataSetChanged redraws the body page before the base pager
                // refresh.
                mPagerAdapter.notifyDataSetChanged();
            }
        }
        // The base handler runs for every request code, after this class's own handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // アクティビティ表示時にソフトキーボードを表示しない

        setContentView(R.layout.activity_functionviewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar_viewer);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Viewpager
        mViewPager = (ViewPager) findViewById(R.id.packagepager);
        // Layouts without the pager take the else branch: the adapter stays null and the refresh
        // methods skip the pager.
        if (mViewPager != null) {
            mFlagViewPager = true;
            mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);

            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // This method will be invoked when the current page is scrolled
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                // This method will be invoked when a new page becomes selected.
                @Override
                public void onPageSelected(int position) {
                    // Refreshes the newly selected page's data, but does not update
                    // mTabTypeSelected.
                    mPagerAdapter.updateView(position);
                }

                // Called when the scroll state changes:
                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        } else {
            mFlagViewPager = false;
        }
        // A fresh manager is made here rather than through initController, so each new activity
        // starts from whatever the manager loads.
        mExtendedProgPackageManager = new ExtendedProgPackageManager();
        MA app = (MA)getApplicationContext();
        FunctionViewerEnvironment funcviewenv = app.getDefaultFunctionViewerEnvironment();
        functionDocuments = funcviewenv.getSysFunctionDocs(this);
        // Uses mViewPager directly, so this call needs the pager found above.
        setCurrentPage(0);

        Bundle extras = this.getIntent().getExtras();
        // Reset first so that a launch without extras, or without the key, opens read-only.
        gFlagEditEnabledProgram = false;
        if (extras != null) {
            if (extras.containsKey(extrasKeyEditableFlag)) {
                gFlagEditEnabledProgram = extras.getBoolean(extrasKeyEditableFlag);
            }
        }

        if (!gFlagEditEnabledProgram) {
            toolbar.setSubtitle(R.string.subtitle_read_only);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {


        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the pager's container attaches the returned view
            // itself.
            View rootView = inflater.inflate(R.layout.fragment_function_viewer, container, false);
            return rootView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // オプションメニューを拡張する
        // Inflate the menu; this adds items to the action bar if it is present.
        if (this.gFlagEditEnabledProgram) {
            getMenuInflater().inflate(R.menu.function_viewer, menu);
        } else {
            getMenuInflater().inflate(R.menu.function_viewer_read, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // Viewer

            case android.R.id.home:
                // Home steps back one page: from the package list it finishes with RESULT_OK and
                // an empty intent; from the function list it clears the package and shows page 0;
                // from the body it returns to the function list.
                int cur = mViewPager.getCurrentItem();
                if (cur == 0) {
                    Intent intent = new Intent();
                    this.setResult(RESULT_OK, intent);
                    finish();
                } else if (cur == 1) {
                    this.setMcCalPackageName(null);
                    this.setCurrentPage(0);
                } else if (cur == 2) {
                    this.setCurrentPage(1);
                }
                break;

            case R.id.action_newpackage:
                // Package dialog type 1 with an empty name.
                showPackageDialogByName(1, zeroString);
                break;

            case R.id.action_newfunction:
                if ( mCurrentSelectedPackageIndex >= 0){
                    // Function dialog type 2 for the current package with an empty function name.
                    showFunctionDialogWithId(2,getMcCalPackageName(),zeroString);
                } else {
                    showFunctionDialogWithId(2,getMcCalPackageName(),zeroString);
                }
                break;

            case R.id.action_help:
                Intent intent = new Intent(this.getApplicationContext(), HelpActivity.class);
                // The help screen receives this activity's TAG, stored under a key taken from a
                // string resource.
                intent.putExtra(getString(R.string.menu_help), TAG);
                startActivity(intent);
                break;
            default:
                break;
        }// end of switch

        // The base handler is called for every item, including those handled above, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first
        // Packages are saved through the ProgPackageManager singleton on every pause, whether or
        // not the viewer is editable.
        ProgPackageManager.getInstance().savePackagesAndIndex(this);

        if (gFlagEditEnabledProgram) {
            MA app = (MA)getApplicationContext();
            // Only an editable viewer stores its selection, so a read-only session never
            // overwrites the saved state.
            app.setFunctionViewerEnvironment(mCurrentSelectedMode, mCurrentSelectedPackageIndex, mCurrentSelectedFunctionIndex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); // Always call the superclass method first
    }

    @Override
    protected void onStart() {
        super.onStart(); // Always call the superclass method first
    }

    @Override
    protected void onResume() {
        super.onResume(); // Always call the superclass method first
        MA app = (MA)getApplicationContext();
        FunctionViewerEnvironment funcviewenv = app.getDefaultFunctionViewerEnvironment();
        // Documentation is loaded again on each resume, not only in onCreate.
        functionDocuments = funcviewenv.getSysFunctionDocs(this);
        // Applies only on the first resume after onCreate, so a read-only viewer always opens with
        // no selection, while an editable one resumes the state saved in onPause.
        if (mSelectionRestored) {
            // keep the selection made while this instance was shown
        } else if (!gFlagEditEnabledProgram) {
            // read only
            mCurrentSelectedMode = -1;
            mCurrentSelectedPackageIndex = -1;
            mCurrentSelectedFunctionIndex = -1;
        } else {
            mCurrentSelectedMode = funcviewenv.mCurrentSelectedMode;
            mCurrentSelectedPackageIndex = funcviewenv.mCurrentSelectedPackageIndex;
            mCurrentSelectedFunctionIndex = funcviewenv.mCurrentSelectedFunctionIndex;
        }
        // Later resumes keep the in-memory selection, including an index that onActivityResult has
        // just set before onResume runs.
        mSelectionRestored = true;
    }

    @Override
    protected void onStop() {
        super.onStop(); // Always call the superclass method first
    }

    @Override
    protected void onRestart() {
        super.onRestart(); // Always call the superclass method first
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page count derived from the last page index: 2 + 1 = 3.
         */
        private final static int NUM_PAGES = FunctionViewerActivity.TAB_TYPE_MAX + 1;
        private final static String TAG = "ViewPagerAdapter";

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page fragment is created at most once by getItem. pageSource stays null until the
         * body page is first built, and notifyDataSetChanged checks for that.
         */
        ProgPackageViewFragment pagePackageList = null;
        FragmentFunctionList pageFuncList = null;
        FragmentFunctionSource pageSource = null;

        @Override
        public void notifyDataSetChanged() {
            // Marks the body fragment as stale and redraws it at once; the list pages are not
            // touched here.
            if (pageSource != null) {
                pageSource.setNeedUpdateFlag(true);
                pageSource.redrawSource();
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment returnval = null;
            switch (position) {
                case TAB_TYPE_PackageName:
                    if (pagePackageList == null) pagePackageList = new ProgPackageViewFragment();
                    returnval = pagePackageList;
                    break;

                case TAB_TYPE_FunctionName:
                    if (pageFuncList == null) pageFuncList = new FragmentFunctionList();
                    returnval = pageFuncList;
                    break;

                case TAB_TYPE_FunctionBody: // page 2
                    if (pageSource == null) pageSource = new FragmentFunctionSource();
                    returnval = pageSource;
                    break;

                default:
                    break;
            }
            return returnval;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base adapter returns the fragment it already holds for this position, or builds
            // one through getItem, which is why updateView and onCategorySelected can call it
            // repeatedly.
            return super.instantiateItem(container, position);
        }

        public void setPackageInFocus(String pkgName) {
            // Selects the package by name first, then shows the function list, so the list reads
            // the new selection.
            setMcCalPackageName(pkgName);
            setCurrentPage(TAB_TYPE_FunctionName);
        }

        public void updateView(int page) {
            // Ignores indices outside 0..2. The list pages are only flagged for a data update,
            // while the body page is flagged and redrawn immediately.
            if (page >= 0 && page < NUM_PAGES) {
                Object obj = instantiateItem(mViewPager, page);
                if ( page == TAB_TYPE_PackageName ){
                    ((ProgPackageViewFragment)obj).needDataUpdated();
                } else if ( page == TAB_TYPE_FunctionName) {
                    ((FragmentFunctionList)obj).needDataUpdated();
                } else if ( page == TAB_TYPE_FunctionBody){
                    FragmentFunctionSource frg = (FragmentFunctionSource)obj;
                    frg.setNeedUpdateFlag(true);
                    frg.redrawSource();
                }
            }
        }

        // title of the tab at the indicated position
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from string resources, and unknown positions get an empty title.
            String val = "";
            switch (position) {
                case TAB_TYPE_PackageName:
                    val = getString(R.string.viewer_list_package);
                    break;

                case TAB_TYPE_FunctionName:
                    val = getString(R.string.dlg_function_name);
                    break;

                case TAB_TYPE_FunctionBody:
                    val = getString(R.string.function_viewer_functionsummary);
                    break;

                default:
                    break;
            }
            return val;
        } // end of getPageTitle
    } // end of class ViewPagerAdapter

    //-----------------------------------------------------------------------------------------------
    public void showDialogPackageManage(int pkgId) {
        // Create an instance of the dialog fragment and show it
        PackageDialogFragment newFragment = new PackageDialogFragment();
        // Opens package dialog type 0 for the user package at pkgId, found by its name.
        String pkgName  = mExtendedProgPackageManager.getProgPackageNameAt(pkgId);
        newFragment.setUpDialog(0,pkgName);
        newFragment.show(getSupportFragmentManager(), TAG + " d");
    }

    //-----------------------------------------------------------------------------------------------
    public void showPackageDialogByName(int dialog_type, String pkgName) {
        // Create an instance of the dialog fragment and show it
        PackageDialogFragment newFragment = new PackageDialogFragment();
        // Every dialog in this class is shown under the same fragment tag, TAG + " d".
        newFragment.setUpDialog(dialog_type,pkgName);
        newFragment.show(getSupportFragmentManager(), TAG + " d");
    }

    //-----------------------------------------------------------------------------------------------
    public void showFunctionDialogWithId(int dialog_type, String pkgName, String funcName) {
        // Create an instance of the dialog fragment and show it
        FuncViewDialogFragment newFragment = new FuncViewDialogFragment();
        newFragment.setUpDialog(dialog_type,pkgName,funcName);
        newFragment.show(getSupportFragmentManager(), TAG+" d");
    }

    //-----------------------------------------------------------------------------------------------
    @Override
    // from DialogCallbackInterface
    public void dialog_callback(int type, String packageName, String funcName){
        // Dispatches choices from the function and package dialogs. For ADDNEW_PACKAGE the
        // funcName argument carries the package description, which is passed on to
        // addItemInPackage.
        switch(type) {
            case DIALOG_RETURN_START_FUNCTION_EDITOR:
                startFunctionEditorActivity();
                break;
            case DIALOG_RETURN_GOBACK_TO_MCCAL:
                goBackToMcCalUsingCurrent();
                break;
            case DIALOG_RETURN_ADDNEW_PACKAGE:
                this.addItemInPackage(packageName, funcName);
                break;
            default:
                break;
        }
    }// end of dialog_callback

    @Override
    // from DialogCallbackInterface
    public void dialog_callback2(int type, String packageName){

        // Showing package content selects that package by name and refreshes the shown page.
        switch(type) {
            case DIALOG_RETURN_SHOW_PACKAGE_CONTENT:
                setMcCalPackageName(packageName);
                break;
            default:
                break;
        }
    }// end of dialog_callback

    @Override
    // from DialogCallbackInterface
    public void showDialogWithId(int action_type) {
        // do nothing
    }

    @Override
    public boolean isEditable(){
        // Always true, separate from gFlagEditEnabledProgram, which governs the menu and saving.
        return true;
    }

    protected void addItemInPackage(String pkgName, String pkgDesc){
        // A null or empty name only shows a toast; otherwise the package is added with its
        // description and the view returns to the package list, which is then refreshed.
        if ( pkgName == null || pkgName.length() == 0) {
            Toast.makeText(FunctionViewerActivity.this, "Package name is null", Toast.LENGTH_SHORT).show();
        } else {
            mExtendedProgPackageManager.addPackage(pkgName,pkgDesc);
            setCurrentPage(0);
            completeUpdateAllListViews();
            return;
        }
    }

    //-----------------------------------------------------------------------------------------------
    public String getDescriptionForPackage(String pkgName) {
        // Reads through the ProgPackageManager singleton and returns an empty string when the name
        // is null, unknown or has no package.
        ProgPackageManager _manager = ProgPackageManager.getInstance();
        String s = "";
        if (pkgName != null && _manager.contains(pkgName)) {
            ProgPackage pk = _manager.lookupPackage(pkgName);
            if (pk != null) s = pk.getDescription();
        }
        return s;
    }

    public void execFinish(Intent intent) {
        // Finishes with RESULT_OK and the caller's intent as the result data.
        setResult(RESULT_OK,intent);
        finish();
    }

    //-----------------------------------------------------------------------------------------------
    // from interface DialogCallbackInterface
    @Override
    public void activateBreakContinueKeys(boolean activeFlag) {} // do nothing

    @Override
    public AbstractEditorController getAssociatedEditorController() { return null; }// do nothing

    @Override
    public Define getAssociatedDefineStructure() {
        // Supplies the shared Define instance; there is no editor controller, so the method above
        // returns null.
        return Define.getInstance();
    }

    /**
     * Key views are ignored here; input reaches this screen through the pager fragments, the menu
     * and the dialogs.
     */
    @Override
    public void onClick(View keyView) {}

    @Override
    public void saveTheText() {}// do nothing

    @Override
    public void startViewer(int mode) {} // do nothing

    @Override
    public void startFunctionViewer(){}// do nothing

    @Override
    public void doCheck() {} // do nothing

}// end of class FunctionViewerActivity
