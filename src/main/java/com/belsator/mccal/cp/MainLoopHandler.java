/*
 * Runs on the main looper and hands strings from posted Messages to the editor held by the Define
 * singleton. Message.what chooses the editor print call, and Message.obj carries the text.
 */
package com.belsator.mccal.cp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belsator.mccal.ep.Define;

public class MainLoopHandler extends Handler
{
	/**
	 * Resolved once, when the handler is built; editorInstance is read on every message.
	 */
	Define	 mDefine = Define.getInstance();

	// PROTOCOL Message.what-----------------------------
	public final static int
		  SET_TEXT = 10
		, APPEND_TEXT = 11
		, APPEND_RESULT = 12
		, APPEND_PROMPT = 13
		, PROMPT_Continue_OR_Break = 14
		, APPEND_RESULT_WO_NewLine = 15
		, APPEND_NewLineChar = 16
		, APPEND_QUATED_TEXT = 17
		; 
	//-----------------------------

	public MainLoopHandler()
		{ super(Looper.getMainLooper()); }

	@Override
	public void handleMessage(final Message msg)
	{
		int 	msgType = msg.what;
		// obj must be a String or null, or the cast fails before the switch.
		String	str = (String)msg.obj;

		switch(msgType) {
		// Appends rather than replacing, exactly as APPEND_TEXT does.
		case SET_TEXT:
			mDefine.editorInstance.printByAppending(str);
			break;
			
		case APPEND_TEXT:
			mDefine.editorInstance.printByAppending(str);
			break;

		case APPEND_RESULT:
			mDefine.editorInstance.printResultByAppending(str);
			break;

		case APPEND_PROMPT:
			// Adds " ? " to the prompt, so "x" is shown as "x ? ".
			mDefine.editorInstance.printPromptAndGetInput(str+" ? ");
			break;

		case PROMPT_Continue_OR_Break:
			mDefine.editorInstance.printPromptForInfiFunction(str + " ? ");
			break;

		case APPEND_RESULT_WO_NewLine:
			mDefine.editorInstance.printResultByAppendingWONewLine(str);
			break;
			
		case APPEND_NewLineChar:
			// obj is ignored for this message.
			mDefine.editorInstance.printNewLine();
			break;

		case APPEND_QUATED_TEXT:
			mDefine.editorInstance.printQuatedTextByAppending(str);
			break;
			
		default:
			// Unknown what values fall through to the base Handler.
			super.handleMessage(msg);
			break;
		}
	}

}
