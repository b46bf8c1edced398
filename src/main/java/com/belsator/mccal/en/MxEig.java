/*
 * Eig throws errorNoSupportInLite once its argument count is accepted. buildEigenValVectors turns
 * a Jama EigenvalueDecomposition into a square eigenvector matrix and a diagonal eigenvalue
 * matrix, both stored row-major, and returns the vector matrix with the value matrix appended to
 * its list.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import Jama.EigenvalueDecomposition;
import Jama.Matrix;

public class MxEig extends SAJFunctionWithArgs {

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

    public static final boolean DEBUG_ORIGINAL_MATRIX = false;

    /**
     * (固有値ベクトル, 固有値)の形式のMathValue型を返す。
     * size が正方でない場合、あるいは V の行数が size と異なる場合は、nullが返る。
     */
    private static MathValue buildEigenValVectors(EigenvalueDecomposition decomposer, int[] size)
            throws MathException {

        int colLen = size[0];
        if (colLen != size[1]) {
            return null;
        }

        Matrix diagonal  = decomposer.getD();
        Matrix matrix = decomposer.getV();
        // Forces a two-axis shape, writing into the caller's size array.
        size[2] = 0;
        MathValue vec = new MathValue();
        vec.setUpAsArrayType(size);
        MathValue val = new MathValue();
        val.setUpAsArrayType(size);

        MathValue[] vecbuf = vec.getArrayObj();
        MathValue[] valbuf = val.getArrayObj();

        double[][] V = matrix.getArray();
        if (V.length != colLen) {
            return null;
        }
        double[][] D = diagonal.getArray();
        
        int i, j;
        for (j = 0; j < colLen; j++) {
            // A nonzero D[j+1][j] marks a complex pair in columns j and j+1; both are filled here
            // and j++ skips the second. Column j takes its real part from V column j+1 and its
            // imaginary part from column j, and column j+1 takes the same with the imaginary part
            // negated.
            if ((j < colLen - 1) && D[j+1][j] != 0) {
                // 複素共役の固有値の組
                for (i = 0; i < colLen; i++) {
                    vecbuf[i * colLen + j].setComplex(V[i][j + 1], V[i][j]);
                    vecbuf[i * colLen + (j + 1)].setComplex(V[i][j + 1], -V[i][j]);
                }
                // The pair's eigenvalues are D[j][j] + i*D[j+1][j] and D[j+1][j+1] + i*D[j][j+1].
                valbuf[j *  colLen + j].setComplex(D[j][j], D[j+1][j]);
                valbuf[(j + 1) * colLen + (j + 1)].setComplex(D[j+1][j+1], D[j][j+1]);
                j++;
            } else {
                for (i = 0; i < colLen; i++) {
                    // A real eigenvalue's vector is column j of V unchanged; cell (i, j) is at
                    // i*colLen + j.
                    vecbuf[i * colLen + j].setRealAndDouble(V[i][j]);
                }
                valbuf[j * colLen + j].setRealAndDouble(D[j][j]);
            }
        }
        // The eigenvalue matrix follows the vectors, forming the (vectors, values) pair.
        if (vec != null) vec.appendNumberAtListEnd(val);
        return vec;
    }

}
