package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

/*
 * Real arguments in -1.0~1.0 give a real result in the current angle unit;
 * other arguments are evaluated in the complex plane (i=sqrt(-1)).
 */
public class AcosFunc extends SAJFunctionWithArgs {

    /**
     * evaluate the acos function
     */

    public void evalFunction(Evaluator c, Token funcToken) throws EvalException {

        // A true result means the argument count is wrong, which is error 7.
        if (checkArgNumber(c, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        Token arg = funcToken.left().left();
        if (arg.isRealType()) {
            double v = arg.getDoubleVal();
            // for area -1<=v<=1
            if (v <= 1 && v >= -1) {
                v = Math.acos(v);
                // Angle mode 0 is degrees, 1 is radians and anything else grads. For example,
                // acos(0) gives 90, pi/2 or 100.
                if (Define.getInstance()._modeAngle == 0) {
                    funcToken.setDouble(180 * v / Math.PI);
                    // the result is seen as Deg type.
                } else if (Define.getInstance()._modeAngle == 1) {
                    funcToken.setDouble(v);
                    // the result is seen as Rad type.
                } else {
                    funcToken.setDouble(200 * v / Math.PI);
                    // the result is seen as Grad type.
                }
            } else {
                // outside -1..1 the result is complex.
                evalArcCosComplex(c, funcToken, arg);
            }

        } else if (arg.isComplexType()) {
            // arccos(z)=-i*ln(z+i*sqrt(1-z^2))
            evalArcCosComplex(c, funcToken, arg);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }

    /**
     * The steps below compute i*ln(z - i*sqrt(1-z^2)), and the whole computation runs inside
     * funcToken. temp and temp2 are scratch values.
     */
    public void evalArcCosComplex(Evaluator c, Token funcToken, Token arg)
            throws EvalException {
        MathValue temp = new MathValue();
        MathValue temp2 = new MathValue();
        try {
            // computes i*ln(z-i*sqrt(1-z^2)), which equals arccos(z)
            // (1-z^2)
            temp.multiplyTwoArgs(arg, arg);
            // temp2 starts at 1 so that subtracting temp leaves 1-z^2.
            temp2.setRealAndLong(1);
            temp2.subtract(temp);
            // sqrt
            SqrtFunc.evalRoot(c, funcToken, temp2);
            // -i
            temp2.setComplex(0, -1);
            // The result of the sqrt step is scaled by -i.
            funcToken.multiplyTwoArgs(funcToken, temp2);
            // (z+)
            temp.setNumber(arg);
            // Adding z gives z - i*sqrt(1-z^2).
            funcToken.add(temp);
            // Ln
            LnFunc.evalLnInComplex(c, funcToken, funcToken);

            // i
            temp2.setComplex(0, 1);
            // The final multiply by i turns the logarithm into arccos. For example, z=2 gives
            // about 1.317*i.
            funcToken.multiplyTwoArgs(funcToken, temp2);
            return;
        } catch (MathException e) {
            // Math failures are passed on as evaluation errors with the same code.
            throw new EvalException(funcToken, e.errorCode());
        }
    }

    // number of arguments this function takes
    public int numArgs() {
        return 1;
    }
}
