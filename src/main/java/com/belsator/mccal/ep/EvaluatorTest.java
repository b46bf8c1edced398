/*
 * Runs a fixed set of calculator expressions through SAJExpression compilation and
 * Evaluator.evalUsingTree, and compares each result with an expected real, long or complex value.
 * Mismatches and unexpected exceptions are only written to the Android log, so a run never stops
 * early. The testCase overloads and testError share one lazily created Evaluator and the static
 * exp. Variables assigned in one case stay in that Evaluator's table for later cases until
 * clearVarTable is called. The order of calls inside testEvalThrowsException therefore matters.
 */
package com.belsator.mccal.ep;

import android.util.Log;

import com.belsator.mccal.cp.McCalEditor;

public class EvaluatorTest {
	protected static final String TAG = "McCal-Test";
	
    /**
     * Static holders for the most recent double and long results, shared by every instance.
     */
    protected static double d = 0.0;
    protected static long l = 0;
    protected static SAJExpression exp = null;
    /**
     * Absolute tolerance for the double comparison, so results that differ only in rounding still
     * pass.
     */
    protected static double MIN_DIFF = 0.00000000001;
    
    protected Define mDefine = Define.getInstance();
    protected Evaluator _evalEnv = null;

    protected static int progCount = 0;
	/**
	 * Cycled through by runTestStringUsingEditor; the index wraps to 0 once it reaches the array
	 * length, so with five strings it runs 1, 2, 3, 4, 0.
	 */
	protected static String progStrings[] =
		new String[] {	"2+3", "Print \"-test-\" ", "Print \"-Enter-\" 2E2+310",
						"Print \"-Enter- 2E2+310",
						"Print \"-Enter-\\\" word\" 2E2+310",
	};

	public EvaluatorTest()
	{
		// exp is static, so constructing another instance also drops the expression held by
		// earlier instances.
		exp = null;
	}
    		
	protected void fail( String msg )
	{
		Log.e( TAG, msg );
	}
	
    /**
     * Logs msg instead of throwing, so later cases still run after a mismatch; the absolute
     * difference makes the argument order irrelevant.
     */
    protected void assertEquals( double value, double valueToBeCompared, String msg )
    {
    	if( Math.abs( value - valueToBeCompared ) > MIN_DIFF )
    		Log.e( TAG, msg );
    }
    
    protected void assertEquals( long value, long valueToBeCompared, String msg )
    {
    	if( value != valueToBeCompared )
    		Log.e( TAG, msg );
    }
    
    protected void testCase( double expectedVal, String oneline )
    {
    	// The evaluator and the expression are created together on first use; the variable table
    	// then persists across every later case on this instance.
    	if( _evalEnv == null ) {
    		_evalEnv = new Evaluator();
    		exp = new SAJExpression( );
    	}

    	try {
    		exp.compile( oneline );
    		d = _evalEnv.evalUsingTree( exp.getRootNode() ).getDoubleVal();
    		Log.d( TAG, oneline + " = " + d );
    		assertEquals( expectedVal, d, oneline );
    	} catch( EvalException e ) {
    		fail( "Exception double !!!!!");
    	} finally {
    		// Clearing in finally empties the expression even after an exception, so the next
    		// compile starts fresh.
    		exp.clear();
    	}
    }
    
    protected void testCase( long expectedVal, String oneline )
    {
    	if( _evalEnv == null ) {
    		_evalEnv = new Evaluator();
    		exp = new SAJExpression( );
    	}

    	try {
    		exp.compile( oneline );
    		l = _evalEnv.evalUsingTree( exp.getRootNode() ).getLongVal();
    		Log.d( TAG, oneline + " = " + l );
    		assertEquals( expectedVal, l, oneline );
        } catch( EvalException e ) {
        	exp.clear();
			fail( "exception Long" );
		} finally {
    		exp.clear();
    	}
    }
    
    /**
     * Checks the real and imaginary parts separately against the same tolerance.
     */
    protected void testCase( double expectedRealVal, double expectedImagVal, String oneline )
    {
    	if( _evalEnv == null ) {
    		_evalEnv = new Evaluator();
    		exp = new SAJExpression( );
    	}

        try {
            exp.compile( oneline );
            Token an = _evalEnv.evalUsingTree( exp.getRootNode() );
            d = an.getDoubleVal();
	        double dImag = an.getImaginaryDoubleVal();
    		Log.d( TAG, oneline + " = " + d + "+" + dImag + "i" );
    		assertEquals( expectedRealVal, d, oneline );
    		assertEquals( expectedImagVal, dImag, oneline );
        } catch( EvalException e ) {
			fail( "exception double" );
		} finally {
    		exp.clear();
    	}
    }
    
	public void testComplexCase( long expectedRealVal, long expectedImagVal, String oneline )
    {
    	if( _evalEnv == null ) {
    		_evalEnv = new Evaluator();
    		exp = new SAJExpression( );
    	}

    	try {
    		exp.compile( oneline );
    		Token an = _evalEnv.evalUsingTree( exp.getRootNode() );
    		l = an.getLongVal();
	        long lImag = an.getImaginaryLongVal();
    		Log.d( TAG, oneline + " = " + l + "+" + lImag + "i" );
    		assertEquals( expectedRealVal, l, oneline );
    		assertEquals( expectedImagVal, lImag, oneline );
        } catch( EvalException e ) {
        	exp.clear();
			fail( "exception Long" );
		} finally {
    		exp.clear();
    	}
    }
	
	/**
	 * Passes silently when evaluation throws EvalException or when compilation leaves no root
	 * node; a value that evaluates normally is logged as a failure.
	 */
	public void testError( String oneline )
	{
    	if( _evalEnv == null ) {
    		_evalEnv = new Evaluator();
    		exp = new SAJExpression( );
    	}

    	try {
	        exp.compile( oneline );
	        Token tn = exp.getRootNode();
	        if( tn != null ) {
		        l = _evalEnv.evalUsingTree( tn ).getLongVal();
				Log.d( TAG, oneline + " = " + l );
				fail( "Exception did not happen " + l );
	        }
	    } catch( EvalException e ) {
	    } catch( Exception e ) {
	    	Log.e( TAG, e.toString() );
    	} finally {
    		exp.clear();
        }
	}

	public void runTest()
	{
        testSAJExpressionString();
        testEvalThrowsException();    
	}
	
	public void runTestStringUsingEditor( McCalEditor fe )
	{
		progCount++;
		if( progCount >= progStrings.length )
			progCount = 0;
	}

    protected void testSAJExpressionString()
    {
        try {
        	// This local array hides the static exp inside the method.
        	SAJExpression[] exp =
        		new SAJExpression[] {
        					new SAJExpression( "10*.5+ #sin(#pi/2)" ),
        					new SAJExpression( "x = 10*.5+ #sin(#pi/2)+234" ),
        					new SAJExpression( "2#pi + 2" ),
        					new SAJExpression( "#power(2,10)" ),	// 2^10
        					new SAJExpression( "3 2^10*2" ),
        					new SAJExpression( "#abs(#cos(7#pi ))" ),
        };
            Evaluator evalEnv = new Evaluator();
            // Sets a global angle mode that stays in effect for later tests; the expected values
            // assume #sin(#pi/2) returns 1.
            Define.getInstance()._modeAngle = 1; 
            
            assertEquals( evalEnv.evalUsingTree( exp[0].getRootNode() ).getDoubleVal(), 6.0, exp[0].sourceString() );
            assertEquals( evalEnv.evalUsingTree( exp[1].getRootNode() ).getDoubleVal(), 240.0, exp[1].sourceString());
            assertEquals( evalEnv.evalUsingTree( exp[2].getRootNode() ).getDoubleVal(), 8.283185307179586, exp[2].sourceString() );
            assertEquals( evalEnv.evalUsingTree( exp[3].getRootNode() ).getLongVal(), 1024L, exp[3].sourceString() );
            // Juxtaposition multiplies, and ^ binds first: 3 * 1024 * 2 = 6144.
            assertEquals( evalEnv.evalUsingTree( exp[4].getRootNode() ).getLongVal(), 6144L, exp[4].sourceString() );
            assertEquals( evalEnv.evalUsingTree( exp[5].getRootNode() ).getDoubleVal(), 1.0, exp[5].sourceString() );
            for( int i = 0; i < exp.length; i++ )
            exp[i].clear();
            
        } catch( EvalException e ) {
            fail( "testSAJExpressionString(): " );
        }
    }
    
    protected void testEvalThrowsException()
    {
    	// "6 3" multiplies to 18, and 4/2.*3 is 6, so the exponent is 5+6-18 = -7 and c = 2^-7 =
    	// 0.0078125; a becomes 6.
    	testCase( 0.0078125, "3#sqrt(9.0);a=10*.5+ #sin(#pi/2);c=2^(10*.5+ 4/2.*3-6 3)" );
    	testCase( 6.0,    "10*.5+ #sin(#pi/2)" );
        // Depends on the previous line's variables: a*c = 6 * 0.0078125 = 0.046875.
        testCase( 0.046875,  "ac" );
        testCase( 9.0,    "3#sqrt(9.0)");
        testCase( 30.0,   "10*.5+ #sqrt(5.0^4)" );
        testCase( .5,     "1+-.5" );
        testCase( -.8,    "-.8" );
        testCase( 200.,    "1E2+100" );
        testCase( 20000.0, "2E3*10" );
        testCase( 2000L, "2E3" );
        testCase( 2., "2E-3*1000" );
        testCase( 100.0, ".1E(3)" );
        testCase( 0.0002, ".2E(-3)" );
        testCase( 2000.0, "2.E(3)" );
        testCase( .2, "2.E(-3)*100" );
        testCase( 1.0/36.0, "(1+2)!^-2" );
        testCase( 6.0,    "((1+2)!^0.5)((1+2)!^0.5)" );
        testCase( .125,   "(1-0.5)^3" );
        testCase( 1./36.,   "(1+2)!^(-2)" );
        testCase( 8.0,   "(1-0.5)^-3.0" );
        testCase( 0.0,    "#sin(0)" );
        testCase( 1.0,    "#cos(0)" );
        testCase( 0.5,    "#sin(30*#pi/180)" );
        testCase( 0.5,    "#cos(60*#pi/180)" );
        testCase( 1.7453292519934434E-6,    "#sin(0.0001*#pi/180)" );
        testCase( 1.7453292519934434E-6,    "#cos(89.9999*#pi/180)" );
        testCase( 2.718281828459045,    "#e" );
        testCase( 8.539734222673566,    "#e*#pi" );
        testCase( .5,     "a=.5" );
        testCase( 5.5,    "b=a+5" );
        testCase( 30.25,  "#power(b,2)" );
        testCase( 30.25,  "c = b^2" );
        testCase( 4.0,    "#sqrt(10.0a+2b)" );
        testCase( 4.0,    "#sqrt(10.a+2b)" );
        testCase( 17.75,  "#sqrt(10.a+2b)+c/b-ab+c/ab" );
        // #ans takes the value of the preceding statement in the chain.
        testCase( 0.03716272234,    "3#sqrt(9.0);a=#ans*.5+ #sin(#pi/2);c=2^(10*.5+ #ans/2.*3-6 3)" );
    	testCase( 0.0078125, 	"3#sqrt(9.0); {a=10*.5+ #sin(#pi/2); {c=2^(10*.5+ 4/2.*3-6 3);}}" );
        // Variables set inside braces stay visible afterwards: c=6, d=9, e=9, f=6+9=15.
        testCase( 15,     "a=2; b=3; { c=4+a; d=c+b; } e=d; f=c+e; " );
        testCase( 15,     "a=2; b=3; { c=4+a; d=c+b; } e=d; f=c+e; " );
        testCase( 9,     "a=2; b=3; { c=4+a; d=c+b; } " );
        
        // Clears the table so the next cases start without a, b, c or d.
        _evalEnv.clearVarTable();
        // The arrow stores the value on its left into the variable on its right.
        testCase( 15,     "a=2; 3\u21d2b; { c=4+a; d=c+b; } e=d; c+e\u21d2f; " );
        testCase( 15,     "a=2; b=3; { c=4+a; c+b\u21d2d; } e=d; f=c+e; " );
        // Relies on b=3 from the previous line: a=3, c=7, d=10, e=10, f=17.
        testCase( 17,     "a=b; 3\u21d2b; { c=4+a; d=c+b; } e=d; c+e\u21d2f; " );
        // d is still 10 from the previous line, so d=6+3+10=19 and f=6+19=25.
        testCase( 25,     "a=2; b=3; { c=4+a; c+b+d\u21d2d; } e=d; f=c+e; " );

        // After clearing, the first statement of each next string reads a variable that is not yet
        // set, so each is expected to fail.
        _evalEnv.clearVarTable();
        testError( "a=b; 3\u21d2b; { c=4+a; d=c+b; } e=d; c+e\u21d2f; " );
        testError( "a=2; b=3; { c=4+a; c+b+d\u21d2d; } e=d; f=c+e; " );
        
        exp.clear();

        Log.d( TAG, "=====================================" );      
        
        // Sums k for k from 1 to 1000: 1000*1001/2 = 500500.
        testCase( 500500,  "#sigma(1, 1000, {k})" );
        testCase( 338350,  "#sigma(1, 100, {k^2;} )" );
        testCase( 338350,  "#sigma(1, 34, {k^2;} )+#sigma(35,100,{k^2;})" );
        testCase( 2.5,     "#sigma(1, 5, {#sin(#pi/6);} )" );
        testCase( 5.0,     "#sigma(1, 5, {#sin(.5k)^2+#cos(.5k)^2;} )" );
        // Iterates Fibonacci steps from a=0, b=1; the next line checks the same 144 with the
        // closed-form formula.
        testCase( 144, "#repeat(2, 12, {a=0; b=1;}, {c=a+b; a=b; b=c;},{c} )" );
        testCase( 144.0, "(((1+#sqrt(5))/2)^12 -((1-#sqrt(5))/2)^12)/#sqrt(5)" );

        // Factorial binds before ^, and unary minus after it: -(7^6) = -117649.
        testCase( -117649, "-7^3!" );
        testCase( 117649, "(-7)^3!" );
        testCase( 1, "--1" );
        testCase( -49, "-7^2" );
        testCase( -49, "-7^--2" );
        testCase( 49, "(-7)^--2" );
        testCase( 10, "-(3+2)*-(4/2)" );
        // Four juxtaposed numbers multiply: 1*2*3*4 = 24.
        testCase( 24, "1 2 3 4" );

        testCase( 24.0, 24.0, " 12+ i + 23i + 12" );
        // (2+3i)(3-2i) = 6 - 4i + 9i + 6 = 12 + 5i.
        testCase( 12.0, 5.0, "(2+ i3)(3-2i)" );
        testCase( -1.0,  5.0, "(2+ i3)-(3-2i)" );
        // Multiplying by the conjugate gives 13i/13 = i.
        testCase( 0.0,  1.0,"(2+ i3)/(3-2i)" );
        testCase( 0.0,  -22.0, "(12+ i) - (23i + 12)" );

        // Covers division by zero, wrong argument counts, a dangling operator and assignment to a
        // literal.
        testError( "1 2/0" );
        testError( "#sin()" );
        testError( "#sin(10, 4)" );
        testError( "3+6*" );
        testError( "2=2+4" );
        
        // Chained assignment evaluates from the right: 2 + 225.2/23 ≈ 11.7913 goes into c, then b,
        // then a.
        testCase( 11.791304347826086, "a=b=c=2+4*56.3/23");
        testError( "a=b=2=2+4*56.3/23" );
        
        exp.clear();
    }
    
}
