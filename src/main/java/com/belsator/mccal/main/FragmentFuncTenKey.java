/*
 * Inflates R.layout.keypad2, a ten-key pad that also carries function keys, and binds each button
 * through KeyTop2 to the host activity's View.OnClickListener with two integer codes. onAttach
 * rejects an activity that does not implement the listener and stores it, and onDetach clears it.
 * onCreateView inflates the layout and calls associateKeysForKeyPad. Which buttons get bound
 * depends on orientation: Shift, buttonParenStart, history and assign are bound only when the
 * current configuration is landscape, so in portrait this class attaches no listener to them.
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

// This is tenkey implementation (however, it also has other material keys)
public class FragmentFuncTenKey extends Fragment {
    /**
     * Null until onAttach and again after onDetach; associateKeysForKeyPad passes it to KeyTop2 as
     * is.
     */
    View.OnClickListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attachment, with the activity's toString as the message, rather than at the
		// cast below.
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
		View v = inflater.inflate(R.layout.keypad2, container,
				false);

		associateKeysForKeyPad(v);
		return v;
	}

	// Associate click listener with keys within key pad
	public void associateKeysForKeyPad(View v) {

		// arc-trigono are assigned to INV buttons.

	/** Material key actions (line of cos, sin, tan, hyp) **/
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHyp),
				-14, -14);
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
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonReverse),
				48, 49);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPower),
				54, 70);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonX2),
				44, 45);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSqrt),
				46, 47);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPI),
				38, 39);

	// This is added for main line, and additional materials
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonImag),
				61, -19);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDMS),
				13, -15);
	/** ten key **/
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonZero),
				1, 75);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonOne), 2, 55);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTwo), 3, 56);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonThree), 4, 57);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFour),
				5, -28);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFive),
				6, -30);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSix),
				7, 68);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSeven), 8, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEight), 9, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonNine), 10, 0);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonExp), 
				11, 59);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDot), 
				12, 53);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMultiply),
				18, 69);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDivide),
				19, 20);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPlus),
				21, -27);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMinus),
				22, 58);
		// buttonAns has 23 as its first code here, whereas FragmentKeyStrip and
		// FragmentCursorKeyMid put 23 in its second slot after -38.
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAns),
				23, 60);
		KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEval), 
                -1, -25);

        /***** Change mapping based on screen orientation *****/
        if (getActivity().getResources().getConfiguration().orientation == 	android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonShift),
                    -5, -5);
		    KeyTop2.associateKeyWithView(listener,
				    v.findViewById(R.id.buttonParenStart), 14, 15);
	        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHist),
				    -11, -17);
		    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssign),
				50, 52);
        }



    }
}
