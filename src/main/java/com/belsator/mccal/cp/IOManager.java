/*
 * Links callers such as the editor controller with one EvalThread through two bounded queues. post
 * puts requests on requestQ, which the thread takes through readLine, and the thread's output goes
 * through postMessageToActivity to the activity's handler. While the activity is inactive, output
 * waits in outboundQ. It is flushed in order by sendBufferedMessageIfPresent, which runs before
 * each direct send once a resume message has set the active flag. The constructor starts the
 * thread; disableThread and resetThread stop it, and startUpThread creates one when none is
 * recorded.
 */
package com.belsator.mccal.cp;

import android.os.Message;
import android.util.Log;

import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.SAJProgram;
import com.belsator.mccallite.main.MA;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IOManager {
	private static final String TAG = "IO";

	private MA appContext;
	private BlockingQueue<Message> requestQ;
	private BlockingQueue<Message> outboundQ;
	private EvalThread _evalThread;
	private boolean activityHandlerActiveFlag;

	public IOManager(MA context) {
		appContext = context;
		// Bounded: post blocks the caller while 5 requests wait, and outboundQ likewise blocks the
		// evaluation thread at 20 buffered messages.
		requestQ = new LinkedBlockingQueue<Message>(5); // max requst from
														// activity
		outboundQ = new LinkedBlockingQueue<Message>(20);
		activityHandlerActiveFlag = false;
		_evalThread = null;
		this.startUpThread();
	}

	/**
	 * Blocks the evaluation thread until a request arrives; null means the wait was interrupted.
	 */
	public Message readLine() {
		Message msg = null;
		try {
			msg = requestQ.take();
		} catch (InterruptedException e) {
			Log.e("IOManager", "readLine is interrupted");
		}
		return msg;
	}

	public void threadStatusCallBack(int status) {
		appContext.setThreadStatus(status);
	}

	protected void postMessageToActivity(Message msg) {
		// While the activity is active, messages go straight to its handler; otherwise they are buffered.
		if (activityHandlerActiveFlag) {
			// Buffered output goes first so messages keep their order.
			sendBufferedMessageIfPresent();
			appContext._mainLoopHandler.sendMessage(msg);
		} else {
			try {
				outboundQ.put(msg);
			} catch (InterruptedException e) {
				Log.e("IOManager", "postMessageToActivity is interrupted");
				msg.recycle();
			}
		}
	}

	/**
	 * Moves buffered messages from outboundQ to the activity handler.
	 */
	public void sendBufferedMessageIfPresent() {
		// Stops if the flag drops mid-drain, leaving the rest queued.
		while (activityHandlerActiveFlag && outboundQ.size() > 0) {
			try {
				Message msg = outboundQ.take();
				appContext._mainLoopHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				Log.e("IOManager", "postMessageToActivity is interrupted");
			}

		}
	}

	/**
	 * A resume message only sets the active flag and is recycled, never queued; a pause clears it
	 * and is still queued so the thread saves state. A cancel sets the program cancel flag at
	 * once, ahead of its place in the queue.
	 */
	public void post(Message msg) {
		if (msg.what == EvalThread.MSG_ACTIVITY_ON_RESUME) {
			activityHandlerActiveFlag = true;
			msg.recycle();
		} else {
			if (msg.what == EvalThread.MSG_ON_PAUSE_WARNING) {
				activityHandlerActiveFlag = false;
			}else if (msg.what == EvalThread.MSG_CANCEL_INPUT) {
				SAJProgram.setCancelFlagAs(true);
			}
			try {
				requestQ.put(msg);
			} catch (InterruptedException e) {
				this.resetThread();
			}
		}
	}

	public void printText(String str) {
		Message msg = Message.obtain(); // create message object
		msg.what = 11;
		msg.obj = str;
		postMessageToActivity(msg);
	}

	public void printQuatedText(String str) {
		Message msg = Message.obtain(); // create message object
		msg.what = 17;
		msg.obj = str;
		postMessageToActivity(msg);
	}

	public void printNewLine() {
		Message msg = Message.obtain(); // create message object
		msg.what = 16;
		msg.obj = "";
		postMessageToActivity(msg);
	}

	public void printResultTextWONewLine(String str) {
		Message msg = Message.obtain(); // create message object
		msg.what = 15;
		msg.obj = str;
		postMessageToActivity(msg);
	}
	
	public void printPrompt(String str) {
		Message msg = Message.obtain(); // create message object
		msg.what = 13;
		msg.obj = str;
		postMessageToActivity(msg);
	}

	public void printPromptBreakContinue(String str) {
		Message msg = Message.obtain(); // create message object
		msg.what = 14;
		msg.obj = str;
		postMessageToActivity(msg);
	}


	public MA getAppContext() {
		return appContext;
	}

	public HistoryManager getDefaultHistory() {
		return appContext.getDefaultHistoryManager();
	}

	public Evaluator getDefaultEvalEnv() {
		return appContext.getDefaultEvalEnv();
	}

	/**
	 * Only clears the flag, so the thread ends after its next dequeued message; dropping the
	 * reference lets startUpThread make a new one.
	 */
	public void disableThread() {
		if (_evalThread != null) {
			_evalThread.setRunFlagAsStop();
			// 0: stopped
			this.threadStatusCallBack(0);
			_evalThread = null;
		}
	}

	/**
	 * With a thread, queues a cancel request and then stops it; with none, starts one.
	 */
	public void resetThread() {
		if (_evalThread != null) {
			Message msg = Message.obtain();
			msg.what = EvalThread.MSG_CANCEL_INPUT;
			try {
				requestQ.put(msg);
			} catch (InterruptedException e) {
				Log.e("IO", "req Interrupted");
				_evalThread = null;
				this.startUpThread();
			}
			this.disableThread();
		}else{
			this.startUpThread();
		}
	}

	public void startUpThread() {
		if (_evalThread == null){
			EvalThread th = new EvalThread(this);
			if (th != null) {
				th.start();
				_evalThread = th;
			}
		}
	}
}
