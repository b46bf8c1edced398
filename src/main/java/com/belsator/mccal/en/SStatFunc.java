package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.ArrayHelper;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

/**
Class to Support Simple Statistics calculation.
*/
public class SStatFunc extends SAJFunctionWithArgs {

	/**
	 * Evaluate function.
	 * @param env Environment
	 * @param funcToken Token of function
	 */
	public void evalFunction( Evaluator env, Token funcToken ) throws EvalException {

		// In this class a true result from checkArgNumber is treated as an argument-count error;
		// SigmaFunc uses the opposite sense.
		if (super.checkArgNumber(env, funcToken)) {
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}

		// get left token, argument.
		Token arg = funcToken.left().left();

		// Only allow array.
		if ( !arg.isArrayType() )
			throw new EvalException(arg, EvalException.errorNoSupportForThisArgument );

		int [] originalSizes = arg.getArrayIndexes();

		// Each axis longer than 1 grows by 3 extra slots for total, mean and population deviation.
		// For example, a 4x2 matrix becomes 7x5.
		int [] sizes = new int[4];
		int dim = arg.getArrayDimension();

		// currently, maximum dimension is 2.
		if ( dim > 2 || dim == 0 ) {
			// Only vectors and 2-D matrices are accepted. originalSizes[1] is read below even for
			// vectors, so the index array must have at least two entries.
			throw new EvalException(arg, EvalException.errorNoSupportForThisArgument );
		}

		// For row part.
		if ( originalSizes[0] > 1 )
			sizes[0] = originalSizes[0] + 3;
		else
			sizes[0] = originalSizes[0];

		// For column part
		if ( originalSizes[1] > 1 )
			sizes[1] = originalSizes[1] + 3;
		else
			sizes[1] = originalSizes[1];

		// For depth part
		sizes[2] = 0;


		// A single element is not accepted.
		if ( sizes[0] <= 1 && sizes[1] == 1 ) {
			// An axis of length 1 gets no extra slots, so a single element has nowhere to put
			// statistics.
			throw new EvalException(arg, EvalException.errorNoSupportForThisArgument );
		}

		// Access Array helper.
		ArrayHelper helper = new ArrayHelper( arg );

		ArrayHelper result = new ArrayHelper( sizes );

		// The sum stays exact as a long while every input is an integer; the squares are kept in
		// double to avoid long overflow.
		MathValue total = new MathValue(); // use long everywhere
		total.setRealAndLong( 0 );
		double powerTotal = 0.0; // But power total requires double.

		MathValue count = new MathValue();

		try {
			// Statistics for vector.
			if ( dim == 1 ) {

				for( int i=0; i<originalSizes[0]; i++ ) {

					MathValue ptr = helper.getElementAt(i);

					// Only allow real value.
					if ( !ptr.isRealType() )
						throw new EvalException( EvalException.errorValueInEval );

					// Set the first part.
					result.getElementAt(i).setNumber( helper.getElementAt(i) );

					// Unfortunately use double here.
					double temp = ptr.getDoubleVal();

					// Add values
					total.add( ptr );
					powerTotal += temp * temp;
				}

				// Set Some values.
				if ( originalSizes[0] < sizes[0] ) {

					// Total, then average value
					result.getElementAt(originalSizes[0]).setNumber( total );

					// Statistics slots follow the data: total at index n, mean at n+1 and
					// deviation at n+2. For example, {1,2,3} gives 6, 2 and sqrt(14/3-4), about
					// 0.816.
					count.setRealAndLong( originalSizes[0] );
					// divide turns total into the mean in place, which is why the total is stored
					// before this call.
					total.divide( count );

					result.getElementAt(originalSizes[0]+1).setNumber( total );

					// Standard deviation
					double temp = total.getDoubleVal();
					// population deviation, divide by N.
					powerTotal = (powerTotal / count.getDoubleVal()) - (temp*temp);
					// Population variance is E[x²]-mean². Rounding can make it slightly negative,
					// which counts as 0.
					result.getElementAt(originalSizes[0]+2).setRealAndDouble( Math.sqrt(Math.max(0.0, powerTotal)) );
				}

			}
			// Calculation for matrix.
			else if ( dim == 2 ) {

				// For average.
				count.setRealAndLong( originalSizes[0] );

				// Grand total
				MathValue grandTotal = new MathValue();
				// The grand sums run across all cells for the corner statistics and are filled
				// during the column pass.
				grandTotal.setRealAndLong( 0 );

				// for Standard deviation.
				double grandPowerTotal = 0.0; // It becomes huge for long.

				// Calculate each column.
				for( int j=0; j<originalSizes[1]; j++ ) {

					// total and powerTotal are shared across columns and must be reset for every
					// column.
					total.setRealAndLong( 0 );
					powerTotal = 0.0;

					for( int i=0; i<originalSizes[0]; i++ ) {

						MathValue ptr = helper.getElementAt(i,j);

						if ( !ptr.isRealType() )
							throw new EvalException( EvalException.errorValueInEval );

						// Set the first part.
						result.getElementAt(i,j).setNumber( helper.getElementAt(i,j) );

						// Unfortunately use double here.
						double temp = ptr.getDoubleVal();

						// Add values
						total.add( ptr );
						grandTotal.add( ptr );
						powerTotal += temp * temp;
						grandPowerTotal += temp * temp;
					}

					// Set Some values.
					if ( originalSizes[0] < sizes[0] ) {
						result.getElementAt(originalSizes[0],j).setNumber( total );

						// Average value
						count.setRealAndLong( originalSizes[0] );
						total.divide( count );

						result.getElementAt(originalSizes[0]+1,j).setNumber( total );

						// Standard deviation
						double temp = total.getDoubleVal();
						// population deviation, divide by N.
						powerTotal = (powerTotal / count.getDoubleVal() ) - (temp*temp);
						result.getElementAt(originalSizes[0]+2,j).setRealAndDouble( Math.sqrt(Math.max(0.0, powerTotal)) );
					}
				}

				// Calculate each row.
				count.setRealAndLong( originalSizes[1] );
				// Row statistics are written only when the column axis was enlarged. The count is
				// set to the number of columns before the loop because the column pass changed it.
				if ( originalSizes[1] < sizes[1] ) {

					for( int i=0; i<originalSizes[0]; i++ ) {
						total.setRealAndLong( 0 );
						powerTotal = 0.0;

						for( int j=0; j<originalSizes[1]; j++ ) {

							MathValue ptr = helper.getElementAt(i,j);

							if ( !ptr.isRealType() )
								throw new EvalException( EvalException.errorValueInEval );

							// Unfortunately use double here.
							double temp = ptr.getDoubleVal();

							// Add values
							total.add( ptr );
							powerTotal += temp * temp;

						}

						// Total, then average value
						result.getElementAt(i,originalSizes[1]).setNumber( total );
						total.divide( count );
						result.getElementAt(i,originalSizes[1]+1).setNumber( total );

						// Standard deviation
						double temp = total.getDoubleVal();
						// population deviation, divide by N.
						powerTotal = (powerTotal / count.getDoubleVal()) - (temp*temp);
						result.getElementAt(i,originalSizes[1]+2).setRealAndDouble( Math.sqrt(Math.max(0.0, powerTotal)) );
					}
				}

				// Calculate grand total average, and deviation.
				if ( originalSizes[0] < sizes[0] && originalSizes[1] < sizes[1] ) {

					// Grand total, then grand average value
					result.getElementAt(originalSizes[0],originalSizes[1]).setNumber( grandTotal );

					// The grand count is rows times columns; this int product could overflow for
					// very large matrices.
					count.setRealAndLong( originalSizes[0] * originalSizes[1] );
					grandTotal.divide( count );

					result.getElementAt(originalSizes[0]+1,originalSizes[1]+1).setNumber( grandTotal );

					// Standard deviation
					double temp = grandTotal.getDoubleVal();

					// population deviation, divide by N.
					grandPowerTotal = (grandPowerTotal / count.getDoubleVal()) - (temp*temp);
					result.getElementAt(originalSizes[0]+2,originalSizes[1]+2).setRealAndDouble( Math.sqrt(Math.max(0.0, grandPowerTotal)) );
				}
			}
			// 3 dimension not supported.
			else {
				throw new EvalException(funcToken, EvalException.errorMatrixDimension );
			}

		}
		catch ( MathException me ) {
			// Any MathException from add or divide is reported as the same error as a bad argument
			// type.
			throw new EvalException(arg, EvalException.errorNoSupportForThisArgument );
		}

		// swap number.
		funcToken.swapNumber( result.obtainNumber() );

	}

	/**
	 * Number of parameter requirement.
	 * @return The number of parameters. Zero if no parameter is required.
	 */
	public int numArgs() {
		return 1;
	}

}
