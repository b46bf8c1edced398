/*
 * Supplies two keypad pages to a view pager, creating a new fragment for each index. It also
 * switches the evaluate and break buttons between evaluate and continue modes. Pager state saving
 * and restoring are overridden so that nothing is kept.
 */
package com.belsator.mccal.main;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.Button;

import com.belsator.mccallite.main.R;

/**
 * @file   MyPagerAdapter.java
 * @brief  Implement the fragment adapter
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

	/**
	 * <i>mEval1Button</i>
	 */
	Button mEval1Button = null;
	/**
	 * <i>mBreakButton</i>
	 */
	Button mBreakButton = null;
	/**
	 * <i>mEval2Button</i>
	 */
	Button mEval2Button = null;

	/**
	 * Constructor
	 * @param fm FragmentManager
	 */
	public MyPagerAdapter(FragmentManager fm) {
		super(fm);
		mEval1Button = null;
		mBreakButton = null;
		mEval2Button = null;
	}

	/* 
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// This is a fixed page count; getItem must handle every index from 0 up to this value
		// minus one.
		return 2;
	}

	/* 
	 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
	 */
	public Fragment getItem(int index) {
		// create fragment object here
		switch(index) {
		case 0:
			return new FragmentFuncTenKey();
		case 1:
			return new FragmentSpecialKey();
		default:
			break;
		}
		// Any index other than 0 or 1 yields null.
		return null;
	}

	/*
	 * @see android.support.v4.view.PagerAdapter#restoreState(android.os.Parcelable, java.lang.ClassLoader)
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}
	/*
	 * @see android.support.v4.view.PagerAdapter#saveState()
	 */
	@Override
	public Parcelable saveState() {
		// Returning null here, together with the empty restoreState, means the adapter carries no
		// state across recreation.
		return null;
	}

	/**
	 * @param flag true activates break key, otherwise activates evaluation button.
	 */
	public void activateBreakContinueKeys(boolean flag) {
		// Each button is touched only when it is non-null. For example, flag true enables break
		// and labels both eval buttons with the continue string; flag false disables break and
		// restores the evaluate label.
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
