/*
 * Supplies three keypad fragments to a pager: special keys at position 0, the number pad at 1 and
 * flow commands at 2. Each fragment is created on its first request and the same instance is
 * returned afterwards. Saving and restoring pager state are both turned off.
 */
package com.belsator.mccal.fe;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.Button;

import com.belsator.mccal.main.FragmentSpecialKey;

public class EditorPagerAdapter extends FragmentPagerAdapter {
  private static final int NUM_PAGES  = 3;
  private FragmentSpecialKey          page0 = null;
  private FragmentEditorNumberPad     page1 = null;
  private FragmentEditorFlowCommand   page3 = null;

  public EditorPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public int getCount() {
    return NUM_PAGES;
  }


  @Override
  public Fragment getItem(int position){
    Fragment fragment = null;
    switch(position){
      case 0:
        if( page0 == null ) page0 = new FragmentSpecialKey(); 
        fragment = page0;
        break;
      case 1:
        if( page1 == null ) page1 = new FragmentEditorNumberPad();
        fragment = page1;
        break;
      case 2:
        if( page3 == null ) page3 = new FragmentEditorFlowCommand();
        fragment = page3;
        break;
    }
    return fragment; 
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
    // do nothing.
  }
  
  @Override
  public Parcelable saveState() {
    // do nothing.
    return null;
  }

  Button mBreakButton;
  Button mEval1Button;
  Button mEval2Button;

}
