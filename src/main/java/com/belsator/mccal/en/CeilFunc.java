/*
 * Rounds one real argument up to an integer and stores it as a long on the function token; complex
 * and other types raise errors.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class CeilFunc extends SAJFunctionWithArgs {
    public int numArgs() { return 1; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg = funcToken.left().left();
        if (arg.isRealType()) {
            if (arg.isIntegerType()) {// Already an integer
                funcToken.setNumber(arg);
            } else {
                double a = arg.getDoubleVal();
                // 2.1 gives 3 and -2.1 gives -2; values beyond the long range saturate at its
                // limits under Java's cast.
                long b = (long)Math.ceil(a);
                funcToken.setLong(b);
            }
        } else if (arg.isComplexType()) {
            throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }

    }
}
