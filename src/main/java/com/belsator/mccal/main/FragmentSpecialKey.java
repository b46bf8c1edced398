/*
 * Inflates the full special-key pad for control-flow, I/O, comparison and logic keys. Each button
 * is bound through KeyTop2.associateKeyWithView to the host activity as click listener, with a
 * single meaningful code and 0 in the second slot. onAttach must succeed first, since it stores
 * the listener that associateKeysForKeyPad passes along, and onDetach clears that listener again.
 * FragmentSpecialKeySmall binds a subset of these buttons with the same codes.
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

public class FragmentSpecialKey extends Fragment {

    /**
     * Host activity as click listener; set in onAttach, null after onDetach.
     */
    View.OnClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A non-listener host raises ClassCastException at attach time, carrying the activity's
        // toString as message.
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

        // Uses its own layout, fragment_specialkey, so every id looked up below must exist in that
        // layout.
        View v = inflater.inflate(R.layout.fragment_specialkey, container, false);

        associateKeysForKeyPad(v);
        return v;
    }



    /**
     * Binds every key on the pad in one pass, and every call passes 0 as the second code. The only
     * negative first codes are buttonBS (-4), buttonInfiCancel (-26) and buttonInfiBreak (-25).
     */
    public void associateKeysForKeyPad(View v){


        // Backspace uses -4, the same first code as buttonBS on the cursor and ten-key pads.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBS),              -4, 0);  //-4, 0   BS Button

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTimesFunc),              95, 0);  //95, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSigma2),              64, 0);  //64, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonRepeat2),              65, 0);  //65, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonWhileFunc),              94, 0);  //94, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLoopFunc),              93, 0);  //93, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonInfiCancel),               -26, 0);  //-26, 0

        // The cast throws ClassCastException if buttonInfiBreak is not a Button in this layout.
        // Otherwise it is passed on exactly like the other views.
        Button mBreakButton = (Button)v.findViewById(R.id.buttonInfiBreak);
        KeyTop2.associateKeyWithView(listener, mBreakButton, -25, 0);  //-25, 0

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonIfFunc),              71, 0);  //71, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFn),              76, 0);  //76, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDimension),              66, 0);  //66, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBracket),              67, 0);  //67, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonQuate),              72, 0);  //72, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSemiColon),              51, 0);  //51, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPrint),              90, 0);  //90, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonInput),              92, 0);  //92, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonGets),              96, 0);  //96, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPrintln),              91, 0);  //91, 0
        // From buttonEQ to buttonBitXOr the keys take every code from 99 to 110 exactly once. For
        // example, buttonLT is 99, buttonEQ is 103 and buttonBitXOr is 110. Reusing any of these
        // codes would give two keys the same code.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEQ),              103, 0);  //103, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonNE),              104, 0);  //104, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLT),              99, 0);  //99, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLE),              100, 0);  //100, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonST),              101, 0);  //101, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSE),              102, 0);  //102, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAnd),              105, 0);  //105, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonOr),              106, 0);  //106, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonNot),              107, 0);  //107, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBitAnd),              108, 0);  //108, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBitOr),              109, 0);  //109, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBitXOr),              110, 0);  //110, 0

    }


}
