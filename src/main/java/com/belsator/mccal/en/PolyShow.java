/*
 * Displays a polynomial given as a one-dimensional array; evaluation only checks the argument and
 * returns 1. A box-bracket argument is measured and drawn by PolynomialUtils, and the node takes
 * that argument's size. Any other argument falls back to the superclass layout.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.PolynomialUtils;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

/**
 * 多項式を表示する
 * 
 */
public class PolyShow extends SAJFunctionWithArgs {

    // 引数が1次元配列であることを確かめ、1を返す
    @Override
    public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
        if (checkArgNumber(env, funcToken)) {
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        }

        Token arg1 = funcToken.left().left();

        // Anything other than a one-dimensional array is reported as an array index error.
        if (!arg1.isArrayType() || arg1.getArrayDimension() != 1) {
            throw new EvalException(funcToken, EvalException.errorArrayIndex);    
        }
        // 戻り値は1
        funcToken.setRealAndLong(1L);
    }
    
    @Override public int numArgs() {return 1;}

    @Override
    public void onMeasureFunc(Token tn, int fontSize) throws EvalException {
        // 子ノードの幅と身長と降下幅が入る。
        Token arg1 = tn.left();

        if (arg1 == null || arg1.left() == null) {
                throw new EvalException(arg1, EvalException.errorInSyntax);
        }

        // 第1引数しか本当に使わない。
        arg1 = arg1.left();

        // 表示するのは多項式
        if (arg1.nodeType() == SAJOperator.OpenBoxBracketResult) {
            // The node copies its size from the bracket, because onDrawFunc draws the bracket
            // directly at the node's position.
            PolynomialUtils.onMeasureBoxBracketForPolynomial(arg1, fontSize);
            // 幅と高さを得る
            tn.setWidth(arg1.getWidth());
            tn.setHeight(arg1.getHeight());
            return;
        }
        
        // Non-bracket arguments are laid out the way the superclass lays out any function call.
        super.onMeasureFunc(tn,fontSize);
    }
        
    @Override
    public void onDrawFunc(Token tn, int fontSize, float LeftedX, float CenterY) throws EvalException {
            
        // A missing node or argument is reported as an argument error instead of being
        // dereferenced.
        if (tn == null || tn.left() == null || tn.left().left() == null) {
            throw new EvalException(tn, EvalException.errorFuncArgs);
        }

        Token leftToken = tn.left().left();
        if(leftToken.nodeType() == SAJOperator.OpenBoxBracketResult) {
            PolynomialUtils.onDrawBoxBracketForPolynomials(leftToken,fontSize,LeftedX,CenterY);
            return;
        }
    
        super.onDrawFunc(tn,fontSize,LeftedX,CenterY);
    }

}
