/*
 * EigVec takes one argument and throws errorNoSupportInLite once the count check passes.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class MxEigVec extends SAJFunctionWithArgs {

    @Override
    public void evalFunction(Evaluator env, Token funcToken)
            throws EvalException {

        if (checkArgNumber(env, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
        throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
    }

    public int numArgs() {
        return 1;
    }

}
