/*
 * Computes the permutation count nPr = n(n-1)...(n-r+1) for two integer arguments. The product is
 * kept exact in a BigInteger and returned as a long when it fits, otherwise as a double.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

import java.math.BigInteger;

public class PermFunc extends CombiFunc {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    if (checkArgNumber(env, funcToken)) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }
    Token arg1 = funcToken.left().left();
    // The second argument is reached two right links past the first.
    Token arg2 = arg1.right().right();
    if (!arg1.isRealType() || !arg2.isRealType()) {
      throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
    } else if (!arg1.isIntegerType() || !arg2.isIntegerType()) {
      throw new EvalException(funcToken, EvalException.errorNotInteger);
    } else {
      if (arg2.isZero()) {
        funcToken.setLong(1L);
      } else {
        long value1 = arg1.getLongVal();
        long value2 = arg2.getLongVal();
        BigInteger retVal = BigInteger.ONE;
        // Multiplies r descending factors: 5P2 = 5*4 = 20. A negative r runs no loop and gives 1.
        for (long i = 1; i <= value2; i++) {
          retVal = retVal.multiply(BigInteger.valueOf(value1 - i + 1));
        }
        long retlong = retVal.longValue();
        // The round trip through longValue detects overflow, since longValue keeps only the low 64
        // bits.
        if (retVal.equals(BigInteger.valueOf(retlong))) {
          funcToken.setLong(retlong);
        } else {
          double retdouble = retVal.doubleValue();
          funcToken.setDouble(retdouble);
        }
      }
    }
  }

  @Override
  public String toString() {
    return "P";
  }
}
