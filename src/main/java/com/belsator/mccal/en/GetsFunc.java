/*
 * A one-argument function that, once the argument check passes, always throws errorNoSupportInLite
 * and never produces a value.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class GetsFunc extends SAJFunctionWithArgs {
    
    public int numArgs()
    {
        return 1;
    }
    
    public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException
    {
        env.getIOManager();
        // A true result from checkArgNumber is treated as a bad argument count.
        if (checkArgNumber(env, funcToken))
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        
        throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
    }
}
