/*
 * A three-argument conditional that cannot be evaluated directly, yet can be laid out and drawn.
 * onMeasureFunc sets the token's width and height from the function name and the measured
 * arguments. onDrawFunc places the pieces using those stored sizes, so measuring must come first.
 * The arguments are chained through right().right(), with one linking token between each pair.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

public class IfFunc extends SAJFunctionWithArgs {
    public static final int LEVEL_INC = 3;
    
    public int numArgs()
    {
        return 3;
    }
    
    public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException
    {
        if (checkArgNumber(env, funcToken) == false)
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        
        // direct evaluation is not supported
        throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
    }
    
    /**
     * Width is the name with "()" plus the widths of the condition, the then-part and the
     * else-part. For example, 20 + 30 + 15 + 10 = 75. Height is the largest of the character
     * height and the two branch heights. The condition's height is not part of it.
     */
    public void onMeasureFunc(Token tn, int level)
        throws EvalException
    {
        Token arg1stToken;
        Token arg2ndToken;
        Token arg3rdToken;
        
        if (tn == null || tn.left() == null || tn.left().left() == null) 
            throw new EvalException(tn, EvalException.errorFuncArgs);
        arg1stToken = tn.left().left();
        // The first and second arguments must each be followed by a link and a further token.
        // Otherwise the call has too few arguments.
        if (arg1stToken.right() == null || arg1stToken.right().right() == null)
            throw new EvalException(tn, EvalException.errorFuncArgs);
        
        arg2ndToken = arg1stToken.right().right();
        if (arg2ndToken.right() == null || arg2ndToken.right().right() == null)
            throw new EvalException(tn, EvalException.errorFuncArgs);
        
        arg3rdToken = arg2ndToken.right().right();
        
        SAJDraw.measureToken(arg1stToken, level);
        SAJDraw.measureToken(arg2ndToken, level);
        
        float x;
        float y;
        float z;
        
        x = SAJDraw.paintNormalAt(level).measureText(toString() + "()") + arg1stToken.getWidth();
        y = arg2ndToken.getWidth();
        
        if (arg3rdToken != null) {
            SAJDraw.measureToken(arg3rdToken, level);
            z = arg3rdToken.getWidth();
        } else {
            z = 0.0f;
        }
        
        tn.setWidth(x + y + z);
        
        
        x = SAJDraw.characterHeight(level);
        y = arg2ndToken.getHeight();
        
        if (arg3rdToken != null)
            z = arg3rdToken.getHeight();
        else
            z = 0.0f;
        
        // The two max calls leave the tallest of the character height, the then-part and the
        // else-part in x.
        x = Math.max(y, x);
        x = Math.max(z, x);
        tn.setHeight(x);
    }

    
    /**
     * Lays the pieces out left to right inside thisWidth, measured from the left edge centerX -
     * thisWidth/2. The name comes first, then the condition in parentheses, then the then-part,
     * with the else-part at the right edge. The branch tokens are positioned by their centres.
     */
    public void onDrawFunc(Token tn, int level, float centerX, float centerY)
        throws EvalException
    {
        if (tn != null) {
            float thisWidth = tn.getWidth();
            
            // make three arguments
            Token arg1stToken = tn.left().left();
            Token arg2ndToken = arg1stToken.right().right();
            Token arg3rdToken;
            
            float x;
            float y;
            float z;
                    
            y = arg2ndToken.getWidth();
            
            if (arg2ndToken.right() == null || arg2ndToken.right().right() == null) {
                arg3rdToken = null;
                z = 0.0f;
            } else {
                arg3rdToken = arg2ndToken.right().right();
                z = arg3rdToken.getWidth();
            }   
            
            x = SAJDraw.paintNormalAt(level).measureText(toString());

            SAJDraw.drawNormalStringAtBase(toString(), level, 
                                            centerX - 0.5f*thisWidth, 
                                            centerY + 0.5f*SAJDraw.characterHeight(level));
            
            // This is what is left once the name and both branches are taken away: the room for
            // the condition and its parentheses. For example, 75 - 16 - 15 - 10 = 34. The
            // condition is centred in it.
            float conditionWithParenSize = thisWidth - x - y - z;
            
            SAJDraw.drawTokenWithParenthesis(arg1stToken, 
                                            centerX - 0.5f*thisWidth + x + 0.5f*conditionWithParenSize, 
                                            centerY, 
                                            level);
            
            // The right edge is centerX + thisWidth/2. Setting the then-part's centre at that edge
            // minus z minus y/2 makes its right end meet the else-part's left end.
            SAJDraw.drawToken(arg2ndToken, level, 
                              centerX +0.5f*(thisWidth - y) - z, 
                              centerY); 
            
            // The else-part's centre is half its width in from the right edge.
            if (arg3rdToken != null) {
                SAJDraw.drawToken(arg3rdToken, level, 
                                  centerX + 0.5f*(thisWidth - z), 
                                  centerY);
            }
        }    
    }

}
