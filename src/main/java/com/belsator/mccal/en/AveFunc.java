/*
 * Averages real or complex arguments by walking the argument chain through right() links. Comma
 * nodes are skipped and each element of an array argument is counted separately. The sum is
 * divided by the count and written onto the function token.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;

/** Calculate Average
 * 
 */
public class AveFunc extends SAJFunctionWithArgs {
    public int numArgs() { return -1; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg1 = funcToken.left().left();
        MathValue total = new MathValue();
        int count = 0;
        total.setRealAndDouble(0);
        try {
            while (arg1 != null) {
                // Skip separator nodes
                if (arg1.nodeType() == SAJOperator.Comma) {
                    arg1 = arg1.right();
                    continue;
                }
                // An array argument contributes each of its elements, so arguments 1, 2 and an
                // array of 3 and 4 give a total of 10 over a count of 4, which averages to 2.5.
                if (arg1.isArrayType()) {
                    MathValue[] obj = (MathValue[])arg1.getExtraObj();
                    int len = obj.length;
                    for (int i = 0; i < len; i++) {
                        MathValue x = obj[i];
                        if (!x.isRealType() && !x.isComplexType()) throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
                        total.add(x);
                        count++;
                    }
                } else {
                    if (!arg1.isRealType() && !arg1.isComplexType()) throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
                    total.add(arg1);
                    count++;
                }
                arg1 = arg1.right();
            }
            MathValue x = new MathValue();
            x.setRealAndLong(count);
            total.divide(x);
        } catch (MathException ex) {
            // Any MathException from adding or dividing is reported as an unsupported argument, on
            // the token being walked when it was thrown.
            throw new EvalException(arg1, EvalException.errorNoSupportForThisArgument);
        }
        funcToken.setNumber(total);
    }
}
