/*
 * Declares a backup operation and an import operation for implementing classes.
 */
package com.belsator.mccal.mvx;

public interface McViewFragmentInterface {
	void backupToSDCard();
	void importFromSDCard();
}
