/*
 * Base for calculator functions: each subclass evaluates, measures and draws its call token, while
 * this class checks the arguments. A call token's left child is the argument-list token, whose
 * left child starts a right-linked chain of arguments and separators. numArgs drives the count
 * check, and setStr supplies the name that toString returns.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

public abstract class SAJFunction {
	String name;

	/**
	 * The shown subclasses throw when this returns true, except RepeatFunc, which throws when it
	 * returns false.
	 */
	public boolean checkArgNumber(Evaluator env, Token funcToken) throws EvalException {
		return checkArgNumberByCounting(funcToken);
	}

	/**
	 * Checks the argument count against numArgs() (negative means variable)
	 * and returns whether any argument has node type 93.
	 */
	public boolean  checkArgNumberByCounting(Token funcToken) throws EvalException {

		Token argOpenPar = funcToken.left();
		boolean returnflag = false;

		// Fixed arity: separators are skipped when counting, so a chain of a, separator, b gives i
		// = 2.
		if (numArgs() > 0) {

			if (argOpenPar == null) {
				throw new EvalException(funcToken, EvalException.errorFuncArgs);
			}

			Token ptr = argOpenPar.left();
			int i = 0;
			while (ptr != null) {
				if (ptr.nodeType() != SAJOperator.Comma) {
					i++;
                    if (ptr.nodeType() == SAJOperator.OpenCurlyResult) returnflag = true ;
                }
				ptr = ptr.right();
			}
			if (i != numArgs()) {
				throw new EvalException(funcToken, EvalException.errorFuncArgs);
			}

        } else if (numArgs() < 0) {
			// Variable arity: any count is accepted, but the argument-list token must exist.
			if (argOpenPar == null) {
				throw new EvalException(funcToken, EvalException.errorFuncArgs);
			}
			Token ptr = argOpenPar.left();
			while (ptr != null) {
				if (ptr.nodeType() != SAJOperator.Comma) {
                    if (ptr.nodeType() == SAJOperator.OpenCurlyResult) returnflag = true ;
                }
				ptr = ptr.right();
			}
		} else {
			// No arguments: an argument-list token without a child is allowed, but one with a
			// child is not.
			if ((argOpenPar != null) && (argOpenPar.left() != null)) {
				throw new EvalException(funcToken, EvalException.errorFuncArgs);
			}
			returnflag = false;
		}
		return returnflag;

	}

	/**
	 * Counts arguments the same way without checking them, and gives 0 when there is no
	 * argument-list token.
	 */
	public int countArgNumber(Evaluator env, Token funcToken) {
		Token argOpenPar = funcToken.left();
		int i = 0;
		if (argOpenPar != null) {
			Token ptr = argOpenPar.left();
			while (ptr != null) {
				if (ptr.nodeType() != SAJOperator.Comma) {
					i++;
				}
				ptr = ptr.right();
			}
		}
		return i;
	}

	public abstract void evalFunction(Evaluator env, Token funcToken) throws EvalException;

	public abstract int numArgs();

	public abstract void onMeasureFunc(Token tn, int level) throws EvalException;

	public abstract void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException;

	public void setStr(String name) {
		this.name = name;
	}

	/**
	 * Returns null until setStr has been called.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns the drawing level of the argOrder-th argument, capped at 6.
	 */
	public int levelAt(int argOrder, int baselevel) {
		if (baselevel >= 7)
			baselevel = 6;
		return baselevel;
	}

    public boolean isUserDefined(){return false ;}
}
