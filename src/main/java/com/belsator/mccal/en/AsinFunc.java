/*
 * Evaluates the arcsine of one argument in place on the function token. Real inputs within [-1, 1]
 * use Math.asin and are converted to the angle unit chosen by Define's _modeAngle. Real inputs
 * outside that range and complex inputs go through the complex logarithm formula, whose result
 * gets no unit conversion, and any other type raises an error.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

public class AsinFunc extends SAJFunctionWithArgs {
    public int numArgs() { return 1; }

    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        // checkArgNumber returning true means the argument count is wrong, so evaluation stops
        // before any argument is read.
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg = funcToken.left().left();
        if (arg.isRealType()) {
            double v = arg.getDoubleVal();
            // For v = 0.5, asin gives about 0.5236 rad, stored as 30 in degree mode or about 33.33
            // in gradian mode.
            if (v <= 1.0 && v >= -1.0) {
                v = Math.asin(v);
                // 0: degrees, 1: radians, otherwise gradians
                if (Define.getInstance()._modeAngle == 0)
                    funcToken.setDouble(v*180.0/Math.PI);
                else if (Define.getInstance()._modeAngle == 1)
                    funcToken.setDouble(v);
                else
                    funcToken.setDouble(v*200.0/Math.PI);
            } else {
                evalArcSineComplex(env, funcToken, arg);
            }
        } else if (arg.isComplexType()) {
            evalArcSineComplex(env, funcToken, arg);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }

    public void evalArcSineComplex(Evaluator env, Token funcToken, MathValue arg) throws EvalException {
        MathValue temp = new MathValue();
        MathValue temp2 = new MathValue();
        // asin(z)=-i*ln(i*z+(1-z^2)^1/2)
        //   1. z^2
        //   2. sqrt(1-(1.)) into funcToken
        //   3. x:=i*z ...temp
        //   4. x+(2.)
        //   5. ln(4.)
        //   6. -i*(5.)
        try {
            // temp and temp2 are scratch values, while funcToken receives the square root in step
            // 2 and then accumulates the later steps, so the order below must be kept.
            temp.multiplyTwoArgs(arg, arg);
            temp2.setRealAndLong(1);
            temp2.subtract(temp);// 1-(z)^2;
            SqrtFunc.evalRoot(env, funcToken, temp2);
            // temp still holds z squared, so z is reloaded before i*z is formed.
            temp.setNumber(arg);
            temp2.setComplex(0, 1);// i
            temp.multiplyTwoArgs(temp, temp2);// i*z
            funcToken.add(temp);
            LnFunc.evalLnInComplex(env, funcToken, funcToken);
            temp2.setComplex(0, -1);// -i
            funcToken.multiplyTwoArgs(funcToken, temp2);
        } catch (MathException ex) {
            throw new EvalException(funcToken, ex.errorCode());
        }
    }
}
