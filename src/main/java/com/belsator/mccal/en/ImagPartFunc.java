/*
 * Returns the imaginary part of its argument. A real value gives 0, a complex value is rejected as
 * unsupported in this edition, and an array gives an array of the same shape filled element by
 * element. Any other type raises errorNoSupportForComplex.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.BaseToken;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

public class ImagPartFunc extends SAJFunctionWithArgs {
    
    public int numArgs()
    {
        return 1;
    }
    
    public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException
    {
        if (checkArgNumber(env, funcToken))
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        
        Token arg = funcToken.left().left();

        if (arg.isRealType() == true) {
            funcToken.setRealAndLong(0L);
        } else if (arg.isComplexType() == true) {
            throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
        } else if (arg.isArrayType() == true) {
            int[] sizes = arg.getArrayIndexes();
            try {
                // The result array takes the argument's index sizes. A setup failure is passed on
                // with the MathException's own error code.
                funcToken.setUpAsArrayType(sizes);
            } catch (MathException me) {
                throw new EvalException(funcToken, me.errorCode());
            }
            MathValue[] obj = funcToken.getArrayObj();
            MathValue[] src = arg.getArrayObj();
            int len = obj.length;
            for (int i = 0; i < len; i++) {
                MathValue x = obj[i];
                // Slots left empty by setUpAsArrayType are filled here with a new MathValue before
                // writing.
                if (x == null) {
                    x = new MathValue();
                    obj[i] = x;
                }
                setImagPart(x, src[i]);
            }
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForComplex);
        }
    } 

    /**
     * For a real element it writes 0, and for a complex element it writes the imaginary part as a
     * real value. Elements of any other type are left unchanged.
     */
    private void setImagPart(MathValue target, MathValue src)
        throws EvalException
    {
        if (src.isRealType() == true) {
            target.setRealAndLong(0L);
        } else if (src.isComplexType() == true) {
            BaseToken im = src.getImaginaryNumber();
            target.setRealNumber(im);
        }
    }
}
