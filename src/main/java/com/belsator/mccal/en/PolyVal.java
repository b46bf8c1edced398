/*
 * Evaluates a two-argument function whose first argument must be a one-dimensional array, passing
 * the function token and both arguments to PolynomialUtils.polyValue; other array shapes or
 * non-arrays raise errorArrayIndex.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.PolynomialUtils;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

/**
 * Evaluating Polynomial
 */
public class PolyVal extends PolyShow {
    @Override
	public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException {
        if (checkArgNumber(env, funcToken)){
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
		
        Token arg1 = funcToken.left().left() ;
        // The token right of arg1 is the separator, so the second argument is two right links
        // away.
        Token arg2 = arg1.right().right() ;
		
        if (arg1.isArrayType() && arg1.getArrayDimension() == 1 ){
			PolynomialUtils.polyValue(funcToken, arg1, arg2);
        } else{
			throw new EvalException(funcToken, EvalException.errorArrayIndex);
        }
    }

    @Override
	public int numArgs() { return 2 ; }
}
