/*
 * Evaluates e raised to one real argument, and lays it out as the letter e with the argument drawn
 * as a superscript. onMeasureFunc must run first to set the token's width and height. onDrawFunc
 * then reads those sizes to place the e at the left edge and the exponent to its right at a raised
 * level. Superscript levels are the base level plus 2, capped at 6.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

public class ExFunc extends SAJFunction
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException
	{		
		if (checkArgNumber(env, funcToken))
			throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token	arg = funcToken.left().left();
		
		if (arg.isRealType())
		{
			if (arg.isIntegerType())
			{
				// 入力値が整数なら分かりやすい値だけはちゃんと出す
				int narg = (int)arg.getLongVal();
		
				// Exponents 0 and 1 store exact results, 1 and Math.E; every other integer goes
				// through Math.pow like a real value.
				if (narg == 0)
					funcToken.setLong(1);
				else if (narg == 1)
					funcToken.setDouble(Math.E);
				else
				{
					double v1 = arg.getDoubleVal();
					
					funcToken.setDouble(Math.pow(Math.E, v1));
				}
			}
			else
			{
				double v1 = arg.getDoubleVal();
				
				funcToken.setDouble(Math.pow(Math.E, v1));
			}
		}
		else if (arg.isComplexType())
			throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
		else	// 数字でなければエラー
			throw new EvalException(funcToken, EvalException.errorNoSupportForComplex);
	}

	@Override
	public int	numArgs()
	{
		return 1;
	}
	
	@Override
	public String toString()
	{
		// The letter returned here is the glyph that both measuring and drawing render and measure
		// for the base.
		return "e";	// これはアルファベットの e
	}

	@Override
	public void onMeasureFunc(Token tn, int level) throws EvalException
	{
		Token	argToken;
		int level2;

		argToken = tn.left().left();

		// 上付き文字の level に設定
		if ((level2 = level + 2) >= 7)
			level2 = 6;
		
		// The exponent subtree is measured at the superscript level before its size is read; e.g.
		// level 3 becomes 5 and level 5 is capped at 6.
		SAJDraw.measureToken(tn.left(), level2);	// 指数は上付きで描く
		
		float	lmx, lmy;
		// Width is the e plus the exponent; height is half a base-level character height plus the
		// exponent's height.
		float argW = SAJDraw.measureNormalTextAt(this.toString(), level);

		// 幅は e と引数の和
		lmx = argW + argToken.getWidth();
		// 高さは上下の高さで
		lmy = SAJDraw.characterHeight(level) * 0.5f + argToken.getHeight();
		
		tn.setWidth(lmx);
		tn.setHeight(lmy);
	}
	
	@Override
	public int levelAt(int argOrder, int baselevel)
	{
		// Argument 0 keeps the clamped base level, and argument 1 is raised by 2 under the same
		// cap of 6; e.g. base 5 gives 5 and 6.
		if (baselevel >= 7)
			baselevel = 6;

		switch (argOrder)
		{
		case 0:
			break;
			
		case 1:
			if ((baselevel += 2) >= 7)
				baselevel = 6;
			break;
		}
		
		return baselevel;
	}


    @Override
	public void onDrawFunc(Token tn, int level, float centerX, float centerY) 
			throws EvalException
	{
		float thisWidth, thisHeight;
		float x, y;

		if (tn == null)
			return;

		Token argToken = tn.left().left();
		
		thisWidth = tn.getWidth();
		thisHeight = tn.getHeight();
		
		// e を書く
		x = centerX - 0.5f * thisWidth;	// 左端から
		// The e's baseline is placed at the bottom edge of the measured box.
		y = centerY + 0.5f * thisHeight;
		SAJDraw.drawNormalStringAtBase(this.toString(), level, x, y);
		
		// 上付文字として
		int level2;
		if ((level2 = level + 2) >= 7)
			level2 = 6;

		// 引数を右に書く
		x = centerX +
			SAJDraw.measureNormalTextAt(this.toString(), level) +
			(argToken.getWidth() - thisWidth) * 0.5f;
		// The exponent's vertical position starts from indexBase for the base character height and
		// the exponent height, then is re-expressed relative to centerY and the box height.
		y = // 上下中央を合わせる元になる y
			SAJDraw.indexBase(SAJDraw.characterHeight(level),
					argToken.getHeight());
		y =	// 上下中央
			0.5f * (thisHeight - argToken.getHeight()) +
				centerY - y;
		
		// The exponent is drawn at level2, the same raised level it was measured at in
		// onMeasureFunc.
		SAJDraw.drawToken(argToken, level2, x, y);
	}
}
