/*
 * Runs a user function's compiled lines one at a time, using a position index that moves on by one
 * after a plain expression and is set by the controller of any control token. Opening controls are
 * pushed onto a control stack, and that stack is passed to each later controller's procForThis so
 * closing lines can act on it. A nesting level held by Define is checked and incremented before
 * the run and decremented after it ends normally or with an EvalException. A static cancel flag is
 * checked before each line. The result is a return controller's value when the position ends at
 * -5, otherwise the last answer.
 */
package com.belsator.mccal.ep;

import android.util.Log;

import com.belsator.mccal.en.UserFunction;
import com.belsator.mccal.progController.ControllerBase;
import com.belsator.mccal.progController.ControllerReturn;

import java.util.ArrayList;
import java.util.Stack;

public class SAJProgram {
  public static final boolean DEBUG_TOKEN_TREE = false;
  public static final boolean DEBUG_FLOW = true;
  public static final String TAG = "SAJProg";

  /**
   * Static, so one flag covers every program; once set it stays set until setCancelFlagAs(false),
   * and any later run with at least one line throws errorCancelByUser at its first line.
   */
  public static boolean sCancelBackgroundProcess = false;
  public static void setCancelFlagAs(boolean flag) {
    sCancelBackgroundProcess = flag;
  }
  public static boolean shouldBeCanceled() {
    return sCancelBackgroundProcess;
  }

  /**
   * goUsing throws when the level read from Define is above this, before incrementing, so that
   * error leaves the level count unchanged.
   */
  protected int MAX_PROGRAM_GO_LEVEL = 25;

  UserFunction _userFuncRef;
  int _numLines;
  /**
   * Index of the next line to run; controllers can move it below 0 or past the last line, which
   * ends the loop.
   */
  int _currentPos = 0; 
	/**
	 * Null until goUsing runs, and null again after a normal finish or a call to clear().
	 */
	private Stack<ControllerBase> _controlStack = null;
	
  public void clear( ) {
    _controlStack = null;
  }
  
  private SAJProgram(){}
  public SAJProgram(UserFunction userFunction){
    this();
    _userFuncRef = userFunction;
  }

  /**
   * Gives goUsing an empty stack whether or not an earlier run left one behind.
   */
  private void controlStackReset(){
    if( _controlStack == null){
      _controlStack = new Stack<ControllerBase>();
    } else {
      _controlStack.clear();      
    }
  }
  
  //main loop, available command reading program list at first, so if compiling is needed compile it.
  public MathValue goUsing( Evaluator evalEnv ) throws EvalException{
    MathValue result;
    SAJExpression currentExp = null;
    final int programLevel = Define.getInstance().getProgramLevel();
    if( programLevel > MAX_PROGRAM_GO_LEVEL ) throw new EvalException( EvalException.errorProgramLevelExceeded );
    // Fetched on every run, so the lines are read fresh from the user function each time.
    ArrayList<SAJExpression>  _progLines = _userFuncRef.getCompiledCode();
    Define.getInstance().incrementProgramLevel();
    _numLines = _progLines.size();
    result = null;
    
    int numLines = _progLines.size();
    ControllerBase controller;
    
    //control stack should be empty for case of restart from beggining.
    controlStackReset();
    Token top = null;

    try {
    	// Runs while the position is inside 0 to numLines-1, so a controller that returns a
    	// negative value or a value of numLines or more stops the program.
    	for(_currentPos = 0; (_currentPos < numLines && _currentPos >= 0) ; ){
        if( shouldBeCanceled() ){
          throw new EvalException( EvalException.errorCancelByUser );
        }
      	if( DEBUG_FLOW ) Log.d(TAG,"SAJProgaram, Current pos = "+ _currentPos);
        currentExp = _progLines.get(_currentPos);
      	top = currentExp.getRootNode();
      	// procForThis picks the next position; for an opening control that value is then replaced
      	// by initialize, after the controller has been pushed.
      	if( top != null && top.isControlToken() ){
      		controller = top.getController();
      		_currentPos = controller.procForThis( evalEnv, _controlStack );
      		if( controller.isOpeningControl() ){
      			_controlStack.push( controller );
      			_currentPos = controller.initialize( top, evalEnv );
      		}		
      	} else {
      		Token root = currentExp.getRootNode();
      		// A null root means the line has no tree, and compiling it again is used to raise the
      		// syntax error for that line.
      		if( root == null ){
      			//throws syntax error exception
      			currentExp.compileWithExceptionThrowing();
      		}
      		result = evalEnv.evalUsingTree( root );
      		_currentPos++;
      	}
      }
    }catch( EvalException ee ){
    	if( currentExp != null ) ee.setSourceString( currentExp._sourceString );
    	Define.getInstance().decrementProgramLevel();
    	throw ee;
    }
    // -5 means a return statement ended the program
    if( _currentPos == -5 ){
      ControllerReturn ret = (ControllerReturn) top.getController();
      result = ret.getReturnedValue();
    } else {
      // With no plain line evaluated, for example an empty program, result is still null here, so
      // a fresh MathValue is made to carry the last answer.
      if( result == null ) result = new MathValue();
      result.setNumber( Evaluator.lastAnswer() ); //only lastAnswer returned outside a program.
    }
    _controlStack =  null;
    Define.getInstance().decrementProgramLevel();
    return result;
  }
  
  /**
   * Clears the tree of each line in the list; a null list is ignored.
   */
  private void releasePrograms( ArrayList<SAJExpression>  _progLines ){
    if( _progLines != null ){
      int len = _progLines.size();
      for( int i = 0; i < len; i++ ){
        SAJExpression exp = _progLines.get(i);
        exp.clearTree();
      }
    }
  }
  
  
  
  public int getCurrentPos(){
    return _currentPos;
  }
  
  /**
   * Writes the same field the loop tests and reads at its next pass.
   */
  public void setCurrentPos(int pos){
    _currentPos = pos;
  }
  
  /**
   * Line count from the latest goUsing call; 0 before the first run.
   */
  public int numLines(){
    return _numLines;
  }
}
