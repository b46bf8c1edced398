/*
 * Handles a CONTINUE statement. The constructor records which loop kind it names, and
 * isMatchingExpression uses that kind to accept the matching loop-closing line. procForThis
 * unwinds the control stack to the nearest breakable controller and jumps to that controller's
 * pair. CONTINUE is neither opening nor closing, and it is never breakable, so it is never a stop
 * point for that search.
 */
package com.belsator.mccal.progController;

import android.util.Log;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;

import java.util.Stack;

public class ControllerContinue extends ControllerBase {
	public static final int Type_Simple = 1;
	public static final int Type_For = 2;
	public static final int Type_Do = 3;
	public static final int Type_While = 4;
	private int continueType;

	/**
	 * With nothing after CONTINUE the type is simple; 109, 113 and 114 are the tokens
	 * ControllerBase builds FOR and DO controllers from, and any other token is a syntax error.
	 */
	public ControllerContinue(Token controlToken) throws EvalException {
		int type;
		Token ptr = controlToken.right();
		if (ptr == null) {
			continueType = Type_Simple;
		} else {
			type = ptr.nodeType();
			if (type == 109) {
				continueType = Type_For;
			} else if (type == 113) {
				continueType = Type_Do;
			} else if (type == 114) {
				continueType = Type_While;
			} else {
				throw new EvalException(ptr, EvalException.errorInSyntax);
			}
		}
	}

	@Override
	public int initialize(Token controlToken, Evaluator environment)
			throws EvalException {
		Log.d("Continue","initialize ");
		return getNextLineNumber() + 1;
	}
	
	@Override
	public boolean checkCondition(Evaluator environment) throws EvalException {
		return true;
	}

	@Override
	public int procForThis(Evaluator environment, Stack<ControllerBase> _controlStack)
			throws EvalException {
		ControllerBase cont;
		/*
		 * do not pop stack top, but return to the head of targe loop. 
		 * Also, it is not necessary to check continueType.
		 */
		while (true) {
			// The stack must hold a breakable controller; otherwise it empties and peek throws
			// EmptyStackException.
			cont = _controlStack.peek();
			if (cont.isBreakable()) {
				break;
			}
			// pop and continue looping
			_controlStack.pop();
		}
		// The breakable controller stays on the stack; for an open DO its pair is the LOOP
		// controller, so execution jumps to the LOOP line.
		return cont.getPaired().getLineNumber();
	}

	@Override
	public int procForSpecial(Evaluator environment,
			Stack<ControllerBase> _controlStack) throws EvalException {
		throw new EvalException(EvalException.errorInSyntax);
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
	public boolean isMatchingExpression(SAJExpression exp)
			throws EvalException {
		Token tok = exp.getRootNode();
		if (tok.isControlToken()) {
			int type = tok.nodeType();
			if (continueType == Type_Simple) {
				// A plain CONTINUE accepts any of the closing kinds 112, 116 and 119; each typed
				// form accepts just one of them.
				return ( (type == 112) || (type == 116) || (type == 119));
			}
			if (continueType == Type_For) {
				return (type == 112);
			}

			if (continueType == Type_Do) {
				return (type == 116);
			}

			if (continueType == Type_While) {
				return (type == 119);
			}
		}
		return false;
	}

	@Override
	public boolean isBreakable() {
		return false; /* means that this controller is continuable */
	}

	@Override
	public String toString() {
		return "Continue " + _lineNumber + " " + _nextLine;
	}

	@Override
	public boolean isOpeningControl() {
		return false;
	}

	@Override
	public boolean isClosingControl() {
		return false;
	}
	
}
