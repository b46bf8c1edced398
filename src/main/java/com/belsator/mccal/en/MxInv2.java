/*
 * Computes a matrix inverse through GaussJordan, working on the argument token itself, and
 * displays it as the argument with a raised "-1" index. The result value is attached to the
 * function token with setNumberShallow instead of being built from a double matrix. onMeasureFunc
 * stores width and height on the token, and onDrawFunc positions the argument and the index from
 * them.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

public class MxInv2 extends SAJFunctionWithArgs {

  private static final String INDEX = "-1";

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    if (checkArgNumber(env, funcToken)) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }
    Token arg = funcToken.left().left();

    if (!arg.isArrayType()) {
      throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
    }

    // A null result becomes errorMatrixDimension, the only failure check after the array-type
    // test.
    MathValue ret = GaussJordan.inverse(arg);
    if (ret == null) {
      throw new EvalException(funcToken, EvalException.errorMatrixDimension);
    }

    funcToken.setNumberShallow(ret);
  }

  @Override
  public int numArgs() {
    return 1;
  }

  @Override
  public void onMeasureFunc(Token tn, int level) throws EvalException {
    Token leftToken = tn.left();
    if (leftToken == null || leftToken.left() == null) {
      throw new EvalException(tn.left(), EvalException.errorNoArg);
    }

    Token arg1stToken = tn.left().left();

    Token drownToken;
    int argtype = arg1stToken.nodeType();
    // This choice of displayed token must match the one in onDrawFunc, or the drawn argument would
    // not fit the measured box.
    if ((SAJOperator.isVariableType(argtype)) || (argtype == 46)) {
      drownToken = arg1stToken;
    } else {
      drownToken = tn.left();
    }
    int level2 = level + 2;
    if (level2 >= 7) {
      level2 = 6;
    }

    SAJDraw.measureToken(drownToken, level);
    // Width is the argument plus the "-1" text measured at the smaller index level.
    float x = drownToken.getWidth() + SAJDraw.measureNormalTextAt(INDEX, level2);
    float z = drownToken.getHeight();
    float y = 0.5f * z + SAJDraw.characterHeight(level2);
    if (z > y) {
      y = z;
    }

    tn.setWidth(x);
    tn.setHeight(y);
  }

  @Override
  public int levelAt(int argOrder, int baselevel) {
    if (baselevel >= 7) {
      baselevel = 6;
    }
    if (argOrder != 0) {
      // Argument order 1 gets the index level, base plus two capped at 6, so base 6 stays 6.
      if (argOrder == 1) {
        baselevel = baselevel + 2;
        if (baselevel >= 7) {
          baselevel = 6;
        }
      }
    }
    return baselevel;
  }

  @Override
  public void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException {
    if (tn != null) {
      Token arg1stToken = tn.left().left();
      int argtype = arg1stToken.nodeType();

      Token drownToken;
      if ((SAJOperator.isVariableType(argtype)) || (argtype == 46)) {
        drownToken = arg1stToken;
      } else {
        drownToken = tn.left();
      }

      float thisWidth = tn.getWidth();
      float thisHeight = tn.getHeight();
      // x and y are the argument's center, chosen so its box shares tn's left edge; the remaining
      // width on the right is left for the index.
      float x = centerX + (drownToken.getWidth() - thisWidth) * 0.5f;
      float y = centerY + (thisHeight - drownToken.getHeight()) * 0.5f;

      // draw arg
      SAJDraw.drawToken(drownToken, level, x, y);

      int level2 = level + 2;
      if (level2 >= 7) {
        level2 = 6;
      }

      x = drownToken.getWidth() + centerX - 0.5f * thisWidth;
      y = SAJDraw.indexBase(drownToken.getHeight(), SAJDraw.characterHeight(level2));
      y = 0.5f * thisHeight + centerY - y;
      SAJDraw.drawNormalStringAtBase(INDEX, level2, x, y);
    }
  }

}
