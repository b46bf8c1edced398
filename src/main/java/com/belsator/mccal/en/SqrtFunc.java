/*
 * Computes the square root of one argument and draws the radical sign for display. Evaluation
 * copies the argument value into the function node and takes the root there, turning math errors
 * into evaluation errors. Measurement sizes the argument first and then adds room for the sign.
 * Drawing reads back the widths and heights stored on both nodes, so onMeasureFunc must run before
 * onDrawFunc.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.mmd.SAJDraw;

public class SqrtFunc extends SAJFunction {
    public SqrtFunc() {
        super();
    }

    public @Override void evalFunction(Evaluator env, Token funcToken) throws EvalException
    {
        if(checkArgNumber(env, funcToken)) {throw new EvalException(funcToken, EvalException.errorFuncArgs);}
        // The argument list is the left child of the function node, and the first argument is that
        // child's left child.
        Token arg0 = funcToken.left().left();
        evalRoot(env, funcToken, arg0);
    }

    public static void evalRoot(Evaluator env, Token funcToken, MathValue arg) throws EvalException
    {try {
        // The value is copied into funcToken first because sqrt works on the node's own value and
        // leaves the result there.
        funcToken.setNumber(arg);
        funcToken.sqrt();
        return;
    }catch(MathException e){
        // Any math failure is reported against the function node and keeps the math error code.
        throw new EvalException(funcToken, e.errorCode());
    }}

    public @Override int numArgs() {return 1;}

    /**************************************************
    * 数式表示
    **************************************************/
    public @Override void onMeasureFunc(Token tn, int level) throws EvalException
    {
        checkArgNumberByCounting(tn);
        Token pt = tn.left().left();// 引数ノードへのポインタ

        // 引数があるかのチェック
        if (pt == null || pt.right() != null)
        {
            // Fails when there is no argument or the first argument has a sibling, so exactly one
            // argument is accepted.
            throw new EvalException(tn.left(), EvalException.errorNoArg);
        }
        SAJDraw.measureToken(pt, level);
        // SqrtFunc専用
        float w = pt.getWidth() + SAJDraw.measureItalicTextAt("a", level); // 長さ計算
        float h = pt.getHeight() + SAJDraw.characterHeight(level) * 0.1f; // 高さ計算

        // 自分のノードに長さをセットする
        tn.setWidth(w);
        tn.setHeight(h);
    }

    public @Override void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException
    {
        Token arg0 = tn.left().left();// 引数ノードへのポインタ
        // SqrtFunc専用
        float thisWidth = tn.getWidth();// 自ノードの幅と高さを取得
        float thisHeight = tn.getHeight();
        float argWidth = arg0.getWidth();// 引数の幅と高さを取得
        float argHeight = arg0.getHeight();
        // The argument is offset from the centre by half the spare width and height, so it sits in
        // the right part of the box and the left gap holds the sign. The lines after this trace
        // the overline from the right edge to the argument's left edge, then three strokes through
        // half and a tenth of that gap to the box's left edge.
        SAJDraw.drawToken(arg0, level, centerX + 0.5f * (thisWidth - argWidth), centerY + 0.5f * (thisHeight - argHeight));
        // 天井の線を引く
        SAJDraw.drawLineForMath(centerX + 0.5f * thisWidth, centerY - 0.5f * argHeight, centerX - 0.5f * thisWidth + (thisWidth - argWidth), centerY - 0.5f * argHeight,
            3);
        // √の記号の左上がりの線を引く
        SAJDraw.drawLineForMath(centerX - 0.5f * thisWidth + (thisWidth - argWidth), centerY - 0.5f * argHeight, centerX - 0.5f * thisWidth + (thisWidth - argWidth) * 0.5f,
            centerY + 0.5f * thisHeight, 3);
        // √の記号の左下がりの線を引く
        SAJDraw.drawLineForMath(centerX - 0.5f * thisWidth + (thisWidth - argWidth) * 0.5f, centerY + 0.5f * thisHeight, centerX - 0.5f * thisWidth + (thisWidth - argWidth) * 0.1f,
            centerY + 0.5f * thisHeight - SAJDraw.characterHeight(level) * 0.6f, 3);
        // √の記号の一番左下がりの線を引く
        SAJDraw.drawLineForMath(centerX - 0.5f * thisWidth + (thisWidth - argWidth) * 0.1f, centerY + 0.5f * thisHeight - SAJDraw.characterHeight(level) * 0.6f,
            centerX - 0.5f * thisWidth, centerY + 0.5f * thisHeight - SAJDraw.characterHeight(level) * 0.4f, 3);
    }
}
