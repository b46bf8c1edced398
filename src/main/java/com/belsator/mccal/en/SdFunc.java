package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

/**
Class to support (population) standard deviation.
*/
public class SdFunc extends SAJFunctionWithArgs {

	/**
	 * Evaluate function.
	 * @param env Environment
	 * @param funcToken Token of function
	 */
	public void evalFunction( Evaluator env, Token funcToken ) throws EvalException {

		// Takes a variable number of arguments (numArgs is -1). Array variables contribute every
		// element, and other tokens contribute their own value.
		if (super.checkArgNumber(env, funcToken) ) {
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}

		// get left token, argument.
		Token arg = funcToken.left().left();

		double total = 0.0;
		double squaretotal = 0.0;
		int count = 0;
		while( arg != null ) {

			// Skip nodes of type 2.
			if ( arg.nodeType() == SAJOperator.Comma ) {
				// Nodes of type 2 are skipped while walking the right-linked argument list.
				arg = arg.right();
				continue;
			}

			// For Variable: if array, use all element.
			if ( SAJOperator.isVariableType( arg.nodeType() ) ) {
				// Only local variables are looked up; an unknown name raises error 10.
				MathValue x = env.getVariableTable().lookupLocal(arg.getVarName());

				if ( x == null )
					throw new EvalException( arg, EvalException.errorUndefinedVariable );


				// For array, use values of all elements.
				if ( x.isArrayType() ) {

					MathValue [] obj = x.getExtraObj();
					int len = obj.length;

					for( int i=0; i<len; i++ ) {
						x = obj[i];

						if ( !x.isRealType() )
							throw new EvalException( funcToken, EvalException.errorNoSupportForThisArgument );
						// use double value.
						double temp = x.getDoubleVal();
						total += temp;
						squaretotal += temp * temp;
						++ count;
					}
				}
				// For normal variable.
				else {
					// For a non-array variable, the type and value are read from the token itself,
					// not from the looked-up variable.
					if ( !arg.isRealType() )
						throw new EvalException( funcToken, EvalException.errorNoSupportForThisArgument );
					// use double value.
					double temp = arg.getDoubleVal();
					total += temp;
					squaretotal += temp * temp;
					++ count;
				}
			}
			// For normal value.
			else{
				if ( !arg.isRealType() )
					throw new EvalException( funcToken, EvalException.errorNoSupportForThisArgument );
				// use double value.
				double temp = arg.getDoubleVal();
				total += temp;
				squaretotal += temp * temp;
				++ count;
			}

			arg = arg.right();

		}

		// For population standard deviation.
		total /= (double)count;
		// If every node is skipped, count is 0 and the division gives NaN instead of raising an
		// error.
		squaretotal /= (double)count;

		// This is population deviation, E[x²]-mean². For example, 2 and 4 give sqrt(10-9) = 1.
		squaretotal = Math.sqrt( Math.max( 0.0, squaretotal - total*total ) );
		funcToken.setRealAndDouble(squaretotal);
	}

	/**
	 * Number of parameter requirement.
	 * @return The number of parameters. Zero if no parameter is required.
	 */
	public int numArgs() {

		return -1;
	}

}
