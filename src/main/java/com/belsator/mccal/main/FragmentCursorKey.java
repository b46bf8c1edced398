/*
 * Inflates R.layout.fragment_cursorkey and binds each of its buttons, through KeyTop2, to the host
 * activity's click listener with two integer codes per button. onAttach requires the activity to
 * implement View.OnClickListener and keeps it in listener. onCreateView inflates the layout and
 * calls associateKeysForKeyPad, and onDetach drops the reference. Because the fragment lifecycle
 * runs onAttach before onCreateView, listener is already set when the keys are bound.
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

public class FragmentCursorKey extends Fragment {
    public static final String TAG = "FrCKy";
    /**
     * The host activity cast to View.OnClickListener; it is null before onAttach and again after
     * onDetach.
     */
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
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.fragment_cursorkey, container, false);
        associateKeysForKeyPad(v);
        return v;
	}

	// Associate click listener with keys within key pad
	public void associateKeysForKeyPad(View v) {
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFuncView), -29, -31);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonShift), -5, -5);

        // Cursor keys
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonParenStart), 14, 15);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovLeft), -8, -9);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovRight), -6, -7);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonJumpCursor), -10, -16);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHist), -11, -24);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAlpha), -3, -21);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssign), 50, 52);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDock), -22, -23);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonClear), -2, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBS), -4, 0);
	}
}
