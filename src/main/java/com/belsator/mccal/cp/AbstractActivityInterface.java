/*
 * Base activity that also acts as the click listener for its views. Subclasses supply the editor
 * controller, the settings structure, dialogs and the various viewers. This class itself only
 * tracks whether the action bar should be visible. onCreate sets that flag to true,
 * toggleActionBar flips it through hideToolBar and showToolBar, and dialog_callback calls
 * toggleActionBar for the shift-long-press message.
 */
package com.belsator.mccal.cp;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.belsator.mccal.ep.Define;

/**
 * This abstract class is to be implemented from the activity classes.
 *
 */
public abstract class AbstractActivityInterface extends ActionBarActivity 
													implements View.OnClickListener {

	public static final int SHIFT_KEY_LONGPRESSED = 0;

	private boolean mActionBarStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show action bar on startup
		mActionBarStatus = true;
	}

	public abstract void doCheck();

	public abstract void startFunctionViewer();

	public abstract void startInspector();

	public abstract void showDialogWithId(int dialogId);

	public abstract void saveTheText();

	public abstract void startViewer(int iteratorNumber);

	public abstract void activateBreakContinueKeys(boolean isDebugging);

	public abstract Define getAssociatedDefineStructure();

	public abstract AbstractEditorController getAssociatedEditorController();

	@Override
	public abstract void onClick(View v);

	/**
	 * The flag is flipped by calling hideToolBar and showToolBar rather than by writing
	 * mActionBarStatus directly, so an override of either method also runs on a toggle.
	 */
	public void toggleActionBar() {
		if (mActionBarStatus) {
			hideToolBar();
		} else {
			showToolBar();
		}
	}

	public void hideToolBar() {
		mActionBarStatus = false;
	}

	public void showToolBar() {
		mActionBarStatus = true;
	}
	
	/**
	 * This method is the callback method for the dialog's result.
	 * @see #showDialogWithId
	 */
	public void dialog_callback(int msgId, String cmdString,
			String paramString) {
		// Any message id other than SHIFT_KEY_LONGPRESSED falls through the switch with no effect.
		switch (msgId) {
		case SHIFT_KEY_LONGPRESSED:
			toggleActionBar();
			break;
		}
	}
  

}
