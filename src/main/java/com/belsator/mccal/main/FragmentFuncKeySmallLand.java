/*
 * Inflates the landscape function key pad R.layout.fragment_funckey_small_land and binds its
 * buttons to the host activity's click listener through KeyTop2. onAttach checks the activity and
 * stores it as View.OnClickListener. onCreateView inflates the layout and calls
 * associateKeysForKeyPad, and onDetach clears the stored listener.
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

public class FragmentFuncKeySmallLand extends Fragment {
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
		View v = inflater.inflate(R.layout.fragment_funckey_small_land, container,
				false);

		associateKeysForKeyPad(v);
		return v;
	}

	// Associate click listener with keys within key pad
	public void associateKeysForKeyPad(View v) {
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHyp),
				-14, 0);
		// Each trigonometric button here carries a second code (27, 29 and 31).
		// FragmentFuncKeySmall gives those codes to separate arcsin, arccos and arctan buttons
		// instead. ex and tenx stay separate buttons with a second code of 0.
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSin),
				26, 27);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCos),
				28, 29);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTan),
				30, 31);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ex),
				41, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.tenx),
				43, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLn),
				40, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLog),
				42, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFactorial),
				49, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFrac),
				24, 57);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonReverse),
				48, 25);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPower),
				54, 70);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonX2),
				44, 45);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSqrt),
				46, 47);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPI),
				38, 39);
		// Among these fragments, buttonGammaLn is bound only in this pad, to 68 and 69.
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonGammaLn),
				68, 69);
	}
}
