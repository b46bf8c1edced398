/*
 * Checks the argument count and then rejects the call with errorNoSupportInLite, so every call
 * ends in an EvalException and no conjugate is computed.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class ConjFunc extends SAJFunctionWithArgs {
    public int numArgs() { return 1; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        funcToken.left().left();
        throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
    }
}
