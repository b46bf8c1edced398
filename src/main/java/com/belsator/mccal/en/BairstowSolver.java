/*
 * Finds the roots of a real polynomial whose coefficients run from the highest degree down to the
 * constant. solve uses closed forms for degrees 1 and 2. For higher degrees it scales the
 * polynomial to a leading 1, then repeatedly extracts a quadratic factor by Bairstow iteration and
 * deflates the degree by two. Each root goes through foundRoot onto the mRoots list, which solve
 * clears first, and on an early failure return the roots already found stay in that list.
 */
package com.belsator.mccal.en;

import android.util.Log;

import com.belsator.mccal.ep.MathValue;

/**
 * Finds polynomial roots. Coefficients run from highest degree to constant, so len values give
 * order len-1. Roots collect as a linked MathValue list.
 */
public class BairstowSolver {
    // Result codes
    public static final int RESULT_ROOT_FOUND              = 0;
    public static final int RESULT_ILLEGAL_PARAMETERS      = 1;// Order of the polynomial is zero
    public static final int RESULT_LOOP_CRASHED            = 2;// Number of loop iterations reached 1000
    public static final int RESULT_INAPPROPRIATE_CANDIDATE = 3;// denominator of improving value is 0 so that cannot be divided

    /**
     * Polynomial degree, taken as len - 1, so only the first len coefficients count.
     */
    private int order;// Of Polynomial

    /**
     * Set by each solve call before any root is recorded; it is the convergence tolerance, the
     * near-zero test for leading coefficients and the cutoff that snaps tiny roots to 0.
     */
    private double mTHRESHOLD;

    private double[] mCoefficients;
    public static final boolean DEBUG_SOLVER = true;

    private MathValue mRoots;

    public BairstowSolver(double[] coefficients, int len)   // Of a Polynomial
    {
        setCoefficients(coefficients, len);
    }

    public void setCoefficients(double[] coefficients, int len)
    {
        mRoots = null;
        mCoefficients = coefficients;
        setOrder(len-1);
    }

    public double[] getCoefficients()
    {
        return mCoefficients;
    }

    public MathValue getRoots() { return mRoots; }

    private void setOrder(int order)
    {
        this.order = order;
    }

    public int getOrder()
    {
        return order;
    }

    public boolean foundRoots()
    {
        return (mRoots != null);
    }

    /**
     * aInit and bInit seed the trial quadratic factor x^2 + aInit*x - bInit; the return value is
     * one of the RESULT codes.
     */
    public int solve(double aInit, double bInit, double threshold)
    {
        double r, s, c, d;

        double a, b;

        mTHRESHOLD = threshold;
        mRoots = null;
        int result = RESULT_ROOT_FOUND;
        int i, j, k;
        int n = getOrder();
        int nMToa;

        // order 1,2 ... eq solver.
        if (n == 0) {
            return RESULT_ILLEGAL_PARAMETERS;
        } else if (n == 1) {
            // r=-a0/a1 Real number
            foundRoot(-mCoefficients[1]/mCoefficients[0]);
        } else if (n == 2) {
            // Quadratic Eqn
            c = mCoefficients[2];
            b = mCoefficients[1];
            a = mCoefficients[0];
            // Example x^2 + 2x + 5: d = 4 - 20 = -16, so s = 2 and r = -1, recording -1 + 2i and
            // -1 - 2i.
            d = b * b - 4.0 * a * c;

            if (d < 0) {
                s = Math.sqrt(-d) / (2.0 * a);
                r = -b / (2.0 * a);
                foundRoot(r, s);
                foundRoot(r, -s);
            } else {
                s = Math.sqrt(d);
                r = (-b + s) / (2.0 * a);
                d = (-b - s) / (2.0 * a);
                foundRoot(r);
                foundRoot(d);
            }
        // order 3,4 ...(No exact solver)
        } else {
            // Arrays are indexed from 1 with slot 0 held at zero, so the recurrences can look two
            // entries back from the first coefficient.
            double [] b2 = new double[n+2];
            double [] d2 = new double[n+2];
            double [] a2 = new double[n+2];

            int ndeg = n;// for modification when leading coefficient is near zero.

            // Drop leading coefficients that are near zero
            while (Math.abs(mCoefficients[0]) < mTHRESHOLD && ndeg > 2) {
                // Each dropped leading coefficient records a 0.0 root and lowers the degree, but
                // never below 2.
                foundRoot(0.0);

                mCoefficients = copyOfRange(mCoefficients, 1, mCoefficients.length);
                ndeg--;
            }

            a2[0] = 0.0;
            for (i=0; i <= ndeg; i++) {
                a2[i+1] = mCoefficients[i];
            }

            // Scale polynomial so that the leading coefficient is 1
            if (Math.abs(a2[1] - 1.0) > mTHRESHOLD) {
                for (i=3; i <= ndeg + 2; i++) {
                    a2[i-1] = a2[i-1] / a2[1];
                }
                a2[1] = 1.0;
            }

            /*************** Quadratic Factor *********************/
            k = 0;
            int NP1 = 1;
            do {
                // The trial factor is x^2 + aa*x + cc, restarted from the seeds for each factor
                // extracted.
                double aa = aInit;
                double cc = -bInit;
                do {
                    k++;
                    b2[0] = 0.0;
                    d2[0] = 0.0;
                    b2[1] = 1.0;
                    d2[1] = 1.0;

                    // Calculate bi's ...
                    j = 2;
                    nMToa = ndeg;

                    for (i = 3; i <= ndeg + 2; i++) {
                        // b2 receives the coefficients from dividing a2 by the trial factor, and
                        // d2 repeats that division on b2; their tail entries feed the corrections
                        // r and s.
                        b2[i-1] = a2[i-1] - b2[j-1] * aa - b2[j-2] * cc;
                        // Calculate di's...
                        d2[i-1] = b2[i-1] - d2[j-1] * aa - d2[j-2] * cc;
                        j++;
                    }
                    // Calculate denominator ...
                    d = Math.pow(d2[nMToa-1], 2) - (d2[nMToa] - b2[nMToa]) * d2[nMToa-2];

                    // A zero denominator ends the whole solve, keeping the roots already recorded.
                    if (d == 0.0) {
                        return RESULT_INAPPROPRIATE_CANDIDATE;
                    }
                    r = (b2[nMToa] * d2[nMToa-1] - b2[nMToa+1] * d2[nMToa-2]) / d;
                    s = (b2[nMToa+1] * d2[nMToa-1] - (d2[nMToa] - b2[nMToa]) * b2[nMToa]) / d;

                    // The loop ends once either correction r or s falls within the threshold.
                    aa = aa + r;
                    cc = cc + s;

                    // k counts iterations for the current factor only, since it is reset after
                    // each factor.
                    if (k == 1000) {
                        return RESULT_LOOP_CRASHED;
                    }
                    // Check error
                } while (Math.abs(r) > mTHRESHOLD && Math.abs(s) > mTHRESHOLD);

                // Compute 2 roots
                k = 0;
                // Roots of x^2 + aa*x + cc by the quadratic formula; a negative discriminant
                // yields the pair -aa/2 plus or minus i*sqrt(-d)/2.
                d = Math.pow(aa, 2) - 4.0 * cc;
                Log.d("Solver", "a= " + aa + ", b= " + cc);
                if (d >= 0) {
                    double tmp1 = Math.sqrt(d);
                    r = (tmp1 - aa) / 2.0;
                    d = (tmp1 + aa) / (-2.0);
                    foundRoot(r);
                    foundRoot(d);
                } else {
                    double tmp1 = Math.sqrt(-d);
                    r = (tmp1 - aa) / 2.0;

                    d = (tmp1 + aa) / (-2.0);
                    foundRoot(-aa / 2.0, tmp1/2.0);
                    foundRoot(-aa / 2.0, -tmp1/2.0);
                }

                // The quotient in b2 becomes the polynomial for the next factor, two degrees
                // lower.
                NP1 = NP1 + 2;
                ndeg = ndeg - 2;
                if (ndeg >= 2)
                    for (i = 2; i <= ndeg + 2; i++)
                        a2[i-1] = b2[i-1];

            } while (ndeg >= 2);

            // A single remaining degree is the linear factor x + b2[2], so its root is -b2[2].
            if (ndeg == 1) {
                s = -b2[2];
                foundRoot(s);
            }
        }
        return result;
    }

    // Roots below the threshold count as 0
    private void foundRoot(double sol) {
        // With threshold 1e-9, a root of 1e-12 is stored as exactly 0.0.
        if (Math.abs(sol) < mTHRESHOLD) sol = 0.0;

        MathValue res = new MathValue();
        res.setRealAndDouble(sol);
        // The first root becomes the list head and later ones are appended, keeping the order in
        // which they were found.
        if (mRoots != null) {
            mRoots.appendNumberAtListEnd(res);
        } else {
            mRoots = res;
        }
    }
    // Roots below the threshold count as 0
    private void foundRoot(double re, double im) {
        // A complex root is zeroed only when both parts are below the threshold.
        if (Math.abs(re) < mTHRESHOLD && Math.abs(im) < mTHRESHOLD) re = im = 0.0;

        MathValue res = new MathValue();
        res.setComplex(re, im);
        if (mRoots != null) {
            mRoots.appendNumberAtListEnd(res);
        } else {
            mRoots = res;
        }
    }

    /**
     * Copies original[start, end) into a new array of length end - start and fills any positions
     * past the original's end with 0.0; solve passes end equal to the length, so nothing is padded
     * there.
     */
    private double[] copyOfRange(double[] original, int start, int end) throws NullPointerException, IllegalArgumentException {
        double[] val = new double[end-start];

        if (original == null) {
            throw new NullPointerException();
        }

        if (start < 0 || start > original.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (start > end) {
            throw new IllegalArgumentException();
        }

        int en = end>original.length?original.length:end;

        int i = 0;
        for (int j = start; j < en; j++) {
            val[i] = original[j];
            i++;
        }
        for (int j = en; j < end; j++) {
            val[i] = 0.0;
            i++;
        }
        return val;
    }


}
