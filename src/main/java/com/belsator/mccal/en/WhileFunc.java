package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

/**
 * This class implements The While-Do function.
 * <br>
 * The syntax may be of the following ways.
 * <br>
 *  While (Cond) Do (Body)
 * <br>
 */
public class WhileFunc extends SAJFunction {
    

    /**
     * Evaluate this function given a list of actual arguments in the
     * environment. Direct evaluation is not supported and always fails.
     * @param env The Evaluator of the program being evaluated
     * @param funcToken The token holding this function.
     * @throws EvalException 
     */ 
    public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException
    {
        if(checkArgNumber(env,funcToken)==false) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        // A While loop runs only as a program control line, so evaluating it as an expression
        // always raises error 32 once the argument count passes.
        throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
    }

 	/**
	 * Answer the number of arguments programmed buy this function.
	 */
	public int numArgs() { return 2; }

	/**
	 * Calculate the coordinate info to draw this function with the specified
     * arguments in the specified token.
	 * @param tn The token for which evaluation is to be done
	 * @param level The display level.
	 * @throws EvalException 
	 */
    public void onMeasureFunc(Token tn, int level) throws EvalException
    {
        if( (tn==null) || (tn.left()==null) ) {
            throw new EvalException(tn, EvalException.errorFuncArgs);
        }

        // The expected shape is condition, separator, body along right links. Exactly two
        // arguments are required, and anything after the body is rejected.
        Token arg1stToken = tn.left().left();
        if( (arg1stToken==null) || (arg1stToken.right()==null) || 
            (arg1stToken.right().right()==null) ) {
            throw new EvalException(tn, EvalException.errorFuncArgs);
        }

        Token arg2ndToken = arg1stToken.right().right();
        if(arg2ndToken.right()!=null) {
            throw new EvalException(tn, EvalException.errorFuncArgs);
        }
        SAJDraw.measureToken(arg1stToken, level);     
        SAJDraw.measureToken(arg2ndToken, level);

        // The width is the condition width plus the keyword text plus the body width. The height
        // is the tallest of the two arguments and one text line.
        float x = SAJDraw.paintNormalAt(level).measureText(this.toString());
        tn.setWidth(arg1stToken.getWidth()+x +arg2ndToken.getWidth());

        x = SAJDraw.characterHeight(level);
        
        float y = arg1stToken.getHeight();
        float z = arg2ndToken.getHeight();

        x = Math.max(y,  x);
        x = Math.max(z, x);

        tn.setHeight(x);
    }


	/**
	 * Draw this function with the specified
     * arguments in the specified token.
	 * @param tn The token node having the proper function info.
	 * @param level The display level.
	 * @throws EvalException 
	 */
    public void onDrawFunc(Token tn, int level,
        float centerX, float centerY)
            throws EvalException
    {
        if(tn==null) return;

        Token arg1stToken, arg2ndToken;
        // No shape checks are made here. This relies on onMeasureFunc having validated the tree
        // first, and a malformed tree throws a NullPointerException.
        arg1stToken = tn.left().left();
        arg2ndToken = arg1stToken.right().right();

        float thisWidth = tn.getWidth();
        float x = SAJDraw.paintNormalAt(level).measureText(this.toString());
        float y = arg1stToken.getWidth();
        float z = arg2ndToken.getWidth();
        
        SAJDraw.drawNormalStringAtBase(this.toString(),level,
            centerX - thisWidth * 0.5f, centerY+
            SAJDraw.characterHeight(level)*0.5f);

        // The condition is drawn just right of the keyword, and the body is right-aligned within
        // the measured width.
        SAJDraw.drawToken(arg1stToken, level,
            centerX -(thisWidth-y)* 0.5f +x, centerY);

        SAJDraw.drawToken(arg2ndToken, level,
            centerX+(thisWidth-z)* 0.5f,centerY);
    }
    
    public static final int LOOP_LIMIT = 10000;
}
