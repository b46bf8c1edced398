/*
 * Inflates a cursor keypad and stretches its root to the container's full height. It then binds
 * each button through KeyTop2.associateKeyWithView to the host activity as click listener, with
 * two integer codes per key. The listener lifecycle is the same as in the other keypad fragments:
 * it is set in onAttach, used during onCreateView and cleared in onDetach.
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

public class FragmentSmallSet3Cursor extends Fragment {

    /**
     * Public tag constant; nothing in this class reads it.
     */
    public static final String TAG = "FragmentSmallSet3Cursor";

    /**
     * Host activity as click listener; null before onAttach and after onDetach.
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


        View v = inflater.inflate(R.layout.fragment_small_set3_cursor, container, false);
        if(v != null){
            // inflate was given the container with attachToRoot false, so the root carries layout
            // params generated by that container. With a null container they are null, and the
            // height is then left to whatever params the parent assigns later.
            ViewGroup.LayoutParams lp = v.getLayoutParams();

            if(lp != null) {
                // Overrides the height declared in the layout file, so the keypad fills the
                // container vertically.
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        associateKeysForKeyPad(v);
        return v;
    }



    public void associateKeysForKeyPad(View v) {
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovLeft),      -8, -9);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovRight),     -6, -7);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonJumpCursor),   -10, -31);  //-10, -31
        // buttonDock's second code here is -3, while the other cursor pads pass -24, -23 or -32
        // for the same key.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDock),  -22, -3);  //-22, -3
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonParenStart),   14, -24);  //14, -24

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonParenEnd),     15, -16);  //15, -16
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBS),           -4, -2);  //-4, -2
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssign),       50, -18);  //50, -18
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssignPost),   52, -32);  //52, -32

    }


}
