/*
 * Inflates a small cursor keypad and binds each button through KeyTop2.associateKeyWithView,
 * passing the host activity as click listener and two integer codes. The listener is captured in
 * onAttach, consumed when onCreateView calls associateKeysForKeyPad, and cleared in onDetach.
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

public class FragmentSmallSetCursor extends Fragment {

    /**
     * Host activity as click listener; null outside the attach/detach window.
     */
    View.OnClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here with a ClassCastException means a host that cannot take clicks is caught as
        // soon as the fragment attaches.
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

        View v = inflater.inflate(R.layout.fragment_small_set_cursor, container, false);

        associateKeysForKeyPad(v);
        return v;
    }

    public void associateKeysForKeyPad(View v){

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFuncView),    -29, -24);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovLeft),          -8, -9);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovRight),         -6, -7);
        // buttonJumpCursor's second code is -16 here but -31 on the other cursor pads.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonJumpCursor),       -10, -16);  //-10, -16
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAlpha),        -3, -21);  //-3, -21

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDock),    -22, -23);  //-22, -23

        // buttonClear and buttonBS are the only keys on this pad that pass 0 as the second code.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonClear),    -2, 0);  //-2, 0
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBS),       -4, 0);  //-4, 0



    }


}
