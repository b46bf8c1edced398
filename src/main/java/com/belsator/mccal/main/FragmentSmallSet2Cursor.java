/*
 * Inflates a compact cursor keypad and hands each of its buttons to KeyTop2.associateKeyWithView,
 * together with the host activity as click listener and two integer codes per key. onAttach stores
 * the activity as the listener and onDetach clears it. onCreateView inflates the layout and then
 * calls associateKeysForKeyPad. The binding therefore depends on onAttach having run before
 * onCreateView, which the fragment lifecycle ensures.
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

public class FragmentSmallSet2Cursor extends Fragment {

    /**
     * Host activity used as the click listener for every key. It is set in onAttach and reset to
     * null in onDetach, so it is only non-null while the fragment is attached.
     */
    View.OnClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement View.OnClickListener makes the fragment fail here, with
        // the activity's toString as the message, instead of later when a key is pressed.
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
        View v = inflater.inflate(R.layout.fragment_small_set2_cursor, container, false);
        // Inflated with attachToRoot false, so the view tree is bound before the fragment manager
        // adds it to the container.
        associateKeysForKeyPad(v);
        return v;
    }

    public void associateKeysForKeyPad(View v){

        // buttonShift passes -5 in both code slots, while every other key on this pad passes two
        // different values.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonShift),    -5, -5);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonParenStart),   14, 15);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovLeft),      -8, -9);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovRight),     -6, -7);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonJumpCursor),   -10, -31);  //-10, -31

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHist),        -11, -17);  //-11, -17
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssign),       50, -32);  //50, -32
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssignPost),   52, -3);   //52, -3

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDock),      -22, -24);  //-22, -24
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBS),           -4, -2);  //-4, -2
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAns),          -38, 23);  //-38, 23
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEval),         -1, -16);  //-1, -16


    }


}
