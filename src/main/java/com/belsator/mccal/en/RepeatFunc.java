/*
 * Runs a counted loop shown as Rpt with five arguments: integer start and end values, then three
 * curly-brace blocks for setup, body and result. evalFunction binds the local variable k to the
 * start value and evaluates the setup block once. It then evaluates the body once per count and
 * returns the value of the result block. onMeasureFunc checks the five-argument chain and stores
 * the size. onDrawFunc reads that size to lay out a label column with Rpt, k=, start and end, a
 * shared column for setup and result, and the body on the right.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

public class RepeatFunc extends SAJFunction {
	/**
	 * Added to the level for the k= label and the start value.
	 */
	public static final int LEVEL_INC = 3 ;
	/**
	 * Added to the level for the setup and result blocks and for the end value when it is drawn.
	 */
	public static final int LEVEL_INC2nd = 2 ;

	/**
	 * Name of the loop variable, used both in the local variable table and in the drawn label.
	 */
	private static final String kstr = "k";

	@Override
	public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException {

		// Unlike the other functions here, this one requires a curly-brace argument:
		// checkArgNumber returns true only when one is present. The call also still demands
		// exactly five arguments.
		if (!checkArgNumber(env, funcToken)){
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}

		Token arg1 = funcToken.left().left();
		Token arg2 = arg1.right().right();
		Token arg3 = arg2.right().right();
		Token arg4 = arg3.right().right();
		Token arg5 = arg4.right().right();

		if (!arg1.isIntegerType() || !arg2.isIntegerType()){
			throw new EvalException(arg1, EvalException.errorNotInteger);
		}

		long v1 = arg1.getLongVal();
		long v2 = arg2.getLongVal();

		// Each of the three blocks must be a curly-brace result, and its left child holds the
		// expression that gets evaluated.
		if (arg3.nodeType() != SAJOperator.OpenCurlyResult
			|| arg4.nodeType() != SAJOperator.OpenCurlyResult
			|| arg5.nodeType() != SAJOperator.OpenCurlyResult){
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}
		arg3 = arg3.left();
		arg4 = arg4.left();
		arg5 = arg5.left();

		// An existing local k is reused, so any earlier value is overwritten. A newly installed k
		// is not removed by this code.
		MathValue kn = env.getVariableTable().lookupLocal(kstr);

		if (kn == null){
			kn = new MathValue();
			env.getVariableTable().installLocal(kstr, kn);
		}
		kn.setRealAndLong(v1);
		env.evalUsingTree(arg3);

		// The count comes from i, not k, so a body that changes k does not change how many passes
		// run. Start 1 and end 3 run the body with k at 1, 2 and 3, leaving k at 4. A start above
		// the end runs the body zero times.
		for (long i = v1; i <= v2; i++){
			env.evalUsingTree(arg4);
			kn.add((long)1);
		}
		funcToken.setNumber(env.evalUsingTree(arg5));
	}

	@Override
	public int numArgs() { return 5 ; }

	@Override
	public String toString() { return "Rpt"; }

	@Override
	public void onMeasureFunc(Token tn, int level)
        throws EvalException {

		// Walks the right-link chain and throws unless it holds exactly five arguments with a
		// separator between each pair.
		if (tn == null
			|| tn.left() == null
			|| tn.left().left() == null)
			throw new EvalException(tn, EvalException.errorFuncArgs);

		Token arg1stToken = tn.left().left();

		if (arg1stToken.right() == null
			|| arg1stToken.right().right() == null)
			throw new EvalException(tn, EvalException.errorFuncArgs);

		Token arg2ndToken = arg1stToken.right().right();
		if (arg2ndToken.right() == null
			|| arg2ndToken.right().right() == null)
			throw new EvalException(tn, EvalException.errorFuncArgs);

		Token arg3rdToken = arg2ndToken.right().right();
		if (arg3rdToken.right() == null
			|| arg3rdToken.right().right() == null)
			throw new EvalException(tn, EvalException.errorFuncArgs);

		Token arg4thToken = arg3rdToken.right().right();
		if (arg4thToken.right() == null
			|| arg4thToken.right().right() == null)
			throw new EvalException(tn, EvalException.errorFuncArgs);

		Token arg5thToken = arg4thToken.right().right();

		if (arg5thToken.right() != null)
			throw new EvalException(tn, EvalException.errorFuncArgs);

        int level2 = level + LEVEL_INC;
		int level3 = level + LEVEL_INC2nd;

		SAJDraw.measureToken(arg1stToken, level2);
		SAJDraw.measureToken(arg2ndToken, level2);
		SAJDraw.measureToken(arg3rdToken, level3);
		SAJDraw.measureToken(arg4thToken, level);
		SAJDraw.measureToken(arg5thToken, level3);

		// The label column is as wide as the widest of three items: Rpt, k= together with the
		// start value, and the end value.
		float xRpt = SAJDraw.paintItalicAt(level).measureText(this.toString());

		float y = SAJDraw.paintItalicAt(level2).measureText(kstr + "=") + arg1stToken.getWidth();
		float z = arg2ndToken.getWidth();
		if (y < z) y = z;
		if (xRpt < y) xRpt = y;

		float x3 = arg3rdToken.getWidth();
		float x5 = arg5thToken.getWidth();
		// Setup and result share one column, as wide as the wider of the two.
		x3 = Math.max(x3, x5) ;

		float x4 = arg4thToken.getWidth();
		tn.setWidth(xRpt + x3 + x4);

		// Height is the largest of three values: a character height plus the start and end
		// heights, the setup and result heights stacked, and the body height.
		xRpt = SAJDraw.characterHeight(level);
		y = arg1stToken.getHeight();
		z = arg2ndToken.getHeight();
		xRpt = xRpt + y + z;

		y = arg3rdToken.getHeight() + arg5thToken.getHeight();
		if (xRpt < y) xRpt = y;

		z = arg4thToken.getHeight();
		if (xRpt < z) xRpt = z;
		tn.setHeight(xRpt);
	}

	@Override
	public void onDrawFunc(Token tn, int level, float centerX, float centerY)
        throws EvalException {
        
		if (tn == null) return ;

		Token arg1stToken = tn.left().left();
		Token arg2ndToken = arg1stToken.right().right();
		Token arg3rdToken = arg2ndToken.right().right();
		Token arg4thToken = arg3rdToken.right().right();
		Token arg5thToken = arg4thToken.right().right();

        int level2 = level + LEVEL_INC;
		int level3 = level + LEVEL_INC2nd;

		float thisWidth = tn.getWidth() ;
		float x3 = arg3rdToken.getWidth();
		float x4 = arg4thToken.getWidth();
		float x5 = arg5thToken.getWidth();
		if (x3 < x5) x3 = x5;
		// x3 becomes the block column plus the body width, so the label column is whatever remains
		// of thisWidth.
		x3 = x3 + x4;

		float y = SAJDraw.paintNormalAt(level).measureText(this.toString());
		// Rpt's left edge is placed so that its text and x3 together are centred. When Rpt is the
		// widest label, this puts it at the left edge of the whole.
		SAJDraw.drawNormalStringAtBase(this.toString(), level,
			centerX - (x3+y) * 0.5f,
			centerY + SAJDraw.characterHeight(level) * 0.5f);

		y = SAJDraw.paintItalicAt(level2).measureText(kstr + "=") + arg1stToken.getWidth();
		SAJDraw.drawItalicStringAtBase(kstr + "=",
			level2,
			centerX - (x3+y) * 0.5f,
			centerY + SAJDraw.characterHeight(level) * 0.5f
				+ SAJDraw.characterHeight(level2)
			);

		float x,y2 ;

		// The start and end values sit on opposite sides of the centre line, each offset by half
		// the sum of the two character heights.
		x = centerX - 0.5f * (x3 - SAJDraw.paintItalicAt(level2).measureText(kstr + "="));
		y2 = (SAJDraw.characterHeight(level) + SAJDraw.characterHeight(level2)) * 0.5f ;
		y = centerY + y2  ;
		SAJDraw.drawToken(arg1stToken, level2, x, y);

		x =  centerX - 0.5f * x3 ;
		y =  centerY - y2 ;
		SAJDraw.drawToken(arg2ndToken, level3, x, y);

		float xRpt = thisWidth - x3 ;

		// The block column's centre works out to centerX + (label width - body width) / 2. Setup
		// and result are placed on opposite sides of the centre line, each by half its own height.
		x = centerX + 0.5f * (xRpt - x4) ;
		y = centerY + arg3rdToken.getHeight() * 0.5f ;
		SAJDraw.drawToken(arg3rdToken, level3, x, y );

		x = centerX + 0.5f * (xRpt - x4);
		y = centerY - arg5thToken.getHeight() * 0.5f ;
		SAJDraw.drawToken(arg5thToken, level3, x, y);

		// The body is centred in the last x4 of the width, so its right edge meets the right edge
		// of the whole.
		x = centerX + 0.5f * (thisWidth - x4) ;
		y = centerY ;
		SAJDraw.drawToken(arg4thToken, level, x, y);
	}
}
