/*
 * Computes the log-gamma of one argument: after the count check, MiscFunc.evalGammaLog computes
 * from the argument into the function token; toString returns lnΓ.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class GammaLn extends SAJFunctionWithArgs
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken)
	throws EvalException
	{
		if (checkArgNumber(env, funcToken))
			throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token	arg = funcToken.left().left();

		MiscFunc.evalGammaLog(arg, funcToken);
	}

	@Override
	public int numArgs()
	{
		return 1;
	}

	@Override
	public String toString()
	{
		return "lnΓ";	// ln Gamma
	}
}
