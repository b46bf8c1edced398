/*
 * Takes the real part of a real or complex number, or of each element of an array. Scalars are
 * written straight into the function token. For an array, the token is first set up as an array of
 * the same sizes and then filled element by element. Any other argument type is rejected.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

/**
 * Creates real number in this calculator for the real part of complex value.
 */
public class RealPartFunc extends SAJFunctionWithArgs {
    @Override
	public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException {
        if (checkArgNumber(env, funcToken)){
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        Token arg = funcToken.left().left() ;
        
        if (arg.isRealType() || arg.isComplexType()){
            setRealPart(funcToken, arg) ;
        } else if (arg.isArrayType()) {
            int[] sizes = arg.getArrayIndexes() ;

            try{
                // A MathException from setting up the array is rethrown as an EvalException
                // carrying the same error code.
                funcToken.setUpAsArrayType(sizes) ;
            } catch(MathException e){
                throw new EvalException(funcToken, e.errorCode()) ;
            }
            MathValue[] obj = funcToken.getArrayObj() ;
            MathValue[] src = arg.getArrayObj() ;
            int len = obj.length ;
            for (int i = 0 ; i < len ; i++ ){
                MathValue x = obj[i] ;
                // Slots of the new array may be empty, so each empty slot gets a fresh MathValue
                // before it is written.
                if (x == null){
                    x = new MathValue() ;
                    obj[i] = x ;
                }
                setRealPart(x, src[i]) ;
            }
        } else{
            throw new EvalException(funcToken, EvalException.errorNoSupportForComplex);
        }
    }

    @Override
	public int numArgs() { return 1 ; }
    

    /**
     * Copies an integer as a long and a double as a double; a source of any other kind leaves
     * target unchanged. Tokens pass in as MathValue, so this one helper serves both scalars and
     * array elements.
     */
    private void setRealPart(MathValue target, MathValue src) throws EvalException {
        if (src.isIntegerType()){
            long vl = src.getLongVal() ;
            target.setRealAndLong(vl) ;
        } else if (src.isDoubleType()){
            double v = src.getDoubleVal() ;
            target.setRealAndDouble(v) ;
        }
    }

}
