/*
 * Computes the binomial coefficient C(n, k) of two integer arguments with BigInteger arithmetic,
 * storing a long when the result fits and a double otherwise. It also lays the call out as n C k,
 * with both arguments measured and drawn at level+2 beside the symbol from toString.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

import java.math.BigInteger;

public class CombiFunc extends SAJFunction {
    public int numArgs() { return 2; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg1 = funcToken.left().left();
        Token arg2 = arg1.right().right();
        if (!arg1.isRealType() || !arg2.isRealType()) {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
        // Both arguments must be integers
        if (!arg1.isIntegerType() || !arg2.isIntegerType()) {
            throw new EvalException(funcToken, EvalException.errorNotInteger);
        }

        // k = 0 returns 1 before n is examined, even when n is negative.
        if (arg2.isZero()) {
            // C(x,0)=1
            funcToken.setLong(1);
        } else {
            long av1 = arg1.getLongVal();
            long av2 = arg2.getLongVal();
            if (av2 < 0 || av2 > av1) {
                // C(n, k) = 0 when k is negative or greater than n
                funcToken.setLong(0);
                return;
            }
            // Symmetry C(n, k) = C(n, n-k) keeps the loop to the smaller count.
            if (av2 > av1-av2) av2=av1-av2;
            long i;
            BigInteger retVal = BigInteger.ONE;
            BigInteger mulval = BigInteger.valueOf(av1);
            BigInteger divval = BigInteger.valueOf(1);
            for (i = 1; i <= av2; i++) {
                // After step i, retVal equals C(n, i), an integer, so each division is exact; C(5,
                // 3) becomes k = 2 and runs 1*5/1 = 5, then 5*4/2 = 10.
                retVal = retVal.multiply(mulval).divide(divval);
                mulval = mulval.subtract(BigInteger.ONE);
                divval = divval.add(BigInteger.ONE);
            }

            long retlong = retVal.longValue();
            // The round trip through longValue detects overflow: C(100, 50), about 1.009e29, does
            // not fit and is stored as a double.
            if (retVal.equals(BigInteger.valueOf(retlong))) {
                funcToken.setLong(retlong);// Fits in a long
            } else {
                double retdouble = retVal.doubleValue();
                funcToken.setDouble(retdouble);
            }
        }
    }

    public String toString(){
        return "C";
    }

    public void onMeasureFunc(Token tn, int level) throws EvalException {
        Token leftToken = tn.left();
        if (leftToken == null || leftToken.left() == null) {
            throw new EvalException(tn.left(), EvalException.errorNoArg);
        }
        leftToken = leftToken.left();
        // The second argument lies past the comma node; when it is absent an EvalException coded
        // errorDivideByZero is thrown.
        Token bunbo = leftToken.right() == null ? null : leftToken.right().right();
        if (bunbo == null) throw new EvalException(leftToken, EvalException.errorDivideByZero);
        SAJDraw.measureToken(leftToken, level+2);
        SAJDraw.measureToken(bunbo, level+2);

        float wx = leftToken.getWidth();
        float wy = bunbo.getWidth();
        float hx = leftToken.getHeight();
        float hy = bunbo.getHeight();
        float charHeight = SAJDraw.characterHeight(level);
        float charWidth = SAJDraw.measureNormalTextAt(toString(), level);

        // Height is the tallest of a character and the two arguments, and width adds both argument
        // widths to the symbol's width.
        if (charHeight < hx) charHeight = hx;
        if (charHeight < hy) charHeight = hy;
        charWidth = charWidth + wx + wy;
        tn.setWidth(charWidth);
        tn.setHeight(charHeight);
    }

    public void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException {
        Token leftToken = tn.left().left();
        Token bunbo = leftToken.right().right();

        float w = tn.getWidth();
        float h = tn.getHeight();
        float hx = leftToken.getHeight();
        float wx = leftToken.getWidth();
        float hy = bunbo.getHeight();
        float wy = bunbo.getWidth();
        // The first argument's left edge meets the token's left edge and the second's right edge
        // meets its right edge, both aligned to the bottom, with the symbol drawn from the first
        // argument's right edge.
        SAJDraw.drawToken(leftToken, level+2, centerX-0.5f*(w-wx), centerY+(h-hx)*0.5f);
        SAJDraw.drawToken(bunbo, level+2, centerX+0.5f*(w-wy), centerY+(h-hy)*0.5f);
        SAJDraw.drawNormalStringAtBase(toString(), level, centerX-0.5f*w+wx, centerY+0.5f*h);
    }
}
