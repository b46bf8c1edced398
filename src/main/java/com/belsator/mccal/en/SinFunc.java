/*
 * Computes the sine of one real argument in the angle mode read from Define's singleton, and
 * writes the result into the function token. In degree and grad modes, integer angles whose sine
 * is 0, ±1 or, for degrees, ±0.5 get exact values; all other angles go through Math.sin. Complex
 * and other argument types raise an EvalException.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;

/**
 Find sine.
*/

public class SinFunc extends SAJFunctionWithArgs {

    /**
	 * Evaluate sine.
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
			// Degree mode
			if ( Define.getInstance()._modeAngle == 0 ) {
				if ( arg.isIntegerType() ) {
					// Java's % keeps the sign of the dividend, so both positive and negative
					// remainders are listed. For example, 390 gives 30 and the result is 0.5,
					// while -390 gives -30 and the result is -0.5.
					int angleint = (int)( arg.getLongVal() % 360L );

					// Exact value.
					if ( angleint == 30 || angleint == 150 || angleint == -210 || angleint == -330 ) {
						funcToken.setDouble( 0.5 );
					}
					else if ( angleint == 90 || angleint == -270 )  {
						// An exact integer is stored here, because Math.sin of a converted angle
						// would give a rounded double instead.
						funcToken.setLong( 1 );
					}
					else if ( angleint == 270 || angleint == -90 ) {
						funcToken.setLong( -1 );
					}
					else if ( angleint == 0 || angleint == 180 || angleint == -180 ) {
						// Math.sin(Math.toRadians(180)) gives a tiny nonzero number, so this
						// branch returns exactly 0.
						funcToken.setLong( 0 );
					}
					else if ( angleint == 210 || angleint == 330 || angleint == -30 || angleint == -150 ) {
						funcToken.setDouble( -0.5 );
					}
					else {
						funcToken.setDouble( Math.sin( (Math.toRadians( arg.getDoubleVal() ) ) ) );
					}
				}
				else {
					funcToken.setDouble( Math.sin( Math.toRadians( arg.getDoubleVal() ) ) );
				}
			}
			// Radian mode
			else if ( Define.getInstance()._modeAngle == 1 ) {
				funcToken.setDouble( Math.sin( arg.getDoubleVal() ) );
			}
			// Grad mode
			else {
				if ( arg.isIntegerType() ) {
					// A full turn is 400 grads, so 500 gives 100 and the result is 1, while -100
					// gives -1.
					int angleint = (int)( arg.getLongVal() % 400L );
					// Exact value.
					if ( angleint == 100 || angleint == -300 ) {
						funcToken.setLong( 1 );
					}
					else if ( angleint == 300 || angleint == -100 ) {
						funcToken.setLong( -1 );
					}
					else if ( angleint == 0 || angleint == 200 || angleint == -200 ) {
						funcToken.setLong( 0 );
					}
					else {
						// Grads convert to radians by multiplying by π/200; for example, 50 grads
						// becomes π/4.
						funcToken.setDouble( Math.sin( (arg.getDoubleVal() * Math.PI)/200.0 ) );
					}
				}
				else {
					funcToken.setDouble( Math.sin( (arg.getDoubleVal() * Math.PI)/200.0 ) );
				}
			}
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
