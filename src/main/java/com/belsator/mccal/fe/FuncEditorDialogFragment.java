/*
 * Shows a dialog in which the user edits the header (name with arguments) and the description of
 * the function open in the hosting FunctionEditor. setUpDialog stores the dialog type, the package
 * name and the current function name in the fragment arguments; onCreate reads them back into
 * fields, and onCreateDialog builds the dialog for that type. On OK the package is found or
 * created from its capitalized name, the function is re-keyed there, and its arguments,
 * description and the editor's name and toolbar follow the new header. A parse error in either
 * name only shows a toast.
 */
package com.belsator.mccal.fe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.en.FunctionNamesHolder;
import com.belsator.mccal.en.UserFunction;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.fv.ProgPackage;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccallite.main.R;

public class FuncEditorDialogFragment extends DialogFragment {
	// Dialog types
	public static final int DIALOG_CHANGE_HEADER = 0;

	private static final boolean DEBUG_VIEWER = true;
	private static final String TAG = "FuncEditorDialog";
	/**
	 * These three keys are shared between setUpDialog, which writes the arguments, and onCreate,
	 * which reads them.
	 */
	private static final String keyForNum = "nm";
	private static final String keyFor1stStr = "st1";
	private static final String keyFor2ndStr = "st2";

	private int mDialogType;

	private EditText mEditTitle;
	private EditText mEditDesc;

	/**
	 * mStr1 holds the package name and mStr2 the old function name with its arguments, both as
	 * passed to setUpDialog.
	 */
	private String mStr1;
	private String mStr2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG_VIEWER)
			Log.d(TAG, "onCreate");

		Bundle args = getArguments();

		if (args != null) {
			mDialogType = args.getInt(keyForNum);
			// The second string is read only when the first is present; setUpDialog always puts
			// both.
			if (args.containsKey(keyFor1stStr)) {
				mStr1 = args.getString(keyFor1stStr);
				if (args.containsKey(keyFor2ndStr)) {
					mStr2 = args.getString(keyFor2ndStr);
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialogView(mDialogType);
	}

	/**
	 * Only DIALOG_CHANGE_HEADER builds a dialog; for any other type, or when the editor finds no
	 * function, the method returns the null dialog variable.
	 */
	private Dialog createDialogView(int type) {
		final AlertDialog dialog = null;
		LayoutInflater inflater = getActivity().getLayoutInflater();

		switch (type) {
		case DIALOG_CHANGE_HEADER: {
			UserFunction uf = getParentEditorActivity().findUserFunction();
			if (uf == null) {
				return dialog;
			}
			View editDialogView = inflater.inflate(R.layout.funceditor_rename_dialog,
					null);
			mEditTitle = (EditText) editDialogView.findViewById(R.id.dockEditTitle);
			// The title field starts with the name plus argument list, so the user edits the whole
			// header in one field.
			mEditTitle.setText(uf.createFunctionNameWithArg());

			mEditDesc = (EditText) editDialogView.findViewById(R.id.dockEditDesc);
			mEditDesc.setText(uf.getDescription());

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			return builder.setTitle(getString(R.string.dlg_package_manage_title))
					.setView(editDialogView)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									FuncEditorDialogFragment.this.dismiss();
								}

							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									String header = mEditTitle.getText().toString().trim();
									String des = mEditDesc.getText().toString().trim();
									// The package is resolved from mStr1 rather than from the
									// function, and is created if the manager has none under that
									// key.
									ProgPackage pkg = findUpdatedPackageFromNameOrCreate(mStr1);
									// The dialog closes before the rename runs, so a parse error
									// is reported by a toast on the activity, not inside the
									// dialog.
									FuncEditorDialogFragment.this.dismiss();
									try {
										// The old holder is built with an empty description only
										// to obtain the function key that pkg.rename looks up.
										FunctionNamesHolder oldFnh = new FunctionNamesHolder(mStr2, "", pkg);
										FunctionNamesHolder fnh = new FunctionNamesHolder(header, des, pkg);
										// The function is re-keyed under its new name, and the
										// editor follows it; nothing changes when the old name is
										// not found.
										UserFunction oldUf = pkg.rename(oldFnh.getFunctionName(), fnh.getFunctionName());
										if (oldUf != null) {
											oldUf.setArgList(fnh.getArgs());
											oldUf.setDescription(fnh.getDescription());
											// Updating the editor's key lets its later lookups,
											// such as findUserFunction and goBackToMcCal, find the
											// function under its new name.
											getParentEditorActivity().mFunctionName = fnh.getFunctionName();
											
											getParentEditorActivity().setUpToolBar(fnh.createKeyFunctionNameWithArg());
										}
										
									} catch (EvalException e) {
										Toast.makeText(getActivity(), R.string.dlg_function_error, Toast.LENGTH_SHORT).show();
									}
								}

							}).create();
		}
		}

		return dialog;
	}

	private ProgPackage findUpdatedPackageFromNameOrCreate(String pkgName) {
		ProgPackageManager manager = ProgPackageManager.getInstance();
		
		// The lookup key is the capitalized form of the given name, so the name in the arguments
		// need not match the stored key's case.
		String CapitalizedKey = Utils.toCapitalizedString(pkgName);
		ProgPackage mPackage = manager.lookupOrCreateIfAbsent(CapitalizedKey);

		return mPackage;
	}

	/**
	 * The cast assumes the host is a FunctionEditor; any other host throws ClassCastException on
	 * the first call.
	 */
	private FunctionEditor getParentEditorActivity() {
		return (FunctionEditor)getActivity();
	}
	
	/**
	 * Must run before the fragment is shown, since onCreate reads these arguments; it returns this
	 * so the caller can chain show().
	 */
	public FuncEditorDialogFragment setUpDialog(int resId, String pkgName, String funcName) {
		Bundle args = new Bundle();
		args.putInt(keyForNum, resId);
		args.putString(keyFor1stStr, pkgName);
		args.putString(keyFor2ndStr, funcName);

		setArguments(args);
		return this;
	}
}
