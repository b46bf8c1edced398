/*
 * Computes the floor of one argument: integer-typed arguments are copied through unchanged, and
 * any other value goes through Math.floor and is stored as a long.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class FlrFunc extends SAJFunctionWithArgs
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException
	{		
		if (checkArgNumber(env, funcToken))
			throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token	arg = funcToken.left().left();
		
		if (arg.isIntegerType()){
		    funcToken.setNumber(arg);
		}
		else {
		    double a = arg.getDoubleVal();
		    // Math.floor rounds toward negative infinity, so -2.5 becomes -3, not -2.
		    long b = (long)Math.floor(a);
		    
		    funcToken.setLong(b);
		}
			
	}

	@Override
	public int	numArgs()
	{
		return 1;
	}
}
