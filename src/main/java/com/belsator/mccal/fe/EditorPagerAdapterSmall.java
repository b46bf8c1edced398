/*
 * Supplies four keypad fragments to a pager for the small layout: function keys, ten keys, special
 * keys and flow commands at positions 0 to 3. Each fragment is built on its first request and then
 * reused, so the pager always gets the same instance for a position. State saving and restoring
 * are both turned off.
 */
package com.belsator.mccal.fe;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.Button;

import com.belsator.mccal.main.FragmentFuncKeySmallLand;
import com.belsator.mccal.main.FragmentSpecialKeySmall;
import com.belsator.mccal.main.FragmentTenKeySmallLand;

public class EditorPagerAdapterSmall extends FragmentPagerAdapter {
  private static final int NUM_PAGES  = 4;
  private FragmentFuncKeySmallLand    page0 = null;
  private FragmentTenKeySmallLand     page1 = null;
  private FragmentSpecialKeySmall     page2 = null;
  private FragmentEditorFlowCommandSmall   page3 = null;

  public EditorPagerAdapterSmall(FragmentManager fm) {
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
        if( page0 == null ) page0 = new FragmentFuncKeySmallLand(); 
        fragment = page0;
        break;
      case 1:
        if( page1 == null ) page1 = new FragmentTenKeySmallLand();
        fragment = page1;
        break;
      case 2:
        if( page2 == null ) page2 = new FragmentSpecialKeySmall(); 
        fragment = page2;
        break;
      case 3:
        if( page3 == null ) page3 = new FragmentEditorFlowCommandSmall();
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
