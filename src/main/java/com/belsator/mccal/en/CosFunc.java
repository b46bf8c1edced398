/*
 * Computes the cosine of one argument and writes the result back into the function token. The
 * argument is read from the token's left-of-left child. The global angle mode selects degrees,
 * radians or grads. In degree and grad modes, integer arguments are first matched against a table
 * of exact results, and only other angles fall back to Math.cos. Complex arguments and non-numbers
 * raise EvalException, each with its own error code.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;

public class CosFunc extends SAJFunctionWithArgs
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException
	{		
		// A wrong argument count is rejected before the tree is walked for the argument, so the
		// left().left() lookup below only runs once the count check has passed.
		if (checkArgNumber(env, funcToken))
			throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token	arg = funcToken.left().left();
		
		if (arg.isRealType())
		{
			// 角度の単位が「度」のとき
			if (Define.getInstance()._modeAngle == 0)
			{
				if (arg.isIntegerType())
				{
					// 入力値が整数なら分かりやすい値だけはちゃんと出す
					// (360 度以上の場合も)
                    int		angleint = (int)(arg.getLongVal() % 360);
                    
                    // Java's % keeps the sign of the dividend, so the reduced angle lies in
                    // -359..359 and each exact case is listed with both signs; e.g. 420 reduces to
                    // 60 and gives exactly 0.5, while -780 reduces to -60.
                    switch (angleint)
                    {
                    // These are the angles whose cosine is one half; storing 0.5 directly avoids
                    // the rounding error Math.cos gives at π/3.
                    case 60:
                    case 300:
                    case -60:
                    case -300:
                        funcToken.setDouble(0.5);                                
                        break;
                        
                    // Right angles store an exact long 0 instead of a tiny nonzero double.
                    case 90:
                    case 270:
                    case -90:
                    case -270:
                        funcToken.setLong(0);
                        break;
                        
                    case 180:
                    case -180:
                        funcToken.setLong(-1);
                        break;
                        
                    case 0:
                        funcToken.setLong(1);
                        break;
                        
                    case 120:
                    case 240:
                    case -120:
                    case -240:
                        funcToken.setDouble(-0.5);
                        break;
                        
                    // Any other integer angle is converted to radians from the full argument, not
                    // from the reduced angleint.
                    default:
                        funcToken.setDouble(
                                Math.cos(arg.getDoubleVal() * Math.PI / 180.0));
                        break;
                    }
				}
				else
					funcToken.setDouble(
							Math.cos(arg.getDoubleVal() * Math.PI / 180.0));
			}
			else if (Define.getInstance()._modeAngle == 1)
			{
				// Mode 1 passes the value to Math.cos as radians, with no exact-value table.
				funcToken.setDouble(
						Math.cos(arg.getDoubleVal()));
			}
			else
			{
				// Any mode other than 0 and 1 is treated as grads, 400 to a full turn, so π/200
				// converts to radians.
				if (arg.isIntegerType())
				{
					// 入力値が整数なら分かりやすい値だけはちゃんと出す
					// (400 グラード以上の場合も)
                    int		angleint = (int)(arg.getLongVal() % 400);
                    
                    // The exact cases after % 400 are 0, ±100, ±200 and ±300; e.g. 500 reduces to
                    // 100 and gives exactly 0.
                    switch (angleint)
                    {
                    case 100:
                    case 300:
                    case -100:
                    case -300:
                        funcToken.setLong(0);
                        break;
                        
                    case 200:
                    case -200:
                        funcToken.setLong(-1);
                        break;
                        
                    case 0:
                        funcToken.setLong(1);
                        break;
                        
                    default:
                        funcToken.setDouble(
                                Math.cos(arg.getDoubleVal() * Math.PI / 200.0));
                        break;
                    }
				}
				else
					funcToken.setDouble(
							Math.cos(arg.getDoubleVal() * Math.PI / 200.0));

			}
		}
		else if (arg.isComplexType())
			throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
		else	// 数字でなければエラー
			throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
	}

	@Override
	public int	numArgs()
	{
		// One argument is declared, matching the single left().left() read in evalFunction.
		return 1;
	}
}
