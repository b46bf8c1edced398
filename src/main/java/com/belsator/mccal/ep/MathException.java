/*
 * Signals a failed numeric or array operation with one of the integer codes below and, optionally,
 * the token involved; IndexRange.evalRanges catches it and rethrows an EvalException built from
 * the code alone.
 */
package com.belsator.mccal.ep;

public class MathException extends Exception {
	
	private static final long serialVersionUID = 2L;
	public static final int errorNumberFormatDecoding = 0;
	public static final int errorUnsupportedCombination = 1;
	public static final int errorDivideByZero = 2;
	public static final int errorNotInteger = 3;
	public static final int errorArrayDefinition = 4;
	public static final int errorArrayDefinitionTooBig = 5;
	public static final int errorArrayAllocation = 6;
	public static final int errorArrayIndexOutOfRange = 7;
	public static final int errorArraySpecification =8;
	public static final int errorArrayOperationNotSupported =9;
	public static final int errorArrayUnmatchedDimention =10;
	
	int errorCode;
	/**
	 * Holds the token that caused the error; it stays null when the code-only constructor is used.
	 */
	BaseToken errorNumber;
	public MathException(BaseToken numTok, int errorcode ) {
		errorNumber = numTok; 
		errorCode = errorcode;
	}
	public MathException(int errorcode ) {
		errorNumber = null; 
		errorCode = errorcode;
	}
	public BaseToken getErrorToken() {
		return errorNumber;
	}
	public int errorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		// Only the numeric code is printed, never the token.
		return "Error code: " + errorCode();
	}
}
