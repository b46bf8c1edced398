/*
 * Inflates the number-pad page of the function editor and hands each of its buttons, with two
 * integer codes, to KeyTop2.associateKeyWithView together with the host activity as click
 * listener. The host must implement View.OnClickListener: onAttach stores it, onCreateView wires
 * the buttons, and onDetach drops it. Because wiring reads the listener field, it relies on
 * onAttach running before onCreateView, which the fragment lifecycle guarantees.
 */
package com.belsator.mccal.fe;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsator.mccal.cp.KeyTop2;
import com.belsator.mccallite.main.R;

public class FragmentEditorNumberPad extends Fragment {
	/**
	 * The host activity, cast to a click listener; it is shared by every button wired in
	 * associateKeysForKeyPad and is null only after onDetach.
	 */
	View.OnClickListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that cannot take clicks fails here at attach time with a ClassCastException
		// carrying the activity's text, rather than later when a button is tapped.
		if (activity instanceof View.OnClickListener) {
		} else {
			throw new ClassCastException(activity.toString());
		}
		listener = (View.OnClickListener) getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the fragment from holding a detached activity; a view
		// created after this would be wired with a null listener.
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.func_editor_mid_numberpad, container,
				false);

		// Wiring is redone on every onCreateView because each call inflates fresh button views.
		associateKeysForKeyPad(v);

		return v;

	}

	/**
	 * Each call pairs one button, found by id in the given view, with the shared listener and two
	 * codes; FunctionEditor.onClick later reads a code back from the clicked view through
	 * KeyTop2.getCode. Some second codes are 0 or negative and are passed through unchanged.
	 */
	public void associateKeysForKeyPad(View v) {
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHyp),
				-14, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSin),
				26, 27);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCos),
				28, 29);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTan),
				30, 31);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLn),
				40, 41);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLog),
				42, 43);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFrac),
				24, 25);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonReverse), 48, 49);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonPower), 54,
				70);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonX2),
				44, 45);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonSqrt), 46, 47);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonPI), 38, 39);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonSeven), 8, 0);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonEight), 9, 0);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonNine), 10, 0);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonImag), 61, -19);
		KeyTop2
				.associateKeyWithView(listener, v.findViewById(R.id.buttonDMS), 13,
						-15);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonFour), 5, -28);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonFive), 6, -30);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonSix), 7, 68);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonMultiply), 18, 69);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonDivide), 19, 20);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonOne), 2, 55);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonTwo), 3, 56);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonThree), 4, 57);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonPlus), 21, -27);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonMinus), 22, 58);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonZero), 1, 75);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonDot), 12, 53);

		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonExp), 11, 59);
		KeyTop2.associateKeyWithView(listener,
				v.findViewById(R.id.buttonAns), 23, 60);

		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSemiColon), 51,
				72);

	}

}
