/*
 * Returns a double from Math.random, uniform in [0, 1), and accepts no arguments; SAJFunctionNone
 * measures and draws just its name.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class RandomFunc extends SAJFunctionNone {
    @Override
	public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException {
        if (checkArgNumber(env, funcToken)){
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        funcToken.setRealAndDouble(Math.random()) ;
    }

    @Override
	public int numArgs() { return 0 ; }
}
