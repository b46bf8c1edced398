/*
 * A preference dialog that picks the angle mode held in the shared Define instance. Checking a
 * radio button writes the mode at once, so the change takes effect while the dialog is still open.
 * OK keeps it, and Cancel writes back the mode read when the dialog was bound. Nothing is saved by
 * the preference itself, since persistence is off.
 */
package com.belsator.mccal.main;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

public class Cb extends DialogPreference {
  
  View  mDialogView ;
  Define mDefine;
  int oldAngleMode;
  String[] DIALOG_ITEM;
  
  public Cb(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public Cb(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  protected void init(Context context){
    setPositiveButtonText("OK");
    setNegativeButtonText("Cancel");
    setPersistent(false);
    mDefine = Define.getInstance();
    // The mode is captured again each time the dialog opens, so Cancel restores the value the
    // dialog started with.
    oldAngleMode = mDefine._modeAngle;
    setDialogLayoutResource(R.layout.dlg_angle_mode);
  }

  

  @Override protected void onBindDialogView(View dialogView) {
    super.onBindDialogView(dialogView);
    mDialogView = dialogView;
    RadioGroup angleGroup  = (RadioGroup)dialogView.findViewById(R.id.radioGroup2);
    // A mode other than 0, 1 or 2 leaves no button checked.
    int item = mDefine._modeAngle; 
    oldAngleMode = item;
    // angle modes: 0 = degree, 1 = radian, 2 = grad
    if(item == 0){
      angleGroup.check(R.id.radio0d);
    } else if(item == 1){
      angleGroup.check(R.id.radio1a);
    } else if(item == 2){
      angleGroup.check(R.id.radio2g);
    }
    // The listener is attached after the initial check, so that check does not write the mode.
    angleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
      @Override public void onCheckedChanged(RadioGroup group, int checkedId){
        if(checkedId == R.id.radio0d){
          mDefine._modeAngle = 0;
        } else if(checkedId == R.id.radio1a){
          mDefine._modeAngle = 1;
        } else if(checkedId == R.id.radio2g){
          mDefine._modeAngle = 2;
        }
      }
    });
  }


  @Override protected void onDialogClosed(boolean positiveResult){
    // Any close other than OK undoes the live writes made by the radio buttons.
    if (!positiveResult) {
      mDefine._modeAngle = oldAngleMode;
    }
    super.onDialogClosed(positiveResult);
  }

}
