/*
 * Converts between integers and octal text. A real or complex integer value becomes a string with
 * a leading "0" on each part, and a string argument is parsed as octal into a number on the
 * function token. Non-integer reals raise errorNotInteger, while non-integer complex parts and
 * other argument kinds raise errorNoSupportForThisArgument.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.BaseToken;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

import java.util.Locale;

public class OctFunc extends SAJFunctionWithArgs {

  public static final int RADIX = 8;
  private static final String OctPrefix = "0";

  /**
   * Returns null for non-integers so each caller can raise its own error; 8 gives "010" and -8
   * gives "-010", with the sign placed before the prefix.
   */
  private String toOctalStringFromReal(BaseToken num) {
    StringBuffer sb = new StringBuffer();
    String s;
    if (num.isIntegerType()) {
      long lv = num.getLongVal();
      if (lv >= 0L) {
        sb.append(OctPrefix);
        sb.append(Long.toString(lv, RADIX).toUpperCase(Locale.US));
      } else {
        sb.append('-');
        sb.append(OctPrefix);
        sb.append(Long.toString(-lv, RADIX).toUpperCase(Locale.US));
      }
      s = sb.toString();
    } else {
      s = null;
    }
    return s;
  }

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    if (checkArgNumber(env, funcToken)) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }
    Token arg = funcToken.left().left();

    if (arg.isRealType()) {
      String resultStr = toOctalStringFromReal(arg);
      if (resultStr == null) {
        throw new EvalException(funcToken, EvalException.errorNotInteger);
      } else {
        funcToken.setStringObj(resultStr);
      }
    } else if (arg.isComplexType()) {
      BaseToken second = arg.getImaginaryNumber();
      String str1st = toOctalStringFromReal(arg);
      if (str1st == null) {
        throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
      }
      String str2nd = toOctalStringFromReal(second);
      if (str2nd == null) {
        throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
      }
      String resultStr;
      // A negative imaginary part already carries its minus sign, so only a space is added: 8 and
      // -3 give "010 -03i", while 8 and 3 give "010 +03i".
      if (str2nd.charAt(0) == '-') {
        resultStr = str1st + " " + str2nd + "i";
      } else {
        resultStr = str1st + " +" + str2nd + "i";
      }
      funcToken.setStringObj(resultStr);
    } else {
      if (arg.isStringType()) {
        String str = arg.toString();
        try {
          // A parse failure is reported as errorNumberFormatDecoding.
          funcToken.parseOctalString(str);
        } catch (MathException e) {
          throw new EvalException(funcToken, EvalException.errorNumberFormatDecoding);
        }
      } else {
        throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
      }
    }
  }

  @Override
  public int numArgs() {
    return 1;
  }
}
