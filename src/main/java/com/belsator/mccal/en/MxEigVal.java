/*
 * EigVal throws errorNoSupportInLite once its argument count is accepted. eigenValues places a
 * Jama decomposition's eigenvalues on the diagonal of a square MathValue matrix.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import Jama.EigenvalueDecomposition;

public class MxEigVal extends SAJFunctionWithArgs {

    @Override
    public void evalFunction(Evaluator env, Token funcToken)
            throws EvalException {

        if (checkArgNumber(env, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
        throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
    }

    public int numArgs() {
        return 1;
    }

    /**
     * 固有値を対角成分に持つ正方行列をMathValue型で返す。
     */
    public static MathValue eigenValues(EigenvalueDecomposition decomposer)
            throws MathException {

        int[] size = new int[3];

        double[] reals = decomposer.getRealEigenvalues();
        double[] imags = decomposer.getImagEigenvalues();
        int relen = reals.length;
        int imlen = imags.length;
        int len;
        // The size follows the longer of the two arrays, and the shorter one is padded with 0.
        if (relen > imlen) {
            len = relen;
        } else {
            len = imlen;
        }

        size[0] = len;
        size[1] = len;
        size[2] = 0;

        MathValue val = new MathValue();
        val.setUpAsArrayType(size);
        MathValue[] buf = val.getArrayObj();

        for (int i = 0; i < len; i++) {
            double re, im;

            if (i < relen) {
                re = reals[i];
            } else {
                re = 0.0;
            }
            if (i < imlen) {
                im = imags[i];
            } else {
                im = 0.0;
            }
            // Zero imaginary parts are stored as plain reals on the diagonal (index i*len+i);
            // reals {2, 1, 1} with imags {0, 3, -3} give 2, 1+3i, 1-3i. Off-diagonal cells stay as
            // setUpAsArrayType made them.
            if (im == 0.0) {
                buf[i * len + i].setRealAndDouble(re);
            } else {
                buf[i * len + i].setComplex(re, im);
            }
        }
        return val;
    }

}
