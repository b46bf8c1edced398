/*
 * Holds a titled expression string as a serializable value object, built empty, from two strings,
 * or read from a Parcel.
 */
package com.belsator.mccal.mvx;

import android.os.Parcel;

import java.io.Serializable;

public class ExpressionEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title;
	public String expressionString;
	public ExpressionEntry() {
		title = null;
		expressionString = null;
	}
	
	public ExpressionEntry(String title, String exp) {
		this.title = title;
		expressionString = exp;
	}
	
	/**
	 * Reads the title before the expression, so the Parcel must have been written in that same
	 * order; either field may come back null.
	 */
	public ExpressionEntry(Parcel in) {
		title = in.readString();
		expressionString = in.readString();
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String newTitle) {
		title = newTitle;
	}
	public String getExpression() {
		return expressionString;
	}
	public void setExpression(String exp) {
		expressionString = exp;
	}
}
