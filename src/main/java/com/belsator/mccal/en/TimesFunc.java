/*
 * Runs a code block a given number of times, as a two-argument function taking a count and a
 * curly-brace block. Evaluation checks the count, binds the local variable k in the evaluator's
 * variable table, and evaluates the block's tree once per pass while k holds the number of
 * finished passes. Measurement stacks the function name and the count in a left column and puts
 * the block in a right column. Drawing then reads those stored sizes back.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

public class TimesFunc extends SAJFunction {
    public TimesFunc() {
        super();
    }

    public @Override void evalFunction(Evaluator env, Token funcToken) throws EvalException
    {
        if(!checkArgNumber(env, funcToken)) {throw new EvalException(funcToken, EvalException.errorFuncArgs);}
        Token arg0 = funcToken.left().left();
        // The second argument is two siblings to the right, skipping the separator node between
        // the arguments.
        Token arg1 = arg0.right().right();
        if(arg0 == null || arg1 == null){throw new EvalException(funcToken, EvalException.errorFuncArgs);}
        if(!arg0.isIntegerType()){throw new EvalException(arg0, EvalException.errorNotInteger);}
        long limit = arg0.getLongVal();
        // The count must lie in 0..LIMIT; a negative count is rejected rather than run as zero
        // passes.
        if(limit > LIMIT || limit < 0l)
        {
            throw new EvalException(arg0, EvalException.errorLoopLimitExceeded);
        }
        // The second argument must be a curly-brace result node, and its left child is the block
        // body to evaluate.
        if(arg1.nodeType() != SAJOperator.OpenCurlyResult){throw new EvalException(arg0, EvalException.errorCodeBlockIsExpected);}
        arg1 = arg1.left();
        if(arg1 == null){throw new EvalException(funcToken, EvalException.errorCodeBlockIsExpected);}
        // An existing local k is reused, otherwise one is created, so the loop always has a value
        // object to update.
        MathValue kv = env.getVariableTable().lookupLocal(kstr);
        if(kv == null)
        {
            kv = new MathValue();
            env.getVariableTable().installLocal(kstr, kv);
        }
        long cnt = 0L;
        kv.setRealAndLong(cnt);
        // Each pass evaluates the body and then sets k to the number of finished passes, so k is 0
        // during the first pass. The result is the final k: a count of 3 returns 3, and a count of
        // 0 returns 0 without running the body.
        while(cnt < limit && cnt >= 0l)
        {
            env.evalUsingTree(arg1);
            cnt++;
            if(cnt > LIMIT) {throw new EvalException(arg0, EvalException.errorLoopLimitExceeded);}
            kv.setRealAndLong(cnt);
        }
        funcToken.setNumber(kv);
    }

    public @Override int numArgs() {return 2;}

    /**
     * Level offset for the count argument; measure and draw must apply the same offset, or the
     * stored sizes will not match what is drawn.
     */
    public static final int LEVEL_INC = 3;

    @Override
    public void onMeasureFunc(Token tn, int level) throws EvalException
    {
        // Exactly two arguments are required: a first argument, a separator, a second argument and
        // nothing after it.
        if(tn == null || tn.left() == null || tn.left().left() == null) {throw new EvalException(tn, EvalException.errorFuncArgs);}
        Token arg1stToken = tn.left().left();
        if(arg1stToken.right() == null || arg1stToken.right().right() == null) {throw new EvalException(tn, EvalException.errorFuncArgs);}
        Token arg2ndToken = arg1stToken.right().right();
        if(arg2ndToken.right() != null) {throw new EvalException(tn, EvalException.errorFuncArgs);}
        int level2 = level + LEVEL_INC;
        SAJDraw.measureToken(arg1stToken, level2);
        SAJDraw.measureToken(arg2ndToken, level);
        float x = SAJDraw.paintNormalAt(level).measureText(this.toString());
        float y = arg1stToken.getWidth();
        float z = arg2ndToken.getWidth();
        if(x < y){x = y;}
        // The width is the wider of the name and the count, plus the block width; e.g. name 30,
        // count 12 and block 40 give 70.
        tn.setWidth(x+z);
        x = SAJDraw.characterHeight(level);
        y = arg1stToken.getHeight();
        z = arg2ndToken.getHeight();
        x = x + y;
        x = Math.max(z, x);
        // The height is the larger of the block height and one character height plus the count
        // height.
        tn.setHeight(x);
    }

    @Override
    public void onDrawFunc(Token tn, int level, float centerX, float centerY) throws EvalException
    {
        if (tn == null) {return;}
        Token arg1stToken = tn.left().left();
        Token arg2ndToken = arg1stToken.right().right();// 引数ノードへのポインタ
        int level2 = level + LEVEL_INC;
        float thisWidth = tn.getWidth();
        float x = arg1stToken.getWidth();
        float xh = arg1stToken.getHeight();
        float y = SAJDraw.paintNormalAt(level).measureText(this.toString());
        float z = arg2ndToken.getWidth();
        // The name starts at the box's left edge when it is the widest item in the left column.
        // The count is centred on that column at centerX - z/2, and the block is centred on the
        // right column.
        SAJDraw.drawNormalStringAtBase(this.toString(), level, centerX - (z + y) * 0.5f, centerY + SAJDraw.characterHeight(level) * 0.5f + xh * 0.30f);
        SAJDraw.drawToken(arg1stToken, level2, centerX - z * 0.5f, centerY - (SAJDraw.characterHeight(level) - xh) * 0.5f);
        SAJDraw.drawToken(arg2ndToken, level, centerX + 0.5f *(thisWidth - z), centerY);
    }
    /**
     * Upper bound on the number of passes for one call.
     */
    private static final long LIMIT = 1000L;
    /**
     * Name of the loop counter variable that the block can read.
     */
    private static final String kstr = "k";
}
