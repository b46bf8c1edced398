/*
 * Closes a FOR block: when execution reaches it, control is handed to the paired controller's
 * procForSpecial, which returns the next line, while this object's own procForSpecial just answers
 * -1. It opens nothing, pairs only with a ControllerForLoop, and reports itself breakable.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

import java.util.Stack;

public class ContNext extends ControllerBase {
	public ContNext(Token controlToken) throws EvalException {
	}

	@Override
	public int initialize(Token controlToken, Evaluator environment)
			throws EvalException {
		// Resumes on the line after the stored next-line value.
		return getNextLineNumber() + 1;
	}

	@Override
	public boolean checkCondition(Evaluator environment) throws EvalException {
		return true;
	}

	@Override
	public int procForThis(Evaluator environment, Stack<ControllerBase> _controlStack)
			throws EvalException {
		// setPaired must run before this; with no pair, getPaired() is null and the call fails.
		return getPaired().procForSpecial(environment, _controlStack);
	}

	@Override
	public int procForSpecial(Evaluator environment,
			Stack<ControllerBase> _controlStack) throws EvalException {
		return -1; // special value handled by the caller
	}

	@Override
	public boolean isMatchingToken(Token controlToken) {
		return controlToken.nodeType() == SAJOperator.Word_For;
	}

	@Override
	public boolean isBreakable() {
		return true;
	}

	@Override
	public boolean isMatchingController(ControllerBase endControl) {
		return endControl instanceof ControllerForLoop;
	}

	@Override
	public String toString() {
		return "Next " + _lineNumber + " " + _nextLine;
	}

	@Override
	public boolean isOpeningControl() {
		// opening is done by For
		return false;
	}

	@Override
	public boolean isClosingControl() {
		// to be popped is done by For
		return true;
	}

}
