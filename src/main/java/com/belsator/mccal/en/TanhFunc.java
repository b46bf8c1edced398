/*
 * Computes the hyperbolic tangent of one real argument with Math.tanh and needs no angle-unit
 * conversion; complex and other argument types are rejected.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class TanhFunc extends SAJFunctionWithArgs {
    public TanhFunc() {
        super();
    }

    public @Override void evalFunction(Evaluator env, Token funcToken) throws EvalException
    {
        if(checkArgNumber(env, funcToken)) {throw new EvalException(funcToken, EvalException.errorFuncArgs);}
        Token arg = funcToken.left().left();
        if(arg.isRealType())
        {
            // The result is stored as a double, even for integer input.
            funcToken.setDouble(Math.tanh(arg.getDoubleVal()));
        }
        else if(arg.isComplexType()){throw new EvalException(funcToken, EvalException.errorNoSupportInLite);}
        else{throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);}
    }

    public @Override int numArgs() {return 1;}
}
