/*
 * Inflates R.layout.fragment_key_strip and binds its four buttons through KeyTop2 to the host
 * activity. onAttach requires the activity to implement View.OnClickListener and stores it.
 * onCreateView binds the keys right after inflation, and onDetach clears the stored listener.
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

// The fragment to show special keys: shift, history, answer and evaluation.
public class FragmentKeyStrip extends Fragment {
    private static final String TAG = "FKStrip";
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
		View v = inflater.inflate(R.layout.fragment_key_strip, container, false);
        associateKeysForKeyPad(v);
		return v;
	}

	// Associate click listener with keys within key pad
	public void associateKeysForKeyPad(View v) {
        Button key;

        // The cast throws ClassCastException if buttonShift in this layout is another kind of
        // view.
        key = (Button)v.findViewById(R.id.buttonShift);
		KeyTop2.associateKeyWithView(listener, key, -5, -5);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHist), -11, -17);
        // Ans and Eval use the same code pairs as in FragmentCursorKeyMid: -38 with 23, and -1
        // with -25.
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAns), -38, 23);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEval), -1, -25);
	}


}
