package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

/**
 * <h2>LnFunc</h2>
 * <p>
 *   This is a Function class and is part of the English Node
 *   for Tokens. This is to implement the natural logarithm function.
 * </p>
 */
public class LnFunc extends SAJFunction {
  /**
   * Takes exactly one argument and writes the result into funcToken.
   */
  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    if(checkArgNumber(env,funcToken))
      throw new EvalException(funcToken,EvalException.errorFuncArgs);
    Token arg = funcToken.left().left();
    evalLnInComplex(env,funcToken,arg);
  }

  /**
   * This method evaluates ln of arg and sets the
   * value of res, which
   * MUST be the result token.
   * This method is public, so it can be used for similar
   * functions like logn which do not have different method to evaluate log
   * @param env
   * @param res
   * @param arg
   * @throws EvalException
   */
  public static void evalLnInComplex(Evaluator env,Token res, MathValue arg)
                                                 throws EvalException{
    if(arg.isRealType()) {
      double v = arg.getDoubleVal();
      // For v <= 0 the result is ln|v| + i*pi; v = -1 gives 0 + i*pi. v = 0 gives log(0), so the
      // real part is negative infinity.
      if(v<=0) {
          res.setComplex(Math.log(-v),Math.PI);
      }
      else {
          v=Math.log(v);
          res.setDouble(v);
      }
    } else if(arg.isComplexType()) {      
        throw new EvalException(res,EvalException.errorNoSupportInLite);
      } else {
        throw new EvalException(res,EvalException.errorNoSupportForThisArgument);
      }
  }

  @Override
  public int numArgs() {
    return 1;
  }

  @Override
  public String toString() {
    return "log";
  }

  public static final int INDEX_LEVEL_INCREASE = 2;

  /**
   * Measures the single argument, then adds the width of "()", the name, and a subscript "e" drawn
   * two levels smaller.
   */
  @Override
  public void onMeasureFunc(Token tn, int level)
                               throws EvalException {
    int i=0;
    Token ptr;
    Token leftToken = tn.left();
    if(leftToken==null || leftToken.left()==null)
        throw new EvalException(tn.left(),EvalException.errorNoArg);
    ptr=leftToken.left();
    while(ptr!=null)
    {
      if(ptr.nodeType()!=SAJOperator.Comma) {
          SAJDraw.measureToken(ptr,levelAt(i,level));
          i++;
      }
      ptr = ptr.right();
    }
    if(i!=numArgs())
      throw new EvalException(tn,EvalException.errorFuncArgs);
    float x = leftToken.left().getWidth()+
              SAJDraw.measureNormalTextAt("()",level);
    float y = leftToken.left().getHeight();
    leftToken.setWidth(x);
    leftToken.setHeight(y);
    // The subscript level is capped at 6, so level 5 gives 6 and not 7.
    int level2 = level + INDEX_LEVEL_INCREASE;
    if(level2 >= 7)
        level2 = 6;

    x = leftToken.getWidth()+
        SAJDraw.measureNormalTextAt(toString(),level)+
        SAJDraw.measureItalicTextAt("e",level2);
    y = leftToken.getHeight();
    tn.setWidth(x);
    tn.setHeight(y);
  }

  /**
   * Centred at x: the name starts at the left edge, the subscript follows it, and the argument
   * fills the rest.
   */
  @Override
  public void onDrawFunc(Token tn, int level, float x,
                            float y) throws EvalException {
    Token arg = tn.left();
    float lnw = tn.getWidth();
    float height = SAJDraw.characterHeight(level);
    SAJDraw.drawNormalStringAtBase(
      toString(),level,x-lnw*0.5f,y+height*0.5f);
    float fnameW = SAJDraw.measureNormalTextAt(toString(),level);
    int level2 = level + INDEX_LEVEL_INCREASE;
    if(level2 >= 7)
        level2 = 6;
    float fadd = SAJDraw.measureItalicTextAt("e",level2);
    SAJDraw.drawItalicStringAtBase("e",level2,x-lnw*0.5f+fnameW,
                                            y+height*0.5f);
    SAJDraw.drawToken(arg,level,x+(fadd+fnameW)*0.5f,y);
  }
}
