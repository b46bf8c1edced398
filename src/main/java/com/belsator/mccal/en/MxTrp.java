/*
 * Registers a transpose function that takes one argument. A wrong argument count raises
 * errorFuncArgs; otherwise evaluation always raises errorNoSupportInLite.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

public class MxTrp extends SAJFunctionWithArgs {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {

    if (checkArgNumber(env, funcToken)) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }

    // Transpose is not supported.
    throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
  }

  @Override
  public int numArgs() {
    return 1;
  }

}
