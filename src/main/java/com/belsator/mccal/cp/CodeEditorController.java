/*
 * Drives a monospace EditText as a code editor from calculator keys. onCalcKeyClick sends positive
 * codes through KeyTop2 to onKeyClick, which replaces the selection with the key text. It hands
 * other codes to handleSpecialKeys for cursor moves, deletion, dialogs, viewers and loop control.
 * Text holding the box placeholder leaves that box selected so the next key overwrites it, and the
 * jump key moves on to the next box or past a bracket, comma or quote. Loop-control keys post
 * messages to the IO manager, and history recall cycles back through stored entries using a
 * counter that any other key resets.
 */
package com.belsator.mccal.cp;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belsator.mccal.csv.CSVWriter;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.fe.FunctionEditor;
import com.belsator.mccallite.main.MA;

public class CodeEditorController extends AbstractEditorController {
	final public static String TAG = "Editor";
	/**
	 * Marks an argument slot in inserted text; findBoxAndHiLite selects it so the next key
	 * replaces it.
	 */
	final public static char BoxChar = '\u25A0';
	final public static String BoxString = "\u25A0";
	/**
	 * These are where the jump key stops when no box lies ahead; the cursor lands just after the
	 * character found.
	 */
	final public static char AltJumpChar = ')';
	final public static char AltJumpChar2 = ',';
	final public static char AltJumpChar3 = '\"';
	final public static String polarfunc = "#polar";
	final public static String dmsfunc = "#dms(\u25A0)";

	/**
	 * Assigned only in prepareOnResume, so showHist and history recall need a resume to have
	 * happened first.
	 */
	private HistoryManager _defaultHistoryManager;
	/**
	 * Number of recall presses in a row; onCalcKeyClick zeroes it for any other code, and
	 * onHistoryRecallKey wraps it to 1 once it passes the number of stored entries.
	 */
	protected int consecutiveHistoryKeyPushed;

	public CodeEditorController(EditText currentEditBox, FunctionEditor mainact) {
		_mainActivity = mainact;
		mDefine = Define.getInstance();
		_appContext = ((MA) mainact.getApplicationContext());
		consecutiveHistoryKeyPushed = 0;

		_editBox = currentEditBox;
		currentEditBox.setTypeface(Typeface.MONOSPACE);
		currentEditBox.setTextSize(17);
		currentEditBox.setFocusable(true);
		currentEditBox.setFocusableInTouchMode(true);
		currentEditBox.setCursorVisible(true);
		currentEditBox.requestFocus();

		this.initUserFeedBack();
	}

	public String getEditorString() {
		String source = _editBox.getText().toString();
		return source;
	}

	public void setEditorString(String src) {
		_editBox.setText(src);
	}

	@Override
	public void prepareOnResume() {
		_defaultHistoryManager = _appContext.getDefaultHistoryManager();
	}

	@Override
	public void prepareOnPause() {
	}

	@Override
	public void prepForDestroy() {
		super.prepForDestroy();
		mDefine = null;
	}

	/**
	 * Code -19 with text starting '[' runs handleExtraFunctions instead. Otherwise the text
	 * replaces the selection, newlines in it are auto-indented, and the cursor ends after the
	 * insert unless a box in it gets selected.
	 */
	public void onKeyClick(int code, String keyString) {
		int start, end;

		feedbackUser();

		if (code == -19 && keyString.charAt(0) == '[')
		{
			handleExtraFunctions(-19);
		} else {
			start = _editBox.getSelectionStart();
			end = _editBox.getSelectionEnd();

			// getSelectionStart may exceed getSelectionEnd; swap so start is the lower offset.
			if (start > end) {
				start = end;
				end = _editBox.getSelectionStart();
			}

			// auto align white spaces
			int posNewLine = keyString.indexOf('\n');
			if (posNewLine >= 0) {
				int i;
				int spaces = 0;
				char ch;

				String text = _editBox.getText().toString();

				// count space before cursor
				for (i = start - 1; i >= 0; i--) {
					ch = text.charAt(i);
					if (ch == '\n')
						break;
					if (Character.isWhitespace(ch)) {
						spaces++;
					} else {
						break;
					}
				}

				StringBuffer sb = new StringBuffer();

				// Each newline is followed by that many spaces, or two more when another newline
				// comes right after it. With spaces 4, "\n\n" becomes a newline, 6 spaces, a
				// newline, 4 spaces.
				for (i = 0; i < keyString.length(); i++) {
					ch = keyString.charAt(i);
					if (ch == '\n') {
						int en = spaces;
						if (i + 1 < keyString.length()) {
							if (keyString.charAt(i + 1) == '\n') {
								en += 2;
							}
						}
						sb.append(ch); // newline char
						for (int j = 0; j < en; j++) {
							sb.append(' ');
						}
					} else {
						sb.append(ch);
					}
				}
				keyString = sb.toString();
			}

			_editBox.getText().replace(start, end, keyString, 0,
					keyString.length());

			// The search starts at the insert point, so the first box of the new text is selected;
			// without one the cursor goes after the text.
			if (keyString.indexOf(BoxChar) >= 0) {
				if (!findBoxAndHiLite(start)) {
					_editBox.setSelection(keyString.length() + start);
				}
			} else {
				_editBox.setSelection(keyString.length() + start);
			}
		}
	}

	public void onCalcKeyClick(int code) {
		if (code != -11) { // Cursor Recall Key
			consecutiveHistoryKeyPushed = 0;
		}
		if (code > 0) {
			String keyString = KeyTop2.getKeyString(code);
			onKeyClick(code, keyString);
		} else { // special keys
			handleSpecialKeys(code);
		}
	}

	/**
	 * Dispatches by range: -1 to -8 edit, clear and evaluate; -9 to -18 do nothing at all while
	 * keys are disabled; -19 to -26 open dialogs or control loops; lower codes page, move lines or
	 * open viewers. CE (-2) and Enter (-1) work even with keys disabled, and CE re-enables them.
	 */
	private void handleSpecialKeys(int theCode) {
		if (theCode >= -8) {
			switch (theCode) {
			case -8:
				if (!isKeysDisabled()) {
					cursorMoveLeft();
				}
				break;
			case -7:
				if (!isKeysDisabled()) {
					cursorMoveFarRight();
				}
				break;
			case -6:
				if (!isKeysDisabled()) {
					cursorMoveRight();
				}
				break;
			case -4:
				if (!isKeysDisabled()) {
					onBackSpace();
				}
				break;
			case -3: // a-lock
				if (!isKeysDisabled()) {
					onKeyAlpha();
				}
				break;
			case -2:
				setKeysDisabled(false); // Activate Keys
				onKeyClear(); // CE
				break;
			case -1: // Enter/Eval
				onEval();
				break;
			default:
				break;
			}
		} else if (theCode >= -18) {
			if (!isKeysDisabled()) {
				switch (theCode) {
				case -18: // Key for Variables access
					if (!isKeysDisabled()) {
						showVar();
					}
					break;
				case -17: // Key for history access
					showHist();
					break;
				case -16: // Angle Mode
					this._mainActivity.showDialogWithId(4);
					break;
				case -15:
					if (!isKeysDisabled()) {
						onToDMS();
					}
					break;
				case -12:
					if (isKeysDisabled()) {
					}
					break;
				case -11: // Cursor Recall(Eraze)-Key
					if (!isKeysDisabled()) {
						onHistoryRecallKey();
					}
					break;
				case -10: // JUMP(go forward through commas and brackets)-Key
					onJumpCursor();
					break;
				case -9:
					cursorMoveFarLeft();
					break;
				default:
					break;
				}
			}
		} else if (theCode >= -26) {
			switch (theCode) {
			case -26:
				onCancelLoop();
				break;
			case -25:
				onBreak();
				break;
			case -24:
				onShowDialogWithId(5);
				break;
			case -22:
				if (!isKeysDisabled()) {
					onDockKey();
				}
				break;
			case -21:
				onShowDialogWithId(3);
				break;
			case -19:
				onShowDialogWithId(2);
				break;
			default:
				break;
			}
		} else {
			switch (theCode) {
			case -37:
				this.cursorMovePageDown();
				break;
			case -36:
				this.cursorMovePageUp();
				break;
			case -35:
				this.cursorMoveDown();
				break;
			case -34:
				this.cursorMoveUp();
				break;
			case -32:
				_mainActivity.startFunctionViewer();
				break;
			case -31:
				this.toggleActionBar();
				break;
			case -30:
				onShowDialogWithId(11);
				break;
			case -29: // Showing function to evaluate
				this.showFunction();
				break;
			case -28:
				onShowDialogWithId(8);
				break;
			case -27:
				onShowDialogWithId(7);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Scans from the later selection end to the next newline or the text end. In "ab\ncd" from 0
	 * it stops at 2, just before the newline.
	 */
	public void cursorMoveFarRight() {
		int start = _editBox.getSelectionStart();
		int end = _editBox.getSelectionEnd();
		String text = _editBox.getText().toString();
		if (text != null) {
			int i, len = text.length();

			for (i = Math.max(start, end); i < len && text.charAt(i) != '\n'; i++)
				;
			_editBox.setSelection(i);
			_editBox.setCursorVisible(true);
		}
	}

	@Override
	public void cursorMoveRight() {
		int start = _editBox.getSelectionStart();
		int end = _editBox.getSelectionEnd();
		int e, newPos;
		int len;

		len = _editBox.getText().length();
		e = Math.max(start, end);

		newPos = e;
		if (newPos + 1 <= len) {
			newPos++;
		}
		_editBox.setSelection(newPos);
		_editBox.setCursorVisible(true);
	}

	/**
	 * Scans back from the earlier selection end and lands just after the newline found. In
	 * "ab\ncd" from 5 it lands at 3.
	 */
	public void cursorMoveFarLeft() {
		int start = _editBox.getSelectionStart();
		int end = _editBox.getSelectionEnd();
		String text = _editBox.getText().toString();
		if (text != null) {
			int i = Math.min(start, end);

			while (--i > 0) {
				if (text.charAt(i) == '\n') {
					break;
				}
			}
			if (i < 0) {
				i = 0;
			} else if (text.charAt(i) == '\n') {
				i++;
			}
			_editBox.setSelection(i);
			_editBox.setCursorVisible(true);
		}
	}

	public void cursorMoveLeft() {
		int start = _editBox.getSelectionStart();
		int end = _editBox.getSelectionEnd();
		int s = Math.min(start, end);

		if (s > 0)
			--s;
		_editBox.setSelection(s);
		_editBox.setCursorVisible(true);
	}

	public void cursorMoveUp() {
		int start = _editBox.getSelectionStart();
		int i, count;
		String text = _editBox.getText().toString();

		i = start - 1;

		while (i >= 0 && (text.charAt(i) != '\n')) {
			i--;
		}
		// possible i<0
		if (i <= 0) { // first line, can't go up.
			// No newline before the cursor, or only one at offset 0, counts as the first line.
			_editBox.setSelection(0);
		} else {
			// count : number of chars on the current line as the delta value.
			count = (start - i) - 1;
			i = i - 1; // the end of the previous line
			while (i >= 0 && text.charAt(i) != '\n') {
				i--;
			}
			i = i + 1; // the beginning of the previous line
			// This is the length of the previous line; the cursor keeps its column unless that
			// line is shorter. In "abcd\nxy" from 7, count is 2 and the length 4, giving 2. In
			// "ab\nwxyz" from 7, count is 4 and the length 2, giving 2, the end of "ab".
			int countOfPrevLine = (start - i) - count - 1;
			if (countOfPrevLine < 0)
				countOfPrevLine = 0;

			if (countOfPrevLine > count) {
				_editBox.setSelection(i + count);
			} else {
				_editBox.setSelection(i + countOfPrevLine);
			}
		}
	}

	public void cursorMovePageUp() {
		_editBox.setSelection(0);
	}

	/**
	 * Same column rule downward: count is the column, and targetpos is that column on the next
	 * line, clamped to the next line's end. On the last line the cursor goes to the text end. In
	 * "abcd\nxy" from 3, targetpos is 8 but the next line ends at 7.
	 */
	public void cursorMoveDown() {
		int start = _editBox.getSelectionStart();
		int i, count;
		int end;

		feedbackUser();

		String text = _editBox.getText().toString();

		// Check number of characters on the current line.

		i = start - 1;
		while (i >= 0 && (text.charAt(i) != '\n')) {
			i--;
		}
		i++; // i points the beginning of this line
		count = (start - i);

		i = start;
		end = text.length();

		// end the current line.
		while (i < end && text.charAt(i) != '\n') {
			i++;
		}

		// check
		if (i >= end) {
			// end of the last line
			_editBox.setSelection(end);
		} else {
			i++; // first char of the next line
			int targetpos = i + count;

			// end of the next line
			while (i < end && text.charAt(i) != '\n') {
				i++;
			}
			if (i >= targetpos) {
				_editBox.setSelection(targetpos);
			} else {
				_editBox.setSelection(i);
			}
		}
	}

	public void cursorMovePageDown() {
		String text = _editBox.getText().toString();
		if (text != null) {
			_editBox.setSelection(text.length());
		}
	}

	/**
	 * Selects the next box after the selection; if none lies ahead, moves past the next ')', ','
	 * or '"', or to the text end.
	 */
	public void onJumpCursor() {
		int start = _editBox.getSelectionStart();
		int end = _editBox.getSelectionEnd();
		// The search starts after the selection, so a selected box is passed over.
		int s = Math.max(start, end);

		_editBox.setCursorVisible(true);
		if (!findBoxAndHiLite(s)) {
			findCommaOrParen(s);
		}
		feedbackUser();
	}

	/**
	 * Selects the first box at or after startp and returns true. With none ahead it returns false
	 * and leaves the selection alone, except that a startp at or past the end moves the cursor to
	 * the end.
	 */
	protected boolean findBoxAndHiLite(int startp) {
		CharSequence source = _editBox.getText();

		int slen;
		slen = source.length();

		if (startp < slen) {
			for (int index = startp; index < slen; index++) {
				if (source.charAt(index) == BoxChar) {
					_editBox.setSelection(index, index + 1);
					return true;
				}
			}
		} else {
			_editBox.setSelection(slen);
		}
		return false;
	}

	/**
	 * Puts the cursor after the first ')', ',' or '"' at or after startp, or at the text end if
	 * none. In "f(1,2)" from 2 it lands at 4. Returns whether one was found.
	 */
	private boolean findCommaOrParen(int startp) {
		CharSequence source = _editBox.getText();

		feedbackUser();

		int slen;
		slen = source.length();

		if (startp < slen) {
			char ch;

			for (int index = startp; index < slen; index++) {
				ch = source.charAt(index);
				if (ch == AltJumpChar || ch == AltJumpChar2
						|| ch == AltJumpChar3) {
					_editBox.setSelection(index + 1);
					return true;
				}
			}
			_editBox.setSelection(slen);
		} else {
			_editBox.setSelection(slen);
		}
		return false;
	}

	/**
	 * An empty selection loses the character before it, or nothing at offset 0; a non-empty one is
	 * deleted whole.
	 */
	@Override
	public void onBackSpace() {
		int start = _editBox.getSelectionStart();
		int end = _editBox.getSelectionEnd();

		int s = Math.min(start, end);
		int e = Math.max(start, end);

		if (s == e && s > 0) {
			_editBox.getText().replace(s - 1, e, "");
		} else if (s < e) {
			_editBox.getText().replace(s, e, "");
		}
		_editBox.setCursorVisible(true);

		feedbackUser();
	}

	public void onShowComplexDialog() {
		_mainActivity.showDialogWithId(2);
	}

	public void onShowPuncDialog() {
		_mainActivity.showDialogWithId(3);
	}

	public void onShowBaseDialog() {
		_mainActivity.showDialogWithId(8);
	}

	public void onShowNFDialog() {
		_mainActivity.showDialogWithId(5);
	}

	public void onShowMinMaxDialog() {
		_mainActivity.showDialogWithId(7);
	}

	public void onShowAngleMode() {
		_mainActivity.showDialogWithId(4);
	}

	public void onEval() {
		// Do nothing here. Inherit to some implementation.
	}

	/**
	 * Posts a break only while keys are disabled, but always re-enables keys and turns off the
	 * break/continue keys.
	 */
	public void onBreak() {
		if (_appContext.getIOManager() != null) {
			if (_keysDisabled) {
				Message msg = Message.obtain(); // create message object
				msg.what = EvalThread.MSG_BREAK_LOOP;
				_appContext.getIOManager().post(msg);
			}
		}
		_keysDisabled = false;
		_mainActivity.activateBreakContinueKeys(false);
		// End the current line in the CSV writer
		if (_appContext.isCSVWriterOpened()) {
			CSVWriter wr = _appContext.getCurrentWriter();
			wr.println();
		}
	}

	public void onInfiContinue() {
		if (_appContext.getIOManager() != null) {
			Message msg = Message.obtain(); // create message object
			msg.what = EvalThread.MSG_CONTINUE_LOOP;
			_appContext.getIOManager().post(msg);
		}
		_keysDisabled = false;
		_mainActivity.activateBreakContinueKeys(false);
		// End the current line in the CSV writer
		if (_appContext.isCSVWriterOpened()) {
			CSVWriter wr = _appContext.getCurrentWriter();
			wr.println();
		}
	}

	/**
	 * IOManager.post also sets the program cancel flag for this message as soon as it is posted.
	 */
	public void onCancelLoop() {
		if (_appContext.getIOManager() != null) {
			Message msg = Message.obtain(); // create message object
			msg.what = EvalThread.MSG_CANCEL_INPUT;
			_appContext.getIOManager().post(msg);
		}
		_keysDisabled = false;
		_mainActivity.activateBreakContinueKeys(false);
		// End the current line in the CSV writer
		if (_appContext.isCSVWriterOpened()) {
			CSVWriter wr = _appContext.getCurrentWriter();
			wr.println();
		}
	}

	@Override
	public void onKeyClear() {
		_editBox.setText("", TextView.BufferType.NORMAL);
		feedbackUser();
	}

	@Override
	public void onKeyAlpha() {
		feedbackUser();
		InputMethodManager ime = (InputMethodManager) _mainActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		ime.showSoftInput(_editBox, 0);
	}

	public void onToDMS() {
		String str = _editBox.getText().toString();
		str.trim();
		this.onKeyClick(0, dmsfunc);
	}

	public void handleExtraFunctions(int code) {
		String str = _editBox.getText().toString();
		str.trim();
		this.onKeyClick(0, ";" + polarfunc + "(#ans())");
	}

	public void setDockString(String str) {
		mDefine.mMacroString = str;
	}

	/**
	 * The dock text lives in the shared Define instance set by setDockString; null or empty text
	 * inserts nothing.
	 */
	public void onDockKey() {
		String mDockString = mDefine.mMacroString;
		if (mDockString != null && mDockString.length() > 0) {
			onKeyClick(-22, mDockString);
		}
	}

	/**
	 * Builds one line per entry, oldest first, each prefixed with its negative index, e.g. "-3: ",
	 * "-2: ", "-1: " for three entries. It is inserted through onKeyClick, so its newlines get the
	 * same auto-indent.
	 */
	public void showHist() {
		int num, i;
		String s;
		feedbackUser();
		num = _defaultHistoryManager.numHistory();
		StringBuffer sb = new StringBuffer(200);
		for (i = 0; i < num; i++) {
			s = _defaultHistoryManager.lastExpStringAt(-(num - i));
			sb.append(-(num - i));
			sb.append(": ");
			sb.append(s);
			sb.append('\n');
		}
		this.onKeyClick(-17, sb.toString());
	}

	public void showFunction() {
		feedbackUser();
		_mainActivity.startViewer(0);
	}
	
	public void showVar() {
		feedbackUser();
		_mainActivity.startViewer(2);
	}
	
	public void startViewer(int type) {
		_mainActivity.startViewer(type);
	}

	/**
	 * The first press recalls -1, the next -2, and after the oldest it wraps back to -1. With no
	 * history the counter wraps to 1 and setHistoryAt inserts nothing.
	 */
	private void onHistoryRecallKey() {
		_editBox.setCursorVisible(true);
		consecutiveHistoryKeyPushed++;
		if (consecutiveHistoryKeyPushed > _defaultHistoryManager.numHistory()) {
			consecutiveHistoryKeyPushed = 1;
		}
		setHistoryAt(-consecutiveHistoryKeyPushed);
	}

	/**
	 * The recalled text replaces the selection and stays selected, so the next recall press
	 * overwrites it instead of appending.
	 */
	private void setHistoryAt(int n) {
		int start, end;
		String str;

		if (consecutiveHistoryKeyPushed <= _defaultHistoryManager.numHistory()) {
			str = _defaultHistoryManager.lastExpStringAt(n);
			if (str != null) {
				start = _editBox.getSelectionStart();
				end = _editBox.getSelectionEnd();

				if (start > end) {
					start = end;
					end = _editBox.getSelectionStart();
				}
				_editBox.getText().replace(start, end, str, 0, str.length());
				_editBox.setSelection(start, start + str.length());
			}
		}
	}
}
