/*
 * Measures and draws a function that takes no arguments as just its name, in the normal font at
 * the given level.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

public abstract class SAJFunctionNone extends SAJFunction{
    /**
     * It is assumed that token tn is a token of this function type and exists.
     */
    
    @Override
    public void onMeasureFunc(Token tn, int level)
        throws EvalException {
        
        float x = SAJDraw.paintNormalAt(level).measureText(this.toString());
        // Height spans the font's full range from ascent to descent.
        float y = SAJDraw.paintNormalAt(level).descent() - SAJDraw.paintNormalAt(level).ascent() ;

        tn.setWidth(x);
        tn.setHeight(y) ;

    }

    @Override
    public void onDrawFunc(Token tn, int level, float centerX, float centerY)
        throws EvalException {

        float thisWidth = tn.getWidth() ;

        float charHeight = SAJDraw.characterHeight(level) ;

        // The text's left edge is at centerX minus half the stored width, and its baseline is half
        // a character height from centerY.
        SAJDraw.drawNormalStringAtBase(this.toString(), level , centerX - thisWidth * 0.5f, centerY + 0.5f*charHeight) ;

    }

}
