/*
 * Evaluates the real cube root of one argument and also lays out and draws its radical sign.
 * onMeasureFunc sizes the token around the measured argument. onDrawFunc reads those sizes to
 * place the argument and draw the sign with a small 3.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

public class CbrtFunc extends SAJFunction {
    public int numArgs() { return 1; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg = funcToken.left().left();
        if (arg.isRealType()) {
            double v = arg.getDoubleVal();
            v = Math.cbrt(v);
            funcToken.setDouble(v);
        } else if (arg.isComplexType()) {
            throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }

    public void onMeasureFunc(Token tn, int level) throws EvalException {
        float wx, hx;
        checkArgNumberByCounting(tn);
        Token arg = tn.left().left();
        // Exactly one argument node must be present; a missing or second one raises errorNoArg.
        if (arg == null || arg.right() != null) {
            throw new EvalException(tn.left(), EvalException.errorNoArg);
        }
        SAJDraw.measureToken(arg, level);
        // The width of an italic a is the room left for the sign, and the height gains a tenth of
        // a character: an argument 40 by 20 with a 10 wide and characters 20 high gives 50 by 22.
        wx = arg.getWidth() + SAJDraw.measureItalicTextAt("a", level);
        hx = arg.getHeight() + SAJDraw.characterHeight(level)*0.1f;
        tn.setWidth(wx);
        tn.setHeight(hx);
    }

    public void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException {
        Token arg = tn.left().left();

        float thisWidth = tn.getWidth();
        float thisHeight = tn.getHeight();
        float argWidth = arg.getWidth();
        float argHeight = arg.getHeight();
        // Coordinates are centers, so shifting by half the extra size puts the argument against
        // the token's right and bottom edges.
        SAJDraw.drawToken(arg, level, centerX + (thisWidth-argWidth)*0.5f, centerY + (thisHeight-argHeight)*0.5f);

        // Cubic root sign
        SAJDraw.drawLineForMath(
                centerX + thisWidth*0.5f,
                centerY - argHeight*0.5f,
                centerX - thisWidth*0.5f + (thisWidth - argWidth),
                centerY - argHeight*0.5f, 3);
        // After the overbar along the argument's top, this stroke descends from the argument's
        // left edge to the bottom at the middle of the gap, and the next two climb to a tenth of
        // the gap and tick out to the left edge.
        SAJDraw.drawLineForMath(
                centerX - thisWidth*0.5f + (thisWidth - argWidth),
                centerY - argHeight*0.5f,
                centerX - thisWidth*0.5f + (thisWidth - argWidth)*0.5f,
                centerY + thisHeight*0.5f, 3);
        SAJDraw.drawLineForMath(
                centerX - thisWidth*0.5f + (thisWidth - argWidth)*0.5f,
                centerY + thisHeight*0.5f,
                centerX - thisWidth*0.5f + (thisWidth - argWidth)*0.1f,
                centerY + thisHeight*0.5f - SAJDraw.characterHeight(level)*0.3f, 3);
        SAJDraw.drawLineForMath(
                centerX - thisWidth*0.5f + (thisWidth - argWidth)*0.1f,
                centerY + thisHeight*0.5f - SAJDraw.characterHeight(level)*0.3f,
                centerX - thisWidth*0.5f,
                centerY + thisHeight*0.5f - SAJDraw.characterHeight(level)*0.1f, 3);
        // The 3 is drawn at level+2 at the left edge, on a baseline 0.3 character heights above
        // the bottom.
        SAJDraw.drawNormalStringAtBase(
                "3", level+2,
                centerX - thisWidth*0.5f,
                centerY + thisHeight*0.5f - SAJDraw.characterHeight(level)*0.3f);
    }
}
