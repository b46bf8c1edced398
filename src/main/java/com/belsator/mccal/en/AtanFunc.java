/*
 * Evaluates the arctangent of one argument onto the function token. Real inputs use Math.atan and
 * are converted to the unit chosen by Define's _modeAngle, while complex inputs use the
 * logarithmic formula with no unit conversion.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

public class AtanFunc extends SAJFunctionWithArgs {
    public int numArgs() { return 1; }
    
    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);
        Token arg = funcToken.left().left();
        if (arg.isRealType()) {
            double v = arg.getDoubleVal();
            v = Math.atan(v);
            // 0: degrees, 1: radians, otherwise gradians
            if (Define.getInstance()._modeAngle == 0)
                funcToken.setDouble(v*180.0/Math.PI);
            else if (Define.getInstance()._modeAngle == 1)
                funcToken.setDouble(v);
            else
                funcToken.setDouble(v*200.0/Math.PI);
        } else if (arg.isComplexType()) {
            // atan(z)=(i/2)*ln((1-i*z)/(1+i*z))
            //   1. x:=(1-i*z)/(1+i*z)
            //   2. ln(x)
            //   3. (i/2)*2.
            MathValue temp = new MathValue();
            MathValue temp2 = new MathValue();
            try {
                temp2.setComplex(0,1);// i
                temp.multiplyTwoArgs(temp2, arg);// i*z
                // temp2 is reused: after supplying i it becomes 1 for the numerator, while
                // funcToken becomes 1 + i*z, the denominator.
                temp2.setRealAndLong(1);// 1
                funcToken.setRealAndLong(1);// 1
                funcToken.add(temp);// 1+(i*z)
                temp2.subtract(temp);// 1-(i*z)
                temp2.divide(funcToken);
                // The logarithm of the quotient is written into funcToken, replacing the
                // denominator it held.
                LnFunc.evalLnInComplex(env, funcToken, temp2);
                temp2.setComplex(0, 0.5);// i/2
                funcToken.multiplyTwoArgs(funcToken, temp2);
            } catch (MathException ex) {
                throw new EvalException(funcToken, ex.errorCode());
            }
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }
}
