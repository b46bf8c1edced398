/*
 * Rounds a real argument to the nearest integer and returns it as a long. Integers pass through
 * unchanged, and non-real arguments are rejected.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class RoundFunc extends SAJFunctionWithArgs {
    @Override
	public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException {
        if (checkArgNumber(env, funcToken)){
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
        Token arg = funcToken.left().left() ;

        if (!arg.isRealType()){
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument); 
        }

        if (arg.isIntegerType()){
            funcToken.setNumber(arg) ;
        } else{
            double value = arg.getDoubleVal() ;
            // Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
            funcToken.setLong(Math.round(value)) ;
        }
    }

    @Override
	public int numArgs() { return 1 ; }
}
