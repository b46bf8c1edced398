/*
 * Takes no arguments and evaluates to the value returned by Evaluator.lastAnswer(), and lays
 * itself out as the plain text "Ans". onMeasureFunc sets the width to the text width and the
 * height to descent minus ascent of the paint for the level. onDrawFunc uses those stored sizes to
 * place the text, so it depends on measuring having run first.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

public class AnsFunc extends SAJFunction {

    /**
     * evaluate the Ans function
     */

    public void evalFunction(Evaluator c, Token funcToken) throws EvalException {
        if (checkArgNumber(c, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
        funcToken.setNumber(Evaluator.lastAnswer());
    }

    public int numArgs() {
        return 0;
    }

    @Override
    public String toString() {
        return "Ans";
    }

    @Override
    public void onMeasureFunc(Token tn, int level) throws EvalException {
        float x = SAJDraw.paintNormalAt(level).measureText(toString());
        float y = SAJDraw.paintNormalAt(level).descent()
                - SAJDraw.paintNormalAt(level).ascent();
        tn.setWidth(x);
        tn.setHeight(y);
    }

    @Override
    public void onDrawFunc(Token tn, int level, float centerX, float centerY)
            throws EvalException {

        float thisWidth = tn.getWidth();
        float thisHeight = tn.getHeight();

        // The text starts at the left edge of the box, and its baseline is placed on the box's
        // lower edge, centerY plus half the height.
        SAJDraw.drawNormalStringAtBase(toString(), level, centerX - thisWidth
                * 0.5f, 0.5f * thisHeight + centerY);
    }
}
