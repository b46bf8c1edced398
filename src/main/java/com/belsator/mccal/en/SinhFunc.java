package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

/**
Calculation of hyperbolic sine.
parameter is given by radian.
*/

public class SinhFunc extends SAJFunctionWithArgs {

     /**
	 * Evaluate sinh.
	 *
	 * @param env Evaluation environment.
	 * @param funcToken Token of function.
	 */
	public void evalFunction( Evaluator env, Token funcToken ) throws EvalException {

 		if (super.checkArgNumber(env, funcToken)) {
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}

		Token arg = funcToken.left().left();

		if ( arg.isRealType() ) {
			// Math.sinh overflows to infinity at about |x| > 710; its argument is in radians
			// whatever the angle mode.
			funcToken.setDouble( Math.sinh( (arg.getDoubleVal() ) ) );
		}
		else if ( arg.isComplexType() ) {
			throw new EvalException(funcToken, EvalException.errorNoSupportInLite );
		}
		else {
			throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument );
		}
	}

	/**
	 * Number of parameter requirement.
	 * @return The number of parameters. Zero if no parameter is required.
	 */
	public int numArgs() {

		return 1;
	}

}
