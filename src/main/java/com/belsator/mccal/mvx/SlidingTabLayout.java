package com.belsator.mccal.mvx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable strip of text tabs, one per page of a ViewPager. Tapping a tab shows its page, and
 * the tab of the current page is drawn selected (bold, fully opaque). Text is white; the caller
 * sets the background colour.
 */
public class SlidingTabLayout	extends	HorizontalScrollView {
	private static final int	TAB_PADDING_DP = 12;
	private static final int	TAB_TEXT_SIZE_SP = 14;
	private static final float	UNSELECTED_ALPHA = 0.7f;

	private final LinearLayout	mStrip;
	private boolean		mDistributeEvenly = false;
	private ViewPager	mViewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// lets the strip stretch to the full width when the tabs share it
		setFillViewport(true);
		mStrip = new LinearLayout(context);
		mStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** When true the tabs share the width equally; otherwise each is as wide as its title. */
	public void setDistributeEvenly(boolean distributeEvenly) {
		// Tabs that already exist get new layout params, so this may be called before or after
		// setViewPager.
		mDistributeEvenly = distributeEvenly;
		for (int i = 0; i < mStrip.getChildCount(); i++) {
			mStrip.getChildAt(i).setLayoutParams(newTabParams());
		}
	}

	/** Builds one tab per page of the pager's adapter and follows the pager's current page. */
	public void setViewPager(ViewPager viewPager) {
		// Old tabs go first, so repeated calls don't stack them. Each call still adds one more
		// page listener to the pager it is given.
		mStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager == null) {
			return;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		// A pager without an adapter gets an empty strip.
		int count = (adapter == null) ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			mStrip.addView(createTab(adapter.getPageTitle(i), i), newTabParams());
		}
		// added, not set, so listeners others put on the pager keep working
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The context must be an Activity, or the cast below throws.
				markSelected(position);
				// the hosting activity's menu follows the page, by tap or swipe
				ActivityCompat.invalidateOptionsMenu((Activity) getContext());
			}
		});
		// The listener fires only on a change, so the starting page is marked here.
		markSelected(viewPager.getCurrentItem());
	}

	private TextView createTab(CharSequence title, final int position) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setTextColor(Color.WHITE);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine(true);
		tab.setAllCaps(true);
		// Converts dp to pixels; at a density of 2.0, 12 dp gives 24 px.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_PADDING_DP,
				getResources().getDisplayMetrics());
		tab.setPadding(pad, pad, pad, pad);
		tab.setClickable(true);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After setViewPager(null) a tab tap does nothing.
				if (mViewPager != null) {
					mViewPager.setCurrentItem(position);
				}
			}
		});
		return tab;
	}

	private LinearLayout.LayoutParams newTabParams() {
		if (mDistributeEvenly) {
			// Zero width with weight 1 makes every tab the same share of the width.
			return new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
		}
		return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	private void markSelected(int position) {
		for (int i = 0; i < mStrip.getChildCount(); i++) {
			TextView tab = (TextView) mStrip.getChildAt(i);
			boolean selected = (i == position);
			tab.setSelected(selected);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			tab.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
		}
		// bring the selected tab into view when the tabs are wider than the strip
		final View tab = mStrip.getChildAt(position);
		if (tab != null) {
			// Posted so the scroll uses sizes from the next layout pass, because before layout
			// they read as 0.
			post(new Runnable() {
				@Override
				public void run() {
					// Centres the tab: with the strip 400 wide and a tab 100 wide at left 500, the
					// target is 350. Targets below 0 are clamped by the scroll view.
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}
}
