/*
 * Connects an EditText expression line to live compilation and drawing, to key handling, and to
 * the evaluation and output cycle. Each text change goes through onTextChanged to firstLine and
 * compileAndDraw, which compiles with SAJExpression and draws the token tree on _mathView. Key
 * codes arrive through onCalcKeyClick: text keys are spliced in at the selection, and negative
 * codes are dispatched by handleSpecialKeys. onEval posts the input line as a Message to the app's
 * IO manager and disables keys; the print methods later append outputs, re-enable keys and mirror
 * them to an open CSV writer. _startNew, the protected prompt prefix and the history-recall
 * counter are shared by nearly every method, and initViews, restoreInformation and prepareOnResume
 * must run before the editor is used.
 */
package com.belsator.mccal.cp;

import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.belsator.mccal.csv.CSVWriter;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccal.mmd.SAJDraw;
import com.belsator.mccal.mmd.Vm;
import com.belsator.mccallite.main.MA;

/**
 * initViews registers this object as the edit box's TextWatcher, so every change, including this
 * class's own setText, append and replace calls, re-enters onTextChanged.
 */
public class McCalEditor extends AbstractEditorController implements TextWatcher { 

  
  public final static String TAG = "Editor";

  /**
   * The box character marks the argument slot; insertStr selects it so the next key overwrites it.
   */
  public final static String dmsfunc1 = "#dms(\u25a0)";
  public final static String polarfunc = "#polar";
  /**
   * Null until prepareOnResume fetches it and again after prepForDestroy; the history methods use
   * it without a null check.
   */
  private HistoryManager _defaultHistoryManager;
  private Vm _mathView;
  protected SAJExpression _exp;
  /**
   * Whole edit-box text up to and including an input prompt; _clippinglen is its length, and 0
   * means no prompt is protected.
   */
  protected String _clippingString;
  protected int _clippinglen;
  /**
   * How many entries back the history recall has gone; typing, backspace, clear and eval reset it
   * to 0.
   */
  protected int consecutiveHistoryKeyPushed;
  /**
   * While true, insertStr and onEval ignore input.
   */
  protected boolean _recordFlag;
  /**
   * True while the box shows finished output: the next inserted string replaces the whole text,
   * and onTextChanged skips compiling.
   */
  protected boolean _startNew;

  protected String _defaultMacroString;
  /**
   * Wraps back to 0 once it exceeds 20; onEval calls doCheck when it equals 1.
   */
  protected int _evalCount;
  /**
   * Number of items already printed on the current output line; a nonzero count makes the next
   * item start with a separator.
   */
  protected int _printCount;
  /**
   * Reused scratch buffer, emptied with setLength(0) before each print.
   */
  StringBuffer _printBuffer;
  
  /**
   * The editor is inactive after this constructor. Call initViews() and
   * restoreInformation() before it is used.
   */
  public McCalEditor(EditText e, Context mainact) {
    // Only fields that need no views are set here; _editBox, _mathView and _exp stay null until
    // initViews runs.
    mDefine = Define.getInstance();
    _appContext = (MA)mainact.getApplicationContext();
    _clippinglen = 0;
    _softkb_flag = false;
    _printCount = 0;
    _printBuffer = new StringBuffer();
  }
  
  
  public McCalEditor(EditText e, Vm mv, Object mainact) {
    // Views come first because restoreInformation writes into _editBox; _appContext is set before
    // restoring, since the fallback reads preferences through it.
    initViews(e, mv, mainact);
    mDefine = Define.getInstance();
    _appContext = (MA)((Context)mainact).getApplicationContext();
    restoreInformation(_appContext._editorInfo); //use the editor info held by the app context
    _clippinglen = 0;
    _softkb_flag = false;
    _printCount = 0;
    _printBuffer = new StringBuffer();
  }

  /**
   * mainact must implement AbstractActivityInterface, or the cast throws ClassCastException.
   */
  void initViews(EditText e, Vm mv, Object mainact) {
    _editBox = e;
    _mainActivity = (AbstractActivityInterface) mainact;
    _exp = new SAJExpression();
    _recordFlag = false;
    _startNew = false;
    consecutiveHistoryKeyPushed = 0;

    // From here on every setText, including the one in restoreInformation, triggers onTextChanged.
    _editBox.addTextChangedListener(this);
    
    _mathView = mv;
    initUserFeedBack();
    _evalCount = 0;
    _keysDisabled = false;
  }

  /**
   * True only after prepareOnResume has fetched the history manager.
   */
  public boolean checkValidity() {
    return (_defaultHistoryManager != null);
  }
  
  public EditorInnerInfo parcelableInfo() {
    EditorInnerInfo ei = new EditorInnerInfo();
    ei.recFlag = _recordFlag;
    ei.newFlag = _startNew;
    ei.str = _editBox.getText().toString();
    ei.consecutivePush = consecutiveHistoryKeyPushed;
    ei.startp = _editBox.getSelectionStart();
    ei.endp = _editBox.getSelectionEnd();
    // A fresh EditorInnerInfo leaves the file name unset, so the default "editorpref.txt" is filled in.
    if(ei.serializedDataFileName == null) {
      ei.serializedDataFileName = "editorpref.txt";
    }
    return ei;
  }
  
  /**
   * Restores the editor state. Without saved info, it is loaded from the
   * shared preferences.
   */
  public void restoreInformation(EditorInnerInfo info) {
    // Reaching this null case means no in-memory snapshot exists, so the copy that prepareOnPause
    // wrote to preferences is used.
    if(info == null) {
      info = new EditorInnerInfo();
      info.loadFromPref(_appContext.getSharedPreferences("McCalPrefs",0));
    }
    // setText fires onTextChanged before the flags below are restored, so the restored text is
    // compiled and drawn using the current _startNew value.
    _editBox.setText(info.str);
    // The saved positions must lie within info.str, or EditText throws IndexOutOfBoundsException.
    _editBox.setSelection(info.startp, info.endp);
    consecutiveHistoryKeyPushed = info.consecutivePush;
    _recordFlag = info.recFlag;
    _startNew = info.newFlag;
  }
  
  @Override
  public void prepareOnResume() {
    
    // Fetched on every resume, because prepForDestroy drops the reference.
    _defaultHistoryManager = _appContext.getDefaultHistoryManager();

    // thread status 3: a computation is still waiting for break or continue
    if(_appContext.getThreadStatus() == 3) {
      // With keys disabled, handleSpecialKeys ignores the editing keys until the computation is
      // broken, continued or cancelled.
      _keysDisabled = true;
      _mainActivity.activateBreakContinueKeys(true);
    }
    else {
      _keysDisabled = false;
      _mainActivity.activateBreakContinueKeys(false);
    }
  }

  @Override
  public void prepareOnPause() {
    // The snapshot is kept both in preferences and on the app context; the second constructor
    // prefers the app-context copy.
    final EditorInnerInfo p = parcelableInfo();
    
    //store content to the shared pref
    p.writeToPref(_mainActivity.getSharedPreferences("McCalPrefs", 0));
    _appContext._editorInfo = p;
  }

  @Override
  public void prepForDestroy() {
    // After this, any call that touches _mathView or the history manager cannot be made.
    super.prepForDestroy();
    _defaultHistoryManager = null;
    _exp.clear();
    _mathView = null;
  }

  @Override
  public void toggleSoftKeyboard() {
    // When output is showing, it is cleared first so the keyboard starts a fresh expression.
    if (_startNew) {
      this.onKeyClear();
      _startNew = false;
    } else {
      feedbackUser();
    }

    super.toggleSoftKeyboard();
    
  }
  
  // ================= Start TextWatcher stuff

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

    // While _softkb_flag is set, any text change hides the soft keyboard.
    if(_softkb_flag) {
      hideSoftKeyboard();
    }
    
    // Output text is not an expression, so nothing is compiled while _startNew is true.
    if (!_startNew) {
      String str = _editBox.getText().toString();
      if(_clippinglen > 0) {// while awaiting input, the prompt text must not be deleted
        // The user deleted into the prompt: the saved text and cursor come back, and the nested
        // onTextChanged from setText sees a length equal to _clippinglen and returns.
        if(str.length() < _clippinglen) {
          _editBox.setText(_clippingString);
          _editBox.setSelection(_clippinglen);
          return;
        }
        else if(str.length() == _clippinglen) {
          // Only the prompt is present, so there is nothing to compile.
          return;
        }
        else {
          // Only the typed answer is compiled; with prompt text "x? " (length 3), the text "x? 12"
          // gives "12".
          str = str.substring(_clippinglen);
        }
      }
      // firstLine may return null, which compileAndDraw ignores.
      str = firstLine(str);
      try {
        compileAndDraw(str);
      }
      catch (EvalException e) {
        // remove bad expression from compile
        _exp.clear();
      }
    }
  }

  // ================= End TextWatcher stuff

  /**
   * generalized key actions
   */
  private void onKeyClick(int code, String keyString) {

    // A non-negative code with a null string also goes to handleSpecialKeys, which has no case for
    // it, so nothing happens.
    feedbackUser();

    if (code >= 0 && keyString != null) {
      insertStr(keyString);

      // Typing ends a recall sequence, so the next recall starts again from the latest entry.
      consecutiveHistoryKeyPushed = 0;
    }
    else
      handleSpecialKeys(code);
  }

  public void onCalcKeyClick(int code) {
    // The key's text is looked up from its code; onKeyClick decides between inserting and
    // dispatching.
    String keyString = KeyTop2.getKeyString(code);
    onKeyClick(code, keyString);
  }

  /**
   * Important Note: User should check consistency of the string. No sanity
   * check being done on the string.
   */
  @Override
  public void insertStr(String str) {

    // Null strings, and all input while recording, are dropped.
    if (str != null && !_recordFlag) {
        if (_startNew) {
          _startNew = false;

          if (str != null && str.length() > 0) {
            _editBox.setText(str, TextView.BufferType.NORMAL);
            // With a box present, the first box is selected so the next key replaces it; otherwise
            // the cursor goes to the end.
            if (str.indexOf('\u25a0') >= 0) {
              if (!findBoxAndHiLite(0))
                _editBox.setSelection(str.length());
            }
            else {
              _editBox.setSelection(str.length());
            }
          }
          _editBox.setCursorVisible(true);
        }
        else {
          int start = _editBox.getSelectionStart();
          int end = _editBox.getSelectionEnd();

          // The selection anchor can lie after the cursor, so the two ends are swapped to keep
          // start <= end for replace.
          if (start > end) {
            start = end;
            end = _editBox.getSelectionStart();
          }

          // Example: in "1+2" with the cursor at 3, inserting "sin(■)" gives "1+2sin(■)", and
          // findBoxAndHiLite(3) selects the box at index 7.
          _editBox.getText().replace(
            start,
            end,
            str,
            0,
            str.length());

          if (str.indexOf('\u25a0') >= 0) {
            // The search starts at start, so only boxes in the inserted text or after it are
            // found.
            if (!findBoxAndHiLite(start))
              _editBox.setSelection(start + str.length());
          }
          else {
            _editBox.setSelection(start + str.length());
          }
        }
    }
  }

  /**
   * Each print method calls this first; several then set _startNew again before returning.
   */
  protected void setNewStartFlag () {
    _startNew = true;
  }

  /**
   * Dispatches the negative key codes to their actions.
   */
  public void handleSpecialKeys(int theCode) {
    // Codes are grouped by range: -1 to -8, -9 to -18, -19 to -26, and below that; codes without a
    // case do nothing.
    if (theCode >= -8) {
      switch (theCode) {
      case -8:
        if (!this.isKeysDisabled())
          cursorMoveLeft();
        break;

      case -7:
        if (!this.isKeysDisabled())
          cursorMoveFarRight();
        break;

      case -6:
        if (!this.isKeysDisabled())
          cursorMoveRight();
        break;

      case -4:
        if (!this.isKeysDisabled())
          onBackSpace();
        break;

      case -3:
        if (!this.isKeysDisabled())
          onKeyAlpha();
        break;

      case -2:
        // Clear also re-enables the keys, so the user can always get out of the disabled state.
        this.setKeysDisabled(false);
        onKeyClear();
        break;

      case -1:
        // onEval runs even with keys disabled, because it handles that state itself.
        onEval();
        break;
      }
    }
    else if (theCode >= -18) {
      // The whole group is ignored while keys are disabled, including the history listing and the
      // cursor jump.
      if (!this.isKeysDisabled()) {
        switch (theCode) {
        case -18:
          if (!this.isKeysDisabled())
            showVar();
          break;

        case -17:
          showHist();
          break;

        case -16:
          _mainActivity.showDialogWithId(4);
          break;

        case -15:
          if (!this.isKeysDisabled())
            onToDMS();
          break;

        case -12:
          if (!this.isKeysDisabled()) {
          }
          break;

        case -11:
          if (!this.isKeysDisabled())
            onHistoryRecallKey();
          break;

        case -10:
          onJumpCursor();
          break;

        case -9:
          cursorMoveFarLeft();
          break;
        }
      }
    }
    else if (theCode >= -26) {
      // Only the dock key here checks the disabled state, so break (-25) and cancel (-26) still
      // work while keys are disabled during a computation.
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
        if (!this.isKeysDisabled())
          onDockKey();
        break;

      case -21:
        onShowDialogWithId(3);
        break;

      case -19:
        onShowDialogWithId(2);
        break;
      }
    }
    else {
      // No case in this group checks the disabled state.
      switch (theCode) {
      case -27:
        onShowDialogWithId(7);
        break;

      case -28:
        onShowDialogWithId(8);
        break;

      case -29:
        showFunction();
        break;

      case -30:
        onShowDialogWithId(11);
        break;

      case -31:
        toggleActionBar();
        break;

      case -32:
        _mainActivity.startFunctionViewer();
        break;

      case -38:
        _mainActivity.startInspector();
        break;
      }
    }
  }

  // moves the cursor to the end of the input, before the first result or print marker
  public void cursorMoveFarRight() {
    String str = this._editBox.getText().toString();
    int s = str.length();
    // Subtracting 1 stops the cursor before the character that precedes a marker: in "1+2\n▶ 3", ▶
    // sits at 4, so the cursor goes to 3, before the newline.
    int p1 = str.indexOf('\u25b6') - 1;
    int p2 = str.indexOf('\u25bd') - 1;
    if(p1 >= 0) s = p1;
    if(p2 >= 0 && p2 < s) s = p2; 
    if(s < 0) s = 0;
    _editBox.setSelection(s);
    _editBox.setCursorVisible(true);
    _startNew = false;
    feedbackUser();
    // The view is flagged for redraw after each cursor move.
    _mathView.setRedrawFlag(true);
  }

  @Override
  public void cursorMoveRight() {
    int start = _editBox.getSelectionStart();
    int end = _editBox.getSelectionEnd();
    int len = _editBox.getText().length();
    // Moving from the far end of a selection collapses it; the cursor never passes the text
    // length.
    int e = Math.max(start, end);
    if (e + 1 <= len) {
      e++;
    }
    _editBox.setSelection(e);

    _editBox.setCursorVisible(true);
    _startNew = false;
    feedbackUser();
    _mathView.setRedrawFlag(true);
  }

  public void cursorMoveFarLeft() {
    int s = 0;
    // The cursor stops at the end of a protected prompt rather than at 0.
    if(_clippinglen > 0) s = _clippinglen;
    _editBox.setSelection(s);
    _editBox.setCursorVisible(true);
    _startNew = false;
    feedbackUser();
    _mathView.setRedrawFlag(true);
  }

  public void cursorMoveLeft() {
    int start = _editBox.getSelectionStart();
    int end = _editBox.getSelectionEnd();
    int s = Math.min(start, end);
    if (s > 0) {
      s--;
    }
    // As in cursorMoveFarLeft, the cursor never enters the protected prompt.
    if(_clippinglen > 0 && s < _clippinglen) s = _clippinglen;
    _editBox.setSelection(s);

    _editBox.setCursorVisible(true);
    _startNew = false;
    feedbackUser();
    _mathView.setRedrawFlag(true);
  }

  public void onJumpCursor() {
    int start = _editBox.getSelectionStart();
    int end = _editBox.getSelectionEnd();

    // The search starts after the selection, so a selected box is passed over.
    int s = Math.max(start, end);

    _editBox.setCursorVisible(true);
    _startNew = false;

    // A box after the cursor is preferred; otherwise the cursor goes past the next ')', ',' or
    // '"'.
    if (!this.findBoxAndHiLite(s)) {
      this.findCommaOrParen(s);
    }
    feedbackUser();
    _mathView.setRedrawFlag(true);
  }

  protected boolean findBoxAndHiLite(int startp) {
    CharSequence source = _editBox.getText();
    int slen = source.length();
    // When startp is inside the text and no box follows, false is returned and the cursor stays
    // where it is.
    if(startp < slen) {
      for (int index = startp; index < slen; index++) {
        if (source.charAt(index) == '\u25a0') {
          // After the increment, the range index-1 to index covers exactly the box, so it is
          // selected.
          index++;
          _editBox.setSelection(index - 1, index);
          return true;
        }
      }
    }
    else _editBox.setSelection(slen);//nothing after startp: cursor goes to the end
    return false;
  }

  // places the cursor after the next ')', ',' or '"'; otherwise at the end
  private boolean findCommaOrParen(int startp) {
    CharSequence source = _editBox.getText();
    feedbackUser();
    int slen = source.length();
    if(startp < slen) {
      for (int index = startp; index < slen; index++) {
        char ch = source.charAt(index);
        // The cursor is placed just after the matching character.
        if ((ch == ')') || (ch == ',') || (ch == '\"')) {
          _editBox.setSelection(index + 1);
          return true;
        }
      }
    }
    _editBox.setSelection(slen);
    
    return false;
  }

  @Override
  public void onBackSpace() {
    int start = _editBox.getSelectionStart();
    int end = _editBox.getSelectionEnd();

    // remove block if any at cursor
    int s = Math.min(start, end);
    int e = Math.max(start, end);

    // Without a selection, the character before the cursor is deleted, and nothing happens at
    // position 0; with a selection, the selection is deleted. Deleting into a protected prompt is
    // undone by onTextChanged.
    if ((s == e) && (s > 0)) {
      _editBox.getText().replace(s - 1, e, "");
    }
    else if (s < e) {
      _editBox.getText().replace(s, e, "");
    }

    _editBox.setCursorVisible(true);
    _startNew = false;
    consecutiveHistoryKeyPushed = 0;
    feedbackUser();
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

  /**
   * Called both for the eval key and while a computation waits; the branch depends on
   * _keysDisabled, then on _recordFlag.
   */
  public void onEval() {
    consecutiveHistoryKeyPushed = 0;
    feedbackUser();
    // The counter wraps to 0 after passing 20.
    if(_evalCount > 20) {
      _evalCount = 0;
    }
    else {
      _evalCount++;
    }

    // While a computation waits, eval posts the same message as onInfiContinue instead of
    // evaluating.
    if(_keysDisabled) {
      Message msg = Message.obtain();
      msg.what = 7;
      _appContext.getIOManager().post(msg);
      _keysDisabled = false;
    }
    else if (!_recordFlag) {
      String str = _editBox.getText().toString();
      if(_clippinglen > 0) {
        // Text shorter than the prompt means it was cut into, so it is restored and nothing is
        // evaluated.
        if(str.length() < _clippinglen) {
          _editBox.setText(_clippingString);
          _editBox.setSelection(_clippinglen);
          return;
        }
        else if(str.length() == _clippinglen) {
          // nothing typed after the prompt
          if(_appContext.getIOManager() != null) {
            Message msg = Message.obtain();
            msg.what = 9;
            _appContext.getIOManager().post(msg);
          }
          _clippingString = null;
          _clippinglen = 0;
          return;//important
        }
        else {
          // A typed answer after the prompt is sent on its own, and the prompt protection ends.
          str = str.substring(_clippinglen);
          _clippingString = null;
          _clippinglen = 0;
        }
      }

      // doCheck runs only when the counter equals 1, after the increment above.
      if(_evalCount == 1) _mainActivity.doCheck();
      str = firstLine(str);
      if(_evalCount > 20) {
        _evalCount = 0;
      }
      else {
        _evalCount++;
      }
      
      // Keys stay disabled until a print method, break, continue or cancel re-enables them.
      _keysDisabled = true;
      if(_appContext.getIOManager() != null) {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = str;
        _appContext.getIOManager().post(msg);
        // The input line is ended with a newline, which also resets _printCount, so the outputs
        // start on a new line.
        printNewLine();
      }

      // When a CSV writer is open, the input line is written to it as well.
      if (_appContext.isCSVWriterOpened()) {
        CSVWriter wr = _appContext.getCurrentWriter();
        wr.printlnNumber(str);
      }
    }
  }

  public void onBreak() {
    // The message is posted only when a computation is actually waiting, that is, while keys are
    // disabled.
    if(_appContext.getIOManager() != null && _keysDisabled) {
      Message msg = Message.obtain();
      msg.what = 8;
      _appContext.getIOManager().post(msg);
    }
    _keysDisabled = false;
    _mainActivity.activateBreakContinueKeys(false);
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.println();
    }
  }
  
  public void onInfiContinue() {
      // Unlike onBreak, this posts without checking _keysDisabled.
      if(_appContext.getIOManager() != null) {
        Message msg = Message.obtain();
        msg.what = 7;
        _appContext.getIOManager().post(msg);
      }
      _keysDisabled = false;
    _mainActivity.activateBreakContinueKeys(false);
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.println();
    }
  }
  
  public void onCancelLoop() {
    // Each of break, continue and cancel ends the CSV row when a writer is open.
    if(_appContext.getIOManager() != null) {
      Message msg = Message.obtain();
      msg.what = 6;
      _appContext.getIOManager().post(msg);
    }
    _keysDisabled = false;
    _mainActivity.activateBreakContinueKeys(false);
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.println();
    }
  }
  
  /**
   * Same as printByAppending except for the CSV call: the text goes to printText instead of
   * printNumber.
   */
  public void printQuatedTextByAppending(String text) {
    setNewStartFlag();
    this._printBuffer.setLength(0);
    if(_printCount != 0) {
      _printBuffer.append("\t");//items on the same line are tab-separated
    }
    _printBuffer.append(" \u25bd");//Note space at the beginning
    _printBuffer.append(text);
    _editBox.append(this._printBuffer);
    
    _printCount++;
    _keysDisabled = false;
    // setNewStartFlag is overridden here, so _startNew ends false and more output can follow on
    // this line.
    this._startNew = false;
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.printText(text);
    }
  }
  
  /**
   * Example: on a fresh line, printing "a" and then "b" appends " ▽a" and then "\t ▽b".
   */
  public void printByAppending(String text) {
    setNewStartFlag();
    this._printBuffer.setLength(0);
    if(_printCount != 0) {
      _printBuffer.append("\t");//items on the same line are tab-separated
    }
    _printBuffer.append(" \u25bd");//Note space at the beginning
    _printBuffer.append(text);
    _editBox.append(this._printBuffer);
    
    _printCount++;
    _keysDisabled = false;
    this._startNew = false;
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.printNumber(text);
    }
  }
  
  /**
   * Ends the output line; _printCount returns to 0, so the next item gets no leading tab.
   */
  public void printNewLine() {
    setNewStartFlag();
    _editBox.append("\n");
    
    _keysDisabled = false;
    this._startNew = false;
    this._printCount = 0;
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.println();
    }
  }
  
  /**
   * A result starts on a new line if items are already printed on this one, and it leaves
   * _startNew true, so the next key replaces the whole text.
   */
  public void printResultByAppending(String text) {
    setNewStartFlag();
    this._printBuffer.setLength(0);
    if(_printCount != 0) {
      _printBuffer.append("\n");
      _printCount = 0;
    }
    _printBuffer.append("\u25b6 ");
    _printBuffer.append(text);
    _editBox.append(this._printBuffer);
    _printCount++;
    
    _keysDisabled = false;
    this._startNew = true;
    // A result ends any pending prompt protection.
    if(_clippinglen > 0) {
      _clippinglen = 0;
      _clippingString = null;
    }
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.printlnNumber(text);
    }
  }
  
  /**
   * Unlike printResultByAppending, the tab separator goes straight into the edit box, and
   * _startNew ends false so more output can follow.
   */
  public void printResultByAppendingWONewLine(String text) {
    setNewStartFlag();
    this._printBuffer.setLength(0);
    if(_printCount != 0) {
      _editBox.append("\t");//items on the same line are tab-separated
    }
    _printBuffer.append("\u25b6 ");//Note space after the marker
    _printBuffer.append(text);
    _editBox.append(this._printBuffer);
    
    _printCount++;
    _keysDisabled = false;
    this._startNew = false;
    if(_clippinglen > 0) {
      _clippinglen = 0;
      _clippingString = null;
    }
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.printNumber(text);
    }
  }
  
  /**
   * Prints the prompt and protects the text up to it from editing while the
   * input is typed.
   */
  public void printPromptAndGetInput(String prompt) {
    // The prompt starts on a new line if items are already printed on this one; keys are enabled
    // so the user can type the answer.
    setNewStartFlag();
    this._printBuffer.setLength(0);
    if(_printCount != 0) {
      _printBuffer.append("\n");
      _printCount = 0;
    }
    _printBuffer.append(prompt);
    _editBox.append(this._printBuffer.toString());
    _printCount++;
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.printNumber(prompt);
    }
    // The protected prefix is the whole text so far, prompt included; onTextChanged and onEval
    // compare lengths against it.
    _clippingString = _editBox.getText().toString();
    _clippinglen = _clippingString.length();
    _editBox.setSelection(_clippinglen);
    _startNew = false;
    _keysDisabled = false;
  }
  
  /**
   * Unlike printPromptAndGetInput, keys stay disabled and the break/continue keys are shown, and
   * _startNew is true.
   */
  public void printPromptForInfiFunction(String text) {
    setNewStartFlag();
    _editBox.append("\n "+text);
    _clippingString = _editBox.getText().toString();
    _clippinglen = _clippingString.length();
    _editBox.setSelection(_clippinglen);
    _startNew = true;
    _keysDisabled = true;
    _mainActivity.activateBreakContinueKeys(true);
    if (_appContext.isCSVWriterOpened()) {
      CSVWriter wr = _appContext.getCurrentWriter();
      wr.println();
    }
  }

  /**
   * The tree is measured at level 0 first; lv is raised only when that size does not fit.
   */
  protected void drawUsingTree(Token top) {
    int lv = 0;
    if(top != null) {
      try {
        SAJDraw.measureTokenTree(top, lv);

        float w = 0.f, h = 0.f;
        Token ptr = top;
        // After the loop, w and h hold the size of the last node on the left chain, not of the
        // root.
        while(ptr != null) {
          w = ptr.getWidth();
          h = ptr.getHeight();
          ptr = ptr.left(); //use only the leftmost branch
        }

        // too large for the view: measure again at a higher level
        if((w > _mathView.getMeasuredWidth()) ||
            (h > _mathView.getMeasuredHeight())) {
          // If the tree is too large, it is measured again at level 2 and drawn at that level.
          lv += 2;
          SAJDraw.measureTokenTree(top, lv);
        }
        _mathView.drawUsingTree(top, lv);
        _exp.surrenderTopNode();
        _mathView.setRedrawFlag(true);
      }
      catch (EvalException ex) {
      }
    }
  }

  /**
   * Empty or null input is skipped; an EvalException from compiling reaches onTextChanged, which
   * clears _exp.
   */
  protected void compileAndDraw(String str) throws EvalException {
    if (str != null && str.length() != 0) {
      _exp.compileWithException(str, 0, str.length());
      Token root = _exp.getRootNode();
      if (root != null) {
        drawUsingTree(root);
      }
    }
  }
  
  
  /**
   * Returns the first line of arg, or null when there is nothing to evaluate.
   * A line beginning with a binary operator is applied to the last answer.
   */
  protected String firstLine(String arg) {
    if (arg != null) {
      int newlinepos = arg.indexOf('\n');

      String returnval = arg;
      // The string up to the first newline is used; text after it, such as printed outputs, is
      // ignored.
      if (newlinepos > 0) {
        returnval = arg.substring(0, newlinepos);// takes the first line
      }
      else if (newlinepos == 0) {
        return null; // nothing to eval
      }

      // a leading "!!" is left alone
      int len = returnval.length();
      int i = 0;
      char ch = ' ';
      for (i = 0; i < len; i++) { // pass until the first non-space char
        ch = returnval.charAt(i);
        if (ch != ' ') {
          break;
        }
      }

      // Examples: "+5" becomes "#ans()+5", "  *2" becomes "#ans()  *2", "!x" becomes "#ans()!x",
      // and "!!x" is returned unchanged. Empty or all-space lines pass through as they are.
      if ("+-*/^!".indexOf(ch) >= 0) {
        if (ch == '!') {
          if (++i < len) {
            if (returnval.charAt(i) == '!') {
              return returnval;
            }
          }
        }
        returnval = "#ans()" + returnval;
      }
      return returnval;
    }
    else {
      return null;
    }
  }

  @Override
  public void onKeyClear() {
    // setText fires onTextChanged with empty text, which compiles nothing; the view is then
    // cleared explicitly.
    _editBox.setText("",TextView.BufferType.NORMAL);
    consecutiveHistoryKeyPushed = 0;
    feedbackUser();
    _mathView.clearScreen();
  }

  @Override
  public void onKeyAlpha() {
    // empty expression line if needed
    if (_startNew) {
      onKeyClear();
      _startNew = false;
    }
    else {
      feedbackUser();
    }

    toggleSoftKeyboard();
    
  }

  public void onHistoryRecallKey() {
    feedbackUser();
    _editBox.setCursorVisible(true);
    // Each press goes one entry further back and wraps to the latest after the oldest: with 3
    // entries, presses give -1, -2, -3, then -1. With no history, the guard in setHistoryAt does
    // nothing.
    consecutiveHistoryKeyPushed++;
    if (consecutiveHistoryKeyPushed > _defaultHistoryManager.numHistory()) {
      consecutiveHistoryKeyPushed = 1;
    }
    setHistoryAt(-consecutiveHistoryKeyPushed);
  }

  // puts history entry n (negative, counted back from the latest) into the editbox
  public void setHistoryAt(int n) {
    if (consecutiveHistoryKeyPushed <= _defaultHistoryManager.numHistory()) {
      String str = _defaultHistoryManager.lastExpStringAt(n);
      if (str != null) {
        // After output, the recalled entry replaces the whole text; otherwise it is spliced in at
        // the selection. Either way it is left selected, so the next recall press replaces it.
        if (_startNew) {
          _editBox.setText(str, TextView.BufferType.NORMAL);
          _editBox.selectAll();
        }
        else {
          int start = _editBox.getSelectionStart();
          int end = _editBox.getSelectionEnd();

          if (start > end) {
            start = end;
            end = _editBox.getSelectionStart();
          }

          _editBox.getText().replace(
            start,
            end,
            str,
            0,
            str.length());
          _editBox.setSelection(start, start + str.length());
        }
        _startNew = false;
      }
    }
  }

  public void onToDMS() {
    // Code 0 with a string, so onKeyClick inserts it as text.
    onKeyClick(0, dmsfunc1);
  }

  public void handleExtraFunctions(int code) {
    String str = _editBox.getText().toString();
    str = str.trim();// make sure we don't take whitespace as input
    // The code argument is not read; with existing input, the polar call is appended as a new
    // statement applied to the answer.
    if (!_startNew && str != null && str.length() != 0) {
      onKeyClick(0, ";#polar(#ans)");
    }
    else {
      onKeyClick(0, "#polar(\u25a0)");// the argument still has to be entered
    }
  }

  public void setDockString(String str) {
    // Stored on the Define singleton, so onDockKey reads it back from there.
    this.mDefine.mMacroString = str;
  }
  
  public void onDockKey() {
    String mDockString = this.mDefine.mMacroString;
    if(mDockString != null && mDockString.length() > 0) {
      insertStr(mDockString);
    }
  }

  public void showHist() {
    feedbackUser();
    int num = this._defaultHistoryManager.numHistory();
    StringBuffer sb = new StringBuffer(200);
    // Lines are listed oldest first and numbered -num to -1; with entries "1+1" and "2*3", this
    // gives "-2: 1+1\n-1: 2*3\n".
    for(int i = 0; i< num; i++) {
      String s = this._defaultHistoryManager.lastExpStringAt(-(num-i));
      sb.append(-(num-i));
      sb.append(": ");
      sb.append(s);
      sb.append('\n');
    }
    // This is inserted as text through onKeyClick with code 0, as onToDMS does. _startNew is set
    // afterwards, so the next input replaces the listing.
    onKeyClick(0,sb.toString());
    this._startNew = true;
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

  public String getMacroString() {
    return _defaultMacroString;
  }

}
