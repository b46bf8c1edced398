/*
 * Returns the sizes of its argument as a three-element array. An array argument yields its first
 * three dimension sizes, while a real number, string or command-control token yields 1, 0, 0.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

/** 引数が行列mのとき Mxsize(m) で m のサイズを表す長さ3次元の行列をつくる */
public class MxSizes extends SAJFunctionWithArgs {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    if (checkArgNumber(env, funcToken)) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }
    Token arg = funcToken.left().left();
    // Sizes 3, 0, 0 make the result a one-dimensional array of three elements.
    int[] sizeIndex = {3, 0, 0};
    try {
      funcToken.setUpAsArrayType(sizeIndex);
    } catch (MathException e) {
      throw new EvalException(funcToken, env.hashCode());
    }
    MathValue[] nar = funcToken.getArrayObj();
    // nar.length means sizeIndex[0]

    if (arg.isArrayType()) {
      int[] arraySizes = arg.getArrayIndexes();
      // Copies the first three entries of the argument's index array, in order.
      for (int i = 0; i < 3; i++) {
        nar[i].setRealAndLong(arraySizes[i]);
      }
    } else if (arg.isRealType() || arg.isCommandControlToken() || arg.isStringType()) {
      nar[0].setRealAndLong(1L);
      nar[1].setRealAndLong(0L);
      nar[2].setRealAndLong(0L);
    } else {
      throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
    }
  }

  @Override
  public int numArgs() {
    return 1;
  }
}
