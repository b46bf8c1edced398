/*
 * Adds two or more polynomials given as vector arguments and displays the call as its arguments
 * joined by an operator symbol. evalFunction copies the first polynomial into the function token,
 * adds each later one into it in order, then trims zero highest-degree terms. onMeasureFunc stores
 * the total width and height that onDrawFunc uses to find its left edge, and both methods rebuild
 * the same argument list with makeList.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.PolynomialUtils;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

import java.util.ArrayList;

public class PolyAdd extends SAJFunctionWithArgs {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    if (checkArgNumber(env, funcToken)) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }

    Token arg1 = funcToken.left().left();
    // At least two linked arguments are required before the list is built; a single argument
    // raises errorFuncArgs.
    if (arg1 == null || arg1.right() == null || arg1.right().right() == null) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }
    ArrayList<Token> res = PolynomialUtils.makeList(arg1, PolynomialUtils.CheckMakeList_VectorNumber);
    int size = res.size();
    if (size < 2) {
      throw new EvalException(funcToken, EvalException.errorFuncArgs);
    }
    Token ptr = res.get(0);
    // Copying the first item makes funcToken the running sum that each addPolynomials call
    // updates.
    funcToken.setNumber(ptr);

    for (int i = 1; i < size; i++) {
      ptr = res.get(i);
      PolynomialUtils.addPolynomials(funcToken, ptr);
    }

    // 最高次の項が 0 ならば削除する。
    funcToken.setAfterRemovingZeroAtHighestPolynomial(funcToken);
  }

  @Override
  public int numArgs() {
    return -1;
  }

  @Override
  public void onMeasureFunc(Token tn, int level) throws EvalException {
    Token arg1 = tn.left();
    if (arg1 == null || arg1.left() == null) {
      throw new EvalException(arg1, EvalException.errorInSyntax);
    }
    ArrayList<Token> list = PolynomialUtils.makeList(arg1.left(), PolynomialUtils.CheckMakeList_VectorNumber);
    int len = list.size();
    float width = 0;
    float height = 0;
    float mulWidth = SAJDraw.measureItalicTextAt(SAJOperator.operatorString[74],
        level);

    for (int i = 0; i < len; i++) {
      Token ptr = list.get(i);
      if (ptr.nodeType() == SAJOperator.OpenBoxBracketResult) {
        PolynomialUtils.onMeasureBoxBracketForPolynomial(ptr, level);
      } else {
        SAJDraw.measureToken(ptr, level);
      }
      // Width sums the items plus one operator width between neighbours: widths 10, 20 and 30 with
      // operator 5 give 70. Height is that of the tallest item.
      if (i != 0) {
        width += mulWidth;
      }
      width += ptr.getWidth();
      if (height < ptr.getHeight()) {
        height = ptr.getHeight();
      }
    }
    tn.setWidth(width);
    tn.setHeight(height);
  }

  @Override
  public void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException {
    Token arg = tn.left().left();
    arg.nodeType();
    ArrayList<Token> list = PolynomialUtils.makeList(arg, PolynomialUtils.CheckMakeList_VectorNumber);
    int len = list.size();
    float x = centerX - tn.getWidth() * 0.5f;
    // Drawing starts at the measured left edge, with the operator baseline half a character height
    // past centerY.
    float baseY = centerY + SAJDraw.characterHeight(level) * 0.5f;
    float mulWidth = SAJDraw.measureItalicTextAt(SAJOperator.operatorString[74],
        level);

    for (int i = 0; i < len; i++) {
      Token ptr = list.get(i);
      if (i != 0) {
        SAJDraw.drawItalicStringAtBase(SAJOperator.operatorString[74], level, x,
            baseY);
        x += mulWidth;
      }
      if (ptr.nodeType() == SAJOperator.OpenBoxBracketResult) {
        // Each item is centered at x plus half its width, so items sit edge to edge after each
        // operator.
        PolynomialUtils.onDrawBoxBracketForPolynomials(ptr, level, ptr.getWidth() * 0.5f + x,
            centerY);
      } else {
        SAJDraw.drawToken(ptr, level, ptr.getWidth() * 0.5f + x, centerY);
      }
      x += ptr.getWidth();
    }
  }
}
