/*
 * Draws a row of numbered rounded boxes, one per page of an attached ViewPager, and draws the
 * current page's box in swapped colors. setViewPager must be called before the view is drawn,
 * because onDraw re-reads the page count from the pager's adapter on every pass. The listener that
 * setViewPager installs redraws while pages scroll, moves the highlight when a page is selected,
 * and forwards each event to an optional caller listener.
 */
package com.belsator.mccal.mvx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class BoxIndicator	extends	View {
	private static final float	DISTANCE = 80;
	private static final float	RADIUS = 5;
	private static final float	TEXT_SIZE = 28;
	private static final float	BOX_WIDTH = 40;
	private static final float	BOX_HEIGHT = 40;
	private static final float	BOX_CORNER_RADIUS = 5;
	
	// Define red circle
	private static final boolean FLAG_REDCIRCLE_SUPPORT = false;
	private static final int PosForRedCircle = 2;
	
	private int			mNumOfViews;
	private int			mPosition;
	private ViewPager	mViewPager;
	private ViewPager.OnPageChangeListener	mListener	=	null;
	
	
	public BoxIndicator(Context context) {
		super(context);
	}

	public BoxIndicator(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}
	
	public BoxIndicator(Context	context,AttributeSet attrs){
		super(context,attrs);
	}
	
	/**
	 * Positions at or beyond the page count are ignored, though the view is still invalidated. An
	 * accepted position is also pushed to the pager.
	 */
	public void setPosition(int	position){
		if(position<mNumOfViews){
			mPosition = position;
			if(mViewPager!=null){
				mViewPager.setCurrentItem(mPosition);
			}
		}
		invalidate();
	}
	
	public void setViewPager(ViewPager viewPager, ViewPager.OnPageChangeListener listener)  {
		mViewPager = viewPager;
		mListener = listener;
		updateNumOfViews();
		// This replaces any listener already set on the pager, so the caller's listener is reached
		// only through mListener.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if(mListener != null)
					mListener.onPageScrollStateChanged(state);
			}

			@Override
			public void onPageScrolled(int	position,	float positionOffest,	int positionOffestPixels) {
				invalidate();
				if(mListener != null){
					mListener.onPageScrolled(position,  positionOffest,  positionOffestPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// The count is refreshed first so that setPosition's bound check uses the
				// adapter's current size.
				updateNumOfViews();
				setPosition(position);

				if(mListener != null)
					mListener.onPageSelected(position);
			}

		});
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		updateNumOfViews();
		if(mNumOfViews == 0)
			return;
		
		Paint	paint = new   Paint();
		paint.setStrokeWidth(2);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTextSize(TEXT_SIZE);
		
		Paint	backPaint = new   Paint();
		backPaint.setStrokeWidth(1);
		backPaint.setStrokeCap(Paint.Cap.ROUND);
		backPaint.setColor(Color.rgb(50, 150, 200));
		backPaint.setAntiAlias(true);
		backPaint.setTextSize(TEXT_SIZE);
		
		// Box centers are DISTANCE apart and the row is centered horizontally. For example, width
		// 400 with 3 pages gives (400 - 160) / 2 = 120, so the centers fall at 120, 200 and 280.
		for(int i=0; i<mNumOfViews;i++){
			float	cx = (getWidth() - (DISTANCE * (mNumOfViews-1)) ) / 2f + (DISTANCE * i) ;
			float	cy =getHeight() / 2f;
			
			drawRoundRectWithLabel(canvas, i, paint, backPaint);
			
			// The selected box swaps the two paints, giving a blue outline on a white fill instead
			// of a white outline on a blue fill.
			if( mPosition ==  i){
				drawRoundRectWithLabel(canvas, i, backPaint, paint);
			}
			else{
				drawRoundRectWithLabel(canvas, i, paint, backPaint);
			}
		}
	}
	
	private void updateNumOfViews(){
		if(mViewPager.getAdapter() == null)
			mNumOfViews =0;
		else
			mNumOfViews = mViewPager.getAdapter().getCount();
	}
	
	private void drawRoundRectWithLabel(Canvas canvas, int position, Paint linePaint, Paint fillPaint){
		float	cx = (getWidth() - (DISTANCE * (mNumOfViews-1)) ) / 2f + (DISTANCE * position) ;
		float	cy =getHeight() / 2f;
		RectF	rect = new RectF(cx-BOX_WIDTH/2, cy-BOX_HEIGHT/2, cx+BOX_WIDTH/2, cy + BOX_HEIGHT/2);
		// The fill is drawn first so that the outline lies over it.
		canvas.drawRoundRect(rect, BOX_CORNER_RADIUS,BOX_CORNER_RADIUS, fillPaint);
		canvas.drawRoundRect(rect, BOX_CORNER_RADIUS,BOX_CORNER_RADIUS, linePaint);
		
		// The label is drawn in black with the outline paint, and the paint's color is restored
		// afterwards because the same Paint objects are reused for every box.
		int color = linePaint.getColor();
		linePaint.setColor(Color.BLACK);
		drawTextAtCenter(canvas, Integer.toString(position+1), cx, cy, linePaint);
		linePaint.setColor(color);
	}
	
	private void drawTextAtCenter(Canvas canvas, String txt, float cx,  float cy, Paint paint){
		// Text is centered horizontally by its measured width, and the baseline is placed h/2
		// below cy.
		float	w = paint.measureText(txt);
		float h = paint.descent() - paint.ascent() / 2;
		canvas.drawText(txt, cx-w/2, h/2+cy, paint);
	}
}
