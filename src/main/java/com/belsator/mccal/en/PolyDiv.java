/*
 * Divides one polynomial by another, throwing away the remainder, and draws the two operands
 * stacked as a fraction with a line between them. evalFunction copies the numerator into the
 * function token, lets PolynomialUtils.dividePolynomials divide it in place by the denominator,
 * and then trims zero leading coefficients. onMeasureFunc measures both operands and stores the
 * node size. onDrawFunc rebuilds the operand list and positions everything from those stored
 * widths and heights, so it depends on measurement having run first.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.PolynomialUtils;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

import java.util.ArrayList;

public class PolyDiv extends SAJFunctionWithArgs {

	// 2つの多項式の商をとる
	@Override
	public void evalFunction(Evaluator env, Token funcToken) throws EvalException {
		if (checkArgNumber(env, funcToken)) throw new EvalException(funcToken, EvalException.errorFuncArgs);

		Token arg1 = funcToken.left().left();

		// The arguments are chained through right(); both links must exist before the list is
		// built.
		if (arg1 == null || arg1.right() == null || arg1.right().right() == null) {
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}

		ArrayList<Token> res = PolynomialUtils.makeList(arg1, PolynomialUtils.CheckMakeList_VectorNumber);
		// Exactly two polynomials are needed: the dividend and the divisor.
		if (res.size() != 2) throw new EvalException(funcToken, EvalException.errorFuncArgs);

		// Set Bunshi
		// 分子
		Token ptr = res.get(0);
		// funcToken starts as a copy of the numerator and is then overwritten in place with the
		// quotient.
		funcToken.setNumber(ptr);

		// 分母の多項式を読み取る。
		Token ptr1 = res.get(1);

		// 割り算
		// 余りは切り捨て
		PolynomialUtils.dividePolynomials(funcToken, ptr1);

		// remove zero multiple at highest polynomial
		funcToken.setAfterRemovingZeroAtHighestPolynomial(funcToken);
	}

	@Override
	public int numArgs() {
		return 2;
	}

	
	@Override
	public void onMeasureFunc(Token tn, int fontSize) throws EvalException {
		Token arg1 = tn.left();
		if (arg1 == null || arg1.left() == null) throw new EvalException(arg1, EvalException.errorInSyntax);

		// 多項式を取り出す。
		ArrayList<Token> list = PolynomialUtils.makeList(arg1.left(), PolynomialUtils.CheckMakeList_VectorNumber);

		if (list.size() != 2) throw new EvalException(tn, EvalException.errorFuncArgs);

		Token ptrBunshi = list.get(0);
		Token ptrBunbo = list.get(1);

		float bunshiX, bunshiY, bunboX, bunboY;

		// 分子の幅と高さを読み取る
		if (ptrBunshi.nodeType() == SAJOperator.OpenBoxBracketResult) {
			// 単項式ブロック
			PolynomialUtils.onMeasureBoxBracketForPolynomial(ptrBunshi, fontSize);
		} else {
			SAJDraw.measureToken(ptrBunshi, fontSize);
		}

		// 分子の幅と高さを読み取る
		bunshiX = ptrBunshi.getWidth();
		bunshiY = ptrBunshi.getHeight();

		// 分母の幅と高さを読み取る
		if (ptrBunbo.nodeType() == SAJOperator.OpenBoxBracketResult) {
			// 単項式ブロック
			PolynomialUtils.onMeasureBoxBracketForPolynomial(ptrBunbo, fontSize);
		} else {
			SAJDraw.measureToken(ptrBunbo, fontSize);
		}

		// 分母の幅げと高さを読み取る
		bunboX = ptrBunbo.getWidth();
		bunboY = ptrBunbo.getHeight();

		// 幅＝長い方の幅＋枠の余白
		float width = SAJDraw.maxF(bunshiX, bunboX);
		// The width is the wider operand plus 8 for the frame margin; operands 40 and 25 wide give
		// 48.
		width += 8.0F;

		// 高さ＝分子高さ＋分母高さ＋余白
		float height = bunshiY + bunboY;
		// The height is both operands stacked plus 4; heights 20 and 18 give 42.
		height += 4.0F;

		// 最後に幅と高さを設定
		tn.setWidth(width);
		tn.setHeight(height);
	}


	@Override
	public void onDrawFunc(Token tn, int fontSize, float LeftedX, float TopedY) throws EvalException {

		// 分子と分母を上下に描き、間に分数線を引く。

		Token arg1 = tn.left().left();

		arg1.nodeType();

		// 多項式を取り出す。
		ArrayList<Token> list = PolynomialUtils.makeList(arg1, PolynomialUtils.CheckMakeList_VectorNumber);

		if (list.size() != 2) throw new EvalException(tn, EvalException.errorFuncArgs);

		Token ptrBunshi = list.get(0);
		Token ptrBunbo = list.get(1);

		float bunboY, bunshiY;
		float height = tn.getHeight();

		// 分子の高さを取得
		bunshiY = ptrBunshi.getHeight();

		// 分母の高さを取得
		bunboY = ptrBunbo.getHeight();

		// 分子の座標
		float cx = LeftedX;
		// The numerator's y comes from the stored node height; with TopedY 100, height 42 and
		// numerator height 20, cy = 100 - 11 + 4 = 93.
		float cy = TopedY - (height - bunshiY) / 2 + 4.0F;

		// 分子を描く
		if (ptrBunshi.nodeType() == SAJOperator.OpenBoxBracketResult) {
			PolynomialUtils.onDrawBoxBracketForPolynomials(ptrBunshi, fontSize, cx, cy);
		} else {
			SAJDraw.drawToken(ptrBunshi, fontSize, cx, cy);
			// Operands that are not box brackets get a rectangle drawn around them. Box-bracket
			// operands are framed only by their own drawing routine.
			SAJDraw.drawRectangleAroundToken(ptrBunshi,
					cx,
					cy,
					2,
					0xAF000000);
		}

		// 分母の座標
		cx = LeftedX;
		// With the same numbers and a denominator height of 18, cy = 100 + (42 - 18 + 4) / 2 =
		// 114.
		cy = TopedY + (height - bunboY + 4.0F) / 2;

		// 分母を描く
		if (ptrBunbo.nodeType() == SAJOperator.OpenBoxBracketResult) {
			PolynomialUtils.onDrawBoxBracketForPolynomials(ptrBunbo, fontSize, cx, cy);
		} else {
			SAJDraw.drawToken(ptrBunbo, fontSize, cx, cy);
			SAJDraw.drawRectangleAroundToken(ptrBunbo,
					cx,
					cy,
					2,
					0xAF000000);
		}

		// 分数線を描く
		float width = tn.getWidth();

		// 分数線の中心座標
		cx = LeftedX;
		cy = TopedY + 2.0F;
		// The fraction line is centred on LeftedX and spans the full node width, 2 below TopedY.
		// The node frame is then drawn at that same y.
		SAJDraw.drawLineForMath(cx - width / 2,
				cy,
				cx + width / 2,
				cy,
				3);

		// 括弧の枠を描く
		SAJDraw.drawRectangleAroundToken(tn,
				LeftedX,
				cy,
				2,
				0xAF000000);

	}

}
