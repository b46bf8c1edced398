/*
 * Converts polar coordinates to a complex number. The first argument is the modulus and the second
 * is the angle, read in the calculator's current angle mode; both must be real.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;

public class RectFunc extends SAJFunctionWithArgs {
    @Override
	public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException {
            
        if (checkArgNumber(env, funcToken)){
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        Token arg1 = funcToken.left().left() ;
        Token arg2 = arg1.right().right() ;

        double v1 = arg1.getDoubleVal();
        double v2 = arg2.getDoubleVal();

        if (!arg1.isRealType() || !arg2.isRealType()){
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }

        // angle mode 0 is degrees, 2 is grads
        if (Define.getInstance()._modeAngle == 0){
            v2 = v2 *Math.PI / (double)180.0 ;
        }else if (Define.getInstance()._modeAngle == 2){
            v2 = v2 *Math.PI / (double)200.0 ;
        }
        

        // Any mode other than 0 or 2 leaves the angle as given in radians. Example: modulus 2 at
        // angle 90 in mode 0 becomes pi/2, giving about 0 + 2i.
        funcToken.setComplex(v1 * Math.cos(v2), v1 * Math.sin(v2)) ;
    }

    @Override
	public int numArgs() { return 2 ; }

}
