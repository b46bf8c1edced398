/*
 * Prints each argument's text in order through the evaluator's IOManager and returns the integer
 * 0. numArgs is negative, so the variable-arity check accepts any number of arguments.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.cp.IOManager;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

public class PrintFunc extends SAJFunctionWithArgs {
    @Override
	public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException {

        IOManager systemIO =  env.getIOManager();

        if (checkArgNumber(env, funcToken)){
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        if (funcToken != null && funcToken.left() != null ){
            Token arg = funcToken.left().left();
            // After each argument, a separator on its right leads to the next argument. Anything
            // else on the right, or nothing at all, ends the list.
            while (arg != null) {
                systemIO.printText(arg.toString());
                if (arg.right() != null) {
                    // node type 2 separates the arguments
                    if(arg.right().nodeType() == SAJOperator.Comma) {
                        arg = arg.right().right();
                    } else{
                        arg = null ;
                    }
                } else {
                    arg = null ;
                }
            }
            // The call itself evaluates to 0, whatever was printed.
            funcToken.setRealAndLong(0) ;
        } else if (numArgs() != 0) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
    }

    @Override
	public int numArgs() { return -11; }
}
