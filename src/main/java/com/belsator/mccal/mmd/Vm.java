/*
 * Draws either a token tree or a plain string in the bottom-right corner of a transparent view.
 * Callers hand content in through drawUsingTree or drawStringAtBottomRight, which store it and
 * request a redraw. onDraw then paints the tree if one is set, otherwise the string. The view owns
 * the current tree and releases it with Token.releaseTreeRootWithDebug when it is replaced or
 * cleared.
 */
package com.belsator.mccal.mmd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;

/*
 * Class Vm
 *   View for drawing math expression.
 * Draws a token tree or a plain string at the bottom right.
 * 
 */

public class Vm extends View {
	public static final String TAG = "MthV";
	public static final int LineH = 60;
	boolean		redrawFlag = true;	// invalidate at this flag

	Token _topTreeNode;
	String _str;
	int _level;
	PointF _center;	// center
	public Vm(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundColor(Color.argb(0, 255, 255, 255));
		_topTreeNode = null;
		_str = null;
		_level = 0;
		_center = new PointF();
	}

	// override
	@Override
	protected void onDraw(Canvas canvas) {
	 	if(redrawFlag){
	 		if(_topTreeNode == null) {
	 			if(_str != null) {
	 				SAJDraw.drawStringAtBottomRight(canvas, _str);
	 			}
	 		}else{
	 			// The loop follows left() down to the leftmost node, so w and h end up holding
	 			// that node's size. The center is then placed so the node's right edge is 20 px
	 			// from the view's right edge and its bottom edge is 10 px above the bottom; for
	 			// example, width 480 and w 100 give x = 480 - 50 - 20 = 410.
	 			float w=0, h=0;
	 			// size of the leftmost node of the tree
	 			for(Token ptr = _topTreeNode;
	 					ptr != null;
	 					ptr = ptr.left()){
		 			w = ptr.getWidth();
	 				h = ptr.getHeight();
	 			}
	 			_center.set(getMeasuredWidth()-w/2-20, getMeasuredHeight()-h/2-10);
				try {
					SAJDraw.drawTokenTree(canvas, _topTreeNode, _level, _center);
				} catch (EvalException e) {
				}
	 		};
	 	};
		super.onDraw(canvas);
	};
	
	public void drawUsingTree(Token topNode, int level) {
		Token		ptr = _topTreeNode;
		
		_level = level;
		_topTreeNode = topNode;
		
		// The old root is released only after the new one is stored, so _topTreeNode never refers
		// to a released tree.
		if(ptr != null) {
			Token.releaseTreeRootWithDebug(ptr);
		}
		
		this.redrawFlag = true;
		this.invalidate();	// request re-drawing this View
	}
	
	public void clearScreen(){
		if(_topTreeNode != null){
			Token.releaseTreeRootWithDebug(_topTreeNode);
			_topTreeNode = null;
		}

		// clear screen
		this.invalidate();
	}
	
	public void drawStringAtBottomRight(String str){
		_str = str;
		if(_topTreeNode != null){
			Token.releaseTreeRootWithDebug(_topTreeNode);
			_topTreeNode = null;
		}
		
		this.redrawFlag = true;
		this.invalidate();
	}
	
	public void setRedrawFlag(boolean flag){
		this.redrawFlag = flag;
	}
}
