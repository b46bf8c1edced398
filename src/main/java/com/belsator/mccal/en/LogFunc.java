/*
 * Implements the base-10 logarithm for the expression tree. evalFunction accepts one real argument
 * and stores Math.log10 of it on the function token. onMeasureFunc and onDrawFunc lay the call out
 * as "log" with a smaller italic "10" subscript before the parenthesised argument. onMeasureFunc
 * must run first, because onDrawFunc reads the widths it stores on the tokens.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

/**
 * <h2>LogFunc</h2>
 * <p/>
 * This is a Function class and is part of the English Node
 * for Tokens. This is to implement the base-10 logarithm function.
 */
public class LogFunc extends SAJFunction {
    @Override
    public void evalFunction(final Evaluator env, final Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken))
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        final Token arg = funcToken.left().left();
        if (!arg.isRealType())
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        final double v = arg.getDoubleVal();
        // Only negative values are rejected; zero reaches Math.log10, which returns negative
        // infinity.
        if (v < 0)
            throw new EvalException(funcToken, EvalException.errorValueInArg);
        else {
            final double res = Math.log10(v);
            funcToken.setDouble(res);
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

    @Override
    public void onMeasureFunc(final Token tn, final int level)
            throws EvalException {
        // Walks the argument chain through right(), skipping comma nodes and measuring each
        // argument at levelAt of its position, then requires the count to equal numArgs.
        int i = 0;
        Token ptr;
        Token leftToken = tn.left();
        if (leftToken == null || leftToken.left() == null)
            throw new EvalException(tn.left(), EvalException.errorNoArg);
        ptr = leftToken.left();
        while (ptr != null) {
            if (ptr.nodeType() != SAJOperator.Comma) {
                SAJDraw.measureToken(ptr, levelAt(i, level));
                i++;
            }
            ptr = ptr.right();
        }
        if (i != numArgs())
            throw new EvalException(tn, EvalException.errorFuncArgs);
        // The parenthesis node is as wide as its argument plus the text "()" and as tall as the
        // argument.
        float x = leftToken.left().getWidth()
                + SAJDraw.measureNormalTextAt("()", level);
        float y = leftToken.left().getHeight();
        leftToken.setWidth(x);
        leftToken.setHeight(y);
        // The subscript is drawn two levels smaller, capped at 6: level 3 gives 5, while level 5
        // gives 7, which becomes 6.
        int level2 = level + INDEX_LEVEL_INCREASE;
        if (level2 >= 7)
            level2 = 6;

        x = leftToken.getWidth() + SAJDraw.measureNormalTextAt(toString(), level)
                + SAJDraw.measureItalicTextAt("10", level2);
        y = leftToken.getHeight();
        tn.setWidth(x);
        tn.setHeight(y);
    }

    @Override
    public void onDrawFunc(final Token tn, final int level,
                              final float x, final float y) throws EvalException {
        final Token arg = tn.left();
        final float lnw = tn.getWidth();
        final float height = SAJDraw.characterHeight(level);
        // x is the centre of the whole call, so x - lnw/2 is its left edge; the name sits on the
        // baseline y + height/2.
        SAJDraw.drawNormalStringAtBase(
                toString(), level, x - lnw * 0.5f, y + height * 0.5f);
        final float fnameW = SAJDraw.measureNormalTextAt(toString(), level);
        int level2 = level + INDEX_LEVEL_INCREASE;
        if (level2 >= 7)
            level2 = 6;
        final float fadd = SAJDraw.measureItalicTextAt("10", level2);
        SAJDraw.drawItalicStringAtBase("10", level2, x - lnw * 0.5f + fnameW,
                y + height * 0.5f);
        // Centres the argument half the prefix width to the right of x; since the measured width
        // is argument plus "log" plus "10", the argument block ends exactly at the call's right
        // edge.
        SAJDraw.drawToken(arg, level, x + (fadd + fnameW) * 0.5f, y);
    }
}
