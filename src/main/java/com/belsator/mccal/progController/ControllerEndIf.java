/*
 * Closes an IF chain: procForThis pops the open branch controller and checks that it accepts an
 * END IF, then execution continues on the next line. It opens no block, so it matches no tokens or
 * controllers, and it has no condition of its own.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

import java.util.Stack;

public class ControllerEndIf extends ControllerBase {

	public ControllerEndIf(Token controllerToken) throws EvalException {
	}

	@Override
	public int initialize(Token controlToken, Evaluator environment)
			throws EvalException {
		return getLineNumber() + 1;
	}

	@Override
	public boolean checkCondition(Evaluator environment) throws EvalException {
		return false;
	}

	@Override
	public int procForThis(Evaluator environment, Stack<ControllerBase> _controlStack)
			throws EvalException {
		ControllerBase cont;
		//	do not check next line
		cont = _controlStack.pop();
		// An opener that rejects END IF, such as a DO that accepts only LOOP, leaves the block
		// mismatched and raises a syntax error.
		if (!cont.isMatchingController(this)) {
			throw new EvalException(EvalException.errorInSyntax);
		}
		return getLineNumber() + 1;
	}

	@Override
	public int procForSpecial(Evaluator environment,
			Stack<ControllerBase> _controlStack) throws EvalException {
		// END IF has no alternate path, so reaching here is a syntax error.
		throw new EvalException(EvalException.errorInSyntax);
	}

	@Override
	public boolean isMatchingToken(Token controlToken) {
		return false;
	}

	@Override
	public boolean isBreakable() {
		return false;
	}

	@Override
	public boolean isMatchingController(ControllerBase endControl) {
		return false;
	}

	@Override
	public String toString() {
		return "End " + _lineNumber + " " + _nextLine;
	}

	@Override
	public boolean isOpeningControl() {
		return false;
	}

	@Override
	public boolean isClosingControl() {
		return true;
	}
}
