/*
 * Supplies the constant e as a zero-argument function that stores Math.E as a real double in the
 * token.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;

public class EFunc extends SAJFunctionNone
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken)
	{
		funcToken.setRealAndDouble(Math.E);
	}

	@Override
	public int	numArgs()
	{
		return 0;
	}
}
