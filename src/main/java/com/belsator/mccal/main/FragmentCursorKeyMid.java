/*
 * Inflates R.layout.fragment_cursorkey_mid and binds its buttons, through KeyTop2, to the host
 * activity acting as View.OnClickListener, with a pair of integer codes per button. onAttach
 * checks and stores the activity reference, associateKeysForKeyPad uses it during onCreateView,
 * and onDetach clears it.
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

// Cursor key fragment
public class FragmentCursorKeyMid extends Fragment {
    private static final String TAG = "FCurM";
    private static final boolean DEBUG_GESTURE_EVENTS = false;
    View.OnClickListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof View.OnClickListener)) {
			throw new ClassCastException(activity.toString());
		}

        listener = (View.OnClickListener) getActivity();
	}

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cursorkey_mid, container, false);
        associateKeysForKeyPad(v);
		return v;
	}

	// Associate click listener with keys within key pad
	public void associateKeysForKeyPad(View v) {
        Button key;

        // The cast throws ClassCastException if the view with id buttonShift in this layout is not
        // a Button; Shift gets -5 in both slots, as in FragmentCursorKey and FragmentKeyStrip.
        key = (Button)v.findViewById(R.id.buttonShift);
		KeyTop2.associateKeyWithView(listener, key, -5, -5);

        // cursor fragment
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonParenStart), 14, -16);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonParenEnd), 15, -24);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovLeft), -8, -9);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovRight), -6, -7);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonJumpCursor), -10, -31);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHist), -11, -17);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssign), 50, -32);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssignPost), 52, -3);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDock), -22, -21);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAns), -38, 23);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEval), -1, -25);
	}

}
