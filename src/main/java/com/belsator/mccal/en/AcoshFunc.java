/*
 * Computes the inverse hyperbolic cosine of one real argument as ln(v+sqrt(v²-1)), giving a double
 * result; non-real arguments and real values below 1 raise EvalException.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

/*
 * Parameters are real number by current.
 */
public class AcoshFunc extends SAJFunctionWithArgs {

    /**
     * evaluate the acosh function
     */

    public void evalFunction(Evaluator c, Token funcToken) throws EvalException {

        if (checkArgNumber(c, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        Token arg = funcToken.left().left();

        if (!arg.isRealType()) {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }

        double v = arg.getDoubleVal();

        // acosh has no real value below 1. At the boundary, v=1 gives ln(1+0)=0.
        if (v < 1) {
            throw new EvalException(funcToken, EvalException.errorArgumentOutOfRange);
        }

        // acosh(v)=ln(v+sqrt(v^2-1))
        v = Math.log(v + Math.sqrt(v * v - 1));
        funcToken.setDouble(v);

    }

    // number of arguments this function takes
    public int numArgs() {
        return 1;
    }
}
