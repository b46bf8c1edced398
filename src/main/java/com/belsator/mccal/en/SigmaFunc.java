package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

/**
sigma function to calculate sum.
*/

public class SigmaFunc extends SAJFunction {

	// constants to calculate bounding box.
	public static final int LEVEL_INC = 3;

	// loop variables
	private static final String kstr = "k";

    /**
	 * Evaluate the sigma function.
	 * Usage: sigma( min_k, max_k, expression )
	 *
	 * @param env Evaluation environment.
	 * @param funcToken Token of function.
	 */
	@Override
	public void evalFunction( Evaluator env, Token funcToken ) throws EvalException {

 		// Here a false result from checkArgNumber is treated as an error, the reverse of the test
 		// in the other functions.
 		if (!checkArgNumber(env, funcToken)) {
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}

		// Get variables. 1st, 2nd and 3rd arguments.
		Token arg1 = funcToken.left().left();
		// Arguments are right-linked with a separator node between them, so each step skips two
		// links.
		Token arg2 = arg1.right().right();
		Token arg3 = arg2.right().right();

		long v1, v2;

		if ( !arg1.isIntegerType() || !arg2.isIntegerType() ) {
			throw new EvalException( arg1, EvalException.errorNotInteger );
		}

		// variables
 		v1 = arg1.getLongVal();
 		v2 = arg2.getLongVal();

		// Check parenthesis.
		if ( arg3.nodeType() != SAJOperator.OpenCurlyResult ) {
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}

		// Drop parenthesis
		arg3 = arg3.left();

		// problem. missing 3rd operand.
		if ( arg3 == null ) {
			throw new EvalException(funcToken, EvalException.errorCodeBlockIsExpected);
		}

		// Sum of the expression.
		MathValue sum = new MathValue();
		// The loop variable k is reused if it already exists locally, otherwise it is created. It
		// is left behind after the call holding v2+1.
		MathValue kn = env.getVariableTable().lookupLocal(kstr);

		if ( kn == null ) {
			kn = new MathValue();
			env.getVariableTable().installLocal(kstr, kn);
		}

		// k starts at v1. If v1 > v2 the loop does not run and the sum is 0.
		kn.setRealAndLong(v1);
		sum.setRealAndLong(0);

		try {
			for( long i=v1; i<=v2; ++i ) {
				sum.add( env.evalUsingTree( arg3 ) );
				// k is looked up again on each pass, so the expression may change its own value of
				// k.
				env.getVariableTable().lookupLocal(kstr).add(1);
			}
		} catch ( MathException me ) {
			// Any arithmetic failure inside the expression is reported as error 1.
			throw new EvalException(funcToken, EvalException.errorUnsupportedCombination);
		}

		funcToken.setNumber( sum );
	}


	/**
	 * Number of parameter requirement.
	 * @return The number of parameters. Zero if no parameter is required.
	 */
	public int numArgs() {
		return 3;
	}

	/**
	 * Output: this becomes "Σ".
	 * @return String representation
	 */
	@Override
	public String toString() {

		// The Sigma symbol is what is drawn and measured, not the table key "sigma".
		return "Σ";
	}



    //
    // For drawing
    //


	/**
	 * Measure the function, for drawing.
	 *
	 * @param tn    Token of node.
	 * @param level the level at which drawing occurs.
	 */
	public void onMeasureFunc(Token tn, int level) throws EvalException {

		// The tree must have exactly three arguments linked two steps apart, with nothing after
		// the third.
		if ( tn == null || tn.left() == null || tn.left().left() == null )
			throw new EvalException( tn, EvalException.errorFuncArgs );

		Token arg1stToken = tn.left().left();

		if ( arg1stToken.right() == null || arg1stToken.right().right() == null )
			throw new EvalException( tn, EvalException.errorFuncArgs );


		Token arg2ndToken = arg1stToken.right().right();

		if ( arg2ndToken.right() == null || arg2ndToken.right().right() == null )
			throw new EvalException( tn, EvalException.errorFuncArgs );

		Token arg3rdToken = arg2ndToken.right().right();

		if ( arg3rdToken.right() != null )
			throw new EvalException( tn, EvalException.errorFuncArgs );

		float x, y, z;

		// The limits are drawn LEVEL_INC levels smaller than the summed expression.
		int level2 = level + LEVEL_INC;

		// Measure tokens, then get width and height.
		SAJDraw.measureToken( arg1stToken, level2 );
		SAJDraw.measureToken( arg2ndToken, level2 );
		SAJDraw.measureToken( arg3rdToken, level );

		// calculate
		x = SAJDraw.paintNormalAt(level).measureText( this.toString() );
		// The symbol column is as wide as the widest of the Sigma glyph, "k=" plus the lower
		// limit, and the upper limit; the expression sits to its right.
		y = SAJDraw.paintItalicAt(level2).measureText( kstr + "=" )
			 	 	+ arg1stToken.getWidth();
		z = arg2ndToken.getWidth();

		if ( y < z ) y = z;
		if ( x < y ) x = y;


		tn.setWidth( x + arg3rdToken.getWidth() );

		// Height of the name plus two lines of the smaller level.
		x = SAJDraw.characterHeight( level );
		y = arg3rdToken.getHeight();
		// The two smaller-level line heights (descent minus ascent, added twice) make room for the
		// limits above and below the symbol.
		z = SAJDraw.paintItalicAt(level2).descent() - SAJDraw.paintItalicAt(level2).ascent()
				 + SAJDraw.paintItalicAt(level2).descent() - SAJDraw.paintItalicAt(level2).ascent();
		x = x + z;

		// set height.
		y = (y > x)? y : x;
		tn.setHeight( y );
	}


	/**
	 * Draw this function.
	 *
	 * @param tn    Token of node.
	 * @param level the level at which drawing occurs.
	 * @param centerX 2D drawing point, new center X-coor.
	 * @param centerY 2D drawing point, new center Y-coor.
	 */
	public void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException {

		if ( tn != null ) {

			float x, y;

			// This relies on onMeasureFunc having already checked the argument links and set the
			// widths.
			Token arg1stToken = tn.left().left();
			Token arg2ndToken = arg1stToken.right().right();
			Token arg3rdToken = arg2ndToken.right().right();

			int level2 = level + LEVEL_INC;

			// common variables
			float thisWidth = tn.getWidth();
			float arg3rdTokenWidth = arg3rdToken.getWidth();

			// Draw function name.
			x = SAJDraw.paintNormalAt(level).measureText( this.toString() );
			SAJDraw.drawNormalStringAtBase( this.toString(), level,
				centerX - ( arg3rdTokenWidth + x ) * 0.5f,  SAJDraw.characterHeight( level ) * 0.5f + centerY );

			// Draw "k="
			y = SAJDraw.paintItalicAt(level2).measureText( kstr + "=" )
			 	 	+ arg1stToken.getWidth();
			SAJDraw.drawItalicStringAtBase( kstr+ "=", level2,
				centerX - ( arg3rdTokenWidth + y ) * 0.5f,  SAJDraw.characterHeight( level ) * 0.5f + centerY
				+ SAJDraw.characterHeight( level2 ));

			// The lower limit goes right of "k=", and the upper limit goes above the center; the
			// expression is placed in the right part of the measured width.
			SAJDraw.drawToken( arg1stToken, level2, centerX - arg3rdTokenWidth * 0.5f
				+ (SAJDraw.paintItalicAt(level2).measureText( kstr+ "=" ))*0.5f,
				 ( SAJDraw.characterHeight( level ) + SAJDraw.characterHeight( level2 ) )*0.5f + centerY );

			SAJDraw.drawToken( arg2ndToken, level2, centerX - arg3rdTokenWidth * 0.5f,
				centerY - ( SAJDraw.characterHeight( level ) + SAJDraw.characterHeight( level2 ) )*0.5f );

			SAJDraw.drawToken( arg3rdToken, level, centerX + (thisWidth - arg3rdTokenWidth ) * 0.5f,
				centerY );
		}
	}
}
