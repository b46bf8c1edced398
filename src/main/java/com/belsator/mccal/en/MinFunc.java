/*
 * Implements a minimum function over any number of arguments, where array arguments contribute
 * each of their elements. Every value must be real, and the smallest one is stored on the function
 * token.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

/**
 * <h2>MinFunc</h2>
 * This is a Function class and is part of the English Node
 * for Tokens.
 */
public class MinFunc extends SAJFunctionWithArgs {
    @Override
    public void evalFunction(final Evaluator env, final Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken))
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        MathValue[] arr;
        final Token arg1 = funcToken.left().left();
        double r1;
        MathValue minarg = null;
        double minval = 0;
        // tmp_arg walks the argument chain through right(), stepping over comma nodes, and leaves
        // arg1 at the first argument.
        Token tmp_arg=arg1;
        while (tmp_arg!=null) {
            if (tmp_arg.nodeType() == SAJOperator.Comma)
                tmp_arg = tmp_arg.right();
            else if (tmp_arg.isArrayType()) {
                arr = tmp_arg.getExtraObj();
                final int len = arr.length;
                for (int i = 0; i < len; i++) {
                    final MathValue x = arr[i];
                    if (!x.isRealType())
                        throw new EvalException(funcToken,
                                EvalException.errorNoSupportForThisArgument);
                    r1 = x.getDoubleVal();
                    // The first value seeds minarg and minval, so the initial 0 is never compared
                    // and all-positive inputs work: min(4, 2) gives 2.
                    if (minarg == null) {
                        minarg = x;
                        minval = x.getDoubleVal();
                    } else if (r1 < minval) {
                        // Reached only for a strictly smaller value, so ties keep the earlier one:
                        // for min(2, [2, 7]) the scalar 2 wins.
                        minarg = x;
                        minval = r1;
                    }
                }
                tmp_arg = tmp_arg.right();
            } else {
                if (!tmp_arg.isRealType())
                    throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
                r1 = tmp_arg.getDoubleVal();
                if (minarg == null) {
                    minarg = tmp_arg;
                    minval = minarg.getDoubleVal();
                } else if (r1 < minval) {
                    minval = r1;
                    minarg = tmp_arg;
                }
                tmp_arg = tmp_arg.right();
            }
        }
        // The result takes the value of the winning argument or array element.
        funcToken.setNumber(minarg);
    }

    @Override
    public int numArgs() {
        return -1;
    }
}
