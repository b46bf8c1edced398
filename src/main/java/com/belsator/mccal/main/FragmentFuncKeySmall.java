/*
 * Inflates the compact function key pad R.layout.fragment_funckey_small and binds each of its
 * buttons through KeyTop2 to the host activity's click listener. onAttach checks that the activity
 * implements View.OnClickListener and stores it. associateKeysForKeyPad uses the stored listener
 * when onCreateView calls it, and onDetach clears it.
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

public class FragmentFuncKeySmall extends Fragment {
    /**
     * The attached activity as click listener; null before onAttach and after onDetach, and passed
     * unchanged to every KeyTop2 call.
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
		View v = inflater.inflate(R.layout.fragment_funckey_small, container,
				false);

		associateKeysForKeyPad(v);
		return v;
	}

	// Associate click listener with keys within key pad
	public void associateKeysForKeyPad(View v) {
		// The inverse functions have their own buttons in this layout, so each gets a second code
		// of 0. The first code 27 here is the value FragmentFuncKeySmallLand puts in the second
		// slot of buttonSin, where one button carries both codes.
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.arcsin),
				27, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.arccos),
				29, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.arctan),
				31, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ex), 41, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.tenx), 43, 0);

		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHyp),
				-14, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSin),
				26, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCos),
				28, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTan),
				30, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLn),
				40, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLog),
				42, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAbs),
				25, 0);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonFactorial), 49, 0);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonAnyRoot), 70, 0);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonPower3), 45, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCbrt),
				47, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFrac),
				24, 0);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonReverse), 48, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPower),
				54, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonX2),
				44, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSqrt),
				46, 0);
		// buttonPI is the only key in this pad with a non-zero second code, 39; every other call
		// passes 0.
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPI),
				38, 39);
    }
}
