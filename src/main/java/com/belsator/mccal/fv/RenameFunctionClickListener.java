package com.belsator.mccal.fv;

import android.view.View;

/**
 * {@code RenameFunctionClickListener} opens the rename dialog for the owner's function.
 */
class RenameFunctionClickListener implements View.OnClickListener {

	final FuncViewDialogFragment owner;

	RenameFunctionClickListener(final FuncViewDialogFragment f) {
		owner = f;
	}

	@Override
	public void onClick(View v) {
		// Dismisses this dialog first, then has the activity open the rename dialog for the same
		// package and function names.
		owner.dismiss();
		owner.showDialogById(
			FuncViewDialogFragment.DIALOG_ID_Rename_FUNCTION,
			owner.mPackageName, owner.mFunctionName
		);
	}
	
}
