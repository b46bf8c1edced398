/*
 * Evaluates factorial, gamma, log-gamma and power for the expression evaluator, writing each
 * result into the function's Token or a target MathValue. Small non-negative integers get exact
 * long products. Other factorial and gamma arguments exponentiate the complex Lanczos log-gamma
 * from gammaLogComplex, which draws on the cof table. power dispatches on whether the base and
 * exponent are real, complex or array values; integer powers pass overFlowCheck before long
 * arithmetic, and matrix powers are assembled from repeated squares. Errors surface as
 * EvalException, with MathException from the helpers turned into an EvalException code.
 */
package com.belsator.mccal.en;

import android.util.Log;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

public class MiscFunc {
    /**
     * Log tag for the DEBUG_POWER output in power.
     */
    public static final String TAG = "MiscFunc";

    /* ガンマ関数 パラメーターの cof を指定する。 */
    private static double cof[] = {76.18009173, -86.50532033, 24.01409822,
            -1.231739516, 1.20858003E-3, -5.36382E-6,};

    /**
     * 階乗 n! を計算する。整数以外はガンマ関数で計算する。
     */
    public static void evalFactorial(Token funcToken) throws EvalException {
        // [!] [num]
        Token arg = funcToken.left();
        // Scratch value that holds arg+1 for the gamma branches, since x! = Gamma(x+1).
        MathValue n = new MathValue();
        if (arg.isRealType()) {
            if (arg.isIntegerType()) {
                long v = arg.getLongVal();
                // 20! is the largest factorial that fits in a signed long; 21! would overflow, so
                // larger integers, and negative ones (poles), go through the gamma function as Gamma(v+1).
                if (0 <= v && v <= 20) {
                    // Exact product 1*2*...*v; for v = 0 the loop is skipped, giving 0! = 1.
                    long r = 1;
                    for (long i = 1; i <= v; i++) {
                        r *= i;
                    }
                    funcToken.setLong(r);
                } else {
                    n.setNumber(arg);
                    n.add(1.0);
                    evalGamma(n, funcToken);
                }
            } else if (arg.isDoubleType()) {
                // A non-integer real such as 0.5 becomes Gamma(1.5); evalGamma rejects it only
                // when arg+1 is negative, e.g. (-1.5)! gives Gamma(-0.5) and throws.
                n.setNumber(arg);
                n.add(1.0);
                evalGamma(n, funcToken);
            } else
                throwEvalException(funcToken, EvalException.errorArgumentOutOfRange);
        } else if (arg.isComplexType()) {
            // Complex arguments follow the same shift, so evalGamma needs the real part of arg+1
            // to be non-negative.
            n.setNumber(arg);
            n.add(1.0);
            evalGamma(n, funcToken);
        } else
            throwEvalException(funcToken, EvalException.errorArgumentOutOfRange);
    }

    /**
     * Integer y from 1 to 21 uses the exact product (y-1)!, e.g. y = 5 gives 1*2*3*4 = 24 and y =
     * 21 gives 20!, the largest that fits a long; larger integers, non-negative doubles and
     * complex values with non-negative real part go through gammaComplex; everything else throws.
     */
    public static void evalGamma(MathValue arg, Token result) throws EvalException {

        if (arg.isRealType()) {
            if (arg.isIntegerType()) {
                long y = arg.getLongVal();
                // Zero and negative integers are poles of gamma, so they are rejected rather than
                // approximated.
                if (y <= 0) {
                    throwEvalException(result, EvalException.errorArgumentOutOfRange);
                } else if (y <= 21) {
                    long r = 1;
                    for (long i = 1; i < y; i++) {
                        r *= i;
                    }
                    result.setLong(r);
                } else {
                    try {
                        MathValue n = gammaComplex(arg);
                        result.setNumber(n);
                    } catch (MathException e) {
                        throwEvalException(result, EvalException.errorArgumentOutOfRange);
                    }
                }
            } else if (arg.isDoubleType()) {
                if (arg.getDoubleVal() >= 0.0) {
                    try {
                        result.setNumber(gammaComplex(arg));
                    } catch (MathException e) {
                        throwEvalException(result, EvalException.errorArgumentOutOfRange);
                    }
                } else {
                    throwEvalException(result, EvalException.errorArgumentOutOfRange);
                }
            } else {
                // A real value that is neither integer nor double gets
                // errorNoSupportForThisArgument.
                throwEvalException(result, EvalException.errorNoSupportForThisArgument);
            }
        } else {
            if (arg.isComplexType()) {
                // getDoubleVal is the real part here, as gammaComplex also treats it, so only the
                // real part is checked.
                if (arg.getDoubleVal() >= 0.0) {
                    try {
                        result.setNumber(gammaComplex(arg));
                    } catch (MathException e) {
                        throwEvalException(result, EvalException.errorArgumentOutOfRange);
                    }
                } else {
                    throwEvalException(result, EvalException.errorArgumentOutOfRange);
                }
            } else {
                throwEvalException(result, EvalException.errorNoSupportForThisArgument);
            }
        }
    }

    /**
     * Returns ln Gamma(arg) from gammaLogComplex without exponentiating; the argument must be real
     * or complex, integer- or double-typed, with a non-negative real part.
     */
    public static void evalGammaLog(Token arg, Token result) throws EvalException {

        if (arg.isRealType() || arg.isComplexType()) {
            if (arg.isDoubleType() || arg.isIntegerType()) {
                if (arg.getDoubleVal() >= 0.0) {
                    try {
                        MathValue n = gammaLogComplex(arg);
                        result.setNumber(n);
                    } catch (MathException e) {
                        // result is set to the long 0 before the exception is thrown.
                        result.setLong(0);
                        throwEvalException(result, EvalException.errorArgumentOutOfRange);
                    }
                } else {
                    throwEvalException(result, EvalException.errorArgumentOutOfRange);
                }
            } else {
                throwEvalException(result, EvalException.errorNoSupportForThisArgument);
            }
        } else {
            throwEvalException(result, EvalException.errorNoSupportForThisArgument);
        }
    }

    // Lanczos 近似による複素数版の式
    private static MathValue gammaComplex(MathValue z) throws MathException {
        // Gamma(z) = exp(ln Gamma(z)); for a logarithm re + i*im the exponential is e^re*(cos im +
        // i sin im), e.g. im = pi gives -e^re. If ln is neither real nor complex, x is returned as
        // constructed.
        MathValue x = new MathValue();

        MathValue ln = gammaLogComplex(z);
        if (ln.isRealType()) {
            double re = ln.getDoubleVal();
            x.setRealAndDouble(Math.exp(re));
        } else if (ln.isComplexType()) {
            double re = ln.getDoubleVal();
            double im = ln.getImaginaryDoubleVal();
            // A zero imaginary part is stored as a plain real rather than a complex value.
            if (im == 0.0) {
                x.setRealAndDouble(Math.exp(re));
            } else {
                double r = Math.exp(re);
                x.setComplex(r * Math.cos(im), r * Math.sin(im));
            }
        }
        return x;
    }

    private static MathValue gammaLogComplex(MathValue z) throws MathException {
        // Lanczos log-gamma: with x = z-1 and t = x+5.5, ln Gamma(z) = ln(2.50662827465*ser) - (t
        // - (x+0.5)*ln t), where ser = 1 + sum of cof[j]/(x+j+1) for j = 0..5 and 2.50662827465 is
        // sqrt(2*pi). For z = 1: x = 0, t = 5.5, and the denominators are 1 through 6.
        MathValue x = new MathValue();
        MathValue y = new MathValue();
        MathValue coefficient = new MathValue();
        MathValue tmp = new MathValue();
        MathValue ser = new MathValue();

        x.setNumber(z);
        y.setRealAndDouble(1.0);
        x.subtract(y);

        y.setRealAndDouble(5.5);
        tmp.setNumber(x);
        tmp.add(y);

        double real = tmp.getDoubleVal();
        double imag = tmp.getImaginaryDoubleVal();
        // Principal complex log of t: real part ln(re^2+im^2)/2 = ln|t|, imaginary part atan2(im,
        // re).
        y.setComplex(Math.log(real * real + imag * imag) / 2.0, Math.atan2(imag, real));
        ser.setRealAndDouble(0.5);
        ser.add(x);
        // ser is reused: it first holds (x+0.5) combined with ln t, which is subtracted from tmp;
        // tmp keeps that value until the last step.
        ser.multiplyRealNum(y);
        tmp.subtract(ser);

        ser.setRealAndDouble(1.0);
        y.setRealAndDouble(1.0);
        // x is incremented before each division, so the six denominators are x+1 through x+6.
        for (int j = 0; j <= 5; j++) {
            x.add(y);
            coefficient.setRealAndDouble(cof[j]);
            coefficient.divide(x);
            ser.add(coefficient);
        }
        coefficient.setRealAndDouble(2.50662827465);
        coefficient.multiplyRealNum(ser);
        real = coefficient.getDoubleVal();
        imag = coefficient.getImaginaryDoubleVal();
        // The same principal complex log, applied to sqrt(2*pi)*ser.
        coefficient.setComplex(Math.log(real * real + imag * imag) / 2.0, Math.atan2(imag, real));
        coefficient.subtract(tmp);
        return coefficient;
    }

    public static void evalPower(Token funcToken) throws EvalException {
        // The base is the function's first child and the exponent is that child's right sibling;
        // the result is written into funcToken itself.
        Token arg1 = funcToken.left();
        Token arg2 = arg1.right();
        power(funcToken, arg1, arg2);
    }

    /**
     * Raises the exception with funcToken attached along with the code.
     */
    private static void throwEvalException(Token funcToken, int code) throws EvalException {
        throw new EvalException(funcToken, code);
    }

    /**
     * Code-only form, used by power because its target is a MathValue rather than a Token.
     */
    private static void throwEvalException(int code) throws EvalException {
        throw new EvalException(code);
    }

    /**
     * Cap on matrix exponents; at 1024 the table of squares needs floor(log2 1024)+1 = 11 entries.
     */
    public static final long MAX_PowerIndex_FOR_MATRIX = 1024L;

    /**
     * When true, power logs powersize and each squaring and multiplication step through Log.d.
     */
    public static final boolean DEBUG_POWER = true;

    /**
     * べき乗 arg1^arg2 を計算し target に格納する。
     * 行列の場合は、インデックスが整数で MAX_PowerIndex_FOR_MATRIX 以下の時に
     * 2のべきの行列を順に作って掛け合わせる。
     */
    public static void power(MathValue target, MathValue arg1, MathValue arg2) throws EvalException {
        // Dispatch is on the exponent first: a real exponent allows real, complex or array bases,
        // and a complex exponent allows real or complex bases; every other pairing throws
        // errorNoSupportForThisArgument.
        if (arg2.isRealType()) {
            if (arg1.isRealType()) {
                // Exact long arithmetic only when both values are integers and overFlowCheck finds
                // |arg1|^arg2 below 2^63; otherwise the double branch below is used.
                if (arg1.isIntegerType() && arg2.isIntegerType() && overFlowCheck(arg1, arg2)) {
                    int narg2 = (int) arg2.getLongVal();
                    if (narg2 == 0) {
                        target.setLong(1);
                    } else if (narg2 == 1) {
                        target.setNumber(arg1);
                    } else if (narg2 < 0) {
                        // A negative integer exponent gives a fraction, so it goes through
                        // Math.pow, e.g. 2^-2 = 0.25.
                        double v1 = arg1.getDoubleVal();
                        double v2 = arg2.getDoubleVal();
                        target.setDouble(Math.pow(v1, v2));
                    } else {
                        // After the squaring loop, i is the first power of two above narg2 and ret
                        // = base^(i/2); the second loop multiplies in the remaining narg2 - i/2
                        // factors. For 2^5, ret goes 4, then 16 with i = 8, and one more factor
                        // gives 32.
                        long ret = arg1.getLongVal();
                        long ret1 = ret;
                        long i = 0;
                        for (i = 2; i <= narg2; i *= 2) {
                            ret *= ret;
                        }
                        for (long j = (i / 2) + 1; j <= narg2; j++) {
                            ret *= ret1;
                        }
                        target.setLong(ret);
                    }
                } else {
                    double v1 = arg1.getDoubleVal();
                    double v2 = arg2.getDoubleVal();
                    if (v1 > 0) {
                        target.setDouble(Math.pow(v1, v2));
                    } else if (v1 < 0) {
                        // A negative base with an integer exponent stays real, with the sign from
                        // parity: (-2)^3 = -8 and (-2)^-1 = -0.5. Java's % keeps the sign, so an
                        // odd negative exponent yields -1 and still takes the odd branch.
                        if (arg2.isIntegerType()) {
                            Long l2 = Long.valueOf(arg2.getLongVal());
                            if ((l2 % 2) == 0) {
                                target.setDouble(Math.pow(-v1, v2));
                            } else {
                                target.setDouble(-Math.pow(-v1, v2));
                            }
                        } else {
                            // Principal value |v1|^v2 * e^(i*pi*v2); for example (-8)^(1/3) gives
                            // 2*(cos pi/3 + i sin pi/3), about 1 + 1.732i.
                            double r = Math.pow(-v1, v2);
                            double angle = Math.PI * v2;
                            target.setComplex(r * Math.cos(angle), r * Math.sin(angle));
                        }
                    } else {
                        // 0^0 is defined as 1, 0 raised to a negative exponent gives infinity,
                        // and 0 raised to a positive exponent gives 0.
                        if (v2 < 0) {
                            target.setDouble(Math.pow(v1, v2));
                        } else if (v2 != 0) {
                            target.setLong(0);
                        } else {
                            target.setLong(1);
                        }
                    }
                }
            } else if (arg1.isComplexType()) {
                // 複素数のべき
                double a = arg1.getDoubleVal();
                double b = arg1.getImaginaryDoubleVal();
                // Polar form: the modulus is raised to the real exponent and the angle multiplied
                // by it; for i^2 the radius stays 1 and the angle goes from pi/2 to pi, giving
                // about -1.
                double radius = Math.sqrt(a * a + b * b);
                double theta = Math.atan2(b, a);
                radius = Math.pow(radius, arg2.getDoubleVal());
                theta *= arg2.getDoubleVal();
                target.setComplex(radius * Math.cos(theta), radius * Math.sin(theta));
            } else if (arg1.isArrayType()) {
                // 行列のべき

                int[] dimensions;
                // A matrix exponent must be an integer.
                if (!arg2.isRealType() || !arg2.isIntegerType())
                    throwEvalException(EvalException.errorNoSupportForThisArgument);

                dimensions = arg1.getArrayIndexes();
                // Accepted shapes: dimensions[2] is 0, and either dimensions[1] equals
                // dimensions[0] or dimensions[1] is 0 with dimensions[0] equal to 1.
                if ((dimensions[2] == 0) && (dimensions[1] == 0) && dimensions[0] != 1) {
                    throwEvalException(EvalException.errorNoSupportForThisArgument);
                }
                if (dimensions[2] != 0) {
                    throwEvalException(EvalException.errorNoSupportForThisArgument);
                }
                if ((dimensions[1] != 0) && (dimensions[0] != dimensions[1])) {
                    throwEvalException(EvalException.errorNoSupportForThisArgument);
                }

                long ind = arg2.getLongVal();
                if (ind == 0) {
                    // Exponent 0: target gets the same dimensions and each diagonal entry is set
                    // to 1; off-diagonal entries keep what setUpAsArrayType gives them.
                    int len = dimensions[0];
                    try {
                        target.setUpAsArrayType(dimensions);
                    } catch (MathException e) {
                        throw new EvalException(e.errorCode());
                    }
                    for (int i = 0; i < len; i++) {
                        target.getObjAtIndex(i, i, 0).setLong(1);
                    }
                } else if (ind == -1) {
                    // Exponent -1 is the Gauss-Jordan inverse, swapped into target.
                    MathValue inversed = GaussJordan.inverse(arg1);
                    target.swapNumber(inversed);
                } else {
                    // Other negative exponents, and exponents above MAX_PowerIndex_FOR_MATRIX, are
                    // rejected.
                    if ((ind > MAX_PowerIndex_FOR_MATRIX) || (ind < 0)) {
                        throwEvalException(EvalException.errorValueInArg);
                    }
                    // Table size floor(log2 ind)+1; the 0.0001 stops an exact power of two from
                    // rounding just below its integer log. ind = 5 gives 3 (A, A^2, A^4) and ind =
                    // 8 gives 4.
                    int powersize = (int) Math.floor(
                            Math.log(ind + 0.0001) / Math.log(2)) + 1;
                    if (powersize <= 0) {
                        throwEvalException(EvalException.errorValueInArg);
                    }

                    MathValue[] power2 = new MathValue[powersize];
                    if (DEBUG_POWER)
                        Log.d(TAG, "PowerSize= " + powersize);

                    // power2[k] holds arg1^(2^k), and entry 0 is arg1 itself.
                    power2[0] = arg1;
                    int indPower = 1;
                    int j = 0;
                    int i = 1;
                    try {
                        // Squaring stops once the next power of two would pass ind, so indPower
                        // ends as the largest power of two not above ind and j as its index; for
                        // ind = 1 the loop never runs and target is A.
                        for (; i < powersize; i++) {
                            j = i;
                            power2[i] = new MathValue();
                            power2[i].multiplyTwoArgArrays(power2[i - 1], power2[i - 1]);
                            indPower *= 2;

                            if (DEBUG_POWER)
                                Log.d(TAG, "i= " + i + ", Power= " + indPower);
                            if (indPower * 2 > ind)
                                break;
                        }
                        target.setNumber(power2[j]);
                    } catch (MathException e) {
                        throwEvalException(EvalException.errorNoSupportForThisArgument);
                    }

                    if (DEBUG_POWER)
                        Log.d(TAG, "indPoswer= " + indPower);
                    // The remaining factors are taken greedily from the smaller squares, following
                    // the binary digits of ind. For ind = 5, target starts at A^4 with remain 1;
                    // A^2 is skipped and A^1 gives A^5.
                    int remain = (int) ind - indPower;
                    indPower /= 2;
                    --j;
                    try {
                        while (remain > 0 && indPower >= 1) {
                            if (indPower <= remain) {
                                target.multiplyTwoArgs(target, power2[j]);
                                remain -= indPower;
                                if (DEBUG_POWER)
                                    Log.d(TAG, "indPoswer= " + indPower + ", j= " + j);
                            }
                            indPower /= 2;
                            --j;
                        }
                    } catch (MathException e) {
                        throwEvalException(EvalException.errorNoSupportForThisArgument);
                    }
                }
            } else {
                throwEvalException(EvalException.errorNoSupportForThisArgument);
            }
        } else if (arg2.isComplexType()) {
            if (arg1.isRealType()) {
                double v1 = arg1.getDoubleVal();
                // A zero base gives 1 for any complex exponent.
                if (v1 == 0) {
                    target.setLong(1);
                } else if (v1 > 0) {
                    // b^z = e^(z ln b): both parts of z are scaled by ln b, so 2^i has re 0 and im
                    // ln 2 = 0.693, about 0.769 + 0.639i.
                    v1 = Math.log(v1);
                    double v2re = arg2.getDoubleVal();
                    double v2im = arg2.getImaginaryDoubleVal();
                    v2re *= v1;
                    v2im *= v1;
                    double r = Math.pow(Math.E, v2re);
                    target.setComplex(r * Math.cos(v2im), r * Math.sin(v2im));
                } else {
                    double v1re = v1;
                    double v1im = 0;

                    double v2re = arg2.getDoubleVal();
                    double v2im = arg2.getImaginaryDoubleVal();

                    // ln(r) + I*theta (rは絶対値、thetaは偏角)
                    // 底が負の実数
                    double radius = Math.log(-v1);
                    double theta = Math.atan2(v1im, v1re);
                    v1re = radius;
                    v1im = theta;

                    double re = v1re * v2re - v1im * v2im;
                    double im = v1re * v2im + v1im * v2re;
                    radius = Math.pow(Math.E, re);
                    target.setComplex(radius * Math.cos(im), radius * Math.sin(im));
                }
            } else if (arg1.isComplexType()) {
                double v1re = arg1.getDoubleVal();
                double v1im = arg1.getImaginaryDoubleVal();

                double v2re = arg2.getDoubleVal();
                double v2im = arg2.getImaginaryDoubleVal();

                // ln(r) + I*theta (rは絶対値、thetaは偏角)
                // どちらも複素数
                double radius = Math.sqrt(v1re * v1re + v1im * v1im);
                radius = Math.log(radius);
                double theta = Math.atan2(v1im, v1re);
                v1re = radius;
                v1im = theta;

                double re = v1re * v2re - v1im * v2im;
                double im = v1re * v2im + v1im * v2re;
                radius = Math.pow(Math.E, re);
                target.setComplex(radius * Math.cos(im), radius * Math.sin(im));
            } else
                throwEvalException(EvalException.errorNoSupportForThisArgument);
        } else
            throwEvalException(EvalException.errorNoSupportForThisArgument);
    }

    /**
     * べきの引数がオーバーフローする時をチェックする。
     */
    private static boolean overFlowCheck(MathValue arg1, MathValue arg2) {

        // Compares log10 of |arg1|^arg2 with log10 of 2^63, so 2^62 passes and 2^63 fails. A zero
        // base gives -infinity for positive exponents (pass), NaN for exponent 0 and +infinity for
        // negative exponents (both fail), and a nonzero base with a negative exponent always
        // passes.
        double v1 = arg1.getDoubleVal();
        double v2 = arg2.getDoubleVal();
        if (v1 < 0)
            v1 = -v1;
        double r = v2 * Math.log10(v1);
        double longmax = 63 * Math.log10(2);
        return (r < longmax);

    }

}
