/*
 * Registers Det as a one-argument function, but evaluation throws errorNoSupportInLite once the
 * argument count is accepted. The class still measures and draws the call as its argument between
 * two vertical bars. det and minor compute the determinant of a double[][] by cofactor expansion
 * along the first row.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

import java.lang.reflect.Array;

/*
 * Det(Matrix) 行列式 (ピボットなし)
 */
public class MxDet extends SAJFunctionWithArgs {

    @Override
    public void evalFunction(Evaluator env, Token funcToken)
            throws EvalException {

        // A true result from checkArgNumber is treated as a wrong argument count.
        if (checkArgNumber(env, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
        throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
    }

    public int numArgs() {
        return 1;
    }

    public void onMeasureFunc(Token tn, int level)
            throws EvalException {

        // c holds the argument, and its left child is the expression measured and drawn, so both
        // must exist.
        Token c = tn.left();
        if (c == null || c.left() == null) {
            throw new EvalException(tn.left(), EvalException.errorNoArg);
        }
        SAJDraw.measureToken(c,
                level);
        // Width is the argument's plus that of the text "()" at this level, leaving room for the
        // bars; height is the argument's.
        float x = c.left().getWidth() + SAJDraw.measureNormalTextAt("()", level);
        float y = c.left().getHeight();
        tn.setWidth(x);
        tn.setHeight(y);
    }

    public int levelAt(int argOrder, int baselevel) {
        // Levels are clamped to 6, and the first argument sits two levels deeper, e.g. base 5
        // becomes 7, then 6.
        if (baselevel >= 7) {
            baselevel = 6;
        }
        if (argOrder == 1) {
            baselevel += 2;
            if (baselevel >= 7) {
                baselevel = 6;
            }

        }
        return baselevel;
    }

    // 引数を縦線で挟んで描画する
    public void onDrawFunc(Token tn, int level, float centerX, float centerY)
            throws EvalException {
        Token c = tn.left().left();
        SAJDraw.drawToken(c,
                level,
                centerX, centerY);

        float thisWidth = tn.getWidth();
        float thisHeight = tn.getHeight();
        float argw = c.getWidth();
        // x is half the spare width, so each bar sits x/2 outside the argument: an argument 40
        // wide in a 60-wide box gives x = 10 and bars at centerX ± 25.
        float x = (thisWidth - argw) / 2;

        SAJDraw.drawLineForMath(centerX - 0.5f * (thisWidth - x),
                centerY - 0.5f * thisHeight,
                centerX - 0.5f * (thisWidth - x),
                centerY + 0.45f * thisHeight, 2);
        SAJDraw.drawLineForMath(centerX + 0.5f * (thisWidth - x),
                centerY - 0.5f * thisHeight,
                centerX + 0.5f * (thisWidth - x),
                centerY + 0.45f * thisHeight, 2);
    }

    /**
     * 行列式を余因子展開で計算する。次元が４以上の場合は再帰処理で計算する。
     */
    private static double det(double[][] m) {
        // Needs a non-empty square array; sizes 1 to 3 use closed forms, and larger sizes expand
        // along row 0 with alternating signs, so the number of terms grows factorially with n.
        double r = 0;
        int n = m.length;
        if (n == 3) {
            r = m[0][0] * (m[1][1] * m[2][2] - m[2][1] * m[1][2]);
            r -= m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]);
            r += m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        } else if (n > 3) {
            for (int j = 0; j < n; j++) {
                r += Math.pow(-1,j) * m[0][j] * det(minor(m,0,j));
            }
        } else if (n == 2) {
            r = m[0][0] * m[1][1] - m[1][0] * m[0][1];
        } else {
            r = m[0][0]; // 1次元は１つの数しかない！
        }
        return r;
    }

    private static double[][] minor(double[][] m, int i, int j) {
        // Copies every row except i and every column except j into an (n-1)x(n-1) array; r and s
        // are the write positions, with s reset after each copied row.
        double[][] minor = (double[][]) Array.newInstance(double.class, m.length - 1, m.length - 1);
        int r = 0;
        int s = 0;
        for (int k = 0; k < m.length; k++) {
            double[] row = m[k];
            if (k == i) {
                continue; // 行削除
            }
            for (int l = 0; l < row.length; l++) {
                if (l == j) {
                    continue; // 列削除
                }
                minor[r][s++] = row[l];
            }
            s = 0;
            r += 1;
        }
        return minor;
    }
}
