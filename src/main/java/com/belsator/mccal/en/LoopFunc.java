/*
 * Implements a loop function that evaluates a code-block argument repeatedly while a local
 * variable k counts the passes. After each pass it pauses so the user can continue, stop or cancel
 * through the IOManager. evalFunction drives the loop and finally returns the number of passes
 * shown. onMeasureFunc sizes the call as the function name with a smaller italic "k=0.." label
 * beneath it, and onDrawFunc relies on those stored widths to place the name, label and block.
 */
package com.belsator.mccal.en;

import android.os.Message;

import com.belsator.mccal.cp.IOManager;
import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

/**
 * <h2>LoopFunc</h2>
 * <p>
 *   This is a Function class and is part of the English Node
 *   for Tokens. This is to implement the loop function, which evaluates
 *   its argument for k=0,1,... until the user breaks the loop.
 * </p>
 */
public class LoopFunc extends SAJFunction {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    IOManager systemIO = env.getIOManager();
    long retval = 0L;
    if(!checkArgNumber(env,funcToken))
      throw new EvalException(funcToken,EvalException.errorFuncArgs);
    Token arg1 = funcToken.left().left();
    // The single argument must be a curly code block; its left child is the expression evaluated
    // on each pass.
    if(arg1.nodeType()!=SAJOperator.OpenCurlyResult)
      throw new EvalException(arg1,EvalException.errorCodeBlockIsExpected);
    arg1 = arg1.left();
    MathValue kn = env.getVariableTable().lookupLocal(kstr);
    // Reuses an existing local k or installs a new one, then resets it to 0 so every call starts
    // counting from zero.
    if(kn==null) {
      kn = new MathValue();
      env.getVariableTable().installLocal(kstr,kn);
    }
    kn.setRealAndLong(0L);
    env.getVariableTable().installLocal(kstr,kn);
    // A negative k ends the loop
    while(kn.getLongVal()>=0L)
    {
        // Each pass stores the block's value on the function token and prints it, then offers
        // "Continue (n)" with n = k+1; the first pass shows "Continue (1)".
        Token res = env.evalUsingTree(arg1);
        funcToken.setNumber(res);
        systemIO.printResultTextWONewLine(res.toString());
        systemIO.printPromptBreakContinue("Continue ("+
                (kn.getLongVal()+1L)+")");
        systemIO.threadStatusCallBack(3);
        Message msg = systemIO.readLine();
        if(msg.what == 6)
        {
          msg.recycle();
          throw new EvalException(funcToken,
                                  EvalException.errorCancelByUser);
        }
        else if(msg.what == 8)
        {
          // Code 8 stops the loop: the result becomes k+1, the count of passes evaluated, and k is
          // set to -2 to fail the loop test, so stopping at the first prompt gives 1.
          retval = env.getVariableTable().lookupLocal(kstr).getLongVal() + 1L;
          kn.setLong(-2L);
        }
        else if(msg.what == 7)
        {
          // Code 7 advances k by one for the next pass; any other unhandled code repeats the pass
          // with the same k.
          env.getVariableTable().lookupLocal(kstr).add(1L);
          systemIO.threadStatusCallBack(
                            4);
        }
        msg.recycle();
    }
    // The pass count replaces the block's last value as the function token's final value.
    funcToken.setNumber(kn.setLong(retval));
  }

  @Override
  public int numArgs() {
    return 1;
  }

  /**
   * Name of the loop counter variable; con is the label text drawn beneath the function name.
   */
  private static final String kstr="k";
  private static final String con="k=0..";


  public void onMeasureFunc(Token tn,int level)
                             throws EvalException {
    if(tn == null || tn.left() == null
       || tn.left().left() == null)
      throw new EvalException(tn,
        EvalException.errorFuncArgs);
    
    Token arg1stToken = tn.left().left();
    // Exactly one argument is accepted, so a right sibling, meaning a second argument, is an
    // error.
    if(arg1stToken.right()!=null)
        throw new EvalException(tn,
                                              EvalException.errorFuncArgs);
    int level1 = level+LoopFunc.LEVEL_INC;
    SAJDraw.measureToken(arg1stToken,level);
    float x = SAJDraw.paintNormalAt(level).measureText(toString());
    float y = SAJDraw.paintItalicAt(level1).measureText(con);
    if(x<y)
        x = y;
    tn.setWidth(arg1stToken.getWidth()+x);
    x = SAJDraw.characterHeight(level);
    y = arg1stToken.getHeight();
    // Height is the larger of the block height and the name height plus two line heights (descent
    // minus ascent) of the label font.
    x = x + (SAJDraw.paintItalicAt(level1).descent() -
             SAJDraw.paintItalicAt(level1).ascent()) +
             (SAJDraw.paintItalicAt(level1).descent() -
             SAJDraw.paintItalicAt(level1).ascent());
    y=Math.max(y,x);
    tn.setHeight(y);
  }

  @Override
  public void onDrawFunc(Token tn, int level,
                             float x,float y)
                             throws EvalException {
    if(tn!=null)
     {
         Token arg1stToken = tn.left().left();
       int level1 = level+LoopFunc.LEVEL_INC;
       float width = tn.getWidth();
       float fwdwidth = arg1stToken.getWidth();
       float normlwidth = SAJDraw.paintNormalAt(
                                    level).measureText(
                                        toString());
       float itlcwidth = SAJDraw.paintItalicAt(
                                     level1).measureText(
                                         con);
       float height = SAJDraw.characterHeight(level);
       float x1 = x - (fwdwidth+normlwidth)*0.5f;
      SAJDraw.drawNormalStringAtBase(toString(),level,
                                 x1,y+height*0.5f-0.2f*itlcwidth);
      // Baseline of the "k=0.." label below the function name
      float y1=(y+(height+SAJDraw.characterHeight(level1))*0.5f);
      x1 = x - (itlcwidth+fwdwidth)*0.5f;
        SAJDraw.drawItalicStringAtBase(con,level1,x1,
                                   y1);
        // Centres the block at x + (width - fwdwidth)/2, which puts its right edge on the call's
        // right edge.
        x1 = x-(fwdwidth-width)*0.5f;
      SAJDraw.drawToken(arg1stToken,level,x1,y);
      }
  }

  public static final int LEVEL_INC=3;
}
