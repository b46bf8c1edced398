/*
 * Holds the function viewer's current selection as three ints (mode, package index, function
 * index), each -1 when nothing is selected, and lazily creates one shared SysFunctionDocs
 * instance.
 */
package com.belsator.mccal.fv;

import android.content.Context;

/**
 * {@code FunctionViewerEnvironment} holds the current selection status of the function viewer.
 */
public class FunctionViewerEnvironment {

	// Current status (-1: nothing selected)
	public int mCurrentSelectedMode = -1;
	public int mCurrentSelectedPackageIndex = -1;
	public int mCurrentSelectedFunctionIndex = -1;

	public FunctionViewerEnvironment() {
		mCurrentSelectedMode = -1;
		mCurrentSelectedPackageIndex = -1;
		mCurrentSelectedFunctionIndex = -1;
	}

	public int getCurrentMode() {
		return mCurrentSelectedMode;
	}

	public int getCurrentPackageIndex() {
		return mCurrentSelectedPackageIndex;
	}

	public int getCurrentFunctionIndex() {
		return mCurrentSelectedFunctionIndex;
	}

	/**
	 * The three values are replaced together, with no range checks.
	 */
	public void setStatus(int mode, int pkgId, int funcId) {
		mCurrentSelectedMode = mode;
		mCurrentSelectedPackageIndex = pkgId;
		mCurrentSelectedFunctionIndex = funcId;
	}

	// built-in function docs
	private SysFunctionDocs defaultSysFuncDocs = null;

	public SysFunctionDocs getSysFunctionDocs(final Context context) {
		// Created on the first call using that call's context; later calls return the same
		// instance and ignore their context.
		if (defaultSysFuncDocs == null) {
			defaultSysFuncDocs = new SysFunctionDocs(context);
		}

		return defaultSysFuncDocs;
	}
	
}
