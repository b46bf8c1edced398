/*
 * Renders the first line of an expression as a fixed-size bitmap. A reused SAJExpression compiles
 * the text into a token tree, which SAJDraw measures and draws, and the expression is cleared
 * after each call. Empty text or an EvalException gives a blank bitmap.
 */
package com.belsator.mccal.mvx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccal.mmd.SAJDraw;

public class MathBitmapBuilder {
	static public final String TAG = "BitmapBuilder";
	
	private SAJExpression _exp;
	private Token _root;
	private int _width, _height;
	public String _expString;
	
	public int BackGroundColor;
	
	public MathBitmapBuilder(int width, int height) {
		_width = width;
		_height = height;
		_exp = new SAJExpression();
		// Alpha 0 makes the background fill fully transparent.
		BackGroundColor = Color.argb(0, 0x55, 0x78, 0x5a); 
	}
    
    public Bitmap compileAndBuild(String expression) {
    	Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);

    	_expString = firstLine(expression);
			 
    	if (_expString == null || _expString.length() == 0) {
    		return bitmap;
    	}
    	
    	try {
    		_exp.compileWithException(_expString, 0, _expString.length());
	    	_root = _exp.getRootNode();
	    	
	    	if (_root != null) {
	        	 drawBitmapUsingTree(_root, bitmap, 1);
	    	}
    	}
    	catch (EvalException ee) {
    		_exp.clear();
    		return bitmap;
    	}
    	_exp.clear();
    	return bitmap;
    }
    
    /**
     * Applies only to later compileAndBuild calls; bitmaps already returned keep their size.
     */
    public void resizeBitmap(int width, int height) {
    	_width = width;
    	_height = height;
    }
    
    private void drawBitmapUsingTree(Token top, Bitmap bitmap, int lv) throws EvalException {
    	Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BackGroundColor);
        
        SAJDraw.measureTokenTree(top, lv);
        Token ptr = top;
        float w, h;
        // Size is taken from the last node along the left chain
        for (w = h = 0; ptr != null; ptr = ptr.left())
        {
        	w = ptr.getWidth();
        	h = ptr.getHeight();
        }
        
        if (w > _width || h > _height) {
        	// A tree larger than the bitmap is measured again at level lv+2 and drawn at that
        	// level with no further size check.
        	lv += 2;
            SAJDraw.measureTokenTree(top, lv);
            for (ptr = top, w = h = 0; ptr != null; ptr = ptr.left())
            {
            	w = ptr.getWidth();
            	h = ptr.getHeight();
            }
        }
        
        // Anchors the drawing bottom-right with margins of 20 and 5 pixels; e.g. a 480×90 bitmap
        // and a 100×40 tree give center (410, 65), spanning x 360–460 and y 45–85.
        PointF center = new PointF(_width - w/2f - 20f, _height - h/2f - 5f);
        
    	SAJDraw.drawTokenTree(canvas, top, lv, center);
        
        return;
    }
    
    /**
     * Returns the text before the first '\n', or the whole string; e.g. "a+b\nc" gives "a+b", and
     * "\nc" gives "", which compileAndBuild treats as empty.
     */
    private static String firstLine(String arg) {
		final String newline = "\n";
		
		if (arg == null) {
			arg = null;
		}
		else {
			int newlinepos = arg.indexOf(newline.charAt(0));
			if (newlinepos >= 0) { 
		    	String returnval = arg.substring(0, newlinepos);
		    	arg = returnval;
		    }
			else if (newlinepos == 0) {
		    	arg = null;
		    }
		}
		
		return arg;
    }

}
