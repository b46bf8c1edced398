package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.MathException;

/**
 * Finds the complex roots of a polynomial with Laguerre's method, deflating after each root.
 */
public class LaguerreMethod {

    // Error codes
    public static final int Laguerre_NORMAL = 0;

    public static final int MAXIT = 100;

    public static final double EPSS = 6.e-14;

    private static final double EPS = 2.e-12;

    // Polynomial degree and coefficients:
    int mOrder;

    MathValue[] mCoefficients;

    private LaguerreMethod() {
    }

    // The coefficients are given from highest to lowest power and are stored
    // from lowest to highest power.
    public LaguerreMethod(final MathValue arrayCoefficients,
            final int len) {
        // A polynomial given by len coefficients has degree len-1; for example 3 coefficients give
        // a quadratic.
        mOrder = len - 1;
        mCoefficients = new MathValue[len];
        final MathValue arr[] = arrayCoefficients
                .getArrayObj();
        // The order is reversed so that mCoefficients[k] is the coefficient of x^k; input {1,-3,2}
        // is stored as {2,-3,1}.
        int j = len - 1;
        for (int i = 0; i < len; i++) {
            mCoefficients[j] = arr[i];
            j--;
        }
    }

    /**
     * Improves the root estimate x of the polynomial of degree m whose
     * coefficients are stored in coeff from lowest to highest power. On
     * return x holds the final estimate of the root. If polish is false, the
     * iteration also stops once the step is below eps relative to |x|.
     * 
     * @return Laguerre_NORMAL on success, Laguerre_ERROR_ZERO if the
     *         denominator of Laguerre's formula vanished
     * @throws MathException if no convergence within MAXIT iterations
     */
    private int laguerre(final MathValue[] coeff, int m,
            final MathValue x, final double eps, final boolean polish)
            throws MathException {
        double err;
        double cdx;
        x.getAbsoluteValue();
        final MathValue d = new MathValue();
        final MathValue f = new MathValue();
        final MathValue dx = new MathValue();
        final MathValue g = new MathValue();
        final MathValue g2 = new MathValue();
        final MathValue gp = new MathValue();
        final MathValue gm = new MathValue();
        final MathValue sq = new MathValue();
        final MathValue h = new MathValue();
        final MathValue x1 = new MathValue();
        final MathValue temp = new MathValue();
        final MathValue b = new MathValue();
        // Loop over iterations up to allowed maximum.
        x.getAbsoluteValue();
        for (int iter = 1; iter <= MAXIT; iter++) {
            b.setNumber(coeff[m]);
            err = b.getAbsoluteValue();
            f.setComplex(0.0, 0.0);
            d.setComplex(0.0, 0.0);
            // Efficient computation of the polynomial
            // and its first two derivatives.

            final double abx = x.getAbsoluteValue();
            // Horner's scheme computes p(x) in b, p'(x) in d and p''(x)/2 in f, going from the
            // highest power down.
            for (int j = m - 1; j >= 0; j--) {
                f.multiplyTwoArgs(x, f);
                f.add(d);
                d.multiplyTwoArgs(x, d);
                d.add(b);
                b.multiplyTwoArgs(x, b);
                b.add(coeff[j]);
                // err builds a bound on the roundoff of b, so the root test below scales with the
                // size of the coefficients.
                err = b.getAbsoluteValue() + abx * err;
            }
            err *= EPSS;
            // Estimate of roundoff error in evaluating
            // polynomial.
            if (b.getAbsoluteValue() <= err)
                return Laguerre_NORMAL;
            // We are on the root.
            // The generic case: Use Laguerre’s formula.
            g.setNumber(d);
            g.divide(b);
            g2.multiplyTwoArgs(g, g);
            temp.setNumber(f);
            temp.divide(b);
            temp.multiply(2L);
            h.setNumber(g2);
            h.subtract(temp);
            sq.setNumber(h);
            // sq = sqrt((m-1)(m*H - G^2)), where G = p'/p and H = G^2 - p''/p; temp includes the
            // factor 2 because f holds p''/2.
            sq.multiply(m);
            sq.subtract(g2);
            sq.multiply(m - 1);
            sq.sqrt();
            gp.setNumber(g);
            gp.add(sq);
            gm.setNumber(g);
            gm.subtract(sq);
            // The denominator with the larger magnitude is taken, which gives the smaller and
            // steadier step.
            if (gp.getAbsoluteValue() < gm.getAbsoluteValue())
                gp.setNumber(gm);
            // A vanishing denominator cannot give a step, so the caller has to restart from
            // another point.
            if (gp.getAbsoluteValue() < EPSS) {
                return Laguerre_ERROR_ZERO;
            }
            dx.setComplex(m, 0.0);
            dx.divide(gp);
            x1.setNumber(x);
            x1.subtract(dx);
            // Stops once the step no longer changes x in either the real or the imaginary part.
            if (x.getDoubleVal() == x1.getDoubleVal()
                    && x.getImaginaryNumber().getDoubleVal() == x1
                            .getImaginaryNumber().getDoubleVal())
            {
                // The step no longer changes x: converged.
                return Laguerre_NORMAL;
            }
            x.setNumber(x1);
            cdx = dx.getAbsoluteValue();
            // Polishing uses only the exact fixed point or the roundoff test; otherwise a step
            // relative to |x| below eps is enough.
            if (!polish) {
                if (cdx <= x.getAbsoluteValue() * eps) {
                    return Laguerre_NORMAL;
                }
            }
            // Do another iteration
        }

        // Reached only after MAXIT iterations without convergence.
        throw new MathException(14);
    }

    /**
     * Finds all roots of the polynomial, deflating it by each root found.
     * polish is set true to polish all roots against the original
     * polynomial, false otherwise. The roots are returned sorted by their
     * real part.
     * 
     * @throws MathException
     */
    public MathValue[] zroots(final boolean polish) throws MathException {
        // Degree mOrder gives mOrder roots; the working copy ad is deflated while mCoefficients
        // stays unchanged for polishing.
        final MathValue[] roots = new MathValue[mOrder];

        final MathValue[] ad = new MathValue[mOrder + 1];

        MathValue x = new MathValue();
        final MathValue b = new MathValue();
        final MathValue c = new MathValue();
        int j;

        for (j = 0; j <= mOrder; j++) {
            ad[j] = new MathValue();
            ad[j].setNumber(mCoefficients[j]);
        }
        int its;
        for (int m = mOrder; m >= 1; m--) {
            // Loop over each root to be found.
            x.setComplex(0.0, 0.0);
            its = 0;
            // laguerre mutates x in place; a failed start is retried from random real points at
            // most three times, then error 15.
            while (laguerre(ad, m, x, EPS, polish) != Laguerre_NORMAL) {
                // Retry from a random starting point.
                x.setComplex((Math.random()), 0.0);
                its++;
                if (its >= 3)
                    throw new MathException(15);
            }
            // Start at x =0 and use Laguerre’s method.
            // Deflate the polynomial by the root found.
            if (Math.abs(x.getImaginaryNumber().getDoubleVal()) <= 2.0 * EPS
                    * Math.abs(x.getDoubleVal()))
                x.setExtraTypeAsReal();
            if (roots[m - 1] == null)
                roots[m - 1] = new MathValue();
            roots[m - 1].setNumber(x);
            // Synthetic division of ad by (x - root) leaves the degree m-1 quotient in ad[0..m-1].
            b.setNumber(ad[m]);
            for (int jj = m - 1; jj >= 0; jj--) {
                c.setNumber(ad[jj]);
                ad[jj].setNumber(b);
                b.multiplyTwoArgs(x, b);
                b.add(c);
            }
        }
        // Polishing refines each root in place against the undeflated polynomial, which removes
        // error built up by deflation.
        if (polish)
            for (int i1 = 0; i1 < mOrder; i1++) {
                laguerre(mCoefficients, mOrder, roots[i1], EPS,
                        true);
            }
        // Selection sort on the real part, ascending.
        for (int k = 0; k < mOrder - 1; k++) {
            x = roots[k];
            for (int m = k + 1; m < mOrder; m++) {
                if (roots[m].getDoubleVal() < x.getDoubleVal()) {
                    roots[k] = roots[m];
                    roots[m] = x;
                    x = roots[k];
                }
            }
        }
        return roots;
    }

    public static final int Laguerre_ERROR_ZERO = 1;
    
    public static final int Laguerre_ERROR_END_REACHED = 1;
}
