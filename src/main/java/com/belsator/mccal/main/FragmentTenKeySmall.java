/*
 * Inflates the portrait ten-key pad and binds digits, exponent, decimal point, arithmetic
 * operators and a few extra keys through KeyTop2.associateKeyWithView to the host activity. Each
 * key gets two codes. onAttach must store the activity as listener before onCreateView runs
 * associateKeysForKeyPad, and onDetach clears it.
 */
package com.belsator.mccal.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsator.mccal.cp.KeyTop2;
import com.belsator.mccallite.main.R;

public class FragmentTenKeySmall extends Fragment {

    /**
     * Host activity as click listener; null before attach and after detach.
     */
    View.OnClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without View.OnClickListener is rejected here with ClassCastException.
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
        View v = inflater.inflate(R.layout.fragment_tenkey_small, container, false);
        associateKeysForKeyPad(v);
        return v;
    }



    /**
     * Digit keys pass a first code one above the digit in their trailing comment. For example,
     * buttonZero passes 1 and buttonNine passes 10, which leaves 0 free as the second code.
     */
    public void associateKeysForKeyPad(View v){

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonZero),    1, 0);  //0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonOne),     2, 0);  //1
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTwo),     3, 0);  //2
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonThree),   4, 0);  //3
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFour),    5, 0);  //4
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFive),    6, 0);  //5
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSix),     7, 0);  //6
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSeven),   8, 0);  //7
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEight),   9, 0);  //8
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonNine),    10, 0);  //9
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonExp),     11, 0);  //e
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDot),     12, 0);  //.
        // The operators use 18, 19, 21 and 22; 20 is not bound on this pad.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMultiply), 18, 0);  //*
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDivide),   19, 0);  // /
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPlus),     21, 0);  // +
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMinus),    22, 0);  // -
        // buttonImag (61, -19) and buttonDMS (13, -15) are the only keys here with a non-zero
        // second code.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonImag),     61, -19);  // i
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDMS),      13, -15);  // °
        // Backspace passes -4, the same code it has on the cursor and special-key pads.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBS),       -4, 0);  //-4, 0   BS Button
    }


}
