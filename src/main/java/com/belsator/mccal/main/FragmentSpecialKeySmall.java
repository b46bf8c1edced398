/*
 * Inflates the reduced special-key pad and binds its control-flow and I/O buttons through
 * KeyTop2.associateKeyWithView to the host activity. Each button passes the same first code it has
 * on FragmentSpecialKey and 0 as the second. The listener is stored in onAttach, used during
 * onCreateView and cleared in onDetach.
 */
package com.belsator.mccal.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belsator.mccal.cp.KeyTop2;
import com.belsator.mccallite.main.R;

public class FragmentSpecialKeySmall extends Fragment {

    /**
     * Host activity as click listener; valid only between onAttach and onDetach.
     */
    View.OnClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing on attach keeps a host that cannot receive clicks from ever building the keypad.
        if(activity instanceof View.OnClickListener){
            listener = (View.OnClickListener)getActivity();
        }else{
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_specialkey_small has no backspace, semicolon, comparison or logic keys bound
        // here, so only those ids looked up below are required.
        View v = inflater.inflate(R.layout.fragment_specialkey_small, container, false);

        associateKeysForKeyPad(v);
        return v;
    }



    /**
     * Every key passes 0 as the second code. The first codes match FragmentSpecialKey, for example
     * buttonIfFunc 71 and buttonPrintln 91.
     */
    public void associateKeysForKeyPad(View v){
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTimesFunc),              95, 0);  //95, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSigma2),              64, 0);  //64, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonRepeat2),              65, 0);  //65, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonWhileFunc),              94, 0);  //94, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonIfFunc),              71, 0);  //71, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLoopFunc),              93, 0);  //93, 0
        // buttonInfiCancel (-26) and buttonInfiBreak (-25) are the only negative codes on this
        // pad.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonInfiCancel),               -26, 0);  //-26, 0

        // The cast throws ClassCastException if the layout's buttonInfiBreak is not a Button.
        Button mBreakButton = (Button)v.findViewById(R.id.buttonInfiBreak);
        KeyTop2.associateKeyWithView(listener, mBreakButton, -25, 0);  //-25, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonQuate),              72, 0);  //72, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDimension),              66, 0);  //66, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFn),              76, 0);  //76, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBracket),              67, 0);  //67, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPrint),              90, 0);  //90, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonInput),              92, 0);  //92, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonGets),              96, 0);  //96, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPrintln),              91, 0);  //91, 0
    }


}
