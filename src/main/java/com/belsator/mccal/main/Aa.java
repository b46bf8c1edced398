/*
 * Shows the elements of one array variable from the application's shared evaluator and lets the
 * user change or pick one. onCreate reads the variable name from the launching intent and hands
 * the list to an ArrayViewController. A row tap comes back through setUpDialogForElement, which
 * stores the element's name, value and object in fields and shows a dialog built by onCreateDialog
 * from those fields. The dialog either evaluates typed text into the element or finishes with the
 * element's name as the result. The back button finishes with RESULT_CANCELED.
 */
package com.belsator.mccal.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccallite.main.MA;
import com.belsator.mccallite.main.R;

public class Aa extends Activity implements View.OnClickListener{
  public static final String TAG = "Aa";
  /**
   * Extra key holding the array variable's name; it is read with getSerializable and cast, so the
   * caller must store a String under it.
   */
  public static final String KeyName = "vnk";
  protected ArrayViewController mArrayViewCont;

  protected  Button mBackButton;

  protected  ListView mListView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.a_layout);
    mListView = (ListView)this.findViewById(R.id.listArray);
    mBackButton = (Button)this.findViewById(R.id.mArrayBack);
    mBackButton.setOnClickListener(this);

    Intent intent = this.getIntent();
    // The application object is cast to MA, and only its default evaluator is used, so edits here
    // act on the same variables as the rest of the app.
    MA listExamplesClass = (MA) this
        .getApplicationContext();

    Bundle bun = intent.getExtras();
    // Without the extra, the name stays empty and the controller is built with an empty name.
    String keystring = "";
    // getExtras returns null when the launching intent carries no extras, so the bundle is checked
    // before it is read.
    if(bun != null && bun.containsKey(KeyName)){
      keystring = (String) bun.getSerializable(KeyName);
    }

    // Create the controller that lists the elements of the named array variable
    Evaluator evalEnv = listExamplesClass.getDefaultEvalEnv();
    mArrayViewCont = new ArrayViewController(this, mListView, evalEnv, keystring);
  }

  /**
   * Returns the given intent to the caller with RESULT_OK; the paste button uses this to send back
   * the chosen element's name.
   */
  public void execFinish(Intent intent) {
    this.setResult(Activity.RESULT_OK, intent);
    this.finish();
  }

  /**
   * Loads the error-string table and shows the entry at index code; a code below zero or past the
   * end shows nothing, e.g. -1 or the table's length.
   */
  public void displayToast(int code){
    String []errString; 
    EvalException.sLoadErrorString(this);
    errString = EvalException.sErrorString;
    if (code < 0 || code >= errString.length)
      return;
    Toast toast = Toast.makeText(this, errString[code], Toast.LENGTH_SHORT);
    toast.show();
    
  }

  // Only handle back button
  @Override
  public void onClick(View v) {
    if (v == mBackButton){
      this.setResult(Activity.RESULT_CANCELED);
      this.finish();
    }
  }

  /**
   * These fields describe the element under edit; setUpDialogForElement sets them before the
   * dialog is built, and dismissDialogWithId clears them.
   */
  Button mEditVarNewValueButton;
  EditText mEditVarNewValue;
  protected String mStrVarName;
  protected String mStrVarValue;
  protected MathValue mNumber;
  public static final int DIALOG_ID_ELEMENT_MANAGE = 1;

  /**
   * The name is always stored, but the dialog opens only for a non-null value. removeDialog comes
   * first so onCreateDialog runs again with the new name and value instead of reusing the dialog
   * built for the last element.
   */
  public void setUpDialogForElement(String name, MathValue num){
    mStrVarName = name;        
    if (num != null){
      mStrVarValue = num.toString();
      mNumber = num;      
      removeDialog(DIALOG_ID_ELEMENT_MANAGE);
      showDialog(DIALOG_ID_ELEMENT_MANAGE);
     }    
  }

  /**
   * Dismisses and discards the dialog, then clears the element fields so a later dialog cannot act
   * on the old element.
   */
  protected void dismissDialogWithId(int id){
    dismissDialog(id);
    removeDialog(id);
    mNumber = null;
    mStrVarName = null;
    mStrVarValue = null;
  }
  
  @Override 
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    final LayoutInflater inf = getLayoutInflater();
 
    switch(id) {
    case DIALOG_ID_ELEMENT_MANAGE: {
        View varManageView = inf.inflate(R.layout.viewer_array_dialog, null);
        TextView tv = (TextView)varManageView.findViewById(R.id.textVarTitle);
        tv.setText(mStrVarName);
        tv = (TextView)varManageView.findViewById(R.id.textVarValue);
        tv.setText(mStrVarValue);
        mEditVarNewValue = (EditText)varManageView.findViewById(R.id.editValue);
        // init mEditVarNewValue: 
        mEditVarNewValue.addTextChangedListener(new TextWatcher(){
          @Override
          public void afterTextChanged(Editable s){
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after){
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count){
            // Any edit enables the set button, which starts disabled.
            mEditVarNewValueButton.setEnabled(true);
          }
        });
        
        mEditVarNewValueButton = (Button)varManageView.findViewById(R.id.buttonVarEdit);
        mEditVarNewValueButton.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v){
            String newValueString = mEditVarNewValue.getText().toString().trim();
            // Errors are shown as a toast inside evalString. invalidateViews redraws the rows so a
            // stored value appears at once.
            mArrayViewCont.evalString(mNumber, newValueString);
            mListView.invalidateViews();
            dismissDialogWithId(DIALOG_ID_ELEMENT_MANAGE);
            return ;
          }
        });
        mEditVarNewValueButton.setEnabled(false);
        
        Button btn = (Button)varManageView.findViewById(R.id.btnVarPaste);
        btn.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v){
            Intent intent = new Intent();
            // The result is the element's indexed name, e.g. "m[1][2]", tagged with "var" under
            // "tab".
            intent.putExtra("result", mStrVarName);
            intent.putExtra("tab", "var");
            dismissDialogWithId(DIALOG_ID_ELEMENT_MANAGE);
            execFinish(intent);
          }
        });

        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.dialog_var_title)
          .setView(varManageView)
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Cancel only dismisses; the cached dialog is discarded by removeDialog on the next
              // setUpDialogForElement.
              dialog.dismiss();
            }
          })
          .create();
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  } 


}
