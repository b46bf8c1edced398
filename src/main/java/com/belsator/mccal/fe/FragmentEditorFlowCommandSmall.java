/*
 * Builds the flow-command keypad for small screens: inflates the standard flow-control layout
 * regardless of display mode and binds a subset of its buttons through KeyTop2. The host activity
 * must be a click listener; it is checked and stored in onAttach, which precedes onCreateView, and
 * cleared in onDetach. Each button is sent with a code and 0, and the codes match those used by
 * the larger flow-command keypad for the same ids.
 */
package com.belsator.mccal.fe;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsator.mccal.cp.KeyTop2;
import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

public class FragmentEditorFlowCommandSmall extends Fragment {
  public static final String TAG = "FragmentEditorFlowCommandSmall";
  /**
   * Host activity as click listener, present only while attached.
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
    Define.getInstance();
	  View v = inflater.inflate(R.layout.func_editor_flow_control, container, false);
    associateKeysForKeyPad(v);
    return v;
	}
	
  /**
   * Binds seventeen buttons, each with the listener, a code and 0: dimension, return, print, the
   * loop and branch controls, and four comparison keys. Ids in the layout not listed here are left
   * unbound by this fragment.
   */
  public void associateKeysForKeyPad(View v){
    //first row
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDimension),  66, 0  );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ReturnControl),    98,    0  );
    //2nd
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPrint),    90,  0  );
    //3rd
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ForControl),       86, 0  );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ContinueControl),  87,   0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ExitControl),      88,    0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.NextControl),      89,   0 );
    //4th
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.WhileControl),      82,     0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.UntilControl),      83,   0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.LoopWhileControl),     84, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.LoopUntilControl),     85, 0 );
    //5th
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.IfControl),    78,      0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ElseIfControl),   79, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ElseControl),     80, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.EndIfControl),     81,   0 );
    //6th
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEQ),  103,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonNE),  104,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLE),  100,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSE),  102,  0 );
  }

}
