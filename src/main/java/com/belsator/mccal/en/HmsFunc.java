/*
 * Formats a real or complex value with toHMSString and stores the text on funcToken. The argument
 * count is variable. With no argument it uses Evaluator.lastAnswer(), with one it uses a copy of
 * that argument, and with more it throws. Any MathException, or any other value type, becomes
 * errorUnsupportedCombination.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

public class HmsFunc extends SAJFunctionWithArgs {
    
    public int numArgs()
    {
        return -1;
    }
    
    public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException
    {
        if (checkArgNumber(env, funcToken))
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        
        Token arg = funcToken.left();
        // funcToken.left().left() is the first argument, if there is one. A token to its right
        // means a second argument, which is rejected.
        if (arg != null) arg = arg.left();
        MathValue argNumber;
        if (arg == null) {
            argNumber = Evaluator.lastAnswer();
        } else {
            if (arg.right() != null) {
                throw new EvalException(funcToken, EvalException.errorFuncArgs);
            }
            argNumber = new MathValue();
            argNumber.setNumber(arg); // copy
        }
        
        if (argNumber.isRealType() == true) {
            String ans;
            try {
                ans = argNumber.toHMSString();
            } catch (MathException me) {
                throw new EvalException(funcToken, EvalException.errorUnsupportedCombination);
            }

            funcToken.setStringObj(ans);
        } else if (argNumber.isComplexType() == true) {
            String ans;
            try {
                String re = argNumber.toHMSString();
                String im = argNumber.getImaginaryNumber().toHMSString();
                // A negative imaginary part is joined with only a space, presumably because its
                // own text carries the sign. A positive one gets " + " between the parts.
                if (argNumber.getImaginaryNumber().isNegative())
                    ans = re + " " + im + "i";
                else
                    ans = re + " + " + im + "i";
            } catch (MathException me) {
                throw new EvalException(funcToken, EvalException.errorUnsupportedCombination);
            }
            funcToken.setStringObj(ans);
        } else {
            throw new EvalException(funcToken, EvalException.errorUnsupportedCombination);
        }
    } 

}
