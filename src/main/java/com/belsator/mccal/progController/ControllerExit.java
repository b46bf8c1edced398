/*
 * Models a loop-exit statement for a line-by-line program controller. The constructor reads the
 * token after the keyword to fix which kind of loop the exit targets, and isMatchingExpression
 * then accepts only the node types tied to that kind. procForThis unwinds the shared controller
 * stack to the nearest breakable controller and jumps one line past that controller's partner. The
 * exit never opens or closes a block itself, and its condition check always succeeds.
 */
package com.belsator.mccal.progController;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;

import java.util.Stack;

public class ControllerExit extends ControllerBase
{
	/**
	 * These four values are the only ones continueType can take; Type_Simple means no loop kind
	 * followed the keyword.
	 */
	public static final int Type_Simple = 1;
	public static final int Type_For = 2;
	public static final int Type_Do = 3;
	public static final int Type_While = 4;
	
	// type can have number of them to indicate exit type
	private int continueType;
	
	public ControllerExit(Token controlToken) throws EvalException
	{
		// A bare keyword has no right token; any right token must have node type 109, 113 or 114,
		// otherwise a syntax error is thrown at that token.
		Token ptr = controlToken.right();
		if (ptr == null) continueType = Type_Simple;
		else 
		{
			int type = ptr.nodeType();
			if (type == 109) continueType = Type_For;
			else if (type == 113) continueType = Type_Do;
			else if (type == 114) continueType = Type_While;
			else throw new EvalException(ptr, EvalException.errorInSyntax);
		}
			
	}
	
	public int initialize(Token controlToken, Evaluator evaluator) throws EvalException 
	{
		return getNextLineNumber() + 1;			 // no meaning
	}

	@Override
	public boolean checkCondition(Evaluator evaluator) throws  EvalException 
	{
		return true;				// Exit always 
	}

	@Override
	public int procForThis(Evaluator evaluator, Stack<ControllerBase> _controlStack) throws EvalException 
	{
		// exit from a loop,
		// first pop controllers until we find an interating controller:
		// of type: do loop, for loop, while loop, or loop
		ControllerBase controller;
		
		// Each pop discards one controller, including the breakable one that ends the search, so
		// the exited loop leaves the stack too; if no breakable controller remains, Stack.pop
		// throws EmptyStackException.
		do
		{
			controller = _controlStack.pop();
		}
		while(controller.isBreakable() == false);		

		// Execution resumes on the line after the controller paired with the popped loop
		// controller.
		return controller.getPaired().getLineNumber() + 1;
	}

	@Override
	public int procForSpecial(Evaluator evaluator, Stack<ControllerBase> _controlStack) throws EvalException
	{
		throw new EvalException(EvalException.errorInSyntax);
	}

	@Override
	public boolean isMatchingToken(Token nextToken) 
	{
		return false;
	}

	@Override
	public boolean isMatchingController(ControllerBase endLoop) 
	{
		return false;
	}

	@Override
	public boolean isMatchingExpression(SAJExpression exp) throws EvalException 
	{
		boolean returnValue = false;
		Token token = exp.getRootNode();
		if (token.isControlToken() == false) return false;
		int tokenType = token.nodeType();
		// Type_Simple accepts any of node types 112, 116 or 119, while each named kind accepts
		// exactly one of them.
		if (continueType == Type_Simple)
		{
			returnValue = (tokenType == 112 ||	tokenType == 116 ||
						   tokenType == 119);
			return returnValue;
		}
		if (continueType == Type_For)
		{
			returnValue = (tokenType == 112);
			return returnValue;
		}
		if (continueType == Type_Do)
		{
			returnValue = (tokenType == 116);
			return returnValue;
		}					
		if (continueType == Type_While)
		{
			returnValue = (tokenType == 119);
			return returnValue;
		}
		return false;
	}

	@Override
	public boolean isBreakable() 
	{
		return false;
	}

	@Override
	public String toString() 
	{
		return "Exit " + _lineNumber + " " + _nextLine;
	}

	@Override
	public boolean isOpeningControl() 
	{
		return false;
	}

	@Override
	public boolean isClosingControl() 
	{
		return false;
	}

	@Override
	public int miscJobs(Evaluator evalEnv) 
	{
		return 1;		// increament line number 
	}


}
