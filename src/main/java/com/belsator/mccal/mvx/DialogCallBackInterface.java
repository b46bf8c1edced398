/*
 * Callbacks a dialog host implements: results with a request id and strings, plus an editability
 * query.
 */
package com.belsator.mccal.mvx;

/////////// interface for implement callback mechanism
public interface DialogCallBackInterface {
	public void dialog_callback(
			final int requestId,
			final String input_exp,
			final String array_id);
	
	public void dialog_callback2(int requestedId,	String array_id);
	
	public boolean isEditable();
}
