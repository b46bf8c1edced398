package com.belsator.mccal.fv;

import android.view.View;

/**
 * {@code CopyFunctionClickListener} opens the copy dialog for the owner's function.
 */
class CopyFunctionClickListener implements View.OnClickListener {

	final FuncViewDialogFragment owner;

	CopyFunctionClickListener(final FuncViewDialogFragment f) {
		owner = f;
	}

	@Override
	public void onClick(View v) {
		// Dismisses this dialog first, then has the activity open the copy dialog for the same
		// package and function names.
		owner.dismiss();
		owner.showDialogById(
			FuncViewDialogFragment.DIALOG_ID_Copy_FUNCTION,
			owner.mPackageName, owner.mFunctionName
		);
	}
	
}
