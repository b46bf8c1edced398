/*
 * Solves a polynomial given as a one-dimensional coefficient array with no limit on its length. It
 * calls LaguerreMethod.zroots(false) and stores the returned roots as an array sized to their
 * count. Measuring and drawing follow the same rule as PolySolv: a box-bracket argument goes to
 * PolynomialUtils, anything else to the superclass.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.PolynomialUtils;
import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;

/**
 * 多項式の解 PolySolv2
 *
 */
public class PolySolv2 extends SAJFunctionWithArgs {

    // 多項式の解
    @Override
    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        // 1個しか引数はない。
        Token arg1 = funcToken.left().left();

        // Any argument that is not a one-dimensional array leaves funcToken without a new value.
        solveEquation(funcToken, arg1);
    }

    @Override
    public int numArgs() {
        return 1;
    }

    @Override
    public void onMeasureFunc(Token tn, int fontSize) throws EvalException {
        // 子ノードの幅と身長と降下幅が入る。
        // 第1引数のみ取る。
        Token arg1 = tn.left();

        if (arg1 == null || arg1.left() == null) {
            throw new EvalException(arg1, EvalException.errorInSyntax);
        }
        arg1 = arg1.left();

        // 表示するのは多項式
        if (arg1.nodeType() == SAJOperator.OpenBoxBracketResult) {
            // The node takes the bracket's measured size so that onDrawFunc can draw the bracket
            // at the node's own position.
            PolynomialUtils.onMeasureBoxBracketForPolynomial(arg1, fontSize);

            // 幅と高さを得る
            tn.setWidth(arg1.getWidth());
            tn.setHeight(arg1.getHeight());
            return;
        }

        super.onMeasureFunc(tn, fontSize);
    }

    @Override
    public void onDrawFunc(Token tn, int fontSize, float LeftedX, float CenterY) throws EvalException {

        // Missing nodes become an argument error before any child is read.
        if (tn == null || tn.left() == null || tn.left().left() == null) {
            throw new EvalException(tn, EvalException.errorFuncArgs);
        }

        Token leftToken = tn.left().left();
        if (leftToken.nodeType() == SAJOperator.OpenBoxBracketResult) {
            PolynomialUtils.onDrawBoxBracketForPolynomials(leftToken, fontSize, LeftedX, CenterY);
            return;
        }

        super.onDrawFunc(tn, fontSize, LeftedX, CenterY);
    }

    // 多項式を解く
    // 多項式は実多項式か複素多項式である。
    private void solveEquation(Token target, Token arg) throws EvalException {

        // 多項式を取り出す。
        // 入力は数値の1次元配列のみ
        if (arg.isArrayType() && arg.getArrayDimension() == 1) {
            // sizes is read from the argument and then reused to describe the shape of the result
            // array.
            int[] sizes = arg.getArrayIndexes();
            int len = sizes[0];

            LaguerreMethod method = new LaguerreMethod(arg, len);

            try {
                // zroots is called with false here; a MathException from it becomes a
                // cannot-evaluate error on target.
                MathValue[] roots = method.zroots(false);
                // The result length comes from the returned roots array, not from the coefficient
                // count.
                sizes[0] = roots.length;
                target.setAsArrayType(sizes, roots);
            } catch (MathException e) {
                throw new EvalException(target, EvalException.errorCannotEvaluate);
            }
        }
    }

}
