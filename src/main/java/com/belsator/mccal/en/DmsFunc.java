/*
 * Formats a number as a degrees-minutes-seconds string and stores that string in the function
 * token. The argument is optional; when none is given, the last answer from Evaluator is formatted
 * instead. Real values are formatted directly. For complex values, the real and imaginary parts
 * are formatted separately and then joined with i. Any MathException from the formatting, and any
 * non-numeric value, becomes errorUnsupportedCombination.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

public class DmsFunc extends SAJFunctionWithArgs
{
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException
	{		
		if (checkArgNumber(env, funcToken))
			throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token	arg = funcToken.left();

		if (arg != null)
			arg = arg.left();

		MathValue	argNumber;

		// An empty argument list means Evaluator.lastAnswer() supplies the value.
		if (arg == null)
			argNumber = Evaluator.lastAnswer();
		else
		{
			// A token linked to the right of the first argument means more than one argument was
			// given, which is an error.
			if (arg.right() != null)
				throw new EvalException(funcToken, EvalException.errorFuncArgs);
			
			argNumber = new MathValue();
			argNumber.setNumber(arg);
		}
		
		if (argNumber.isRealType())
		{
			String ans;
			
			try
			{
				ans = argNumber.toDMSString();
			}
			catch (MathException me)
			{
				throw new EvalException(funcToken, EvalException.errorUnsupportedCombination);
			}

			funcToken.setStringObj(ans);		
		}
		else if (argNumber.isComplexType())
		{
			String ans;
			
			try
			{
				String re = argNumber.toDMSString();
				String im = argNumber.getImaginaryNumber().toDMSString();
				
				// Only the separator differs: " + " for a non-negative imaginary part, a single
				// space otherwise.
				if (argNumber.getImaginaryNumber().isNegative())
					ans = re + " " + im + "i";
				else
					ans = re + " + " + im + "i";
			}
			catch (MathException me)
			{
				throw new EvalException(funcToken, EvalException.errorUnsupportedCombination);
			}

			funcToken.setStringObj(ans);		
		}
		else
		{
			// 数値でない場合はエラー
			throw new EvalException(funcToken, EvalException.errorUnsupportedCombination);
		}
	}

	@Override
	public int	numArgs()
	{
		// -1 marks the argument as optional, which matches the lastAnswer fallback in
		// evalFunction.
		return -1;	// Option
	}
}
