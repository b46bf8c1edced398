/*
 * Evaluates the inverse hyperbolic sine of a single real argument onto the function token; any
 * other argument type raises an error.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class AsinhFunc extends SAJFunctionWithArgs {
    public int numArgs() { return 1; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg = funcToken.left().left();
        if (arg.isRealType()) {
            double v = arg.getDoubleVal();
            // Uses asinh(v) = ln(v + sqrt(v*v + 1)), so v = 0 gives ln(1) = 0.
            v = Math.log(v + Math.sqrt(v*v + 1.0));
            funcToken.setDouble(v);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }
}
