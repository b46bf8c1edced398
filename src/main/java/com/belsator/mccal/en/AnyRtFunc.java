/*
 * Computes the x-th root of a second argument with Math.pow and lays it out as a radical sign with
 * its index. The index is the first argument, at tn.left().left(), and the radicand is two right
 * links further along that chain. Only real results are produced; cases that would need a complex
 * result raise EvalException. onMeasureFunc stores the total width and height on the token.
 * onDrawFunc places the radicand, four line segments and the index from those stored sizes, so
 * measuring must come first.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

public class AnyRtFunc extends SAJFunction {
    /**
     * Added to the level when the index is measured and drawn, so the index is laid out at a
     * different level from the radicand.
     */
    public static final int LEVEL_INC = 2;

    /**
     * evaluate the x-th root of the second argument. x=0 is an error and x=1
     * returns the second argument unchanged. Negative radicands are only
     * accepted for odd integer x.
     */

    public void evalFunction(Evaluator c, Token funcToken) throws EvalException {

        if (checkArgNumber(c, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        Token arg1 = funcToken.left().left();
        Token arg2 = arg1.right().right();

        if (arg1.isRealType()) {
            double x = arg1.getDoubleVal();
            if (x != 0) {
                if (x != 1) {
                    // The double value is read before the type check; it is used only on the real
                    // branch below.
                    double v2 = arg2.getDoubleVal();
                    if (arg2.isRealType()) {
                        if (v2 >= 0) {
                            // A non-negative radicand uses pow(v2, 1/x); for x=3 and v2=8 this
                            // gives pow(8, 0.333…)=2.
                            funcToken.setDouble(Math.pow(v2, 1 / x));
                            return;
                        } else {
                            // A negative radicand is allowed only for an odd integer index: for
                            // x=3 and v2=-8 the result is -pow(8, 1/3)=-2. Even or fractional
                            // indices fall through to the error below.
                            if (arg1.isIntegerType() && arg1.getLongVal() % 2 != 0) {
                                funcToken.setDouble(-Math.pow(-v2, 1 / x));
                                return;
                            }
                        }
                    }
                    // This is reached for a negative real radicand with an even or non-integer
                    // index, or for a complex radicand.
                    if (arg2.isComplexType() || arg2.isRealType()) {
                        // complex results are not supported
                        throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
                    }
                    throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
                } else {
                    // x==1: the result is the argument itself.
                    funcToken.setNumber(arg2);
                }
            } else {
                // x==0 has no root.
                throw new EvalException(arg1, EvalException.errorNoSupportForThisArgument);
            }

        } else {
            // A non-real index is reported on the index token, not on the function token.
            throw new EvalException(arg1, EvalException.errorNoSupportForThisArgument);
        }
    }

    public int numArgs() {
        return 2;
    }

    @Override
    public void onMeasureFunc(Token tn, int level) throws EvalException {
        checkArgNumberByCounting(tn);

        Token xtoken = tn.left().left();
        if (xtoken == null) {
            throw new EvalException(tn.left(), EvalException.errorNoArg);
        }

        Token arg = xtoken.right().right();
        // The radicand must exist and must end the chain, so a missing or a third argument is
        // rejected before anything is measured.
        if (arg == null || arg.right() != null) {
            throw new EvalException(tn.left(), EvalException.errorNoArg);
        }

        SAJDraw.measureToken(xtoken, level + LEVEL_INC);
        SAJDraw.measureToken(arg, level);

        // The width is the radicand, plus half an italic "a" for the slanted stroke, plus the
        // index width. The height is the radicand plus a tenth of a character height for the bar
        // above it.
        float w = arg.getWidth() + SAJDraw.measureItalicTextAt("a", level)
                * 0.5f + xtoken.getWidth();
        float h = arg.getHeight() + SAJDraw.characterHeight(level) * 0.1f;
        tn.setWidth(w);
        tn.setHeight(h);
    }

    @Override
    public void onDrawFunc(Token tn, int level, float centerX, float centerY)
            throws EvalException {

        Token xtoken = tn.left().left();
        Token arg = xtoken.right().right();

        float thisWidth = tn.getWidth();
        float thisHeight = tn.getHeight();
        float argWidth = arg.getWidth();
        float argHeight = arg.getHeight();
        float xWidth = xtoken.getWidth();
        float xHeight = xtoken.getHeight();
        float rootWidth = SAJDraw.measureItalicTextAt("a", level);

        // The radicand is placed flush against the right and bottom edges of the box.
        SAJDraw.drawToken(arg, level, centerX + 0.5f * (thisWidth - argWidth),
                centerY + 0.5f * (thisHeight - argHeight));
        // The horizontal bar runs from the right edge left to the radicand's left edge, at centerY
        // - 0.5*argHeight.
        SAJDraw.drawLineForMath(centerX + 0.5f * thisWidth, centerY - 0.5f
                * argHeight, centerX - 0.5f * thisWidth
                + (thisWidth - argWidth), centerY - 0.5f * argHeight,
                3);

        // The long diagonal runs from the bar's left end to the bottom edge, half a root width
        // left of the radicand.
        SAJDraw.drawLineForMath(centerX - 0.5f * thisWidth
                + (thisWidth - argWidth), centerY - 0.5f * argHeight,
                centerX + 0.5f * thisWidth - argWidth - 0.5f * rootWidth,
                centerY + 0.5f * thisHeight, 3);

        // A short stroke goes from the bottom point to 0.9 root widths left of the radicand,
        // offset by 0.3 of a character height.
        SAJDraw.drawLineForMath(centerX + 0.5f * thisWidth - argWidth - 0.5f
                * rootWidth, centerY + 0.5f * thisHeight, centerX + 0.5f
                * thisWidth - argWidth - 0.9f * rootWidth, centerY + 0.5f
                * thisHeight - SAJDraw.characterHeight(level) * 0.3f,
                3);

        // A final tick ends a full root width left of the radicand, 0.1 of a character height from
        // the bottom edge.
        SAJDraw.drawLineForMath(centerX + 0.5f * thisWidth - argWidth - 0.9f
                * rootWidth, centerY + 0.5f * thisHeight
                - SAJDraw.characterHeight(level) * 0.3f, centerX + 0.5f
                * thisWidth - argWidth - rootWidth, centerY + 0.5f * thisHeight
                - SAJDraw.characterHeight(level) * 0.1f,
                3);

        // The index is left-aligned in the box and shifted by 0.2 of its own height, in the
        // opposite direction to the radicand's offset.
        SAJDraw.drawToken(xtoken, level + LEVEL_INC, centerX - 0.5f
                * (thisWidth - xWidth), centerY - 0.2f * xHeight);

    }
}
