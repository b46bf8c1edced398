/*
 * Solves a square linear system and inverts a square matrix by Gauss-Jordan elimination with
 * partial pivoting, working on MathValue arrays stored row-major as i*sizeOfRow + j. Both public
 * methods first take a private element-by-element copy through makeCopyOfArrayBuffer, so the
 * caller's matrix is not changed. They then run the same forward pass: pick the pivot, swap rows,
 * clear below the pivot and scale the pivot row to 1. A backward pass follows. The scratch values
 * p, q and m are reused across the whole pass. Bad shapes and any MathException give null instead
 * of an exception.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

/**
 * Gauss-Jordan elimination with partial pivoting on row-major matrices of MathValue values; methods
 * return null when input shape is wrong or arithmetic fails.
 */
public class GaussJordan {
    
    /**
     * Returns null unless src is a non-empty square array with exactly two indexes. Otherwise it
     * returns a flat copy of length sizeOfColumn*sizeOfRow that callers may overwrite freely.
     */
    private static MathValue[] makeCopyOfArrayBuffer(MathValue src)
    {
        MathValue[] T;
        
        if (src.isArrayType()) {
            int[] sizes = src.getArrayIndexes();
            int sizeOfColumn = sizes[0];
            int sizeOfRow = sizes[1];
            // A nonzero third index means more than two dimensions. The square test makes a 2x3
            // input return null here, before any elimination starts.
            if (sizes[2] != 0 || sizeOfColumn != sizeOfRow || sizeOfColumn <= 0) return null;
            MathValue[] n = src.getArrayObj();
            if (sizeOfColumn <= 0 || sizeOfRow <= 0) {
                T = null;               
            } else {
                T = new MathValue[sizeOfColumn*sizeOfRow];
                for (int i = 0; i < sizeOfColumn; i++) { // making copy
                    for (int j = 0; j < sizeOfRow; j++) {
                        int index = i*sizeOfRow + j;
                        // Each element is a fresh MathValue so the elimination below changes the copy in
                        // place and never the caller's matrix.
                        T[index] = new MathValue(); 
                        T[index].setNumber(n[index]);
                    }
                }
            }
        } else {    
            T = null;
        }
        return T;
    }
    
    /**
     * Returns the solution vector of T x = consts, or null. Example: T = [[2,1],[4,3]] and consts
     * = [3,7]. Column 0 picks row 1 because 4 > 2, so the rows swap. Then q = 2/4 = 0.5 turns row
     * 1 into [0,-0.5 | -0.5]. Row 0 scales to [1,0.75 | 1.75]. Row 1 scales to [0,1 | 1]. Back
     * substitution gives 1.75 - 0.75*1 = 1, so the answer is [1,1].
     */
    public static MathValue solve(MathValue src, MathValue consts) throws EvalException
    {
        int sizeOfColumn = 0;
        int sizeOfRow = 0;
        MathValue[] T = null;
        MathValue[] Cnst = null;
        if (src.isArrayType()) {
            int[] sizes = src.getArrayIndexes();
            sizeOfColumn = sizes[0];
            sizeOfRow = sizes[1];
            T = makeCopyOfArrayBuffer(src);
        } 
        if (T == null) {
            return null;
        }       
        
        // consts must be a one-index vector with one entry per matrix row. A second index, or a
        // length mismatch, returns null. The entries are copied because elimination rewrites them
        // in place.
        if (consts.isArrayType()) {
            int[] sizes = consts.getArrayIndexes();
            int sizeOfC = sizes[0];
            if (sizeOfC <= 0 || sizeOfC != sizeOfColumn) return null;
            if (sizes[1] != 0) return null;
            MathValue[] n = consts.getArrayObj();
            if (sizeOfC <= 0) return null;
            Cnst = new MathValue[sizeOfC];
            for (int i = 0; i < sizeOfC; i++) { // copy consts and make tableau
                Cnst[i] = new MathValue();
                Cnst[i].setNumber(n[i]);
            }
        }
        
        if (Cnst == null) {
            return null; 
        }

        MathValue p = new MathValue();
        MathValue q = new MathValue();
        MathValue m = new MathValue();
		
        try {
            for (int i = 0; i < sizeOfColumn; i++) {
                // find pivot
                double absolute = 0.0;
                int pivot = i;
                // Scans only rows i and below in column i. The strict > keeps the first row among
                // equal magnitudes. If the whole column is zero, pivot stays at i.
                for (int l = i; l < sizeOfColumn; l++) {
                    int index = l*sizeOfRow + i;
                    double a = T[index].getAbsoluteValue();
                    if (a > absolute) {
                        absolute = a;
                        pivot = l;
                    }
                }
                // swap tableau rows to move the pivot to diagonal position 
                if (pivot != i) {
                    // The swap starts at column i because, in rows i and below, every earlier
                    // column was already set to 0. The right-hand side entries must swap too, or
                    // the equations would no longer match their constants.
                    for (int j = i; j < sizeOfRow; j++) {
                        int target1 = i*sizeOfRow + j;
                        int target2 = pivot*sizeOfRow + j;
                        MathValue buffer = T[target1];
                        T[target1] = T[target2];
                        T[target2] = buffer;
                    }
                    MathValue buffer = Cnst[i];
                    Cnst[i] = Cnst[pivot];
                    Cnst[pivot] = buffer;
                }
                // eliminate elements below the pivot element
                p.setNumber(T[i*sizeOfRow + i]); // initial value
                // For each lower row, q is the multiple of the pivot row that cancels column i.
                // The same multiple of Cnst[i] is taken off Cnst[k]. p holds a copy of the pivot,
                // because the diagonal cell is overwritten with 1 later.
                for (int k = i + 1; k < sizeOfColumn; k++) {// row reduction
                    q.setNumber(T[k*sizeOfRow + i]);
                    q.divide(p);
                    for (int j = i + 1; j < sizeOfRow; j++) {
                        m.multiplyTwoArgs(q, T[i*sizeOfRow + j]);
                        T[k*sizeOfRow + j].subtract(m);
                    }
                    m.multiplyTwoArgs(q, Cnst[i]);
                    Cnst[k].subtract(m);
                    // This cell is set to an exact 0 instead of being computed. That keeps the
                    // column clean and lets later swaps skip it.
                    T[k*sizeOfRow + i].setRealAndLong(0L);
                }               
                // Scaling by p runs after the rows below have used the unscaled pivot row. Doing
                // it first would change the q multiples the reduction depends on.
                for (int j = i + 1; j < sizeOfRow; j++) // reduce to unity
                    T[i*sizeOfRow + j].divide(p);
                Cnst[i].divide(p);
				
                T[i*sizeOfRow + i].setRealAndLong(1L);
            }

            // T is now upper triangular with a unit diagonal. Going from the last row upward,
            // Cnst[j] is already final for every j > i, so subtracting T[i][j]*Cnst[j] leaves x[i]
            // in Cnst[i].
            for (int i = sizeOfColumn - 1; i >= 0; i--)
                for (int j = sizeOfRow - 1; j > i; j--) {
                    m.multiplyTwoArgs(T[i*sizeOfRow + j], Cnst[j]);
                    Cnst[i].subtract(m);
                }
                
        } catch (MathException e) {
            return null;
        }

        MathValue retValue = new MathValue();
        {
            // The result is tagged as a one-index vector of length sizeOfColumn. The other entries
            // of sizes are 0.
            int[] sizes = new int[4];
            sizes[0] = sizeOfColumn;
            sizes[1] = 0;
            sizes[2] = 0;
            
            retValue.setAsArrayType(sizes, Cnst);
        }
        
        return retValue;
    }

    
    /**
     * Returns the inverse as a sizeOfColumn x sizeOfRow array, or null. Every row operation on T
     * is repeated on ret, which starts as the identity, so ret ends as the inverse once T is
     * reduced to the identity. Example: for [[0,1],[1,0]], column 0 pivots on row 1 and both rows
     * swap. T becomes the identity and ret becomes [[0,1],[1,0]].
     */
    public static MathValue inverse(MathValue src) throws EvalException
    {
        int sizeOfColumn = 0;
        int sizeOfRow = 0;
        MathValue[] T = null;
        if (src.isArrayType()) {
            int[] sizes = src.getArrayIndexes();
            sizeOfColumn = sizes[0];
            sizeOfRow = sizes[1];
            T = makeCopyOfArrayBuffer(src);
        } 
        if (T == null) {
            return null;
        }       
                         
        MathValue p = new MathValue();
        MathValue q = new MathValue();
        MathValue m = new MathValue();
        
        MathValue[] buffer = new MathValue[sizeOfColumn]; // used for swapping rows
        int i;
        
        // Each cell is a separate MathValue, because the in-place subtract and divide calls below
        // would otherwise change shared entries.
        MathValue[] ret = new MathValue[sizeOfColumn*sizeOfRow]; // answer matrix (initialize to identity matrix)
        {
            for (i = 0; i < sizeOfColumn; i++) {
                for (int j = 0; j < sizeOfRow; j++){
                    int index = i*sizeOfRow + j;
                    if (i == j)
                        ret[index] = new MathValue(1L);
                    else
                        ret[index] = new MathValue(0L);
                }
            }
        }

        try {
            for (i = 0; i < sizeOfColumn; i++) {
                // find pivot
                double absolute = 0.0;
                int pivot = i;
                for (int l = i; l < sizeOfColumn; l++) {
                    int index = l*sizeOfRow + i;
                    double a = T[index].getAbsoluteValue();
                    if (a > absolute) {
                        absolute = a;
                        pivot = l;
                    }
                }
                // swap tableau rows to move the pivot to diagonal position 
                if (pivot != i) {
                    int j;
                    // T rows are swapped only from column i, where earlier columns are known
                    // zeros. buffer[j] is cleared so no reference is left behind.
                    for (j = i; j < sizeOfRow; j++) {
                        int target1 = i*sizeOfRow + j;
                        int target2 = pivot*sizeOfRow + j;
                        buffer[j] = T[target1];
                        T[target1] = T[target2];
                        T[target2] = buffer[j];
                        buffer[j] = null;
                    }
                    // ret is swapped across the full row, because its columns have no zero pattern
                    // to skip.
                    for (j = 0; j < sizeOfRow; j++) {
                        int target1 = i*sizeOfRow + j;
                        int target2 = pivot*sizeOfRow + j;
                        buffer[j] = ret[target1];
                        ret[target1] = ret[target2];
                        ret[target2] = buffer[j];
                    }
                }
                // eliminate elements below the pivot element
                p.setNumber(T[i*sizeOfRow + i]); // initial value
                for (int k = i + 1; k < sizeOfColumn; k++) {// row reduction
                    q.setNumber(T[k*sizeOfRow + i]);
                    q.divide(p);
                    int j;
                    for (j = i + 1; j < sizeOfRow; j++) {
                        m.multiplyTwoArgs(q, T[i*sizeOfRow + j]);
                        T[k*sizeOfRow + j].subtract(m);
                    }
                    // ret gets the same row operation over every column, not only those after i.
                    for (j = 0; j < sizeOfRow; j++) {
                        m.multiplyTwoArgs(q, ret[i*sizeOfRow + j]);
                        ret[k*sizeOfRow + j].subtract(m);
                    }
                    T[k*sizeOfRow + i].setRealAndLong(0L);
                }               
                {
                    int j;
                    for (j = i + 1; j < sizeOfRow; j++) // reduce to unity
                        T[i*sizeOfRow + j].divide(p);
                    for (j = 0; j < sizeOfRow; j++)
                        ret[i*sizeOfRow + j].divide(p);
                }
                
                T[i*sizeOfRow + i].setRealAndLong(1L);
            }
            
            // back substitution
            for (i = sizeOfColumn - 1; i > 0; i--) {
                // For pivot column i, each row above subtracts q times row i of ret. The T cell is
                // cleared to 0 directly, since row i of T is already zero apart from its unit
                // diagonal.
                for (int j = i - 1; j >= 0; j--) {
                    q.setNumber(T[j*sizeOfRow + i]);
                    T[j*sizeOfRow + i].setRealAndLong(0L);
                    for (int k = 0; k < sizeOfRow; k++) {
                        m.multiplyTwoArgs(q, ret[i*sizeOfRow + k]);
                        ret[j*sizeOfRow + k].subtract(m);
                    }
                }
            }
                
        } catch (MathException e) {
            return null;
        }

        MathValue retValue = new MathValue();
        {
            // The result is tagged as a two-index array with the same shape as the input.
            int[] sizes = new int[4];
            sizes[0] = sizeOfColumn;
            sizes[1] = sizeOfRow;
            sizes[2] = 0;
            
            retValue.setAsArrayType(sizes, ret);
        }
        
        return retValue;
    } 

}
