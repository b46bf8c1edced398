/*
 * Evaluates and lays out a two-argument fraction. Evaluation copies the first argument into the
 * function token and divides it in place by the second. MathException code 2 becomes
 * divide-by-zero, and any other code becomes an unsupported combination. onMeasureFunc must run
 * before onDrawFunc: it takes the wider of numerator and denominator as the width, and the sum of
 * their heights plus ten percent as the height. Drawing then stacks the two parts and places the
 * bar using those stored sizes.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

public class FracFunc extends SAJFunction
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException
	{		
		if (checkArgNumber(env, funcToken))
			throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token	arg1 = funcToken.left().left();
		// The second argument sits two right links past the first.
		Token arg2 = arg1.right().right();
		
		funcToken.setNumber(arg1);
		
		try
		{
			funcToken.divide(arg2);  // 4/0 のときここでエラー (error code 2)
		}
		catch (MathException e) 
		{
			if (e.errorCode() == 2)
				throw new EvalException(arg2, EvalException.errorDivideByZero);

			throw new EvalException(arg2, EvalException.errorUnsupportedCombination);
		}
	}

	@Override
	public int	numArgs()
	{
		return 2;
	}
	
	@Override
	public void onMeasureFunc(Token tn, int level) throws EvalException
	{
		Token	leftToken = tn.left();
		
		if (leftToken == null || leftToken.left() == null)
			throw new EvalException(tn.left(), EvalException.errorNoArg);
		
		leftToken = leftToken.left();
		
		// The same two-step right walk finds the denominator; if it is missing, the error is
		// reported as divide-by-zero.
		Token	bunbo = leftToken.right() == null ? null : leftToken.right().right();

		// 分子と分母の 2 個ないとおかしい
		if (bunbo == null)
			throw new EvalException(leftToken, EvalException.errorDivideByZero);

		SAJDraw.measureToken(leftToken, level);
		SAJDraw.measureToken(bunbo, level);

		float	lmx, lmy;

		// 幅は長いほうで (括弧なら中身の幅)
		if (leftToken.nodeType() == SAJOperator.OpenParResult)
		{
			// For a parenthesised operand the width of its inner expression is used, matching the
			// draw step, which renders only the inside of the brackets.
			if (leftToken.left() == null)
				throw new EvalException(leftToken, EvalException.errorNoArg);
			
			lmx = leftToken.left().getWidth();
		}
		else
			lmx = leftToken.getWidth();

		if (bunbo.nodeType() == SAJOperator.OpenParResult)
		{
			if (bunbo.left() == null)
				throw new EvalException(leftToken, EvalException.errorNoArg);

			lmy = bunbo.left().getWidth();
		}
		else
			lmy = bunbo.getWidth();
		
		if (lmy > lmx)
			lmx = lmy;
		
		// E.g. heights 10 and 12 give a box height of 24.2, leaving room for the bar.
		lmy = (leftToken.getHeight() + bunbo.getHeight()) * 1.1f;	// 棒の分くらい余裕をとる

		tn.setWidth(lmx);		
		tn.setHeight(lmy);
	}
	
	@Override
	public void onDrawFunc(Token tn, int level, float centerX, float centerY) 
			throws EvalException
	{
		Token	leftToken = tn.left().left();
		Token	bunbo = leftToken.right().right();

		// 括弧なら中身を描く
		if (leftToken.nodeType() == SAJOperator.OpenParResult)
			leftToken = leftToken.left();
		if (bunbo.nodeType() == SAJOperator.OpenParResult)
			bunbo = bunbo.left();
		
		// Each part is centred in its half of the box: its centre is offset from centerY by half
		// of the box height minus its own height, upward for the numerator and downward for the
		// denominator.
		float h1 = leftToken.getHeight();
		float h2 = bunbo.getHeight();

		// 分子
		SAJDraw.drawToken(leftToken, level,
				centerX, centerY - (tn.getHeight() - h1) * 0.5f);
		// 分母
		SAJDraw.drawToken(bunbo, level,
				centerX, centerY + (tn.getHeight() - h2) * 0.5f);
		
		// 割り棒の y
		float fy = centerY + tn.getHeight() * 0.45f - h2;
		
		// The bar's y is 0.45 of the box height below centre, minus the denominator height, and
		// the bar spans the full measured width.
		SAJDraw.drawLineForMath(
				centerX - tn.getWidth() * 0.5f, fy,
				centerX + tn.getWidth() * 0.5f, fy,
					3);
	}

}
