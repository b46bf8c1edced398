/*
 * Zero-argument function whose evaluation only checks the argument count and returns 0.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class StopFunc extends SAJFunctionNone {
    public StopFunc() {
        super();
    }

    public @Override void evalFunction(Evaluator env, Token funcToken) throws EvalException
    {
        if(checkArgNumber(env, funcToken)) {throw new EvalException(funcToken, EvalException.errorFuncArgs);}
        // Stores 0 as both the real and the long form of the result.
        funcToken.setRealAndLong(0L);
    }

    public @Override int numArgs() {return 0;}
}
