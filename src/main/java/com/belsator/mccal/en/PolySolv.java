/*
 * Finds the roots of a polynomial given as a one-dimensional coefficient array and stores them as
 * an array in the function token. evalFunction hands the argument to solveEquation. That method
 * rejects arrays longer than MAX_ORDER_FORLITE, scans for any non-real coefficient, and routes to
 * the real or complex solver, each of which builds a LaguerreMethod and calls zroots(true).
 * Measuring and drawing show the argument itself when it is a box-bracket node and otherwise defer
 * to the superclass.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.PolynomialUtils;
import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;

public class PolySolv extends SAJFunctionWithArgs {

        /**
         * Upper bound on the number of coefficients accepted; with 3, a polynomial of degree above
         * 2 is refused.
         */
        public static final int MAX_ORDER_FORLITE = 3;

        // 多項式の解
        @Override
        public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
                if (checkArgNumber(env, funcToken)) {
                        throw new EvalException(funcToken, EvalException.errorFuncArgs);
                }

                // 1個しか引数はない。
                Token arg1 = funcToken.left().left();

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
            if (!arg.isArrayType() || arg.getArrayDimension() != 1) {
                    // A non-array or multi-dimensional argument returns without setting a result
                    // on the function token.
                    return;
            }

            boolean flagRealEquation = true;

            int[] sizes = arg.getArrayIndexes();
            int len = sizes[0];

            if (len > MAX_ORDER_FORLITE) {
                    throw new EvalException(target, EvalException.errorNoSupportInLite);
            }

            // The labelled block is left at the first non-real coefficient; for [1, 2i, 3] the
            // scan stops at index 1 and the complex path is taken.
            below: {
                    for(int i = 0; i < len;++i) {
                            // getObjAtIndex(i,0,0) reads element i of the one-dimensional array.
                            MathValue coefficient = arg.getObjAtIndex(i,0,0);
                            if(coefficient.isRealType()) continue;
                            flagRealEquation = false;
                            break below;
                    }
            }

            if(flagRealEquation) {
                if (len > MAX_ORDER_FORLITE) {
                        throw new EvalException(target, EvalException.errorNoSupportInLite);
                }

                solveRealCoeffEquation(target, arg, len);
            }
            else {
                if (len > MAX_ORDER_FORLITE) {
                        throw new EvalException(target, EvalException.errorNoSupportInLite);
                }

                solveComplexCoeffEquation(target, arg, len);                
            }
        }

    // 実係数方程式を解く
    private void solveRealCoeffEquation(Token target, Token arg, int len) throws EvalException {

        if (!arg.isArrayType() || arg.getArrayDimension() != 1) {
                throw new EvalException(target, EvalException.errorCannotEvaluate);
        }

        int[] sizes = arg.getArrayIndexes();
        if (len != sizes[0]) {
                throw new EvalException(target, EvalException.errorCannotEvaluate);
        }

        // Any failure inside the Laguerre solver arrives here already converted to an
        // EvalException.
        MathValue[] rootsCandidate = tryLaguerreMethod(target, arg, len);

        // The result length is set to len-1, one less than the coefficient count; three
        // coefficients give two roots. The complex path instead sizes the result from the returned
        // array.
        sizes[0] = len - 1;
        target.setAsArrayType(sizes, rootsCandidate);
    }

    /**
     * Copies the coefficients into doubles and runs BairstowSolver with the shown arguments. A
     * nonzero result code counts as failure. The roots are converted by listToArray, where null
     * also counts as failure, and are then swapped into target.
     */
    private void tryBairstow(Token target, Token arg, int len) throws EvalException {

        double[] coefficients = new double[len];
        for (int i = 0; i < len; ++i) {
                MathValue num = arg.getObjAtIndex(i, 0, 0);
                coefficients[i] = num.getDoubleVal();
        }

        BairstowSolver solver = new BairstowSolver(coefficients, len);

        int resultCode = solver.solve(100, -100, 1E-40);

        if (resultCode != 0) {
                throw new EvalException(target, EvalException.errorCannotEvaluate);
        }

        MathValue res = solver.getRoots();

        res = PolynomialUtils.listToArray(res);

        if (res == null) {
                throw new EvalException(target, EvalException.errorCannotEvaluate);
        }

        // targetに結果を設定する。
        target.swapNumber(res);
    }

    private MathValue[] tryLaguerreMethod(Token target, Token arg, int len) throws EvalException {
        LaguerreMethod method = new LaguerreMethod(arg, len);

        try {
            // MathException from zroots is mapped to a cannot-evaluate error on target.
            MathValue[] roots = method.zroots(true);
            return roots;
        } catch (MathException e) {
            throw new EvalException(target, EvalException.errorCannotEvaluate);
        }
    }

    private void solveComplexCoeffEquation(Token target, Token arg, int len) throws EvalException {
        if (!arg.isArrayType() || arg.getArrayDimension() != 1) {
            // An argument that is not a one-dimensional array returns silently, leaving target as
            // it was.
            return;
        }

        int[] sizes = arg.getArrayIndexes();
        if (len != sizes[0]) {
                throw new EvalException(target, EvalException.errorCannotEvaluate);
        }

        LaguerreMethod method = new LaguerreMethod(arg, len);

        try {
                MathValue[] roots = method.zroots(true);
                // The result is sized by however many roots zroots returns, not by len.
                sizes[0] = roots.length;
                target.setAsArrayType(sizes, roots);
        } catch (MathException e) {
                // 失敗
                throw new EvalException(target, EvalException.errorCannotEvaluate);
        }

    }
}
