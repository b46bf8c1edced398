/*
 * Runs a For <var> = <start> To <end> [Step <step>] loop over an integer control variable. The
 * constructor splits the token chain into the assignment, the end expression and an optional step
 * expression. initialize runs the assignment, computes the step and decides whether to enter the
 * body. procForSpecial adds the step, rechecks the bound, and then either returns to the line
 * after For or pops this controller from the shared stack and leaves. A positive step stops the
 * loop once the variable exceeds the end value, and a negative step stops it once the variable
 * falls below it.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

import java.util.Stack;

public class ControllerForLoop extends ControllerBase {

	/**
	 * Zero marks a step not yet computed: incrementControlVar recalculates when it sees zero, and
	 * calcStepValue throws rather than leave it at zero.
	 */
	long _stepVal;		// to be filled when we calculate step value the first time used
	Token _initialCondition;	// of <Id> = value
	Token _controlVariable;
	Token _endExpression;
	Token _stepExpression;

	public ControllerForLoop(Token controlToken) throws EvalException {
		Token topNode = controlToken;
		Token next = controlToken;
		_stepVal = 0;
		
		// The body runs once, because each path either throws or leaves next null. The expected
		// chain is For, assignment, To, end expression, optionally Step and a step expression, and
		// nothing after that.
		while (next != null) {
			if (next.nodeType() != SAJOperator.Word_For)
				throw new EvalException(topNode, EvalException.errorInSyntax);
			next = next.right();
			if (next == null)
				throw new EvalException(topNode,
						EvalException.errorInSyntax);
			_initialCondition = next;
			
			// The left child of the assignment is taken as is here; initialize checks later that
			// it is a variable.
			_controlVariable = next.left();		// it must be a variable
			
			next = next.right();
			
			if (next == null
					|| next.nodeType() != SAJOperator.Word_To)
				throw new EvalException(topNode,
						EvalException.errorInSyntax);
			// topNode follows the last keyword seen, so syntax errors point at For, To or Step.
			topNode = next;
			next = next.right();
			if (next == null)
				throw new EvalException(topNode,
						EvalException.errorInSyntax);
			_endExpression = next;
			
			next = next.right();
			if (next == null)
				_stepExpression = null;
			else {
				if (next.nodeType() != SAJOperator.Word_Step)
					throw new EvalException(topNode,
							EvalException.errorInSyntax);
				topNode = next;
				next = next.right();
				
				if (next == null)
					throw new EvalException(topNode,
							EvalException.errorInSyntax);
				_stepExpression = next;
				
				next = next.right();

			}

			if (next != null)
				throw new EvalException(next, EvalException.errorInSyntax);
		}
		
	}
	
	/**
	 * Looks the name up in the evaluator's local variable table; yields null when there is no
	 * control variable token.
	 */
	private MathValue getControlVar(Evaluator evalEnv){
		return _controlVariable == null ? null:
			evalEnv.getVariableTable().lookupLocal( _controlVariable.getVarName());
	}
	
	private void incrementControlVar(Evaluator evaluator) throws EvalException {
		// The step is added as stored, so with step 2 a variable holding 3 becomes 5.
		if ( _stepVal == 0)
			calcStepValue(evaluator);
		
		MathValue controlVar = getControlVar(evaluator);
		
		controlVar.add(_stepVal);
	}
	
	/**
	 * Without Step, the start and end values decide the direction, so For i = 5 To 1 gives -1 and
	 * For i = 1 To 5 gives 1. A Step value is used unchanged, and a zero step is rejected.
	 */
	private void calcStepValue( Evaluator evalEnv) throws EvalException{

		long initialValue;
		long endValue;
		if (_stepExpression == null) {
			// then by default step value is 1 if initial value <= end value
			// or -1 if init.val > end value

				// now evaluate 1 or (-1)
			evalEnv.eval(_initialCondition);

			// Both the assignment result and, below, the end value must report real and integer
			// type.
			if (_initialCondition.isRealType() == false
					|| _initialCondition.isIntegerType() == false)
				throw new EvalException(_initialCondition,
						 EvalException.errorNotInteger);
			initialValue = _initialCondition.getLongVal();


			evalEnv.eval(_endExpression);
			if (_endExpression.isRealType() == false
					|| _endExpression.isIntegerType() == false)
				throw new EvalException(_endExpression,
						 EvalException.errorNotInteger);
			endValue = _endExpression.getLongVal();

			if (initialValue <= endValue)
				_stepVal = 1;
			else
				_stepVal = -1;

		} else {
			evalEnv.eval(_stepExpression);
			if (_stepExpression.isRealType() == false
					|| _stepExpression.isIntegerType() == false)
				throw new EvalException(_stepExpression,
						 EvalException.errorNotInteger);
			_stepVal = _stepExpression.getLongVal();

		}
		if (_stepVal == 0)
			throw new EvalException(_initialCondition,
					 EvalException.errorNotInteger);
	}
	@Override
	public int initialize(Token controlToken, Evaluator evaluator)
			throws EvalException {
		// Evaluating the assignment stores the start value in the control variable before the
		// shape checks below.
		evaluator.eval(_initialCondition);

		// The first node must be an assignment with a variable on its left and a value on its
		// right.
		if (_initialCondition.right() == null
				|| _initialCondition.nodeType() != SAJOperator.AssignEvaluable
				|| _initialCondition.left() == null
				|| SAJOperator.isVariableType(_initialCondition.left()
						.nodeType()) == false)
			throw new EvalException(_initialCondition, EvalException.errorInSyntax);
		
		MathValue controlVar = getControlVar(evaluator);
		if ( controlVar == null)
			throw new EvalException(_initialCondition, EvalException.errorInSyntax);
		

		if (controlVar.isIntegerType() == false)
			throw new EvalException(_initialCondition,  EvalException.errorInSyntax);

		// The step is recomputed on every entry through initialize, so a Step expression is
		// evaluated again each time the For line is reached.
		calcStepValue(evaluator);

		boolean startCondition = checkCondition(evaluator);
		// When the start already passes the bound, as in For i = 1 To 0 with step 1, the body is
		// skipped.
		return startCondition ? getLineNumber() + 1 : getNextLineNumber();
	}

	@Override
	public boolean checkCondition(Evaluator evaluator)
			throws  EvalException {
		boolean result = true;
		// get the end value
		Token endToken = evaluator.eval(_endExpression);
		if (endToken == null || endToken.isIntegerType() == false)
			throw new EvalException(endToken,  EvalException.errorInSyntax);
		long endValue = endToken.getLongVal();
		MathValue controlVar = getControlVar(evaluator);
		long varValue = controlVar.getLongVal();

		// The bound is inclusive: with step 1 and end 1, a variable of 1 passes and a variable of
		// 2 fails; with step -1 and end 1, a variable of 0 fails.
		if (_stepVal > 0) {
			if (varValue > endValue)
				result = false;
		} else if (varValue < endValue)
			result = false;
		return result;
	}

	@Override
	public int procForThis(Evaluator evalEnv,
			Stack<ControllerBase> _controlStack) throws EvalException {
		// we know that we are checking the initial condition of for loop
		return getLineNumber() + 1;
	}

	// it is execution of Next 
	// we arrive here from Next token only
	@Override
	public int procForSpecial(Evaluator evalEnv,
			Stack<ControllerBase> _controlStack) throws  EvalException {
		// increment variable according to step value
		incrementControlVar(evalEnv);

		// check conditions

		int nextLine;

		boolean startCondition = checkCondition(evalEnv);

		// On failure this controller is popped before the jump, so the stack no longer holds the
		// finished loop.
		if (startCondition == true) {
			nextLine = getLineNumber() + 1;
		} else {			
			_controlStack.pop();
			nextLine = getNextLineNumber()+1;
		}
		
		return nextLine;

	}

	@Override
	public boolean isMatchingToken(Token nextToken) {
		return nextToken.nodeType() == SAJOperator.Word_Next;
	}

	@Override
	public boolean isMatchingController(ControllerBase endLoop) {
		return (endLoop instanceof ContNext);
	}

	@Override
	public boolean isBreakable() {
		return true;
	}

	@Override
	public String toString() {
		return "For " + _lineNumber +
			" " + _nextLine;
	}

	@Override
	public boolean isOpeningControl() {
		return true;
	}

	@Override
	public boolean isClosingControl() {
		return false;
	}
	/**
	 * The back link is set only when the partner is a closing control; in that case both
	 * controllers then reference each other.
	 */
	@Override
	public void setPaired(ControllerBase paired) {
		_paired = paired;
		if ( paired.isClosingControl())
			paired.setPaired(this);
	}

}
