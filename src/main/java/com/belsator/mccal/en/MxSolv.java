/*
 * Registers a linear-system solve function whose evaluation counts its arguments and then always
 * raises errorNoSupportInLite. Its static helper builds the augmented matrix (A|b) as a double
 * array from a coefficient matrix and a constant vector, checking dimensions first.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;

import java.lang.reflect.Array;

public class MxSolv extends SAJFunctionWithArgs {

  @Override
  public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
    countArgNumber(env, funcToken);
    throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
  }

  @Override
  public int numArgs() {
    return -1;
  }

  /**
   * 正方行列の矩形配列を作る. arrayNumber は正方行列であること. constantArray は列ベクトルであること. 返値配列は n 次正方行列を row, column の順に順番に詰めている。
   * 続いて定数項を次元数分詰めている。
   *
   * @param arrayNumber 係数行列A
   * @param constantArray 定数ベクトルb
   * @return 拡大係数行列 (A|b)
   * @throws EvalException 例外
   */
  public static double[][] makeReal2DArray(MathValue arrayNumber, MathValue constantArray)
      throws EvalException {
    int[] array1Sizes = arrayNumber.getArrayIndexes();
    int[] array2Sizes = constantArray.getArrayIndexes();
    // The coefficients must have exactly two nonzero dimensions and the constants exactly one;
    // anything else is a dimension error.
    if (array1Sizes[2] != 0 || array1Sizes[1] == 0 || array1Sizes[0] == 0) {
      throw new EvalException(EvalException.errorMatrixDimension);
    }
    if (array2Sizes[1] != 0 || array2Sizes[0] == 0) {
      throw new EvalException(EvalException.errorMatrixDimension);
    }
    int sizeColumn = array1Sizes[0]; // 実際の変数の個数n
    int sizeRow = array1Sizes[1]; // 方程式の個数m
    int sizeConsts = array2Sizes[0]; // 定数項の個数 m ( sizeRow と一致するはずである )

    // n=m かつ定数項の個数も一致する場合に限る
    if (sizeColumn != sizeRow || sizeColumn != sizeConsts) {
      throw new EvalException(EvalException.errorMatrixDimension);
    }

    // 変数*(方程式 + 1) の行列(拡大係数)で表す
    int[] dims = {sizeColumn, sizeRow + 1};
    // Allocates sizeColumn rows of sizeRow + 1 doubles; the extra last column holds the constants.
    double[][] ret = (double[][]) Array.newInstance(Double.TYPE, dims);

    MathValue[] arrayObjects = arrayNumber.getArrayObj();
    // Null element storage is reported as a dimension error instead of being dereferenced.
    if (arrayObjects == null) throw new EvalException(EvalException.errorMatrixDimension);
    MathValue[] constantObjects = constantArray.getArrayObj();
    if (constantObjects == null) throw new EvalException(EvalException.errorMatrixDimension);
    for (int i = 0; i < sizeColumn; i++) {
      for (int j = 0; j < sizeRow; j++) {
        // Coefficients are read row-major: with 2 by 2 coefficients, ret[1][0] comes from element
        // 1*2+0 = 2, and ret[1][2] comes from constant 1.
        ret[i][j] = arrayObjects[i * sizeRow + j].getDoubleVal();
      }
      ret[i][sizeRow] = constantObjects[i].getDoubleVal();
    }

    return ret;
  }
}
