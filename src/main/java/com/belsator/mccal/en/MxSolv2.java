/*
 * Registers a second solve function that counts its arguments and then always raises
 * errorNoSupportInLite; numArgs returns -1.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class MxSolv2 extends SAJFunctionWithArgs {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    countArgNumber(env, funcToken);
    throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
  }

  @Override
  public int numArgs() {
    return -1;
  }
}
