/*
 * Computes the absolute value of one real argument for the expression evaluator, and lays the
 * function out as its argument between two vertical bars. An integer argument gives a long result
 * and a double argument gives a double result; complex and other arguments raise EvalException.
 * onMeasureFunc sets the token's size, and onDrawFunc reads that size, so measuring has to happen
 * before drawing.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

public class AbsFunc extends SAJFunction {

    /**
     * evaluate the AbsFunc
     */

    public void evalFunction(Evaluator c, Token funcToken) throws EvalException {
        // A true result from checkArgNumber counts as a wrong number of arguments.
        if (checkArgNumber(c, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        // The single argument is the left child of the function token's left child.
        Token arg = funcToken.left().left();
        if (arg.isRealType()) {
            if (arg.isIntegerType()) {
                long vl = arg.getLongVal();
                if (vl < 0) {
                    vl = -vl;
                }
                // Integer input keeps an integer result, so abs(-7) gives the long 7.
                funcToken.setRealAndLong(vl);
            } else if (arg.isDoubleType()) {
                double v = arg.getDoubleVal();
                if (v < 0) {
                    v = -v;
                }
                funcToken.setRealAndDouble(v);
            }
        } else if (arg.isComplexType()) {
            // complex arguments are not supported
            throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }

    public int numArgs() {
        return 1;
    }

    public void onMeasureFunc(Token tn, int level) throws EvalException {
        Token leftToken = tn.left();
        if (leftToken.left() == null) {
            throw new EvalException(tn.left(), EvalException.errorNoArg);
        }
        SAJDraw.measureToken(leftToken, level);
        // The width of the text "()" makes room for the two bars beside the argument.
        float x = leftToken.left().getWidth()
                + SAJDraw.measureNormalTextAt("()", level);
        float y = leftToken.left().getHeight();
        tn.setWidth(x);
        tn.setHeight(y);
    }

    public void onDrawFunc(Token tn, int level, float centerX, float centerY)
            throws EvalException {
        Token leftToken = tn.left().left();
        SAJDraw.drawToken(leftToken, level, centerX, centerY);
        float thisWidth = tn.getWidth();
        float thisHeight = tn.getHeight();
        float argw = leftToken.getWidth();
        // x is half the spare width. For thisWidth 40 and argw 30, x is 5, so the bars sit at
        // centerX ± 17.5, 2.5 inside each edge.
        float x = (thisWidth - argw) / 2;
        SAJDraw.drawLineForMath(centerX - 0.5f * (thisWidth - x),
                centerY - 0.5f * thisHeight, centerX - 0.5f * (thisWidth - x),
                0.45f * thisHeight + centerY, 2);
        SAJDraw.drawLineForMath(0.5f * (thisWidth - x) + centerX, centerY
                - 0.5f * thisHeight, 0.5f * (thisWidth - x) + centerX,
                0.45f * thisHeight + centerY, 2);
    }
}
