/*
 * Dim returns the argument's array dimension count from getArrayDimension, or 0 for a non-array
 * argument, after rejecting a wrong argument count.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

/*
 * Dim(Matrix) 行列の次元を返す
 */
public class MxDim extends SAJFunctionWithArgs {

    @Override
    public void evalFunction(Evaluator env, Token funcToken)
            throws EvalException {

        if (checkArgNumber(env, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
        Token arg = funcToken.left().left();
        if (arg.isArrayType()) {
            int d = arg.getArrayDimension();
            funcToken.setRealAndLong(d);
        } else {
            funcToken.setRealAndLong(0);
        }
    }

    public int numArgs() {
        return 1;
    }

}
