/*
 * Builds the flow-command keypad: picks a layout from Define's display mode, then binds each
 * button through KeyTop2 to the host activity as click listener. The listener is taken in
 * onAttach, which runs before onCreateView, and dropped in onDetach. The keys cover declarations,
 * return, print and input, loop and branch controls, comparisons, and logical and bitwise
 * operators, each sent with a code and 0.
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

public class FragmentEditorFlowCommand extends Fragment {
  public static final String TAG = "FragmentEditorFlowCommand";
  /**
   * Host activity as click listener; valid only between onAttach and onDetach.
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
    View v = null;
		// Modes 1 and 2 both choose the mid layout; mode 0 and any other value, through the
		// default branch, choose the standard one.
		switch( Define.getInstance()._display_mode ){
		case 0:
		  v = inflater.inflate(R.layout.func_editor_flow_control, container, false);
		  break;
		case 1:
      v = inflater.inflate(R.layout.func_editor_mid_flow_control, container, false);
      break;
		case 2:
      v = inflater.inflate(R.layout.func_editor_mid_flow_control, container, false);
      break;
		default:
	    // The last branch has no break, which is harmless since it ends the switch.
	    v = inflater.inflate(R.layout.func_editor_flow_control, container, false);
		}
    // Keys are bound after inflating, whichever layout was chosen, using the same list of ids for
    // both.
    associateKeysForKeyPad(v);
    return v;
	}
	
  /**
   * Each binding passes the listener, the button looked up by id in the inflated view, a code and
   * 0 to KeyTop2. Comments mark the rows of the layout. Buttons for box brackets, println, input,
   * gets, TAB, less than, the second less/greater key and the logical and bitwise operators are
   * bound here but not in the small version.
   */
  public void associateKeysForKeyPad(View v){
    //first row
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonDimension),  66, 0  );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.BoxBracket),       67, 0  );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ReturnControl),    98,    0  );
    //2nd
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPrint),    90,  0  );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonPrintln),  91,0  );
    //3rd
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ForControl),       86, 0  );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ContinueControl),  87,   0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ExitControl),      88,    0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.NextControl),      89,   0 );
    //4th
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonInput),   92, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.WhileControl),      82,     0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.UntilControl),      83,   0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.LoopWhileControl),     84, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.LoopUntilControl),     85, 0 );
    //5th
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonGets),  96,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.IfControl),    78,      0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ElseIfControl),   79, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.ElseControl),     80, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.EndIfControl),     81,   0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonTAB),97,    0 );
    //6th
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonEQ),  103,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonNE),  104,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLT),   99, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonLE),  100,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonSE),  102,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonST),   101, 0 );
    //7th
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonAnd), 105, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonOr),   106, 0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonNot),  107,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBitAnd),  108,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBitOr),  109,  0 );
    KeyTop2.associateKeyWithView(listener, v.findViewById(R.id.buttonBitXOr),  110,  0 );
  }

}
