/*
 * Subtracts polynomials and lays them out in a row, joined by an operator symbol. evalFunction
 * copies the first operand into the function token and subtracts each later operand from it in
 * turn with PolynomialUtils.subtractPolynomials, then trims zero leading coefficients.
 * onMeasureFunc adds up the operand widths plus one symbol width per gap and takes the tallest
 * operand as the height. onDrawFunc walks the same list from left to right using the widths that
 * measurement stored.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.PolynomialUtils;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

import java.util.ArrayList;

public class PolySub extends SAJFunctionWithArgs {

	// 多項式の差をとる
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
		if(checkArgNumber(env,funcToken)) throw new EvalException(funcToken,EvalException.errorFuncArgs);
	
		Token arg1 = funcToken.left().left();
		
		if( arg1 == null || arg1.right() == null || arg1.right().right() == null) {
			throw new EvalException(funcToken,EvalException.errorFuncArgs);
		}

		ArrayList<Token> res = PolynomialUtils.makeList(arg1, PolynomialUtils.CheckMakeList_VectorNumber);
		int size	= res.size();
		// At least two polynomials are needed; makeList decides how many were given.
		if(size < 2) throw new EvalException(funcToken,EvalException.errorFuncArgs);
		
		// 最初の多項式
		Token ptr = res.get(0);
		// funcToken is the running difference, and each later operand is subtracted from it in
		// place.
		funcToken.setNumber(ptr);

		// With three operands the result is (p0 - p1) - p2.
		for(int i = 1; i < size;++i) {
			// 次の多項式を読み取る。
			Token ptr1 = res.get(i);

			// 引き算
			PolynomialUtils.subtractPolynomials(funcToken,ptr1);
		}

		// remove zero multiple at highest polynomial
		funcToken.setAfterRemovingZeroAtHighestPolynomial(funcToken);
	}
	
	@Override
	public int numArgs() { return 2;	}

	// 多項式の幅高さ計算
	@Override 
	public void onMeasureFunc(Token tn,int fontSize) throws EvalException {
		Token arg1 = tn.left();
		if(arg1 == null || arg1.left() == null ) throw new EvalException(arg1,EvalException.errorInSyntax);
		
		// 多項式を取り出す。
		ArrayList<Token> list = PolynomialUtils.makeList(arg1.left(), PolynomialUtils.CheckMakeList_VectorNumber);
		float width = 0,height = 0;
		int len = list.size();

		// mulWidth holds the width of the separator symbol drawn between operands.
		float mulWidth = SAJDraw.measureItalicTextAt(SAJOperator.operatorString[27],fontSize);
		for(int i = 0; i < len;++i) {
			Token ptr = list.get(i);

			//　幅と高さを得る
			//　ptrと左の兄弟の幅及び高さの総和が幅、高さが最大のものが高さ。		
			if(ptr.nodeType() == SAJOperator.OpenBoxBracketResult){
				PolynomialUtils.onMeasureBoxBracketForPolynomial(ptr,fontSize);
			}
			else {	
				SAJDraw.measureToken(ptr,fontSize);
			}
			
			// The separator width is added only between operands. Widths 30, 20 and 25 with a
			// separator 10 wide give 95.
			if(i != 0) {
				width += mulWidth;
			}
			width += ptr.getWidth();
			
			if(height < ptr.getHeight()) {
				height = ptr.getHeight();
			}
		}
		
		// 最後に幅と高さを設定
		tn.setWidth( width );
		tn.setHeight( height );
	}
	
	@Override
	public void onDrawFunc(Token tn,int fontSize,float LeftedX,float CenteredY) throws EvalException {
		Token arg = tn.left().left(); // derBrckホルダノードとしての左側の多項式のノードを見る。
		
		arg.nodeType();
		
		// 多項式を取り出す。
		ArrayList<Token> list = PolynomialUtils.makeList(arg, PolynomialUtils.CheckMakeList_VectorNumber);
		int len = list.size();

		// 括弧開始位置
		float cx=LeftedX - tn.getWidth()/2;
		// The separator is drawn on a baseline half a character height below the centre line.
		float cy = CenteredY + SAJDraw.characterHeight(fontSize)/2;

		float mulWidth = SAJDraw.measureItalicTextAt(SAJOperator.operatorString[27],fontSize);
		for(int i = 0; i < len;++i) {
			Token ptr = list.get(i);
		
			if(i != 0) {
				SAJDraw.drawItalicStringAtBase(SAJOperator.operatorString[27]
					,fontSize,cx,cy);
				cx += mulWidth;
			}
				
			if(ptr.nodeType() == SAJOperator.OpenBoxBracketResult){
				// Each operand is drawn centred at cx plus half its width, then cx moves past it.
				PolynomialUtils.onDrawBoxBracketForPolynomials(ptr
					,fontSize,ptr.getWidth()/2+cx,CenteredY);
			}
			else {
				SAJDraw.drawToken(ptr,fontSize,ptr.getWidth()/2+cx,CenteredY);
			}
			
			cx += ptr.getWidth();
		}
	}

}
