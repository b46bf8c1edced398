package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

/**
A base class of functions that require arguments such as sin(), cos(), tan().
No special move. Just draw normally.
*/

public abstract class SAJFunctionWithArgs extends SAJFunction {

	/**
	 * Measure the function. Just use the normal measure method and add function name.
	 *
	 * @param tn    Token of node.
	 * @param level the level at which drawing occurs.
	 */
	@Override
	public void onMeasureFunc(Token tn, int level) throws EvalException {

		// Width is the argument's width plus the italic width of the name; height is taken from
		// the argument alone.
		Token leftToken;
		float x, y;
		leftToken = tn.left();
		// The argument subtree must be measured before its width and height are read on the next
		// lines.
		if ( leftToken == null )
			throw new EvalException(tn.left(), EvalException.errorNoArg );

		SAJDraw.measureToken( leftToken, level );

		x = leftToken.getWidth() + SAJDraw.measureItalicTextAt( this.toString(), level );
		y = leftToken.getHeight();

		// Set width and height.
		tn.setWidth( x );
		tn.setHeight( y );

	}


	/**
	 * Normal draw.
	 *
	 * @param tn    Token of node.
	 * @param level the level at which drawing occurs.
	 * @param centerX 2D drawing point, new center X-coor.
	 * @param centerY 2D drawing point, new center Y-coor.
	 */
	@Override
	public void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException {

		Token arg;
		float y;

		arg = tn.left();

		// common settings
		float thisWidth = tn.getWidth();
		// The name is drawn at its left edge with the baseline half a character below the center,
		// and the argument is centered half a name-width to the right.
		y = SAJDraw.characterHeight( level );

		// draw function name.
		SAJDraw.drawNormalStringAtBase( this.toString(), level, centerX - thisWidth*0.5f, y*0.5f + centerY );

		// draw argument.
		float fnameW = SAJDraw.measureNormalTextAt( this.toString(), level );
		// The name is measured here with the normal paint, while onMeasureFunc measured it as
		// italic, so the two widths can differ.
		SAJDraw.drawToken( arg, level, fnameW*0.5f + centerX, centerY );

	}
}
