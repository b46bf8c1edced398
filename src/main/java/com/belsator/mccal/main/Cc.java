/*
 * A colour-picker preference for the shared editor background colour in Define. Binding splits the
 * current colour into alpha, red, green and blue seek bars and two preview swatches. Moving a bar
 * updates only the new-colour preview; releasing it or pressing Default writes the colour to
 * Define and sets colorEditorBackNeedsUpdate. Cancel restores the colour read at bind time, and
 * that also undoes a Default press.
 */
package com.belsator.mccal.main;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

public class Cc extends DialogPreference implements View.OnClickListener {
  int mOldColor;
  int mColor;
  int mAlpha;
  int mRed;
  int mGreen;
  int mBlue;
  Define mDefine;
  
  SeekBar mAlphaSeekBar;
  SeekBar mRedSeekBar;
  SeekBar mGreenSeekBar;
  SeekBar mBlueSeekBar;
  TextView mOldColorView;
  TextView mNewColorView;
  Button defaultButton;
  
  View mDialogView;

  public Cc(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public Cc(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }
  
  protected void init(Context context){
    setPositiveButtonText(R.string.ok);
    setNegativeButtonText(R.string.cancel);
    setPersistent(false);
    
    mDefine = Define.getInstance();
    // The restore value is taken at construction and refreshed each time the dialog opens.
    mOldColor = mDefine.editorBackColor;
    this.setDialogLayoutResource(R.layout.dlg_colorpicker);
  }

  @Override protected void onBindDialogView(View dialogView) {
  super.onBindDialogView(dialogView);
    mDialogView = dialogView;
    mOldColor = mDefine.editorBackColor;
    mColor = mDefine.editorBackColor;
    mAlphaSeekBar = (SeekBar)dialogView.findViewById(R.id.seekBarAlpha);
    mRedSeekBar = (SeekBar)dialogView.findViewById(R.id.seekBarRed);
    mGreenSeekBar = (SeekBar)dialogView.findViewById(R.id.seekBarGreen);
    mBlueSeekBar = (SeekBar)dialogView.findViewById(R.id.seekBarBlue);
    mOldColorView = (TextView)dialogView.findViewById(R.id.colorSampleOld);
    mOldColorView.setBackgroundColor(mDefine.editorBackColor);
    mNewColorView = (TextView)dialogView.findViewById(R.id.colorSampleNew);
    mNewColorView.setBackgroundColor(mDefine.editorBackColor);
    defaultButton = (Button)dialogView.findViewById(R.id.buttonDefault); 
    defaultButton.setOnClickListener(this);
    
    // The bars are set before the listeners are attached, so this first setProgress does not run
    // the listener; breakUpColor has already filled the channel fields.
    updateSeekBars(mDefine.editorBackColor);
  
    setListener(mAlphaSeekBar);
    setListener(mRedSeekBar);
    setListener(mGreenSeekBar);
    setListener(mBlueSeekBar);
    
  }
  
  protected void setListener(SeekBar sb){
    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        // A progress of zero is taken as 1, so a channel dragged to 0 is stored as 1, e.g. red 0
        // gives red 1 in mColor.
        if(progress <= 0){
          progress = 1;
        } 
        if(seekBar == mAlphaSeekBar){
          mAlpha = progress & 0xff;
        } else if(seekBar == mRedSeekBar){
          mRed = progress & 0xff;
        } else if(seekBar == mGreenSeekBar){
          mGreen = progress & 0xff;
        } else if(seekBar == mBlueSeekBar){
          mBlue = progress & 0xff;
        }
        // The colour is rebuilt from all four cached channels, so each bar changes only its own
        // channel.
        mColor = Color.argb(mAlpha, mRed, mGreen, mBlue);
        mNewColorView.setBackgroundColor(mColor);
      }
      
      public void onStartTrackingTouch(SeekBar seekBar){}
      // The shared colour and its update flag change only when a drag ends, not on each progress
      // step.
      public void onStopTrackingTouch(SeekBar seekBar){
        Define.getInstance().colorEditorBackNeedsUpdate = true;
        Define.getInstance().editorBackColor = mColor;
      }
    });
    
  }
  
  @Override protected void onDialogClosed(boolean positiveResult){
    if (!positiveResult) {
      mDefine.editorBackColor = mOldColor;
    }
    super.onDialogClosed(positiveResult);
  }
  
  /**
   * Splits an ARGB int by shifting and masking; e.g. 0x80FF4020 gives alpha 128, red 255, green
   * 64, blue 32.
   */
  void breakUpColor(int color){
    mBlue = color & 0xff;
    mGreen = (color >> 8) & 0xff;
    mRed = (color >> 16) & 0xff;
    mAlpha = (color >> 24) & 0xff;
  }
  
  // This should be called only when defaultButton is clicked.
  @Override public void onClick(View view){
    mColor = Define.defaultEditorBackColor;
    Define.getInstance().colorEditorBackNeedsUpdate = true;
    Define.getInstance().editorBackColor = mColor;
    updateSeekBars(mColor);
  }

  private void updateSeekBars(int newColor){
    breakUpColor(newColor);
    mAlphaSeekBar.setProgress(mAlpha);
    mRedSeekBar.setProgress(mRed);
    mGreenSeekBar.setProgress(mGreen);
    mBlueSeekBar.setProgress(mBlue);
  }
}
