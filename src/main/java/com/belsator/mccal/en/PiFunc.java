/*
 * Evaluates to the constant pi as a real double, takes no arguments, and prints its name as the
 * Greek letter pi.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class PiFunc extends SAJFunctionNone {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    if (checkArgNumber(env, funcToken)) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }
    funcToken.setRealAndDouble(Math.PI);
  }

  @Override
  public int numArgs() {
    return 0;
  }

  @Override
  public String toString() {
    return "\u03C0";
  }

}
