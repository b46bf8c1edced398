/*
 * Inflates a mid-size cursor keypad and binds its buttons through KeyTop2.associateKeyWithView to
 * the host activity, with two integer codes per key. The host is stored as a View.OnClickListener
 * in onAttach, read while onCreateView runs associateKeysForKeyPad, and dropped in onDetach.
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

public class FragmentSmallSetCursorMid extends Fragment {
    /**
     * Neither TAG nor DEBUG_GESTURE_EVENTS is read anywhere in this class.
     */
    private static final String TAG = "CurMid-l";
    private static final boolean DEBUG_GESTURE_EVENTS = true;

    /**
     * Host activity as click listener; only non-null between onAttach and onDetach.
     */
    View.OnClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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

        View v = inflater.inflate(R.layout.fragment_small_set_cursor_mid, container, false);

        associateKeysForKeyPad(v);
        return v;
    }

    public void associateKeysForKeyPad(View v){

        // The cast throws ClassCastException if the layout's buttonShift is not a Button, although
        // KeyTop2 receives it the same way as the uncast views.
        Button mShiftkey = (Button)v.findViewById(R.id.buttonShift);
        // Like the shift key on the second small set, it passes -5 in both code slots.
        KeyTop2.associateKeyWithView(listener, mShiftkey, -5, -5);  //-5

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHist),         -11, -17);  //-11, -17
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovLeft),          -8, -9);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovRight),         -6, -7);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonJumpCursor),       -10, -31);  //-10, -31


        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDock),    -22, -32);  //-22, -32

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAns),          -38, 23);  //-38, 23
        // buttonEval's second code is -25 here but -16 on the second small set.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEval),         -1, -25);  //-1, -25

    }


}
