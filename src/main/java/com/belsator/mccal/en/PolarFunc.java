/*
 * Prints the polar form of a real or complex argument as two lines, "r= " and "θ= ", through the
 * evaluator's IOManager, then returns the argument unchanged as the result. Output uses the shared
 * Define format mode, and the angle unit follows its angle mode.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.cp.IOManager;
import com.belsator.mccal.ep.BaseToken;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;

public class PolarFunc extends SAJFunctionWithArgs {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    IOManager systemIO = env.getIOManager();
    if (checkArgNumber(env, funcToken)) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }

    Define mDefine = Define.getInstance();

    Token arg = funcToken.left().left();

    StringBuilder sb = new StringBuilder(30);

    sb.append("r= ");
    if (arg.isRealType()) {
      sb.append(Define.formattedString(arg, mDefine.MODE_FORMAT));
      systemIO.printText(sb.toString());
      sb.delete(0, sb.length());
      // A real argument is printed as its own r with an angle of 0.
      sb.append("\u03B8= 0");
      systemIO.printText(sb.toString());
    } else if (arg.isComplexType()) {
      BaseToken im = arg.getImaginaryNumber();
      double realPart = arg.getDoubleVal();
      double imagPart = im.getDoubleVal();
      double d;
      // r is the modulus, and θ from atan2 lies in -π..π; for example, 1+i gives r≈1.414 and
      // θ=π/4, printed as 45 Degree in mode 0.
      d = Math.sqrt(realPart * realPart + imagPart * imagPart);
      sb.append(Define.formattedString(d, mDefine.MODE_FORMAT));
      systemIO.printText(sb.toString());
      sb.delete(0, sb.length());
      d = Math.atan2(imagPart, realPart);
      sb.append("\u03B8= ");
      // Mode 0 converts to degrees, mode 1 keeps radians, and any other value converts to grads at
      // 200 per π.
      if (mDefine._modeAngle == 0) {
        d = 180 * d / Math.PI;
        sb.append(Define.formattedString(d, mDefine.MODE_FORMAT));
        sb.append(" Degree");
      } else if (mDefine._modeAngle == 1) {
        sb.append(Define.formattedString(d, mDefine.MODE_FORMAT));
        sb.append(" Radian");
      } else {
        d = 200 * d / Math.PI;
        sb.append(Define.formattedString(d, mDefine.MODE_FORMAT));
        sb.append(" Grad");
      }
      systemIO.printText(sb.toString());
    } else {
      throw new EvalException(arg, EvalException.errorNoSupportForThisArgument);
    }
    funcToken.setNumber(arg);
  }

  @Override
  public int numArgs() {
    return 1;
  }
}
