/*
 * Raises the first argument to the power of the second and lays the call out as a base followed by
 * a smaller exponent. evalFunction keeps exact long arithmetic when both arguments are integers
 * and the exponent is not negative, and uses Math.pow otherwise; complex and other non-real bases
 * are rejected. onMeasureFunc stores the size that onDrawFunc later reads to place the parts.
 * levelAt reports the exponent level both of them use: the base level plus two, capped at 6.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.mmd.SAJDraw;

public class PowerFunc extends SAJFunction {
    @Override
	public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException {
    
        if (checkArgNumber(env, funcToken)){
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }
    
        Token arg1 = funcToken.left().left() ;
        Token arg2 = arg1.right().right() ;

        // The exponent is checked before the base, so a non-real exponent fails with
        // errorNoSupportForThisArgument whatever the base is.
        if (!arg2.isRealType()){
            throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
        }
    
        if (arg1.isRealType()){
            if(arg1.isIntegerType() && arg2.isIntegerType()){
                int narg2 = (int)arg2.getLongVal() ;
                // Any integer base to the power 0 gives the integer 1, including a base of 0.
                if (narg2 == 0){
                    funcToken.setLong((long)1) ;
                } else if (narg2 ==1){
                    funcToken.setNumber(arg1) ;
                } else {
                    // A negative integer exponent can give a fraction, so this case falls back to
                    // double: base 2 and exponent -1 give 0.5.
                    if (narg2 < 0){
                        double v1 = arg1.getDoubleVal();
                        double v2 = arg2.getDoubleVal();
                        funcToken.setDouble(Math.pow(v1, v2)) ;
                    } else{
                        // square up to the largest power of two, then multiply the rest
                        long ret = arg1.getLongVal() ;
                        long ret1 = ret ;
                        long i ;
                        // For exponent 5, squaring gives a^2 and then a^4, and the loop stops at i
                        // = 8. The second loop then runs for j = 5 only, giving a^5. Products
                        // beyond the long range wrap around as Java long multiplication does.
                        for (i = 2 ; i <= narg2 ; i *= 2 ){
                            ret *= ret ;
                        }
                        for (long j = i / 2 + 1 ; j <= narg2 ; j++ ){
                            ret *= ret1 ;
                        }
                        funcToken.setLong(ret) ;
                    }
                }
            } else {
                double v1 = arg1.getDoubleVal();
                double v2 = arg2.getDoubleVal();
                funcToken.setDouble(Math.pow(v1, v2)) ;
            }
            return ;
        } else{
            if (arg1.isComplexType()){
                throw new EvalException(funcToken, EvalException.errorNoSupportInLite);
            } else{
                throw new EvalException(funcToken, EvalException.errorNoSupportForThisArgument);
            }
        }
    }

    @Override
	public int numArgs() { return 2 ; }

    /**
     * It is assumed that token tn is a token of this function type and exists.
     */
    @Override
	public void onMeasureFunc(Token tn, int level)
        throws EvalException {
            
        // The token right of the first argument is measured two levels smaller, capped at 6 as in
        // levelAt.
        Token arg1stToken = tn.left().left();
        Token arg2ndToken = arg1stToken.right() ;
        int level2 = level + 2;
        if (level2 >= 7) level2 = 6;


        SAJDraw.measureToken(arg1stToken, level);
        SAJDraw.measureToken(arg2ndToken, level2);

        float x = arg1stToken.getWidth() + arg2ndToken.getWidth() ;
        // Only half of the base's height counts toward the total, so the exponent overlaps the
        // base's upper half.
        float y = 0.5f*arg1stToken.getHeight() + arg2ndToken.getHeight() ;

        tn.setWidth(x) ;
        tn.setHeight(y) ;
    }

    @Override
	public int levelAt(int argOrder, int baselevel) {
        // Example: base level 5 gives 5 for the base and 7, capped to 6, for the exponent; any
        // other argOrder gets the capped base level.
        if (baselevel >= 7) baselevel = 6;
        if (argOrder == 0) {
            return baselevel ;
        } else{
            if (argOrder == 1) {
                baselevel = baselevel + 2 ;
                if (baselevel >= 7) baselevel = 6;
                return baselevel ;
            }
        }
        return baselevel ;
    }

    @Override
	public void onDrawFunc(Token tn, int level, float centerX, float centerY)
        throws EvalException {

        if (tn == null) return ;

        Token leftToken = tn.left();
        Token arg2nd = leftToken.right() ;

        float thisWidth = tn.getWidth() ;
        float thisHeight = tn.getHeight() ;
        float x,y ;

        // Places the base so its left edge meets the left edge of the whole. With total width 30
        // and base width 20, the base centre is at centerX - 5.
        x = centerX + (leftToken.getWidth() - thisWidth) * 0.5f ;
        y = centerY + (thisHeight - leftToken.getHeight()) * 0.5f ;


        SAJDraw.drawToken(leftToken, level, x, y);

        int level2 = level + 2;
        if (level2 >= 7) {
            level2 = 6;
        }

        // Puts the exponent right after the base. With widths 30, 20 and 10, its centre is at
        // centerX + 10, so it spans centerX + 5 to centerX + 15. Vertically it is shifted by
        // SAJDraw.indexBase of the two heights.
        x = centerX + leftToken.getWidth() +(arg2nd.getWidth() - thisWidth) * 0.5f ;
        y = SAJDraw.indexBase(leftToken.getHeight(), leftToken.right().getHeight()) ;
        y = centerY + (thisHeight - arg2nd.getHeight()) * 0.5f - y ;

        SAJDraw.drawToken(arg2nd, level2, x, y);

    }

}
