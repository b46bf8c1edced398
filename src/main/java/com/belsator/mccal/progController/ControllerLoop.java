/*
 * Closes a Do ... Loop block in three forms: a bare Loop, Loop While <cond> and Loop Until <cond>.
 * It pairs with a ControllerDoLoop opener. At the Loop line, procForThis either jumps back to the
 * line after that opener or pops itself from the shared stack and continues after Loop. A bare
 * Loop hands both the test and the jump to the paired controller, through checkCondition and
 * procForSpecial.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

import java.util.Stack;

public class ControllerLoop extends ControllerBase
{
	public static final int TypeSimple = 0;
	public static final int TypeWithWhile = 1;
	public static final int TypeWithUntil = 2;
	 
	Token _condition = null;
	
	Token _sourceToken;
	
	int _typeOfLoop;
	
	/**
	 * When true, procForThis skips any condition and leaves the loop at once.
	 */
	boolean _doNotExecute = false;
	
	public ControllerLoop(Token control) throws  EvalException 
	{
		// simple types:
		// loop
		// loop while <expression> and loop until
		
		 _sourceToken = control;
		 		 
		// With no right token the loop is bare; After While or Until there must be exactly one
		// condition token, with nothing to its right.
		Token next = control.right();
		if ( next == null)
		{
			_typeOfLoop = TypeSimple;
			_condition = null;
		}
		else if (next.nodeType() == SAJOperator.Word_While)		
			_typeOfLoop = TypeWithWhile;
		else if ( next.nodeType() == SAJOperator.Word_Until)
			_typeOfLoop = TypeWithUntil;
		else throw new EvalException(control,
						 EvalException.errorInSyntax);

		// I should have a condition in there now
		if ( next != null)
		{
			if (next.right()==null)
				throw new EvalException(control,  EvalException.errorInSyntax);
			_condition = next.right();
			
			if ( _condition.right() != null)
				throw new EvalException(control,  EvalException.errorInSyntax);
		}
		
	}
	
	
	public boolean isSimpleType()
	{
		return _typeOfLoop == TypeSimple; 
	}
	public boolean isWhileType()
	{
		return _typeOfLoop == TypeWithWhile; 
	}
	public boolean isUntilType()
	{
		return _typeOfLoop == TypeWithUntil; 
	}
	
	
	@Override
	public int initialize(Token controlToken, Evaluator evaluator)
			throws EvalException 
	{
		return getNextLineNumber() + 1;			 // no meaning
	}

	@Override
	public boolean checkCondition(Evaluator evaluator) throws  EvalException 
	{
		boolean conditionMet;

		// A bare Loop has no condition of its own, so the paired controller's test is used.
		if(isSimpleType())
			conditionMet = getPaired().checkCondition(evaluator);
		else
		{
			if ( _condition == null)
				throw new EvalException( _sourceToken, 
						 EvalException.errorInSyntax);
			Token conditionValue = evaluator.eval(_condition);
			conditionMet = conditionValue.isLogicalTrue();			
		}
		
		return conditionMet;
	}

	@Override
	public int procForThis(Evaluator evaluator, Stack<ControllerBase> _controlStack) throws EvalException 
	{
		int nextLine;
		
		if ( _doNotExecute)
		{
			_controlStack.pop();		// remove The LOOP TOKEN ITSELF
			nextLine = getLineNumber() + 1;
		}
		else if (isSimpleType())
		{
			// For a bare Loop the next line, and any stack popping, come from the paired
			// controller's procForSpecial.
			nextLine = getPaired().procForSpecial(evaluator, _controlStack);
		}
		else 
		{
			if (isWhileType())
			{
				// pop and go out of the loop if condition is not met
				boolean conditionMet = checkCondition(evaluator);
				
				// While repeats on true: for Loop While i < 3, i = 2 jumps back, and i = 3 pops
				// and exits.
				if (conditionMet)
				{
					nextLine = getPaired().getLineNumber() + 1;
				}
				else
				{
					_controlStack.pop();		// remove The  LOOP TOKEN ITSELF
					nextLine = getLineNumber() + 1;
				}
			}
			else		// UntilType
			{
				// but if until is condition is met, go out of the loop
				boolean conditionMet = checkCondition(evaluator);
				
				// Until is the reverse: for Loop Until i >= 3, i = 3 pops and exits, and i = 2
				// jumps back to the line after the paired opener.
				if ( conditionMet)
				{
					_controlStack.pop();		// remove The LOOP TOKEN ITSELF
					nextLine = getLineNumber() + 1;
				}
				else
				{
					nextLine = getPaired().getLineNumber() + 1;
				}
			}
		}
		
		return nextLine;
		
	
	}

	@Override
	public int procForSpecial(Evaluator evalEnv,
			Stack<ControllerBase> _controlStack) throws EvalException
	{
		// A closing Loop has no special step, so reaching this method is a syntax error.
		throw new EvalException( EvalException.errorInSyntax);
	}

	@Override
	public boolean isBreakable() {
		return true;
	}

	@Override
	public boolean isMatchingController(ControllerBase endControl) 
	{
		// Only a ControllerDoLoop counts as the partner, and only a Do token as the matching
		// token.
		return endControl instanceof ControllerDoLoop;
	}

	@Override
	public boolean isMatchingToken(Token endLoop) {
		return  endLoop.nodeType() == SAJOperator.Word_Do;
	}

	@Override
	public boolean isOpeningControl() {
		return false;
	}

	@Override
	public boolean isClosingControl() {
		return true;
	}
	
	@Override
	public String toString() {
		return "Loop " + _lineNumber + " "  + _nextLine;
	}


}
