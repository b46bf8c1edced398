/*
 * Differentiates a one-variable polynomial whose coefficients come as a one-dimensional array,
 * highest power first and constant last, and lays the call out as a derivative symbol beside its
 * argument. evalFunction builds the coefficient array of the derivative in the function token.
 * onMeasureFunc stores the node's width and height, and onDrawFunc reads those stored sizes back,
 * so measuring must come before drawing.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.PolynomialUtils;
import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

public class PolyDer extends SAJFunctionWithArgs {

	// 1変数n次式多項式を微分
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
		// checkArgNumber returning true means the argument count does not match; numArgs declares
		// one.
		if(checkArgNumber(env,funcToken)) throw new EvalException(funcToken,EvalException.errorFuncArgs);
		
		
		Token arg1 = funcToken.left().left();
		
		// Only a one-dimensional array is differentiated; a scalar, a matrix or a missing argument
		// is rejected.
		if(arg1 == null || !arg1.isArrayType() || arg1.getArrayDimension()!= 1 ) {
			throw new EvalException(funcToken,EvalException.errorFuncArgs);
		}

		int[] sizes = arg1.getArrayIndexes();
		int len = sizes[0];
		// An empty coefficient array has no polynomial to differentiate.
		if(len == 0) {
			throw new EvalException(funcToken,EvalException.errorFuncArgs);
		}

		try {
			// A single coefficient is a constant, so the result is a one-element array holding 0;
			// sizes is passed on unchanged, so the length stays 1.
			if(len == 1) {
				// 微分の結果は0になる
				funcToken.setUpAsArrayType(sizes);
				funcToken.getArrayObj()[0].setRealAndLong(0L);
				
				return;
			}


			MathValue[] buffer = arg1.getArrayObj();
			// The derivative has one coefficient fewer, so sizes is decremented before the result
			// array is allocated; for example len 4 gives a result of length 3.
			sizes[0] -= 1;
			funcToken.setUpAsArrayType(sizes);
			// First element of buffer is greatest coefficient.
			// Last element of buffer is constant-term.
			MathValue[] target = funcToken.getArrayObj();

			// differentiate
			for(int i = 0; i < len-1;++i) {
				// Index i holds the coefficient of power len-1-i, so it is multiplied by that
				// exponent, and the constant term is dropped. For [3,2,5], meaning 3x^2+2x+5, len
				// is 3 and target becomes [3*2, 2*1] = [6,2].
				target[i].setNumber(buffer[i]);
				long factor = len - 1 - i;
				target[i].multiply(factor);
			}
			// remove zero multiple at highest polynomial
			funcToken.setAfterRemovingZeroAtHighestPolynomial(funcToken);
		}
		catch(MathException ex) {
			// Arithmetic failures are rethrown with the same error code, but without funcToken
			// attached.
			throw new EvalException(ex.errorCode());
		}
	}
	
	@Override 
	public int numArgs() {return 1;}
	
	@Override 
	public void onMeasureFunc(Token tn,int fontSize) throws EvalException {
		//　子ノードの幅と身長と降下幅が入る。
		Token ptr = tn.left();
		// The argument node is the left child of the node's left child; either one missing is a
		// syntax error.
		if(ptr == null || ptr.left() == null) throw new EvalException(ptr,EvalException.errorInSyntax);

		ptr = ptr.left();

		// ブロック幅を使う
		float width = PolynomialUtils.widthDerived(fontSize);
		// 高さは多項式の普通の高さかブロック高さのフォント倍より大きい方を使う。
		float height = PolynomialUtils.heightDerived(fontSize) * 1.6f;;

		// 演算子の幅を測る（結果は使わない）
		SAJDraw.measureItalicTextAt(SAJOperator.operatorString[75],fontSize);

		// 残りの幅　f(...)の幅
		if(ptr.nodeType() == SAJOperator.OpenBoxBracketResult) {
			// 単項式ブロック
			PolynomialUtils.onMeasureBoxBracketForPolynomial(ptr, fontSize);
		}
		else {	
			// Width is the derivative block plus the argument. Height is the larger of 1.6 times
			// the derived height and the argument's own height.
			SAJDraw.measureToken(ptr,fontSize);
		}

		// 幅　
		width += ptr.getWidth();

		// 高さ
		if(height < ptr.getHeight()) {
			height = ptr.getHeight();
		}
	
		// 最後に幅と高さを設定
		tn.setWidth(width);
		tn.setHeight(height);
	}
		
	@Override 
	public void onDrawFunc(Token tn,int fontSize,float LeftedX,float TopedY) throws EvalException {
		
		// 左の子ノードを表示する。
		// 残りを真ん中に表示する。例:DER(...)
		// tn.Child(0)は多項式なので演算子ドローに委ねる。

		Token arg = tn.left().left();

		int nodeType = arg.nodeType();

		// DDx記号を表示
		float x = LeftedX + (PolynomialUtils.widthDerived(fontSize)  - tn.getWidth())/2;
		float cy= TopedY;
		PolynomialUtils.drawDDx(x,cy,fontSize);

		// 結果の式を描く
		x = LeftedX + (tn.getWidth() - arg.getWidth())/2;
		// Node type 56 is drawn with the polynomial box-bracket routine; any other argument goes
		// through general token drawing, centred within the node width.
		if(nodeType == 56) {
			PolynomialUtils.onDrawBoxBracketForPolynomials(arg, fontSize, x, cy);
		}
		else {
			SAJDraw.drawToken(arg, fontSize, x, cy);
		}
	}

}
