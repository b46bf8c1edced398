/*
 * Inflates the small cursor-key layout and binds eight of its buttons through KeyTop2 to the host
 * activity as click listener. The activity is checked and stored in onAttach, which runs before
 * onCreateView, so the listener is set when the keys are bound; onDetach clears it. Compared with
 * the mid-size version, the parentheses, history and assign keys are left out.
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

public class FragmentEditorCursorKeySmall extends Fragment {
  public static final String TAG = "FECursorKeySmall";
  /**
   * Null until onAttach and again after onDetach; binding keys outside that span would pass null
   * to KeyTop2.
   */
  View.OnClickListener mClickListener = null;
  public FragmentEditorCursorKeySmall() {
    // Required empty public constructor
  }

  /**
   * Adds nothing to the base class's onCreate.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  // Inflate the layout for this fragment
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    int layoutId = R.layout.fragment_editor_cursorkey_small;
    // Inflated without attaching to the container; the keys are bound on the new view before it is
    // returned.
    View rootView = inflater.inflate(layoutId, container, false);
    associateKeysForKeyPad(rootView);
    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // associate fragment with Main activity, check if MainActivity implemented callback method
    if (!(activity instanceof View.OnClickListener)) {
      throw new ClassCastException(activity.toString());
    } else {
      mClickListener = (View.OnClickListener) activity;
    }
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    mClickListener = null;
  }

  /**
   * Every button gets the listener plus two codes passed as they stand to KeyTop2; shift, cursor
   * movement, jump, carriage return and backspace are bound.
   */
  public void associateKeysForKeyPad(View v){
    KeyTop2.associateKeyWithView(mClickListener, v.findViewById(R.id.buttonShift),    -5,      0);
    KeyTop2.associateKeyWithView(mClickListener, v.findViewById(R.id.buttonMovLeft),  -8,  -9);
    KeyTop2.associateKeyWithView(mClickListener, v.findViewById(R.id.buttonMovRight), -6, -7);
    KeyTop2.associateKeyWithView(mClickListener, v.findViewById(R.id.buttonJumpCursor), -10, -31);   
    KeyTop2.associateKeyWithView(mClickListener, v.findViewById(R.id.buttonMovUp),    -34, -36);
    KeyTop2.associateKeyWithView(mClickListener, v.findViewById(R.id.buttonMovDown),  -35, -37);
    KeyTop2.associateKeyWithView(mClickListener, v.findViewById(R.id.buttonCR),  74, 0 );
    KeyTop2.associateKeyWithView(mClickListener, v.findViewById(R.id.buttonBS), -4, 0);
  }
}
