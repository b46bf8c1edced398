/*
 * Inflates the mid-size cursor-key layout and binds each of its buttons through KeyTop2 to the
 * host activity, which must act as the click listener. onAttach runs before onCreateView, so the
 * listener is already set when associateKeysForKeyPad binds the keys. onDetach clears the
 * listener.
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

public class FragmentEditorCursorKeyMid  extends Fragment {
  /**
   * The host activity cast to a click listener; set in onAttach and null after onDetach.
   */
  View.OnClickListener listener;

	@Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // associate fragment with Main activity, check if MainActivity implemented callback method
    if (!(activity instanceof View.OnClickListener)) {
        throw new ClassCastException(activity.toString());
    } else {
    		listener = (View.OnClickListener) getActivity();
    }
  }
	
	@Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching to the container, which is left to the fragment
		// framework.
		View v = inflater.inflate(R.layout.fragment_editor_cursorkey_mid, container, false);
    associateKeysForKeyPad(v);
    return v;
	}
	
	/**
	 * Each call passes the listener, the button found by id and two codes unchanged to KeyTop2;
	 * some buttons pass 0 as the second code. Binds twelve buttons, including parentheses, history
	 * and assign that the small layout lacks.
	 */
	public void associateKeysForKeyPad(View v){
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonShift),    -5,      0);
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonParenStart), 14, -32);    
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonParenEnd), 15, -3);    
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovLeft),  -8,  -9);
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovRight), -6, -7);
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonJumpCursor), -10, -31);   
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovUp),    -34, -36);
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonMovDown),  -35, -37);
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonHist),  -11, -17);
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAssign),  50, 0);
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonCR),  74, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBS), -4, 0);
	}

}
