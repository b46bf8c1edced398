/*
 * Builds the function viewer's dialogs: a per-function menu, an add-new form, rename and copy
 * forms, and a delete confirmation. A caller passes a dialog type plus package and function names
 * to setUpDialog, which stores them in the arguments bundle. onCreate reads them back and caches
 * the host activity and its editable flag, and onCreateDialog looks up the UserFunction and builds
 * the matching AlertDialog. Buttons either call the host FunctionViewerActivity directly (add,
 * rename, copy, delete) or dismiss this dialog and ask the host to open another type through
 * showDialogById.
 */
package com.belsator.mccal.fv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.en.FunctionNamesHolder;
import com.belsator.mccal.en.UserFunction;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mvx.DialogCallBackInterface;
import com.belsator.mccallite.main.R;

public class FuncViewDialogFragment extends DialogFragment {
	private static final boolean DEBUG_VIEWER = false; // DEBUG use only 
	private static final String TAG = "FuncViewDialogFragment";
	
	// argument keys
	private static final String keyForNum = "num";
	/**
	 * st1 carries the package name and st2 the function name; onCreate reads st2 only when st1 is
	 * present.
	 */
	private static final String keyFor1stStr = "st1";
	private static final String keyFor2ndStr = "st2";
	
	Button btn;

	/**
	 * Set in onCreate only when arguments exist; every dialog builder and button handler
	 * dereferences it.
	 */
	private FunctionViewerActivity mMainActivity;
	/**
	 * Copied from the host's isEditable(); it decides whether the copy, delete and rename buttons
	 * get listeners.
	 */
	boolean gFlagEditEnabledProgram = false;

	String mPackageName;
	String mFunctionName;

	// Dialog types
	public final static int DIALOG_FUNCPACKAGE_MAX = 0;
	public final static int DIALOG_FUNCTION_MANAGE = 1;
	public final static int DIALOG_FUNCTION_ADDNEW = 2;
	public final static int DIALOG_ID_Rename_FUNCTION = 3;
	public final static int DIALOG_ID_Copy_FUNCTION = 4;
	public final static int DIALOG_ID_DeleteWarning = 5;
	
	/**
	 * -1 matches no case in createDialogView, so the default branch runs and a null dialog is
	 * returned.
	 */
	int mDialogType = -1; // invalid value
    /**
     * Looked up again on every createDialogView call; the manage, rename and copy dialogs
     * dereference it, so those types need names that resolve to an existing function.
     */
    private UserFunction mFunction;

    // DialogFragment Instantiate
    public FuncViewDialogFragment setUpDialog(final int num, final String st1,
			final String st2) {
		// The values go into the arguments bundle rather than fields so they survive the fragment
		// being recreated; returning this allows new
		// FuncViewDialogFragment().setUpDialog(DIALOG_ID_Copy_FUNCTION, pkg, fn) in one
		// expression.
		final Bundle bundle = new Bundle();
		bundle.putInt(keyForNum, num);
		bundle.putString(keyFor1stStr, st1);
		bundle.putString(keyFor2ndStr, st2);
		setArguments(bundle);
	    
	    return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    final Bundle bundle = this.getArguments();
	    if (bundle != null) {
	    	mDialogType = bundle.getInt(keyForNum);
	    	if (bundle.containsKey(keyFor1stStr)) {
	    		mPackageName = bundle.getString(keyFor1stStr);
	    		if (bundle.containsKey(keyFor2ndStr)) {
	    			mFunctionName = bundle.getString(keyFor2ndStr);
	    		}
	    	}

			// for editable program marker
			gFlagEditEnabledProgram = ((DialogCallBackInterface)getActivity()).isEditable();
			
			// The host must be a FunctionViewerActivity that also implements
			// DialogCallBackInterface, or these casts throw ClassCastException.
			mMainActivity = (FunctionViewerActivity) getActivity();
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialogView(mDialogType);
	}

	// Create dialogs 
	protected Dialog createDialogView(final int id) {

		View dialogView;
		Dialog dialog = null;
		
		LayoutInflater inf = mMainActivity.getLayoutInflater();
		// For the add-new form the names may be null; the result is only used by the manage,
		// rename and copy cases.
		mFunction = null;
		mFunction = mMainActivity.mExtendedProgPackageManager.getUserFunctionByName(
			mPackageName, mFunctionName
		);
		
		switch (id) {
		case DIALOG_FUNCTION_MANAGE:
			dialogView = inf.inflate(R.layout.viewer_function_manage, null);
			
			TextView tv = (TextView) dialogView
				.findViewById(R.id.textView1);
			tv.setText(mFunction.createFullFunctionNameWithArg());
			

			btn = (Button) dialogView.findViewById(R.id.button1);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the delete-warning type straight to the host callback, while
					// buttonDelete opens the confirmation through showDialogById.
					mMainActivity.dialog_callback(DIALOG_ID_DeleteWarning, mPackageName, mFunctionName);
					dismiss();
				}
			});

			btn = (Button) dialogView.findViewById(R.id.buttonToMccal);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses first, so this dialog is already closed when the host handles the
					// request.
					dismiss();
					mMainActivity.dialog_callback(6, mPackageName, mFunctionName);
				}
			});
			
			final Button btnCopy = (Button) dialogView.findViewById(R.id.buttonCopy);
			// Copy and rename get a listener only in editable mode, but each button is then
			// disabled in either mode.
			if (gFlagEditEnabledProgram) {
				btnCopy.setOnClickListener(new CopyFunctionClickListener(this));
			}
			btnCopy.setEnabled(false); // always disabled

			final Button btnDelete = (Button) dialogView.findViewById(R.id.buttonDelete);
			if (gFlagEditEnabledProgram) {
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						// Closing this menu before requesting the confirmation keeps only one
						// function dialog on screen.
						showDialogById(DIALOG_ID_DeleteWarning, mPackageName, mFunctionName);
					}
				});
			} else {
				// Reached only when editing is off, so this always disables the button; in
				// editable mode delete stays enabled.
				btnDelete.setEnabled(gFlagEditEnabledProgram);
			}

			final Button btnRename = (Button) dialogView.findViewById(R.id.buttonRename);
			if (gFlagEditEnabledProgram) {
				btnRename.setOnClickListener(new RenameFunctionClickListener(this));
			}
			btnRename.setEnabled(false); // always disabled

			dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_function_item_title)
				.setView(dialogView)
				.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {
					// Cancelled.
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;
			
		case DIALOG_FUNCTION_ADDNEW:
			dialogView = inf.inflate(R.layout.viewer_function_itemadd, null);

			_editText1st = (EditText)dialogView.findViewById(R.id.functionTitle);
			_editText2nd = (EditText)dialogView.findViewById(R.id.functionDescription);
			_editText0 = (EditText)dialogView.findViewById(R.id.packageTitle);

			// Prefills the package field with the last package used for an add; if there is none,
			// "Usr" is shown selected so typing replaces it.
			String pkgNameDest = mMainActivity.getMcCalPackageName();
			if (pkgNameDest != null && pkgNameDest.length() != 0) {
				_editText0.setText(pkgNameDest);
				
				_editText1st.requestFocus();
			} else {
				_editText0.setText("Usr");
				_editText0.selectAll();
				_editText0.requestFocus();
			}

			dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_function_add_title)
				.setView(dialogView)
				
				.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						/*
						 * Cancelled.
						 */
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dismiss();
						}
					}
				)
				
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						/*
						 * Adds the new function.
						 */
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							String titleString = _editText1st.getText().toString().trim();

							// An empty title returns without adding anything; the AlertDialog
							// button still closes the dialog.
							if (titleString.length() == 0) {
								return;
							}
							
							String descString = _editText2nd.getText().toString().trim();

							String pkgDest = _editText0.getText().toString().trim(); // entered package name
							pkgDest = "Usr"; // the entered package name is not used

							// Looks up the capitalized package name and creates the package when
							// it is absent.
							ProgPackage pkg = findUpdatedPackageFromNameOrCreate(pkgDest);
							
							dismiss();
							
							// FunctionNamesHolder 
							try {
								// Parses the typed title and description against the package; an
								// unparsable title throws EvalException and lands in the error
								// toast below.
								final FunctionNamesHolder fnh = new FunctionNamesHolder(titleString, descString, pkg);

								// A duplicate name only shows a toast; the existing function is
								// kept unchanged.
								if (pkg.contains(fnh.getFunctionName())) {
									Toast.makeText(
										getActivity(),
										R.string.dlg_function_present_error,
										Toast.LENGTH_SHORT
									).show();

									dismiss();
								} else {
									UserFunction uf = new UserFunction(fnh.getFunctionName(), fnh.getArgs(), fnh.getDescription(), pkg, null);
									mMainActivity.addFunction(
										fnh.getPackageName(),
										uf
									);

									// Once set package name 
									mMainActivity.setMcCalPackageName(pkgDest);
									// The lists are refreshed only after a successful add.
									mMainActivity.updateAllListViews(); // view need update
								}
							} catch (EvalException e) {
								Toast.makeText(
									getActivity(),
									R.string.dlg_function_error,
									Toast.LENGTH_SHORT
								).show();
							}
						}
					}
				)
				.create();
			break;
			
		case DIALOG_ID_Rename_FUNCTION: {
			final View dialogViewRename = inf
				.inflate(R.layout.funceditor_rename_dialog, null);
	
			_editText1st = (EditText) dialogViewRename
				.findViewById(R.id.dockEditTitle);
			// The full name with arguments is prefilled so the whole signature can be edited in
			// one field.
			_editText1st.setText(this.mFunction.createFullFunctionNameWithArg());
	
			_editText2nd = (EditText) dialogViewRename
				.findViewById(R.id.dockEditDesc);
			_editText2nd.setText(this.mFunction.getDescription());
	
			dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.functioneditor_changename_title)
				.setView(dialogViewRename)
				
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						// Rename done.
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							final String newFullFunctionName = _editText1st
								.getText().toString().trim();
							final String newFunctionDesc = _editText2nd.getText()
								.toString().trim();
							
							dismiss();
							// Passes the old package and function names with the new text; the
							// host performs the rename.
							mMainActivity.renameMcCalFunction(
								mPackageName, mFunctionName,
								newFullFunctionName,
								newFunctionDesc
							);
						}
					})
				.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {
					// Rename cancelled.
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();

			} // end of block DIALOG_ID_Rename_FUNCTION
			break;
			
		case DIALOG_ID_Copy_FUNCTION: {
			final View dialogViewCopy = inf
				.inflate(R.layout.funceditor_rename_dialog, null);
	
			_editText1st = (EditText) dialogViewCopy
				.findViewById(R.id.dockEditTitle);
			_editText1st.setText(this.mFunction.createFullFunctionNameWithArg());
	
			_editText2nd = (EditText) dialogViewCopy
				.findViewById(R.id.dockEditDesc);
			_editText2nd.setText(this.mFunction.getDescription());
	
			dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.functioneditor_copy_title)
				.setView(dialogViewCopy)
				
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						// copy accepted. ok
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							final String newFullFunctionName = _editText1st
								.getText().toString().trim();
							final String newFunctionDesc = _editText2nd.getText()
								.toString().trim();
	
							dismiss();

							// Same form as rename, but the host creates a copy and keeps the
							// original.
							mMainActivity.copyMcCalFunction(
								mPackageName, mFunctionName,
								newFullFunctionName,
								newFunctionDesc
							);
						}
					})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancelled.
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			
			} // end of DIALOG_ID_Copy_FUNCTION
			break;
			
		case DIALOG_ID_DeleteWarning:
			dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_function_delete)
				.setIcon(android.R.drawable.ic_menu_delete)
				.setMessage(R.string.dlg_clearVar_body)
				.setPositiveButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						/* CLEAR */
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dismiss();

							// Runs only on the positive button, so cancelling leaves the function
							// in place.
							mMainActivity.deleteMcCalFunction(
								mPackageName, mFunctionName
							);
						}
					})
				.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						// Back to list.
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							dismiss();
						}
					}
				)
				.create();
			break;
		default:
			break;
		}

		// Null for any type not handled above.
		return dialog;
	}

	// editor dialog components
	EditText _editText1st;
	EditText _editText2nd;
	EditText _editText0; // for name of package (Add function dialog)

    /**
     * Lookup only, which can return null; removeFunction checks for that.
     */
    private ProgPackage findUpdatedPackageFromName(String pkgName) {
    	final ProgPackageManager manager = ProgPackageManager.getInstance();
		// Both helpers capitalize the name with Utils.toCapitalizedString before lookup, so "usr"
		// and "Usr" reach the same package.
		String CapitalizedKey = Utils.toCapitalizedString(pkgName);
		ProgPackage mPackage = manager.lookupPackage(CapitalizedKey);

		return mPackage;
    }

    private ProgPackage findUpdatedPackageFromNameOrCreate(String pkgName) {
    	final ProgPackageManager manager = ProgPackageManager.getInstance();
		String CapitalizedKey = Utils.toCapitalizedString(pkgName);
		ProgPackage mPackage = manager.lookupOrCreateIfAbsent(CapitalizedKey);

		return mPackage;
    }

	/*
	 * Rename function's name. 
	 */
	protected void renameFunctionName() {
		// Reads the shared form fields, so it depends on a rename form having set _editText1st and
		// _editText2nd.
		final String newFullFunctionName = _editText1st.getText().toString().trim();
		final String newFunctionDesc = _editText2nd.getText().toString().trim();

		boolean errorFlag = false;

		// REBUILD THE HOLDER
		FunctionNamesHolder fnh = null;
		try {
			fnh = new FunctionNamesHolder(newFullFunctionName, 0);
			fnh.setDescription(newFunctionDesc);
		} catch (EvalException e) {
			errorFlag = true;
		}

		// On a parse failure only a toast is shown; nothing is renamed and the lists are not
		// refreshed.
		if (errorFlag) {
			Toast.makeText(
				getActivity(),
				R.string.dlg_function_error,
				Toast.LENGTH_SHORT
			).show();
		} else {
			// Must rename the function.
			ProgPackageManager.renameFunction(this.mFunction, fnh);
			
			mMainActivity.completeUpdateAllListViews();
		}
	}

	/**
	 * Remove a function with specified key-string.
	 *  
	 * @param keyForFunction a key for specifying a function.
	 */
	protected void removeFunction(final String keyForFunction) {
		FunctionNamesHolder fnh = new FunctionNamesHolder();
		try {
			// Splits the key into package and function name; a key that fails to parse returns
			// silently with no toast.
			fnh.extractNamesForCalling(keyForFunction, 0);
		} catch (EvalException e) {
			return;
		}

    	final ProgPackage pkg = findUpdatedPackageFromName(fnh.getPackageName());
    	if (pkg != null) {
			// remove returns null when no function has that name, which triggers the error toast
			// after the refresh.
			UserFunction ret = pkg.remove(fnh.getFunctionName());
			
			// The lists are refreshed even when nothing was removed.
			mMainActivity.completeUpdateAllListViews();

			if (ret == null) {
				Toast.makeText(
					getActivity(),
					R.string.dlg_function_error,
					Toast.LENGTH_SHORT
				).show();
			}
    	}
	}
	
	final void showDialogById(final int dialogId, 
			final String st1, final String st2) {
		// The host builds and shows the new dialog, so this fragment can already be dismissed when
		// it is called.
		mMainActivity.showFunctionDialogWithId(dialogId, st1, st2);
	}
	
}
