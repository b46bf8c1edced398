/*
 * Inflates a function-key pad layout and binds each of its buttons through
 * KeyTop2.associateKeyWithView to the hosting activity, which must itself implement
 * View.OnClickListener. onAttach captures the host as the listener, onCreateView inflates the
 * layout and wires every key, and onDetach clears the reference. The fragment lifecycle runs
 * onAttach before onCreateView, so the listener is already set when the keys are bound. Clicks are
 * handled only by the activity; this class keeps no other state.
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

/**
 * Function key pad without the shift keys.
 */
public class Fragment_FuncKey_WOShift extends Fragment {
    /**
     * Click listener supplied by the hosting activity.
     */
    View.OnClickListener listener;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public Fragment_FuncKey_WOShift() {
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast on attach, with the host's toString as the message, instead of failing later
        // when a key is first bound or clicked.
        if (!(activity instanceof View.OnClickListener)) {
            throw new ClassCastException(activity.toString());
        }
        // Once super.onAttach has run, getActivity() returns the same host, so this cast matches
        // the check above.
        listener = (View.OnClickListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference keeps the fragment from holding on to an activity that may be
        // destroyed.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_funckey_woshift, container, false);
        associateKeysForKeyPad(result);
        return result;
    }


    /**
     * Reads the listener field at call time, so it must be called while attached, between onAttach
     * and onDetach, or null is passed on. Each call pairs one view id from the inflated layout
     * with a numeric code and a trailing 0. Those codes have meaning only to KeyTop2, so keep them
     * unchanged when moving or renaming buttons.
     */
    public void associateKeysForKeyPad(View v) {

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.arcsin), 27, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.arccos), 29, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.arctan), 31, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ex), 41, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.tenx), 43, 0);


        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHyp), -14, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSin), 26, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCos), 28, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTan), 30, 0);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLn), 40, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLog), 42, 0);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAbs), 25, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFactorial), 49, 0);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAnyRoot), 70, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPower3), 45, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCbrt), 47, 0);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFrac), 24, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonReverse), 48, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPower), 54, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonX2), 44, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSqrt), 46, 0);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonGammaLn), 68, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonGamma), 69, 0);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCombi), 55, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPerm), 56, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonRandom), 57, 0);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonRound), 58, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonFloor), 59, 0);
        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCeil), 60, 0);

        KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPI), 38, 0);


    }
}
