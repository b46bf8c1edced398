package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;

/**
 * Angle of a real argument: 0 for a non-negative value, pi (in the current
 * angle unit) for a negative one, for example angle(3)=0; angle(-5)=pi.
 * Complex arguments are not supported.
 */
public class AnglFunc extends SAJFunctionWithArgs {

    /**
     * evaluate a angle function
     */

    public void evalFunction(Evaluator c, Token funcToken) throws EvalException {

        if (checkArgNumber(c, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        Token arg = funcToken.left().left();

        if (arg.isRealType()) {
            double v = arg.getDoubleVal();
            if (v >= 0) {
                funcToken.setLong(0);
            } else {
                if (Define.getInstance()._modeAngle == 0) {
                    funcToken.setLong(180);
                } else if (Define.getInstance()._modeAngle == 1) {
                    funcToken.setDouble(Math.PI);
                } else {
                    funcToken.setLong(200);
                }
            }
            // The result is marked as real after the value is set.
            funcToken.setExtraTypeAsReal();
        } else if (arg.isComplexType()) {
            // complex arguments are not supported
            throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    }

    // number of arguments this function takes
    public int numArgs() {
        return 1;
    }
}
