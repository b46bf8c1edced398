/*
 * Inflates the landscape ten-key pad and binds its digit and operator buttons through
 * KeyTop2.associateKeyWithView to the host activity. The first codes match FragmentTenKeySmall,
 * but every key also carries a non-zero second code. The listener is taken in onAttach, used while
 * onCreateView binds the keys, and cleared in onDetach.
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

public class FragmentTenKeySmallLand extends Fragment {

    /**
     * Host activity as click listener; only set while attached.
     */
    View.OnClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment rejects a host that is not a View.OnClickListener as soon as it attaches.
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
        View v = inflater.inflate(R.layout.fragment_tenkey_small_land, container, false);
        associateKeysForKeyPad(v);
        return v;
    }





    /**
     * This pad has no buttonImag, buttonDMS or buttonBS. The second codes reuse some of the
     * portrait pad's values: buttonEight's 61 and buttonNine's -19 equal buttonImag's two codes
     * there, and buttonSeven's 13 and buttonFour's -15 equal buttonDMS's.
     */
    public void associateKeysForKeyPad(View v){
        // First codes are again digit plus one, for example 1 for zero and 10 for nine. No second
        // code is 0 on this pad.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonZero),   1, 75);  //0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonOne),     2, -28);  //1
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTwo),     3, 55);  //2
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonThree),   4, 56);  //3
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFour),    5, -15);  //4
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFive),    6, -30);  //5
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSix),     7, -27);  //6
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSeven),   8, 13);  //7
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEight),   9, 61);  //8
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonNine),    10, -19);  //9
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonExp),     11, 59);  //e
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDot),     12, 53);  //.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMultiply), 18, -21);  //*
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDivide),   19, 20);  // /
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPlus),     21, 58);  // +
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMinus),    22, 60);  // -
    }


}
