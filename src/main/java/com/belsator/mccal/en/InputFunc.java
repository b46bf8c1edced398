/*
 * Implements an input function that shows its single argument as a prompt and waits for a line of
 * user text through the evaluator's IOManager. It then compiles that text as an expression,
 * evaluates it with the same evaluator and stores the value on the function token. Some message
 * codes from readLine abort with a cancel error, and any code not handled below makes the loop
 * prompt again.
 */
package com.belsator.mccal.en;

import android.os.Message;

import com.belsator.mccal.cp.IOManager;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;

/**
 * <h2>InputFunc</h2>
 * <p/>
 * This is a SAJ Function class and is part of the English Node for Tokens.
 * This is to implement the input function in SAJ.
 */
public class InputFunc extends SAJFunctionWithArgs {
    @Override
    public void evalFunction(final Evaluator env, final Token funcToken)
            throws EvalException {
        final IOManager systemIO = env.getIOManager();
        if (checkArgNumber(env, funcToken))
            throw new EvalException(funcToken, EvalException.errorFuncArgs);
        final Token arg1 = funcToken.left().left();
        boolean loopflag = true;
        // Runs only while an argument exists and no input has been accepted yet; only code 2
        // clears loopflag.
        while (arg1 != null && loopflag) {
            systemIO.printPrompt(arg1.toString());
            systemIO
                    .threadStatusCallBack(2);
            final Message msg = systemIO.readLine();
            // Codes 6, 1 and 8 all recycle the message and end the call with errorCancelByUser.
            if (msg.what == 6
                    || msg.what == 1) {
                msg.recycle();
                throw new EvalException(funcToken, EvalException.errorCancelByUser);
            } else if (msg.what == 8) {
                msg.recycle();
                throw new EvalException(funcToken, EvalException.errorCancelByUser);
            } else if (msg.what == 2) {
                systemIO
                        .threadStatusCallBack(4);
                final String str = (String) msg.obj;
                final SAJExpression exp = new SAJExpression();
                try {
                    // Compiles the whole string, from index 0 to its length; the compiled tree is
                    // cleared on both the success and the failure path before any exception
                    // propagates.
                    exp.compileWithException(str, 0, str.length());
                    final Token result = env.evalUsingTree(exp.getRootNode());
                    funcToken.setNumber(result);
                    exp.clear();
                } catch (final EvalException e) {
                    exp.clear();
                    throw e;
                }
                msg.recycle();
                loopflag = false;
            }
        }
    }

    @Override
    public int numArgs() {
        return 1;
    }
}
