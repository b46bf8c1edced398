/*
 * Three-page variant of the keypad adapter for small displays. Function keys and ten keys get
 * separate pages, ahead of the special-key page, and the View-based update callbacks and state
 * callbacks are overridden with empty or null bodies.
 */
package com.belsator.mccal.main;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.belsator.mccallite.main.R;

/***
 * @file   MyPagerAdapterSmallDisp.java
 * @brief  Page Adapter for small display mode
 *
 */
public class MyPagerAdapterSmallDisp extends MyPagerAdapter {
	/**
	 * These fields hide the parent's fields of the same names, so the two sets are separate. The
	 * override of activateBreakContinueKeys below reads only these.
	 */
	Button mEval1Button = null;
	Button mBreakButton = null;
	Button mEval2Button = null;

	/**
	 * @brief Default constructor
	 * @param fm - the framgent manager
	 */
	public MyPagerAdapterSmallDisp(FragmentManager fm) {
		super(fm);
		mEval1Button = null;
		mBreakButton = null;
		mEval2Button = null;
	}

	/**
	 * This page count must match the three cases handled in getItem.
	 */
	@Override
	public int getCount() {
		// return the number of pages
		return 3;
	}
	@Override
	public Fragment getItem(int position) {
		// return the n-th page Fragment view object
		switch (position) {
		case 0:
			return new FragmentFuncKeySmallLand();
		case 1:
			return new FragmentTenKeySmallLand();

		case 2:
			return new FragmentSpecialKeySmall();

		default:
			break;
		}
		// Any position outside 0 to 2 yields null.
		return null;
	}
	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}
	@Override
	public Parcelable saveState() {
		return null;
	}
	@Override
	public void startUpdate(View container) {

	}
	/**
	 * Does the same toggling as the parent, but on this class's own button fields rather than the
	 * hidden parent ones.
	 */
	@Override
	public void activateBreakContinueKeys(boolean flag) {
		if (mBreakButton != null) mBreakButton.setEnabled(flag);
		if (flag) {
			if (mEval1Button != null) mEval1Button.setText(R.string.key_cont);
			if (mEval2Button != null) mEval2Button.setText(R.string.key_cont);
		}
		else {
			if (mEval1Button != null) mEval1Button.setText(R.string.key_eval);
			if (mEval2Button != null) mEval2Button.setText(R.string.key_eval);
		}
	}

}
