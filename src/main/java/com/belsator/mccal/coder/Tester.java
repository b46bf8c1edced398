/*
 * Runs a fixed script of expression checks against the IOManager's default Evaluator and reports
 * mismatches as printed text instead of stopping. A single SAJExpression is reused: each check
 * compiles one line into it, evaluates the root node, compares the result and clears it in a
 * finally block. Variables assigned by one check stay in the evaluator, so the order of calls in
 * runTest matters.
 */
package com.belsator.mccal.coder;

import com.belsator.mccal.cp.IOManager;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;

public class Tester {
	
	private static Tester  _defaultInstance = null;
	private Evaluator   _evalEnv;
	private IOManager _io;
	private SAJExpression exp;
	
	
	private Tester (IOManager io){
		_io = io;
		_evalEnv = _io.getDefaultEvalEnv();
		exp = new SAJExpression();
	}
	
	/**
	 * The io argument is used only on the first call; later calls return the first instance
	 * unchanged.
	 */
	public static Tester getInstance (IOManager io)  {
		if (_defaultInstance == null) {
			_defaultInstance = new Tester(io);
		}
		return _defaultInstance;
	}
	
	public void runTest (){
		// Sets the shared Define instance's _modeAngle to 1; the setting remains after the run.
		Define.getInstance()._modeAngle = 1;
		testCase (1L, "A=[[1,2,3], [3,1,2],[2,3,1]]; A[1,1]");
		testCase (1L, "B=#sstat(A[1:,1:2]); B[0,0]");
		// Relies on B assigned by the previous case.
		testCase (3L, "B[0,2]");
		testCase (4L, "B[1,2]");
		testCase (4L, "B[2,0]");
		testCase (1L, "B=A[:,:]./A; B[2,0]");
		testCase (0L, "Dim ab,c[2]; c[0]");
		testCase (0L, "c=4; Dim a[c][c+1]; #times(4,{a[k][k+1]=k}); a[3][3]");
		testCase (3L, "a[3][4]");
		testError("a[4][4]");
		testCase (0L, "Dim a,b[3]=c,d; ");
		testCase (4L, "b[0]");
		testCase (4L, "Dim abc; c");
//Matrix--------------------
		testCase (6L, "Dim a=[[1.2, 3.4, 6.6], [1, 2, 3], [4, 5, 6]]; a[2][2]");
		testCase (1., "b=a/a; b[0][0]");
		testCase (1., "b[1][1]");
		testCase (1., "b[2][2]");
		testCase (0., "b[0][1]");
		testCase (0., "b[0][2]");
		testCase (0., "b[1][0]");
		testCase (0., "b[1][2]");
		
		//error acceptibility
		testError("1 2/0");
		testError("#sin()");
		testError("#sin(10, 4)");
		testError("3+6*");
		testError("2=2+4");
		// Worked value: 56.3*4 = 225.2, divided by 23 is 9.7913043478..., plus 2 gives
		// 11.7913043478...
		testCase ( 11.791304347826086,  "a=b=c=2+4*56.3/23");
		testError("a=b=2=2+4*56.3/23");
		exp.clear();
		Token.reportPool();
		print("test end");
	}
	
	
	private void testCase (double expectedVal, String oneline){
		Token result;
		try {
			exp.compileWithException(oneline, 0, oneline.length());
			result = _evalEnv.evalUsingTree(exp.getRootNode());
			double d = result.getDoubleVal();
			// The tolerance is 1e-11, and the comparison only reports; it never throws.
			assertEquals(expectedVal, d, .00000000001, oneline);
		} catch (EvalException e) {
			// An EvalException is printed and the script continues with the next case.
			print ("Error with exception: " +  oneline);
		}
		finally{
			// Clearing in finally leaves exp empty for the next case, even after an exception.
			exp.clear();
		}
	}
	
	public void testCase (double expectedRealVal, double expectedImagVal, String oneline){
		Token result;
		try {
			exp.compileWithException(oneline, 0, oneline.length());
			result = _evalEnv.evalUsingTree(exp.getRootNode());
			double d = result.getDoubleVal();
			double imaginaryPart = result.getImaginaryDoubleVal();
			assertEquals(expectedRealVal, d, .00000000001, oneline);
			assertEquals(expectedImagVal, imaginaryPart, .00000000001, oneline);
		} catch (EvalException e) {
			// Unlike the other cases, an exception here is reported through fail.
			fail ("exception in Complex test: " +  oneline);
		}
		finally{
			exp.clear();
		}
	}

	/**
	 * Chosen for long literals such as 1L; the comparison is exact.
	 */
	private void testCase (long expectedVal, String oneline){
		Token result;
		try {
			exp.compileWithException(oneline, 0, oneline.length());
			result = _evalEnv.evalUsingTree(exp.getRootNode());
			long d = result.getLongVal();
			assertEquals(expectedVal, d, oneline);
		} catch (EvalException e) {
			print ("Error with exception (long test): " +  oneline);
		}
		finally{
			exp.clear();
		}
	}
	
	private void testCase (String expectedString, String oneline){
		Token result;
		try {
			//Lexer and Compiler
			exp.compileWithException(oneline, 0, oneline.length());
			result = _evalEnv.evalUsingTree(exp.getRootNode());
			String str = result.stringObj();
			assertEquals(expectedString, str, oneline);
		} catch (EvalException e) {
			print ("Error with exception: " +  oneline);
		}
		finally{
			exp.clear();
		}
	}
	
	public void testError (String oneline){
		try {
			exp.compileWithException(oneline, 0, oneline.length());
			// Any EvalException from compiling or evaluating counts as a pass; other exceptions
			// are reported separately.
			long l = _evalEnv.evalUsingTree(exp.getRootNode()).getLongVal();
			fail ("Exception did not happen "+l);
		} catch (EvalException e) {
			//expected
		}
		catch (Exception e) {
			fail ("exception Unknown");
		}
		finally{
			exp.clear();
		}
	}
	
	/**
	 * Failures only print a message; nothing is thrown.
	 */
	private void fail (String errorMessage){
		print ("Error: " +  errorMessage);
	}
	
	private void assertEquals(String expectedString, String returnedString, String source){
		if (expectedString.equals(returnedString) == false){
			print ("Error in String: " + source + "returned: "+ returnedString);
		}
	}

	private void assertEquals(double expectedVal, double res, double diff, String source){
		// A difference equal to the tolerance is also reported as a mismatch.
		if (Math.abs(expectedVal - res) >= diff){
			print ("Error in value: " + source + " " + res);
		}
	}
	
	private void assertEquals(long expectedVal, long res, String source){
		if (expectedVal != res){
			print ("Error in value: " + source + " "+ res);
		}
	}

	private void print (String str){
		_io.printText(str);
	}

}
