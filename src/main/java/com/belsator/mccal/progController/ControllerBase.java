package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;

import java.util.Stack;

public abstract class ControllerBase {
	/** The line where next execution continues */
	protected int _nextLine;

	/** The line to which this control resides */
	protected int _lineNumber;

	/** The matching opening or closing paring object */
	protected ControllerBase _paired;

	/** Check whether the passed expression is a valid closing controller for
	 * this object. 
	 * @throws EvalException */
	public boolean isMatchingExpression(SAJExpression exp) throws EvalException {
		return false;
	}
	
	/** get an instance of controller object corresponding to the passed control
	 * root token. */
	public static ControllerBase getControllerInstance(Token tn)
			throws EvalException {
		ControllerBase obj = null;
		int type = tn.nodeType();
		// control tokens occupy the node type range 104..120
		if ( (type < 104) || (type > 120)) {
			// Error code 21 marks a token that is not a usable control statement.
			throw new EvalException(tn, EvalException.errorUnknownToken);
		}

		switch (type) {
		case 104:
			obj = new ControllerIf(tn);
			break;
		case 106:
			obj = new ControllerElse(tn);
			break;
		case 107:
			obj = new ControllerElseIf(tn);
			break;
		case 108:
			obj = new ControllerEndIf(tn);
			break;
		case 109:
			obj = new ControllerForLoop(tn);
			break;
		case 112:
			obj = new ContNext(tn);
			break;
		case 113:
		case 114:
			obj = new ControllerDoLoop(tn);
			break;
		case 116:
		case 119:
			obj = new ControllerLoop(tn);
			break;
		case 117:
			obj = new ControllerExit(tn);
			break;
		case 118:
			obj = new ControllerContinue(tn);
			break;
		case 120:
			obj = new ControllerReturn(tn);
			break;
		default:
			throw new EvalException(tn, EvalException.errorUnknownToken);
		}
		return obj;
	}

	/** Interface to a paired controller object */
	public ControllerBase getPaired() {
		return _paired;
	}

	/** Set a controller as the matching pair to this object */
	public void setPaired(ControllerBase paired) {
		_paired = paired;
	}

	/** Set line number associated to this controller object */
	public void setLineNumber(int lineNumber) {
		_lineNumber = lineNumber;
	}

	public int getLineNumber() {
		return _lineNumber;
	}

	/** Set next line number at which the execution continues */
	public void setNextLineNumber(int ln) {
		_nextLine = ln;
	}

	public int getNextLineNumber() {
		return _nextLine;
	}

	/** do some miscellaneous jobs at the end position of the script, It is used
	 * to check the validity of the script and report errors to the user. */
	public int miscJobs(Evaluator evalEnv) throws EvalException {
		// Default returns 1; subclasses override it to report unclosed or invalid blocks.
		return 1;
	}

	/** The returned int indicates statuses of the controller to determine what
	 * to do in the next step. Return -1 is exceptional case to mean executing
	 * the last line again. */
	public abstract int initialize(Token controlToken, Evaluator environment)
			throws EvalException;

	/** Sth like isMatchingToken, but this is more accurate, while isMatching is
	 * quick but has the possibility not to work intended way. */
	public abstract boolean isMatchingController(ControllerBase endLoop);

	/** Main check part for each control method */
	public abstract boolean checkCondition(Evaluator environment)
			throws EvalException;

	/** Indicate whether the parsed opening corresponding to nextToken. */
	public abstract boolean isMatchingToken(Token nextToken);

	/** Do action if the loop condition is met. Return value is the next line
	 * number. */
	public abstract int procForThis(Evaluator environment,
			Stack<ControllerBase> _controlStack) throws EvalException;

	/** Do action if the loop condition is NOT met. This routine should be
	 * called after pop. Return value is the next line number. Return -1 is
	 * exceptional case to mean executing the last line (endLine) again. */
	public abstract int procForSpecial(Evaluator environment,
			Stack<ControllerBase> _controlStack) throws EvalException;

	/** Returns true if the Controller is crossed by the control of EXIT FOR,
	 * EXIT WHILE, EXIT DO, or CONTINUE */
	public abstract boolean isBreakable();

	/** Set flag to indicate whether this controller's code block should be
	 * executed. True means non-executable block. The difference of the flag
	 * setting makes If Elseif Else controller affect the execution flow. */
	public void setNoExecFlag(boolean flag) {
		// default is false
	}

	/** Indicate whether the class is a block opening control or not. If
	 * computer encounters a opening control, it defers the block to be skipped
	 * as non-executable or not. */
	public abstract boolean isOpeningControl();

	/** Indicate whether the class is a block closing control or not. If
	 * computer encounters a closing control, it handles terminates
	 * downward-controllers. */
	public abstract boolean isClosingControl();

	protected void throwException(Token tk) throws EvalException {
		// Code 27 is the general control-structure error used throughout these controllers.
		throw new EvalException(tk, EvalException.errorInSyntax);
	}

	protected void throwException(int errorCode, Token tk) throws EvalException {
		throw new EvalException(tk, errorCode);
	}
}
