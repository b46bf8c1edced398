package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

import java.util.Stack;

/**
 * DO with optional WHILE or UNTIL at the head; the condition must be a single token chain with
 * nothing after it.
 */
public class ControllerDoLoop extends ControllerBase {
	/** DO * LOOP loop doing untill LOOP statement is encountered. */
	public static final int TypeSimple = 0;
	/**
	 * DO WHILE * LOOP loop doing whlie condition is true, where condition is
	 * checked at every head of the loop.
	 */
	public static final int TypeWithWhile = 1;
	/**
	 * DO UNTIL * LOOP loop doing whlie condition is false, where condition is
	 * checked at every head of the loop.
	 */
	public static final int TypeWithUntil = 2;

	protected int _typeOfDo = 0;
	/** the root of a sentence for the coondition clause. */
	protected Token _condition;
	/** Token used to report errors at the Controler class */
	protected Token _sourceToken;
	
	public ControllerDoLoop(Token controlToken) throws EvalException {
		Token next;
		_sourceToken = controlToken;
		// A WHILE line is its own head: it opens the same loop as DO WHILE, closed by ENDWHILE.
		next = controlToken.nodeType() == SAJOperator.Word_While ? controlToken : controlToken.right();
		if (next == null) {
			_typeOfDo = TypeSimple;
			_condition = null;
		} else {
			if (next.nodeType() == SAJOperator.Word_While) {
				_typeOfDo = TypeWithWhile;
			} else if (next.nodeType() == SAJOperator.Word_Until) {
				_typeOfDo = TypeWithUntil;
			} else {
				throw new EvalException(controlToken, EvalException.errorInSyntax);
			}
			if (next.right() == null) {
				throw new EvalException(controlToken, EvalException.errorInSyntax);
			}
			_condition = next.right();
			// Extra tokens after the condition are rejected.
			if (_condition.right() != null) {
				throw new EvalException(controlToken, EvalException.errorInSyntax);
			}
		}
	}

	public boolean isSimpleType() {
		return (_typeOfDo == TypeSimple);
	}

	public boolean isWhileType() {
		return (_typeOfDo == TypeWithWhile);
	}

	public boolean isUntilType() {
		return (_typeOfDo == TypeWithUntil);
	}

	@Override
	public int initialize(Token controlToken, Evaluator environment)
			throws EvalException {
		int nextLine = 0;
		ControllerLoop pairedloop = (ControllerLoop) getPaired();
		// A plain DO needs its condition on LOOP, so a plain LOOP is an error; a headed DO needs a
		// plain LOOP.
		if (_typeOfDo == TypeSimple) {
			// check whether DoLoop is correct
			if (pairedloop.isSimpleType()) {
				throw new EvalException(controlToken, EvalException.errorInSyntax);
			}
			nextLine = getLineNumber() + 1;
		} else if (_typeOfDo == TypeWithWhile) {
			// check whether DoLoop is correct
			if (!pairedloop.isSimpleType()) {
				throw new EvalException(controlToken, EvalException.errorInSyntax);
			}
			// check condition
			if (checkCondition(environment)) {
				pairedloop.setNoExecFlag(false);
				nextLine = getLineNumber() + 1;
			} else {
				// Marks the LOOP block non-executable so flow skips to it without running the
				// body.
				pairedloop.setNoExecFlag(true);
				nextLine = pairedloop.getLineNumber();
			}
		} else if (_typeOfDo == TypeWithUntil) {
			// check whether DoLoop is correct
			if (!pairedloop.isSimpleType()) {
				throw new EvalException(controlToken, EvalException.errorInSyntax);
			}
			// check condition
			if (checkCondition(environment)) {
				pairedloop.setNoExecFlag(true);
				nextLine = pairedloop.getLineNumber();
			} else {
				pairedloop.setNoExecFlag(false);
				nextLine = getLineNumber() + 1;
			}
		} else {
			throw new EvalException(controlToken, EvalException.errorInSyntax);
		}
		return nextLine;
	}

	@Override
	public boolean checkCondition(Evaluator environment) throws EvalException {
		boolean conditionMet = false;
		if (_typeOfDo == TypeSimple) {
			conditionMet = true;
		} else {
			// A null evaluation result raises error 13 rather than counting as false.
			Token result = environment.eval(_condition);
			if (result == null)
				throw new EvalException(_sourceToken, EvalException.errorCannotEvaluate);
			conditionMet = result.isLogicalTrue();
		}
		return conditionMet;
	}

	@Override
	public int procForThis(Evaluator environment, Stack<ControllerBase> _controlStack)
			throws EvalException {
		// Called on entry, before this DO is pushed; initialize checks the condition and gives
		// the next line.
		return getLineNumber() + 1;
	}

	@Override
	public int procForSpecial(Evaluator environment,
			Stack<ControllerBase> _controlStack) throws EvalException {
		int nextLine = 0;;
		ControllerLoop pairedLoopObject = (ControllerLoop) getPaired();

		if (_typeOfDo == TypeSimple) {
			// simple DO-LOOP block must require condition
			throw new EvalException(_sourceToken, EvalException.errorInSyntax);
		} else if (_typeOfDo == TypeWithWhile) {
			if (checkCondition(environment)) {
				nextLine = getLineNumber() + 1;
			} else {
				_controlStack.pop();
				nextLine = pairedLoopObject.getLineNumber() + 1;
			}
		} else /* UNTIL type */{
			if (checkCondition(environment)) {
				_controlStack.pop();
				nextLine = pairedLoopObject.getLineNumber() + 1;
			} else {
				nextLine = getLineNumber() + 1;
			}
		}
		return nextLine;
	}

	@Override
	public boolean isBreakable() {
		return true;
	}

	@Override
	public boolean isMatchingController(ControllerBase endControl) {
		return endControl instanceof ControllerLoop;
	}

	@Override
	public boolean isMatchingToken(Token endLoop) {
		return endLoop.nodeType() == SAJOperator.Word_Loop;
	}

	@Override
	public boolean isOpeningControl() {
		return true;
	}

	@Override
	public boolean isClosingControl() {
		return false;
	}

	@Override
	public String toString() {
		return "ControllerDo " + _lineNumber + " " + _nextLine;
	}

	@Override
	public void setPaired(ControllerBase paired) {
		_paired = paired;
		// Pairing is two-way: setting the LOOP here also points it back at this DO.
		paired.setPaired(this);
	}
}
