/*
 * Carries an evaluation or parse failure: a numeric error code, optionally the token that failed,
 * and optionally the source text with a start and length marking the span. getErrorString maps the
 * code to a message through a static string array that sLoadErrorString must fill from the app's
 * resources first. Until then, or for a code outside the array, it logs and returns an empty
 * string.
 */
package com.belsator.mccal.ep;

import android.content.Context;
import android.util.Log;

import com.belsator.mccallite.main.R;

public class EvalException extends Exception {

	private static final long serialVersionUID = 1L;
	protected String sourceString;
	protected int startp;
	protected int len;

	Token errorToken;		// 例外を発生したトークン
	protected int errorCode;
	@SuppressWarnings("UnusedDeclaration")
	public static final int PARCERBASE=1;
	public static String[] sErrorString = null;

	/**
	 * Each code is an index into the errorString array resource, so the resource entries must stay
	 * in this order and cover every code up to 50.
	 */
	public static final int
		errorNumberFormatDecoding	= 0,
		errorUnsupportedCombination	= 1,
		errorLonelyOpenPar	= 2,
		errorLonelyClosePar	= 3,
		errorNoArg			= 4,	// 演算子の後にトークンが無い
		errorNoArgPre		= 5,	// 単項演算子の後にトークンが無い
		errorComma			= 6,
		errorFuncArgs		= 7,
		errorFunctionName	= 8,
		errorIllegalVariableName	= 9,
		errorUndefinedVariable	= 10,
		errorProgNotFound	= 11,
		errorNumberFormat	= 12,
		errorCannotEvaluate	= 13,
		errorValueInArg		= 14,
		errorValueInEval	= 15,
		errorDivideByZero	= 16,
		errorHistoryIndex	= 17,
		errorWrongItemBeforeFactorial	= 18,
		errorWrongItemBeforePower		= 19,
		errorBadAssinment	= 20,
		errorUnknownToken	= 21,
		errorFatalLink		= 22,
		errorUnknownChar	= 23,
		errorInString		= 24,
		errorUpperCase		= 25,
		errorWordAtWrongPlace	= 26,
		errorInSyntax		= 27,
		errorNotLogical		= 28,
		errorEmptyExpression	= 29,
		errorNotInteger		= 30,
		errorNoSupportForComplex= 31,
		errorNoSupportInLite	= 32,
		errorNoSupportForThisArgument	= 33,
		errorArgumentOutOfRange	= 34,
		errorArrayAlloc		= 35,
		errorArrayIndexOutOfRange	= 36,
		errorArrayIndex		= 37,
		errorEmptyParenthesis= 38,
		errorVariableNotAllowedInLite=39,
		errorCancelByUser	= 40,
		errorCodeBlockIsExpected = 41,
		errorLoopLimitExceeded = 42,
		errorVarIsNotArray	= 43,
		errorFunctionNotDefined		= 44,
		errorProgramLevelExceeded	= 45,
		errorUnmatchedParenthesis	= 46,
		errorMatrixUnsupportedCombination = 47,
		errorMatrixDimension = 48,
		errorValueListIncomplete = 49,
		errorControlStatement = 50;

	//-----------------------------------------------------------------------------
	// 制御トークンでなければ、親をたどって最上位の式ノード(nodeType 94)を探す
	private Token findTopExpression(Token token){
		Token ptr;
		Token ans;

		if(token.isControlToken())ans=token;
		else{
			ptr=token;
			// The search stops at the nearest TopExpression ancestor, which may be the token
			// itself; reaching the root without one yields null.
			while((ptr!=null)&&(ptr.nodeType()!=SAJOperator.TopExpression)){
				ptr=ptr.parent();
			}
			if(ptr==null || ptr.nodeType()!=SAJOperator.TopExpression){
				ans=null;
			}else{
				ans=ptr;
			}
		}
		return ans;
	}

	//-----------------------------------------------------------------------------
	public EvalException(Token tok,int errorcode) {
		// Leaves sourceString null and startp and len at 0.
		errorToken=tok;
		errorCode=errorcode;
	}
	//-----------------------------------------------------------------------------
	public EvalException(Token tok, int errorcode, String source){
		// The span covers the whole source: start 0 and its full length, or length 0 when source
		// is null.
		errorToken=tok;
		errorCode=errorcode;
		sourceString=source;
		startp=0;
		if(sourceString!=null)len=sourceString.length();
		else len=0;
	}
	//-----------------------------------------------------------------------------
	public EvalException(Token tok){
		// errorCode stays at Java's default of 0, which is errorNumberFormatDecoding.
		errorToken=tok;
	}
	//-----------------------------------------------------------------------------
	public EvalException(Token tok, String source){
		errorToken=tok;
		sourceString=source;
		startp=0;
		if(sourceString!=null)len=sourceString.length();
		else len=0;
	}
	//-----------------------------------------------------------------------------
	public EvalException(String source,int startposition,int length,int errorcode) {
		// For errors found before any token exists, located only by the span in the source text.
		errorToken=null;
		errorCode=errorcode;
		sourceString=source;
		startp=startposition;
		len=length;
	}
	//-----------------------------------------------------------------------------
	public EvalException(int errorcode) {
		errorToken=null;
		errorCode=errorcode;
		sourceString=null;
		startp=0;
		len=0;
	}
	//-----------------------------------------------------------------------------
	public Token getErrorToken(){
		return errorToken;
	}
	//-----------------------------------------------------------------------------
	public int errorCode(){
		return(errorCode);
	}
	//-----------------------------------------------------------------------------
	public String getErrorString(){
		int err=errorCode();
		String[] se=sErrorString;

		String s;
		// The array is checked before indexing, so a code with no matching string, or a call
		// before sLoadErrorString, yields "" instead of an exception.
		if(sErrorString==null || err<0 || err>=sErrorString.length){
			Log.e("EvalException","Undefined error, code= "+err);
			if(se==null)Log.e("EvalException","string resource not found");
			else Log.e("EvalException","string resource length "+se.length);
			s="";
		}else s=sErrorString[err];

		return s;
	}
	//-----------------------------------------------------------------------------
	public void setSourceString(String source){
		sourceString=source;
	}
	//-----------------------------------------------------------------------------
	public String getSourceString(){
		return sourceString;
	}

	public static void sLoadErrorString(Context context){
		// Loads only once; sReleaseErrorString must be called first for a later call to read the
		// resource again.
		if(sErrorString==null){
			sErrorString = context.getResources().getStringArray(R.array.errorString);
		}
	}

	public static void sReleaseErrorString(){
		// After this, getErrorString returns "" until the array is loaded again.
		sErrorString = null;
	}
}
