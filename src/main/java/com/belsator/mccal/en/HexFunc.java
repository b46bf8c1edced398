/*
 * A one-argument function that writes a number as a hex string, or reads a hex string back into
 * funcToken. Integers become "0x" followed by uppercase digits, doubles use Double.toHexString,
 * and complex values join both parts with an "i" suffix. Any other argument type raises an
 * EvalException.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.BaseToken;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

import java.util.Locale;

public class HexFunc extends SAJFunctionWithArgs {
    public static final String HexPrefix = "0x";
    public static final int RADIX = 16;
    
    public int numArgs()
    {
        return 1;
    }
    
    /**
     * Returns null for a value that is neither integer nor double. Negative integers are written
     * as a sign followed by the magnitude, so -255 gives "-0xFF", not a two's-complement form. A
     * double of 1.0 gives "0x1.0p0".
     */
    private String toHexStringFromReal(BaseToken num)
    {
        StringBuffer sb = new StringBuffer();
        if (num.isIntegerType() == true) {
            long lv = num.getLongVal();
            if (lv >= 0) {
                sb.append(HexPrefix);
                sb.append(Long.toString(lv, RADIX).toUpperCase(Locale.US));
            } else {
                sb.append('-');
                sb.append(HexPrefix);
                sb.append(Long.toString(-lv, RADIX).toUpperCase(Locale.US));
            }
        } else if (num.isDoubleType() == true) {
            double d = num.getDoubleVal();
            sb.append(Double.toHexString(d));
        } else {
            return null;
        }
        return sb.toString();
    }

    
    public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException
    {
        if (checkArgNumber(env, funcToken))
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        
        Token arg = funcToken.left().left();
                
        if (arg.isRealType() == true) {
            String resultStr = toHexStringFromReal(arg);
            if (resultStr == null)
                throw new EvalException(funcToken, EvalException.errorNumberFormatDecoding);
            
            funcToken.setStringObj(resultStr);
        } else if (arg.isComplexType() == true) {
            BaseToken second = arg.getImaginaryNumber();
            String str1st = toHexStringFromReal(arg);
            if (str1st == null)
                throw new EvalException(funcToken, EvalException.errorNumberFormatDecoding);
            String str2nd = toHexStringFromReal(second);
            if (str2nd == null)
                throw new EvalException(funcToken, EvalException.errorNumberFormatDecoding);
            
            String resultStr;
            // A negative imaginary part already starts with '-', so only a space is inserted. For
            // example, 1-2i gives "0x1 -0x2i", while 1+2i gives "0x1 +0x2i".
            if (str2nd.charAt(0) == '-')
                resultStr = str1st + " " + str2nd + "i";
            else
                resultStr = str1st + " +" + str2nd + "i";
            
            funcToken.setStringObj(resultStr);
        } else if (arg.isStringType() == true) {
            // A string argument is parsed back into a number on funcToken. A parse failure is
            // reported as errorNumberFormatDecoding.
            try {
                String strValue = arg.stringObj();
                funcToken.parseHexString(strValue);
            } catch (MathException me) {
                throw new EvalException(funcToken, EvalException.errorNumberFormatDecoding);
            }
        } else {
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    } 

    
}
