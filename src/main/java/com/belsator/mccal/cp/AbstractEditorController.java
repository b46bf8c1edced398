package com.belsator.mccal.cp;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.MA;

public abstract class AbstractEditorController {

	public static final String TAG = "AbstractEditor";
	public static final char PrintResultChar = '\u25b6';
	public static final char PrintInnerChar = '\u25bd';
	public static final char AltJumpChar = ')';
	public static final char AltJumpChar2 = ',';
	public static final char AltJumpChar3 = '"';
	public static final String BoxString = "\u25a0";
	public static final char BoxChar = '\u25a0';
	public static final String PrintResultString = "\u25b6 ";
	public static final String PrintInnerCharString = " \u25bd";
	
  protected AbstractActivityInterface _mainActivity;

  protected MA _appContext;
  
	/**
	 * _editBox is a temporary _delegate variable holder.
	 * This <tt>EditText</tt> is specified from Activity.
	 */
	protected EditText _editBox;

	/**
	 * _toneGenerator is a temporary _delegate variable holder for a
	 * <tt>ToneGenerator</tt> which is used for generating feed back beep sound.
	 */
	
	protected static ToneGenerator _toneGenerator = null;

	
	protected boolean _keysDisabled;
	protected boolean _softkb_flag;
	protected Define mDefine;
	  
  /**
   * Drops references to the activity and views so they can be garbage collected; the editor
   * helpers must not be called after this.
   */
  protected void prepForDestroy() {
    _editBox = null;
    _mainActivity = null;
    _appContext = null;
    // The vibrator is static, so this clears it for every instance.
    _vibrator = null;
  }

  public void initUserFeedBack(){
    if (_mainActivity != null) {
      _vibrator = (Vibrator) _mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
    }
  }
  
  public void setSoftwareKBFlag(boolean _f) {
    this._softkb_flag = _f;
  }
  
  protected void hideSoftKeyboard(){
    InputMethodManager ime = (InputMethodManager)_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    ime.hideSoftInputFromWindow(_editBox.getWindowToken(), 0); 
  }

  public void showSoftKeyboard(){
    InputMethodManager ime = (InputMethodManager)_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    ime.showSoftInput(_editBox, 0);
  }

  /**
   * Opens or closes the soft keyboard.
   * When the soft keyboard is hidden, then opens it,
   * when the soft keyboard is opened, then hide it.
   */
  public void toggleSoftKeyboard() {
    InputMethodManager ime = (InputMethodManager)_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The same toggle call opens the keyboard when it is hidden and hides it when it is open.
    ime.toggleSoftInputFromWindow(_editBox.getWindowToken(), 0, 0); 
  }


  /**
	 * _vibrator is a _delegate variable holder for a <tt>Vibrator</tt>, which
	 * is used for generating vibration feed back.
	 */
	protected static Vibrator _vibrator;

	abstract void prepareOnResume();
	abstract void prepareOnPause();

	/**
	 * checks the state of keyDisabled flag. 
	 * If keyDisabled is true, then keys will not work.
	 *  @see #setKeysDisabled(boolean)
	 */
	public boolean isKeysDisabled() {
		return _keysDisabled;
	}

	/**
	 * lock/unlock the keyboard to input characters.
	 * @see #isKeysDisabled()
	 */
	public void setKeysDisabled(boolean newVal) {
		_keysDisabled = newVal;
	}


	/**
	 * provides user feedback using vibrator or beep.
	 */
	public void feedbackUser()
	{
		if (mDefine.modeVibratorOn){
			if (_vibrator == null) {
			  this.initUserFeedBack();
			}
			// The vibrator is created lazily; if there is no activity, initUserFeedBack leaves it
			// null.
			_vibrator.vibrate(mDefine.paramVibratorDuration);
		}
		if (mDefine.modeBeeperOn) {
			getToneGeneratorInstance().startTone(ToneGenerator.TONE_DTMF_0, mDefine.paramBeeperVolume);
		}
	}
	
	public ToneGenerator  getToneGeneratorInstance()
	{
		// A single tone generator is shared statically across all controllers, sized by the volume
		// in effect when it is first created.
		if (_toneGenerator == null) {
			_toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
			                                  mDefine.paramBeeperVolume);
		}
		return _toneGenerator;
	}

	public void setToneGeneratorVolume(int vol)
	{
		// A new generator replaces the shared one, because the volume cannot be changed after
		// construction.
		_toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,vol);
	}

	public void setEditorBackColor(int newColor){
		_editBox.setBackgroundColor(newColor);
	}

	public void setEditorHighliteColor(int newColor){
		_editBox.setHighlightColor(newColor);
	}

	public void setEditorTextSize(float newSize){
		_editBox.setTextSize(newSize);
	}


	public void onShowDialogWithId(int msgID){
		_mainActivity.showDialogWithId(msgID);
	}
	
	public void toggleActionBar() {
		_mainActivity.toggleActionBar();
	}

	public void onKeyClear() {
		_editBox.setText("",TextView.BufferType.NORMAL);
		feedbackUser();
	}

	public abstract void onBackSpace();

	public  void onKeyAlpha(){
		feedbackUser();
		this.toggleSoftKeyboard();
	};

	public abstract void cursorMoveRight();

	public void insertStr(String cc) {
		// Finding the box is done on the original string, before the trailing space is appended,
		// so the index still matches the inserted text.
		int boxposition = cc.indexOf(BoxChar);
		feedbackUser();
		int start,end;
		start = _editBox.getSelectionStart();
		end = _editBox.getSelectionEnd();
		// The selection may run backwards, so it is normalized before replacing.
		if(start > end){
			int tmp = end;
			end = start;
			start = tmp;
		}
		String addspace;
		addspace = cc + " ";
		_editBox.getText().replace(start, end, addspace,0,addspace.length());

		if(boxposition >= 0){
			// If the inserted text holds a box placeholder, that one character is selected so the
			// next input replaces it; inserting "f(■)" at 3 selects 5..6.
			_editBox.setSelection(start + boxposition,start + boxposition + 1);
		}else{
			// Otherwise the caret is placed after the inserted text plus its trailing space.
			_editBox.setSelection( start + addspace.length() );
		}
	}

	/**
	 * Clears the front variable table, unless the keys are disabled. <BR>
	 * The operation to clear front variable table indicates that 
	 * the editor is about to evaluate a new formula different from the ones evaluated previously.
	 */
	public void clearFrontVariableTable() {
		// While keys are disabled the table is left as it is, so a formula that is running keeps
		// its variables.
		if (!_keysDisabled){
			_appContext.getDefaultEvalEnv().getVariableTable().clearFrontTable();
		}
	}
	
	
	
}
