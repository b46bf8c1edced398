/*
 * Executes a Return statement. procForThis evaluates the comma-separated values after the keyword
 * into one MathValue list, which it stores on the object for reading through getReturnedValue. It
 * then returns the sentinel RETURN_RETURN_VALUE instead of a line number. A Return with no values
 * stores the evaluator's last answer instead. It takes part in no block matching and is never
 * breakable.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccal.ep.SAJOperator;

import java.util.Stack;

public class ControllerReturn extends ControllerBase
{
	public static final int RETURN_RETURN_VALUE = -5;	
	Token _returnValueExp;
	private MathValue _returnedValue;
	
	public void setReturnedValue(MathValue val)
	{
		_returnedValue = val;
	}
	public MathValue getReturnedValue()
	{
		return _returnedValue;
	}
	
	public ControllerReturn(Token controlToken)
	{
		// The first value token sits right of the keyword, and is null for a bare Return.
		_returnValueExp = controlToken.right();
		_returnedValue = null;
	}
	
	public int initialize(Token controlToken, Evaluator evaluator) throws EvalException 
	{
		return -1;			// no meaning
	}

	@Override
	public boolean checkCondition(Evaluator evaluator) throws EvalException 
	{
		return true;			//no meaning
	}

	@Override
	public int procForThis(Evaluator evaluator, Stack<ControllerBase> _controlStack) throws EvalException
	{
		// return a negative line number indicating its a return line number
		_returnedValue = null;
		Token exp = _returnValueExp;
		while(exp != null)
		{
			// Comma nodes are stepped over: for a chain a, Comma, b, the loop evaluates a, skips
			// the Comma, evaluates b, and ends with a two-entry list.
			if ( exp.nodeType() == SAJOperator.Comma)
				exp = exp.right();
			else
			{
				Token value = evaluator.eval(exp);

				MathValue returnedNumber = new MathValue();
				// The first value becomes the list head, and later values are appended behind it.
				returnedNumber.setNumberAndListShallow(value);
				// The value list builds up on this object and is reset at the start of each run,
				// so a second run of the same Return starts from an empty list.
				if ( _returnedValue == null)
					_returnedValue = returnedNumber;
				else
					_returnedValue.appendNumberAtListEnd(returnedNumber);

				exp = exp.right();
			}
		}

		// With nothing evaluated, the list is filled from Evaluator.lastAnswer() through
		// setNumberListDeepCopy.
		if ( _returnedValue == null)
		{
			_returnedValue = new MathValue();
			_returnedValue.setNumberListDeepCopy(Evaluator.lastAnswer());
		}
		return RETURN_RETURN_VALUE;
	}

	@Override
	public int procForSpecial(Evaluator evaluator, Stack<ControllerBase> _controlStack) throws EvalException 
	{
		throw new EvalException( EvalException.errorInSyntax);
	}

	@Override
	public boolean isMatchingToken(Token nextToken) {
		return false;
	}

	@Override
	public boolean isMatchingController(ControllerBase endLoop) {
		return false;
	}

	@Override
	public boolean isMatchingExpression(SAJExpression exp) throws  EvalException 
	{
		return false;
	}

	@Override
	public boolean isBreakable() {
		return false;
	}

	@Override
	public String toString() {
		return _lineNumber + " " + _nextLine;
	}

	@Override
	public boolean isOpeningControl() {
		return false;
	}

	@Override
	public boolean isClosingControl() {
		return false;
	}

	@Override
	public int miscJobs(Evaluator evalEnv) 
	{
		// Returns a fixed negative value, unlike the 1 returned by ControllerExit.
		return -100000;
	}

}
