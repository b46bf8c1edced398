/*
 * Handles ELSE, which both closes the preceding branch and opens the block that END IF ends. An
 * earlier ELSEIF whose condition held sets the no-exec flag through setNoExecFlag. initialize then
 * jumps straight to the paired controller's line; otherwise the ELSE body runs.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

import java.util.Stack;

public class ControllerElse extends ControllerBase {
	protected boolean _doNotExecute = false;

	public ControllerElse(Token controllerToken) throws EvalException {
	}

	@Override
	public int initialize(Token controlToken, Evaluator environment)
			throws EvalException {
		// A previous branch already ran, so the body is skipped.
		if (_doNotExecute) {
			return getPaired().getLineNumber();
		}
		// With the flag clear checkCondition is true, so this yields the next line.
		return checkCondition(environment) ? 
				getLineNumber() + 1 : getPaired().getLineNumber();
	}
	
	@Override
	public boolean checkCondition(Evaluator environment) throws EvalException {
		return !_doNotExecute;
	}

	@Override
	public int procForThis(Evaluator environment, Stack<ControllerBase> _controlStack)
			throws EvalException {
		ControllerBase cont;
		//  do not check next line
		cont = _controlStack.pop();
		// The popped opener, such as an ELSEIF, must accept an ELSE as its closer, or a syntax
		// error is raised.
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
	public boolean isMatchingToken(Token controlToken) {
		return (controlToken.nodeType() == SAJOperator.Word_End);
	}

	@Override
	public boolean isBreakable() {
		return false;
	}

	@Override
	public boolean isMatchingController(ControllerBase endControl) {
		return endControl instanceof ControllerEndIf;
	}

	@Override
	public String toString() {
		return "Else " + _lineNumber + " nextline= " + _nextLine;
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
