/*
 * Evaluates the inverse hyperbolic tangent of a single real argument strictly between -1 and 1,
 * writing the result onto the function token.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class AtanhFunc extends SAJFunctionWithArgs {
    public int numArgs() { return 1; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg = funcToken.left().left();
        if (arg.isRealType()) {
            double v = arg.getDoubleVal();
            // Both ends are excluded because at 1 the quotient divides by zero and at -1 the
            // logarithm would get zero.
            if (v <= -1.0 || v >= 1.0) {
                throw new EvalException(funcToken, EvalException.errorArgumentOutOfRange);
            }
            // v = 0.5 gives ln(3)/2, about 0.5493.
            v = Math.log((1.0+v)/(1.0-v))/2.0;
            funcToken.setDouble(v);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }
}
