/*
 * Computes the tangent of one real argument, reading the angle unit from the shared Define
 * setting. Mode 0 converts from degrees, mode 1 uses radians as given, and any other value
 * converts from gradians. In the degree and gradian modes an integer argument is reduced by the
 * half-period, so exact points give integer results and poles raise an error instead of a huge
 * floating value. Complex arguments and other types are rejected with separate error codes.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;

public class TanFunc extends SAJFunctionWithArgs {
    public TanFunc() {
        super();
    }

    public @Override void evalFunction(Evaluator env, Token funcToken) throws EvalException
    {
        if(checkArgNumber(env, funcToken)) {throw new EvalException(funcToken, EvalException.errorFuncArgs);}
        Token arg = funcToken.left().left();
        if(arg.isRealType())
        {
            if(Define.getInstance()._modeAngle == 0)
            {
                if(arg.isIntegerType())
                {
                    // Java's % keeps the dividend's sign, so angleint lies in -179..179. For
                    // example, 225 gives 45 and so 1, and -270 gives -90 and so an error.
                    int angleint = (int)(arg.getLongVal()%180L);
                    if(angleint == 45 || angleint == -180+45){funcToken.setLong(1L);}
                    else if(angleint == 0){funcToken.setLong(0L);}
                    else if(angleint == -45 || angleint == 180-45){funcToken.setLong(-1L);}
                    else if(angleint == 90 || angleint == -90)
                    {
                        // 90 and -90 are poles, where the tangent has no value.
                        throw new EvalException(funcToken, EvalException.errorValueInEval);
                    }
                    else{
                        double v = Math.tan(arg.getDoubleVal() *Math.PI/180d);
                        // Math.tan yields NaN for an infinite or NaN input, and that is turned
                        // into an evaluation error.
                        if(Double.isNaN(v)) {throw new EvalException(funcToken, EvalException.errorValueInEval);}
                        funcToken.setDouble(v);
                    }
                }
                else
                {
                    double v = Math.tan(arg.getDoubleVal() *Math.PI/180d);
                    if(Double.isNaN(v)) { throw new EvalException(funcToken, EvalException.errorValueInEval);}
                    funcToken.setDouble(v);
                }
            }
            else if(Define.getInstance()._modeAngle == 1)
            {
                // Radian mode has no exact-value shortcut.
                double v = Math.tan(arg.getDoubleVal());
                if(Double.isNaN(v)) {throw new EvalException(funcToken, EvalException.errorValueInEval);}
                funcToken.setDouble(v);
            }
            else
            {
                if(arg.isIntegerType())
                {
                    // Same reduction with a period of 200: 50 and -150 give 1, -50 and 150 give
                    // -1, and ±100 are the poles.
                    int angleint = (int)(arg.getLongVal()%200L);
                    if(angleint == 50 || angleint == -200+50) {funcToken.setLong(1L);}
                    else if(angleint == 0){funcToken.setLong(0L);}
                    else if(angleint == -50 || angleint == 200-50){funcToken.setLong(-1L);}
                    else if(angleint == 100 || angleint == -100){throw new EvalException(funcToken, EvalException.errorValueInEval);}
                    else{
                        // The int 200 is widened to double, so this matches the degree branch.
                        double v = Math.tan(arg.getDoubleVal() *Math.PI/200);
                        if(Double.isNaN(v)) { throw new EvalException(funcToken, EvalException.errorValueInEval);}
                        funcToken.setDouble(v);
                    }
                }
                else{
                    double v = Math.tan(arg.getDoubleVal() *Math.PI/200);
                    if(Double.isNaN(v)) { throw new EvalException(funcToken, EvalException.errorValueInEval);}
                    funcToken.setDouble(v);
                }
            }
        }
        else if(arg.isComplexType()){throw new EvalException(funcToken, EvalException.errorNoSupportInLite);}
        else{throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);}
    }

    public @Override int numArgs() {return 1;}
}
