/*
 * Computes the hyperbolic cosine of a single real argument into the function token with Math.cosh;
 * complex arguments and non-numbers raise EvalException with separate codes.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class CoshFunc extends SAJFunctionWithArgs
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException
	{		
		if (checkArgNumber(env, funcToken))
			throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token	arg = funcToken.left().left();
		
		if (arg.isRealType())
		{
			// No angle mode applies here, unlike the circular functions, so the value goes
			// straight to Math.cosh.
			funcToken.setDouble(
					Math.cosh(arg.getDoubleVal()));
		}
		else if (arg.isComplexType())
			throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
		else	// 数字でなければエラー
			throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
	}

	@Override
	public int	numArgs()
	{
		return 1;
	}
}
