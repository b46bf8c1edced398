/*
 * Handles ELSEIF, closing the previous branch and opening its own. Its condition is evaluated only
 * when no earlier branch ran. The result is passed to the paired controller through setNoExecFlag,
 * so a met condition makes the following ELSEIF or ELSE skip. A skipped ELSEIF forwards the skip
 * flag too, so one true branch shuts the later branches in the chain.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

import java.util.Stack;

public class ControllerElseIf extends ControllerBase {
	protected Token _condition;
	protected boolean _conditionOnceMet;
	protected boolean _doNotExecute = false;

	/**
	 * Requires the shape ELSEIF condition THEN: the condition is the right child and THEN must
	 * follow it, else a syntax error is thrown.
	 */
	public ControllerElseIf(Token controllerToken) throws EvalException {
		Token next = controllerToken;
		if (controllerToken == null || controllerToken.right() == null) {
			throwException(controllerToken);
		}
		if (next.nodeType() == SAJOperator.Word_ElseIf) {
			next = next.right();
			_condition = next;
		} else {
			throwException(controllerToken);
		}
		next = next.right();
		if (next == null || next.nodeType() != SAJOperator.Word_Then) {
			throwException(controllerToken);
		}
	}

	@Override
	public int initialize(Token controlToken, Evaluator environment)
			throws EvalException {
		// An earlier branch already ran, so the condition is not evaluated and the skip is passed
		// on before jumping to the paired line.
		if (_doNotExecute) {
			// do not check condition
			getPaired().setNoExecFlag(true);
			return getPaired().getLineNumber();
		}
		return checkCondition(environment) ? 
				getLineNumber() + 1 : getPaired().getLineNumber();
	}

	@Override
	public boolean checkCondition(Evaluator environment) throws EvalException {
		// Example: for ELSEIF x=2 with x equal to 2 this yields true, flags the paired ELSE as not
		// executable, and initialize goes on into the ELSEIF body.
		Token result = environment.eval(_condition);
		_conditionOnceMet = result.isLogicalTrue();
		// to tell the opening Else object condition is already SUCCEEDED
		getPaired().setNoExecFlag(_conditionOnceMet);
		return _conditionOnceMet;
	}

	@Override
	public int procForThis(Evaluator environment, Stack<ControllerBase> _controlStack)
			throws EvalException {
		ControllerBase cont;
		//  do not check next line
		cont = _controlStack.pop();
		if (!cont.isMatchingController(this)) {
			throw new EvalException(EvalException.errorInSyntax);
		}
		return getLineNumber() + 1;
	}

	@Override
	public int procForSpecial(Evaluator environment,
			Stack<ControllerBase> _controlStack) throws EvalException {
		throw new EvalException(EvalException.errorInSyntax);
	}

	@Override
	public boolean isMatchingToken(Token nextToken) {
		return (nextToken.nodeType() == SAJOperator.Word_End) ||
				(nextToken.nodeType() == SAJOperator.Word_ElseIf) ||
				(nextToken.nodeType() == SAJOperator.Word_Else) ;
	}
	
	@Override
	public boolean isMatchingController(ControllerBase endLoop) {
		return endLoop instanceof ControllerEndIf ||
				endLoop instanceof ControllerElseIf ||
				endLoop instanceof ControllerElse;
	}

	@Override
	public boolean isBreakable() {
		return false;
	}

	@Override
	public String toString() {
		return "ElseIf " + _lineNumber + " " + _nextLine;
	}

	@Override
	public boolean isOpeningControl() {
		return true;
	}

	@Override
	public boolean isClosingControl() {
		return true;
	}
	
	@Override
	public void setNoExecFlag(boolean flag) {
		_doNotExecute = flag;
	}
}
