/*
 * Implements a maximum function over any number of arguments, where array arguments contribute
 * each of their elements. Every value must be real, and the largest one is stored on the function
 * token.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

/**
 * <h2>MaxFunc</h2>
 * This is a Function class and is part of the English Node
 * for Tokens.
 */
public class MaxFunc extends SAJFunctionWithArgs {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if(checkArgNumber(env,funcToken))
            throw new EvalException(funcToken,EvalException.errorFuncArgs);
        MathValue[] arr;
        Token arg1 = funcToken.left().left();
        double r1;
        MathValue maxarg = null;
        double maxval = 0;
        // Walks the argument chain through right(), stepping over comma nodes.
        while(arg1!=null)
        {
            if(arg1.nodeType()==SAJOperator.Comma)
                arg1 = arg1.right();
            else if(arg1.isArrayType())
            {
                arr = arg1.getExtraObj();
                int len = arr.length;
                for(int i=0;i<len;i++)
                {
                    MathValue x = arr[i];
                    if(!x.isRealType())
                        throw new EvalException(funcToken,
                                                EvalException.errorNoSupportForThisArgument);
                    r1 = x.getDoubleVal();
                    // The first value seeds maxarg and maxval, so the initial 0 is never compared
                    // and all-negative inputs work: max(-4, -2) gives -2.
                    if(maxarg == null){
                        maxarg = x;
                        maxval = x.getDoubleVal();
                        }
                    else if(r1>maxval) {
                        // Reached only for a strictly greater value, so ties keep the earlier one:
                        // for max(5, [5, 1]) the scalar 5 wins.
                        maxarg = x;
                        maxval = r1;
                        }
                }
                arg1 = arg1.right();
            }
            else
            {
                if(!arg1.isRealType())
                    throw new EvalException(funcToken,EvalException.errorNoSupportForThisArgument);
                r1 = arg1.getDoubleVal();
                if(maxarg==null) {
                    maxarg = arg1;
                    maxval = maxarg.getDoubleVal();
                    }
                else if(r1>maxval) {
                    maxval = r1;
                    maxarg = arg1;
                    }
                arg1 = arg1.right();
            }
        }
        // The result takes the value of the winning argument or array element.
        funcToken.setNumber(maxarg);
  }
  @Override
  public int numArgs() {
    return -1;
  }
}
