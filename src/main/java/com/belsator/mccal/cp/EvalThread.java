/*
 * Loops on its own thread, blocking on the IOManager's request queue and acting on each message's
 * code. It evaluates a source string, imports a variable table, saves state before a pause, or
 * stops and frees shared memory. An evaluation compiles the text into one reused expression,
 * evaluates its tree, sends the result or error text back as message code 12 and records the
 * outcome in history. threadStatusCallBack reports 1 while waiting, 4 while evaluating and 0 once
 * stopped.
 */
package com.belsator.mccal.cp;

import android.os.Message;

import com.belsator.mccal.en.SAJFunctionTable;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccal.ep.SAJProgram;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccal.mmd.SAJDraw;
import com.belsator.mccal.mvx.M;

public class EvalThread extends Thread {
	public static final String TAG = "EvalThread";

	/**
	 * MSG_ACTIVITY_ON_RESUME never reaches this loop, since IOManager.post consumes it.
	 */
	public static final int MSG_STOP_EVALTHREAD = 1;
	public static final int MSG_EVAL_THIS = 2;
	public static final int MSG_SAVE_VARIABLETABLE_To_Flash = 3;
	public static final int MSG_ON_PAUSE_WARNING = 4;
	public static final int MSG_ACTIVITY_ON_RESUME = 5;
	public static final int MSG_CANCEL_INPUT = 6;
	public static final int MSG_CONTINUE_LOOP = 7;
	public static final int MSG_BREAK_LOOP = 8;
	public static final int MSG_ANSWER_ZERO_LENGTH = 9;
	
	public static final int THREAD_MSG_MAX = 9;

	public IOManager mIOManager;

	/**
	 * Read once per pass, so a cleared flag takes effect only after the blocking read returns
	 * another message.
	 */
	private boolean runFlag;
	private SAJExpression _exp;

	public EvalThread(IOManager ioManager) {
		mIOManager = ioManager;
		_exp = new SAJExpression();
	}

	@Override
	public void run() {
		Message msg;
		String sourceString;
		runFlag = true;

		while (runFlag) {
			// 1: idle, waiting for a request
			mIOManager.threadStatusCallBack(1);
			// Blocks until a request arrives; a null from an interrupted wait just starts the next
			// pass.
			msg = mIOManager.readLine();
			if (msg != null) {
				switch (msg.what) {
				case MSG_STOP_EVALTHREAD:
					setRunFlagAsStop();
					// 0: stopped
					mIOManager.threadStatusCallBack(0);
					// Frees static state held by the token, function table, drawing, error and
					// program classes, and clears the shared Define instance.
					Token.surrenderMemory();
					SAJFunctionTable.surrenderMemory();
					SAJDraw.surrenderMemory();
					EvalException.sReleaseErrorString();
					Define.clearDefaultInstance();
					ProgPackageManager.surrenderMemory();

					break;
				case MSG_EVAL_THIS:
					sourceString = (String) msg.obj;
					// 4: evaluation in progress
					mIOManager
							.threadStatusCallBack(4);
					// Clears the cancel flag so a cancel posted during an earlier run does not
					// stop this one.
					Define.getInstance().resetProgramLevel();
					SAJProgram.setCancelFlagAs(false);
					eval_inThread(sourceString);
					break;
				case MSG_SAVE_VARIABLETABLE_To_Flash:
					mIOManager.getDefaultEvalEnv().getVariableTable().importVarTable((M) msg.obj);
					break;
				case MSG_ON_PAUSE_WARNING:
					mIOManager.getAppContext().doOnPauseSaveState();
					break;
				default:
					break;
				}
				msg.recycle();
			}
		}
	}

	public void setRunFlagAsStop() {
		runFlag = false;
	}

	public IOManager getIOManager() {
		return mIOManager;
	}

	private void printResultText(String str) {
		Message msg = Message.obtain(); // create message object
		msg.what = 12;
		msg.obj = str;
		mIOManager.postMessageToActivity(msg);
	}

	public void eval_inThread(String keyString) {
		Token result;
		String ssstr=null;

		if (keyString != null) {
			try {
				_exp.compileWithException(keyString,0,keyString.length());
				result = mIOManager.getDefaultEvalEnv().evalUsingTree(
						_exp.getRootNode());
				// Command results print "Done." only for extra types 95 and 99, and an empty
				// string otherwise. String results are shown in quotes, and a null result prints
				// nothing.
				if (Evaluator.lastAnswer().isCommandResultType()){
					int rescode = Evaluator.lastAnswer().getExtraType();
					if (rescode == 95
						|| rescode == 99){
						this.printResultText("\n   Done.");
					}else{
						 this.printResultText("");
					}
				}else{
					if (result != null && result.isStringType()){
						ssstr = "\"" +result.toString() +"\"";
						printResultText(ssstr);
					}else{
						if (result != null){
							ssstr =  result.toNumberString();
						}
						if (ssstr != null) {
							printResultText(ssstr);
						}					
					}
				}
				// History records the compiled expression with its result here, or with null on
				// error before the expression is cleared.
				mIOManager.getDefaultHistory().saveResult(_exp, result);
			} catch (EvalException e) {
				String error;
				if (e.getSourceString() != null){
					error = "Error: "+e.getErrorString() +"\n"+e.getSourceString();
				}else{
					error = "Error: "+e.getErrorString();
				}
				printResultText(error);
				mIOManager.getDefaultHistory().saveResult(_exp, null);
				_exp.clear();
			}
		}
	}
}
