/*
 * Computes a matrix inverse and displays it as the argument with a raised "-1" index. evalFunction
 * turns the array argument into a double matrix, inverts it with GaussSolver and writes the result
 * onto the function token. onDrawFunc reads the size that onMeasureFunc stored on the token, so
 * measuring must come first, and both methods choose the same token to show.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

public class MxInv extends SAJFunctionWithArgs {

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

    double[][] T = Utils.makeReal2DArray(arg);
    GaussSolver gauss = new GaussSolver(T);
    double[][] ret = gauss.inverse();
    // Any null from inverse is reported as errorMatrixDimension.
    if (ret == null) {
      throw new EvalException(funcToken, EvalException.errorMatrixDimension);
    }

    Utils.setArrayNumberFromReal2DArray(funcToken, ret);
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
    // Variables and node type 46 are shown bare; any other argument is shown through the
    // argument-list token tn.left().
    if ((SAJOperator.isVariableType(argtype)) || (argtype == 46)) {
      drownToken = arg1stToken;
    } else {
      drownToken = tn.left();
    }
    // The index is drawn two levels smaller, capped at 6: level 5 gives 7, which is cut to 6.
    int level2 = level + 2;
    if (level2 >= 7) {
      level2 = 6;
    }

    SAJDraw.measureToken(drownToken, level);
    float x = drownToken.getWidth() + SAJDraw.measureNormalTextAt(INDEX, level2);
    float z = drownToken.getHeight();
    // Height is the larger of the argument height and half of it plus one index character: 20 and
    // 8 give 18, so 20 is kept.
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
    // Only order 1 is raised two levels; for example, base 3 gives 3 for order 0 and 5 for order
    // 1.
    if (argOrder != 0) {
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
      float x = centerX + (drownToken.getWidth() - thisWidth) * 0.5f;
      float y = centerY + (thisHeight - drownToken.getHeight()) * 0.5f;

      // draw arg
      SAJDraw.drawToken(drownToken, level, x, y);

      int level2 = level + 2;
      if (level2 >= 7) {
        level2 = 6;
      }

      // The index starts where the argument ends, at tn's left edge plus the argument width.
      x = drownToken.getWidth() + centerX - 0.5f * thisWidth;
      y = SAJDraw.indexBase(drownToken.getHeight(), SAJDraw.characterHeight(level2));
      y = 0.5f * thisHeight + centerY - y;
      SAJDraw.drawNormalStringAtBase(INDEX, level2, x, y);
    }
  }

}
