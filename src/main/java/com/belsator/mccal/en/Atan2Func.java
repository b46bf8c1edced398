/*
 * Evaluates atan2 of two real arguments onto the function token, leaving the result in radians
 * whatever the angle mode.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class Atan2Func extends SAJFunctionWithArgs {
    public int numArgs() { return 2; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg1 = funcToken.left().left();
        // The first argument's right neighbour is the comma separator, so the second argument sits
        // one step further along.
        Token arg2 = arg1.right().right();
        if (arg1.isRealType()&&arg2.isRealType()) {
            double v1 = arg1.getDoubleVal();
            double v2 = arg2.getDoubleVal();
            // Example: atan2(1, -1) is about 2.356.
            v1 = Math.atan2(v1, v2);
            funcToken.setDouble(v1);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }
}
