/*
 * Gauss elimination with partial pivoting on plain double arrays. The constructor copies the input
 * into T. solve treats T as an n x (n+1) augmented matrix and returns the n solution values.
 * inverse needs a square T and returns its inverse. Both methods reduce T in place, so a second
 * call on the same instance works on the already reduced matrix, not the original. Each method
 * returns null when the shape does not fit.
 */
package com.belsator.mccal.en;

public class GaussSolver {
    int sizeOfColumn;
    int sizeOfRow;
    double[][] T;
    
    /**
     * sizeOfRow is taken from the first row. Every row is copied only up to that length.
     */
    public GaussSolver(double[][] n)
    {
        sizeOfColumn = n.length;
        sizeOfRow = n[0].length;
        if (sizeOfColumn <= 0 || sizeOfRow <= 0) 
            T = null;
        else {
            T = new double[sizeOfColumn][sizeOfRow];
            for (int i = 0; i < sizeOfColumn; i++) {
                for (int j = 0; j < sizeOfRow; j++)
                    T[i][j] = n[i][j];
            }
        }
    }
    
    /**
     * Example: for the augmented matrix [[2,1,3],[4,3,7]], the rows swap, q = 0.5 gives
     * [0,-0.5,-0.5], and the rows scale to [1,0.75,1.75] and [0,1,1]. The result is x = [1,1].
     */
    public double[] solve()
    {
        double[] x; // answer
        
        if (T == null || sizeOfColumn <= 0)
            x = null;
        else if (sizeOfColumn + 1 != sizeOfRow)
            x = null;
        else {
            // This first array of length n+1 serves only as the swap buffer for whole augmented
            // rows. It is replaced by the answer array before back substitution.
            x = new double[sizeOfColumn + 1];

            for (int i = 0; i < sizeOfColumn; i++) {
                double m = 0.0;
                int pivot = i;
                for (int l = i; l < sizeOfColumn; l++)
                    if (Math.abs(T[l][i]) > m) {
                        m = Math.abs(T[l][i]);
                        pivot = l;
                    }
                if (pivot != i) {
                    for (int j = i; j < sizeOfRow; j++) {
                        x[j] = T[i][j];
                        T[i][j] = T[pivot][j];
                        T[pivot][j] = x[j];
                    }
                }
                double p = T[i][i]; // initial value
                for (int k = i + 1; k < sizeOfColumn; k++) {// row reduction
                    double q = T[k][i] / p;
                    // The upper bound sizeOfColumn + 1 includes the right-hand column, so the
                    // constants get the same row operation.
                    for (int j = i + 1; j < sizeOfColumn + 1; j++)
                        T[k][j] -= T[i][j] * q;
                    T[k][i] = 0.0;
                }
                for (int j = i + 1; j < sizeOfColumn + 1; j++) // reduce to unity
                    T[i][j] /= p;
                T[i][i] = 1.0;
            }

            x = new double[sizeOfColumn];
            // The last column holds the scaled constants. Working upward, every x[j] with j > i is
            // already known.
            for (int i = sizeOfColumn - 1; i >= 0; i--) {
                x[i] = T[i][sizeOfColumn];
                for (int j = sizeOfColumn - 1; j > i; j--)
                    x[i] -= T[i][j] * x[j];
            }
        }
        return x;
    }
    
    /**
     * Applies each row operation to ret, which starts as the identity, so ret becomes the inverse.
     * Rows of T are swapped from column i only, while rows of ret are swapped in full.
     */
    public double[][] inverse()
    {
        if (T == null || sizeOfColumn <= 0)
            return null;
        if (sizeOfColumn != sizeOfRow)
            return null;
            
        int i;
        double[] buffer = new double[sizeOfColumn]; // used for swapping rows
        
        double[][] ret = new double[sizeOfColumn][sizeOfRow]; // answer matrix (initialize to identity matrix)
        {
            for (i = 0; i < sizeOfColumn; i++) {
                for (int j = 0; j < sizeOfRow; j++)
                    if (i == j)
                        ret[i][j] = 1.0;
                    else
                        ret[i][j] = 0.0;
            }
        }

        for (i = 0; i < sizeOfColumn; i++) {
            double m = 0.0;
            int pivot = i;
            for (int l = i; l < sizeOfColumn; l++)
                if (Math.abs(T[l][i]) > m) {
                    m = Math.abs(T[l][i]);
                    pivot = l;
                }
            if (pivot != i) {
                int j;
                for (j = i; j < sizeOfRow; j++) {
                    buffer[j] = T[i][j];
                    T[i][j] = T[pivot][j];
                    T[pivot][j] = buffer[j];
                }
                for (j = 0; j < sizeOfRow; j++) {
                    buffer[j] = ret[i][j];
                    ret[i][j] = ret[pivot][j];
                    ret[pivot][j] = buffer[j];
                }
            }
            double p = T[i][i]; // initial value
            for (int k = i + 1; k < sizeOfColumn; k++) {// row reduction
                double q = T[k][i] / p;
                int j;
                for (j = i + 1; j < sizeOfRow; j++)
                    T[k][j] -= T[i][j] * q;
                for (j = 0; j < sizeOfRow; j++)
                    ret[k][j] -= ret[i][j] * q;
                T[k][i] = 0.0;
            }
            {
                int j;
                for (j = i + 1; j < sizeOfRow; j++) // reduce to unity
                    T[i][j] /= p;
                for (j = 0; j < sizeOfRow; j++)
                    ret[i][j] /= p;
            }
            
            T[i][i] = 1.0;
        }
        
        // Clears each column above the diagonal, from the last column to the second, subtracting q
        // times row i of ret from row j.
        for (i = sizeOfColumn - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                double q = T[j][i];
                T[j][i] = 0.0;
                for (int k = 0; k < sizeOfRow; k++)
                    ret[j][k] -= ret[i][k] * q;
            }
        }
        
        return ret;
    }
}
