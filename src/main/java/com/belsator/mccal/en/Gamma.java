/*
 * Computes the gamma function of one argument: after the count check, it hands the argument and
 * the result token to MiscFunc.evalGamma; toString returns the Greek capital gamma.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class Gamma extends SAJFunctionWithArgs
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken)
			throws EvalException
	{
		if (checkArgNumber(env, funcToken))
			throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token	arg = funcToken.left().left();

		MiscFunc.evalGamma(arg, funcToken);
	}
	
	@Override
	public int numArgs()
	{
		return 1;
	}
	
	@Override
	public String toString()
	{
		return "Γ";		// Gamma
	}
}
