/*
 * Handles If <condition> Then lines. The constructor requires exactly that token shape.
 * checkCondition evaluates the condition and hands the result to the paired controller as its
 * no-exec flag. initialize uses the same result to jump either into the body or to the paired
 * EndIf, ElseIf or Else controller's line.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

import java.util.Stack;

public class ControllerIf extends ControllerBase
{

	/**
	 * Holds the result of the most recent checkCondition call.
	 */
	protected boolean _conditionOnceMet;	
	
	protected Token _condition;
	
	public ControllerIf(Token controllerToken) throws EvalException
	{
		Token next = controllerToken;
		if (controllerToken==null || controllerToken.right() == null)
			throwException(controllerToken);
		if (next.nodeType() == SAJOperator.Word_If)
		{
			next = next.right();
			_condition = next;
		}
		else throwException(controllerToken);
		
		next = next.right();
		if (next == null ||
			next.nodeType() != SAJOperator.Word_Then)
			throwException(controllerToken);
		
		// Any token after Then is rejected with error code 50 at that token.
		if (next.right() != null)
			throwException(50,next.right());		
	}

	public int initialize(Token controlToken, Evaluator evaluator) throws  EvalException 
	{
		// On false, the jump lands on the paired controller's own line, not past it, so that
		// controller runs next.
		return checkCondition(evaluator) ? getLineNumber() + 1 : getPaired().getLineNumber();
	}
	
	public boolean checkCondition(Evaluator evaluator) throws EvalException
	{		
		_conditionOnceMet = evaluator.eval(_condition).isLogicalTrue();
		// The flag is overwritten on every evaluation, so the paired controller always sees the
		// latest result.
		getPaired().setNoExecFlag(_conditionOnceMet);	
		return _conditionOnceMet;
	}

	@Override
	public int procForThis(Evaluator evalEnv, Stack<ControllerBase> _controlStack) throws EvalException
	{
		// Skips one past the line recorded by getNextLineNumber.
		return getNextLineNumber() + 1;
	}
	@Override
	public int procForSpecial(Evaluator evalEnv, Stack<ControllerBase> _controlStack) throws EvalException
	{
		throw new EvalException( EvalException.errorInSyntax);
	}

	@Override
	public boolean isMatchingToken(Token controlToken)
	{
		int tokenType = controlToken.nodeType();
		// Accepts node types 108, 107 and 106 as the tokens that can follow this If.
		return tokenType == 108 ||
			   tokenType == 107 ||
			   tokenType == 106;
	}

	@Override
	public boolean isMatchingController(ControllerBase endControl) {
		return endControl instanceof ControllerEndIf ||
				endControl instanceof ControllerElseIf ||
				endControl instanceof ControllerElse;
				
	}

	@Override
	public boolean isBreakable() {
		return false;
	}

	@Override
	public String toString() {
		return "If " + _lineNumber +
				" nextline= " + _nextLine;
	}

	@Override
	public boolean isOpeningControl() {
		return true;
	}

	@Override
	public boolean isClosingControl() {
		return false;
	}

}
