/*
 * Holds the numeric codes and lookup tables for a small scripting and expression language, plus
 * helpers that classify characters and codes. Codes share one integer space split by range:
 * pre-parse operator and delimiter codes 0–44, evaluable and result codes 45–94, and keyword codes
 * 95–120, so range checks alone tell them apart. Single operator characters map to pre codes by
 * their position in a padded string, two-character operators are found by multiByteOperator, and
 * keywords by word2code. toResultCode then lifts most pre codes into the result range, and
 * operatorString gives a printable symbol for any code from 0 to 94.
 */
package com.belsator.mccal.ep;

import android.util.Log;

/**
 * Every member is static, so the class works as a shared table. The numeric order of the constants
 * matters more than their declaration order, because most predicates below test code ranges.
 */
public class SAJOperator {
	// ----------------------------------------------
	// convert word 
	// ----------------------------------------------
	public static final String[] c2wordTable = 
		{"Dim", "Print", "Println", "Var", "Local", "Global", 
		 "Function", "Desc", "?",
		 "If", "Then", "Else", "ElseIf", "End", 
		 "For", "To", "Step", "Next", 
		 "Do", "While", "Until", "Loop", "Exit", "Continue", "EndWhile",
		 "Return"};

	/**
	 * Sits between Word_Desc (102) and Word_If (104), so it falls inside the command-word range
	 * 95–103 and below the control-word range 104–120.
	 */
	public static final int WORD_UNKNOWN		= 103;

	public static final int Word_Dimension	= 95;
	public static final int Word_Print 			= 96;
	public static final int Word_Println 		= 97;
	public static final int Word_Var 			= 98;
	public static final int Word_Local 		= 99;
	public static final int Word_Global 		= 100;
	public static final int Word_Function 		= 101;
	public static final int Word_Desc 			= 102;
	public static final int Word_If			= 104;
	public static final int Word_Then			= 105;
	public static final int Word_Else 			= 106;
	public static final int Word_ElseIf 		= 107;
	public static final int Word_End		 	= 108;
	public static final int Word_For		 	= 109;
	public static final int Word_To		 	= 110;
	public static final int Word_Step		 	= 111;
	public static final int Word_Next		 	= 112;
	public static final int Word_Do 		 	= 113;
	public static final int Word_While		 	= 114;
	public static final int Word_Until		 	= 115;
	public static final int Word_Loop		 	= 116;
	public static final int Word_Exit		 	= 117;
	public static final int Word_Continue		 	= 118;
	public static final int Word_EndWhile		 	= 119;
	public static final int Word_Return		 	= 120;
	/**
	 * Control words are If through Return (104–120). Command words run 95–103, and that range
	 * includes WORD_UNKNOWN.
	 */
	public static final int CONTROL_WORD_MIN	= Word_If;
	public static final int CONTROL_WORD_MAX	= Word_Return;
	public static final int COMMAND_WORD_MIN	= Word_Dimension;
	public static final int COMMAND_WORD_MAX	= WORD_UNKNOWN;

	// maps a pre-parse operator code to its result code
	public static int toResultCode(int preCode){
		// Codes 0–5 (Unused, SemiColon, Comma and the closing delimiters) come back unchanged. '{'
		// jumps to 93 on its own because 6+48 would land on 54, InputBox.
		if( preCode==OpenCurly ){
			preCode = OpenCurlyResult;
		} else if( OpenPar<=preCode && preCode<=ArrayIndex ){
			// A fixed shift of 48 lines each pre code up with its result: OpenPar 7 → 55
			// OpenParResult, Multiply 19 → 67, Add 26 → 74, CompLarger_pre 31 → 79 CompLarger,
			// Colon_Operator_Pre 30 → 78, Assign 42 → 90 AssignEvaluable.
			preCode += 48;
		}
		return preCode;
	}

	/**
	 * Returns the keyword code for the ln characters of ostr starting at st, or WORD_UNKNOWN.
	 * Matching is case-sensitive, so "if" is unknown. Only the first ln characters are compared,
	 * so a shorter token that begins a keyword also matches: "Fun" gives Word_Function and "F"
	 * gives Word_For. A zero ln makes strNcomp return true, so the first keyword tested in the
	 * chosen branch is returned.
	 */
	public static int word2code(String ostr, int st, int ln){
		int rc = WORD_UNKNOWN;
		// st must be a valid index into ostr, or charAt throws.
		char ch1st = ostr.charAt(st);
		// Branches on the first character to cut the comparisons: below 'E' for C/D words, exactly
		// 'E', F–L, M–P, Q–T, and everything above 'T'.
		if (ch1st<='L') {
			if (ch1st<'E') {
				         // Within a branch the first match wins, so the order decides shared
				         // prefixes. "D" with ln 1 returns Dim, not Desc or Do.
				         if (strNcomp(ostr, st, ln,c2wordTable[23])) {	// Continue
					rc = Word_Continue;
				} else if (strNcomp(ostr, st, ln,c2wordTable[0])) {	// Dim
					rc = Word_Dimension;
				} else if (strNcomp(ostr, st, ln,c2wordTable[7])) {	// Desc
					rc = Word_Desc;
				} else if (strNcomp(ostr, st, ln,c2wordTable[18])) {	// Do
					rc = Word_Do;
				}
			} else if (ch1st =='E') {
				         // Else is tried before ElseIf, but strNcomp rejects a token longer than
				         // the keyword. So "ElseIf" (ln 6) skips Else (4) and reaches ElseIf; End
				         // and EndWhile work the same way.
				         if (strNcomp(ostr, st, ln,c2wordTable[11])) {	// Else
					rc = Word_Else;
				} else if (strNcomp(ostr, st, ln,c2wordTable[12])) {	// ElseIf
					rc = Word_ElseIf;
				} else if (strNcomp(ostr, st, ln,c2wordTable[13])) {	// End
					rc = Word_End;
				} else if (strNcomp(ostr, st, ln,c2wordTable[24])) {	// EndWhile
					rc = Word_EndWhile;
				} else if (strNcomp(ostr, st, ln,c2wordTable[22])) {	// Exit
					rc = Word_Exit;
				}
			} else {
				         if (strNcomp(ostr, st, ln,c2wordTable[14])) {	// For
					rc = Word_For;
				} else if (strNcomp(ostr, st, ln,c2wordTable[6])) {	// Function
					rc = Word_Function;
				} else if (strNcomp(ostr, st, ln,c2wordTable[5])) {	// Global
					rc = Word_Global;
				} else if (strNcomp(ostr, st, ln,c2wordTable[9])) {	// If
					rc = Word_If;
				} else if (strNcomp(ostr, st, ln,c2wordTable[4])) {	// Local
					rc = Word_Local;
				} else if (strNcomp(ostr, st, ln,c2wordTable[21])) {	// Loop
					rc = Word_Loop;
				}
			}	
		} else if( ch1st<='P' ){
			         if( strNcomp(ostr, st, ln,c2wordTable[17]) ){	// Next
				rc = Word_Next;
			} else if( strNcomp(ostr, st, ln,c2wordTable[1]) ){	// Print
				rc = Word_Print;
			} else if( strNcomp(ostr, st, ln,c2wordTable[2]) ){	// Println
				rc = Word_Println;
			}
		} else if( ch1st<='T' ){
			         if( strNcomp(ostr, st, ln,c2wordTable[25]) ){	// Return
				rc = Word_Return;
			} else if( strNcomp(ostr, st, ln,c2wordTable[16]) ){	// Step
				rc = Word_Step;
			} else if( strNcomp(ostr, st, ln,c2wordTable[10]) ){	// Then
				rc = Word_Then;
			} else if( strNcomp(ostr, st, ln,c2wordTable[15]) ){	// To
				rc = Word_To;
			}
		} else {
			       // Any first character above 'T', lowercase letters included, lands here; only
			       // Until, Var and While can match.
			       if( strNcomp(ostr, st, ln,c2wordTable[20]) ){	// Until
			rc = Word_Until;
		} else if( strNcomp(ostr, st, ln,c2wordTable[3]) ){	// Var
			rc = Word_Var;
		} else if( strNcomp(ostr, st, ln,c2wordTable[19]) ){	// While
			rc = Word_While;
		}
		}
		return rc;	  
	}

	/**
	 * Writes a diagnostic dump to the Android log. It shows each character of
	 * listOfSingleCharacterOperators with its index and operatorString entry, then the symbol for
	 * many named codes, then every pre code from OpenCurly to Assign next to its toResultCode
	 * value.
	 */
	public static void showOperatorCodes(){
		int i;
		int len = listOfSingleCharacterOperators.length();
		for( i=0; i<len; i++ ){
			// The loop stops at the length of the single-character list (44), so only pre codes
			// 0–43 are listed here.
			Log.i("OpCheck", "Char: "+listOfSingleCharacterOperators.charAt(i)+"  "+i+" , OpString= "+operatorString[i]);
		}
		// The numbers inside these labels are plain text; the value actually looked up is the
		// named constant.
		Log.i("OpCheck", "Comma 2, OpString= "+opCharForCode(Comma));
		Log.i("OpCheck", "OpenCurly\t6, OpString= "+opCharForCode(OpenCurly));
		Log.i("OpCheck", "OpenPar\t7, OpString= "+opCharForCode(OpenPar));
		Log.i("OpCheck", "OpenBoxBracket\t8, OpString= "+opCharForCode(OpenBoxBracket));
		Log.i("OpCheck", "Logical_Not_Pre\t16, OpString= "+opCharForCode(Logical_Not_Pre));
		Log.i("OpCheck", "Power\t12, OpString= "+opCharForCode(Power));
		Log.i("OpCheck", "DotPowerMatrix\t13, OpString= "+opCharForCode(DotPowerMatrix));
		Log.i("OpCheck", "Multiply\t19, OpString= "+opCharForCode(Multiply));
		Log.i("OpCheck", "DotRightDivideMatrix\t24, OpString= "+opCharForCode(DotRightDivideMatrix));
		Log.i("OpCheck", "Add\t26, OpString= "+opCharForCode(Add));
		Log.i("OpCheck", "PostAssign\t43, OpString= "+opCharForCode(PostAssign));
		Log.i("OpCheck", "StringToken\t45, OpString= "+opCharForCode(StringToken));
		Log.i("OpCheck", "Function\t46, OpString= "+opCharForCode(Function));
		Log.i("OpCheck", "Variable\t49, OpString= "+opCharForCode(Variable));
		Log.i("OpCheck", "GlobalVariable\t50, OpString= "+opCharForCode(GlobalVariable));
		Log.i("OpCheck", "ConstantInt\t51, OpString= "+opCharForCode(ConstantInt));
		Log.i("OpCheck", "ConstantImaginalUnit\t53, OpString= "+opCharForCode(ConstantImaginalUnit));
		Log.i("OpCheck", "InputBox\t54, OpString= "+opCharForCode(InputBox));
		Log.i("OpCheck", "OpenParResult\t55, OpString= "+opCharForCode(OpenParResult));
		Log.i("OpCheck", "OpenBoxBracketResult\t56, OpString= "+opCharForCode(OpenBoxBracketResult));
		Log.i("OpCheck", "FactorialResult\t57, OpString= "+opCharForCode(FactorialResult));
		Log.i("OpCheck", "TransposeMatrixResult\t58, OpString= "+opCharForCode(TransposeMatrixResult));
		Log.i("OpCheck", "ConjugateTransposeMatrixResult\t59, OpString= "+opCharForCode(ConjugateTransposeMatrixResult));
		Log.i("OpCheck", "PowerResult\t60, OpString= "+opCharForCode(PowerResult));
		Log.i("OpCheck", "DotPowerMatrixResult\t61, OpString= "+opCharForCode(DotPowerMatrixResult));
		Log.i("OpCheck", "UnaryPlus\t62, OpString= "+opCharForCode(UnaryPlus));
		Log.i("OpCheck", "UnaryMinus\t63, OpString= "+opCharForCode(UnaryMinus));
		Log.i("OpCheck", "LogicalNot\t64, OpString= "+opCharForCode(LogicalNot));
		Log.i("OpCheck", "HiddenMultiResult\t66, OpString= "+opCharForCode(HiddenMultiResult));
		Log.i("OpCheck", "MultiplyResult\t67, OpString= "+opCharForCode(MultiplyResult));
		Log.i("OpCheck", "DivideResult\t68, OpString= "+opCharForCode(DivideResult));
		Log.i("OpCheck", "LeftDivideMatrixResult\t69, OpString= "+opCharForCode(LeftDivideMatrixResult));
		Log.i("OpCheck", "ModuloResult\t70, OpString= "+opCharForCode(ModuloResult));
		Log.i("OpCheck", "DotMultiplyMatrixResult\t71, OpString= "+opCharForCode(DotMultiplyMatrixResult));
		Log.i("OpCheck", "DotRightDivideMatrixResult\t72, OpString= "+opCharForCode(DotRightDivideMatrixResult));
		Log.i("OpCheck", "DotLeftDivideMatrixResult\t73, OpString= "+opCharForCode(DotLeftDivideMatrixResult));
		Log.i("OpCheck", "AddResult\t74, OpString= "+opCharForCode(AddResult));
		Log.i("OpCheck", "SubtractResult\t75, OpString= "+opCharForCode(SubtractResult));
		Log.i("OpCheck", "BitwiseShiftLeft\t76, OpString= "+opCharForCode(BitwiseShiftLeft));
		Log.i("OpCheck", "BitwiseShiftRight\t77, OpString= "+opCharForCode(BitwiseShiftRight));
		Log.i("OpCheck", "CompLarger\t79, OpString= "+opCharForCode(CompLarger));
		Log.i("OpCheck", "CompLargerOrEqual\t80, OpString= "+opCharForCode(CompLargerOrEqual));
		Log.i("OpCheck", "CompSmaller\t81, OpString= "+opCharForCode(CompSmaller));
		Log.i("OpCheck", "CompSmallerOrEqual\t82, OpString= "+opCharForCode(CompSmallerOrEqual));
		Log.i("OpCheck", "CompEqual\t83, OpString= "+opCharForCode(CompEqual));
		Log.i("OpCheck", "CompNotEqual\t84, OpString= "+opCharForCode(CompNotEqual));
		Log.i("OpCheck", "BitwiseAND\t85, OpString= "+opCharForCode(BitwiseAND));
		Log.i("OpCheck", "BitwiseXOR\t86, OpString= "+opCharForCode(BitwiseXOR));
		Log.i("OpCheck", "BitwiseOR\t87, OpString= "+opCharForCode(BitwiseOR));
		Log.i("OpCheck", "LogicalAND\t88, OpString= "+opCharForCode(LogicalAND));
		Log.i("OpCheck", "LogicalOR\t89, OpString= "+opCharForCode(LogicalOR));
		Log.i("OpCheck", "AssignEvaluable\t90, OpString= "+opCharForCode(AssignEvaluable));
		Log.i("OpCheck", "Undefined\t91, OpString= "+opCharForCode(Undefined));
		Log.i("OpCheck", "NewLine\t92, OpString= "+opCharForCode(NewLine));
		Log.i("OpCheck", "OpenCurlyResult\t93, OpString= "+opCharForCode(OpenCurlyResult));
		Log.i("OpCheck", "TopExpression\t94, OpString= "+opCharForCode(TopExpression));

		Log.i("Pre-Res", "PreCode - Result code, matching test");
		// Runs over codes 6–42. Each line pairs a pre symbol with its result symbol, e.g. "pre: 19
		// : * , Res= 67 ×".
		for( i=OpenCurly; i<=Assign; i++ ){
			Log.i("Pre-Res", "pre: "+i+" : "+opCharForCode(i)+
							" , Res= "+toResultCode(i)+" "+opCharForCode(toResultCode(i)));
		}
	}

	/**
	 * True when the len characters of ostr starting at st equal the first len characters of org.
	 * It is a prefix match against org, not a full-string equality.
	 */
	public static boolean strNcomp(String ostr, int st, int len, String org){
		boolean bEqual = false;
		// A len longer than org, or a span running past the end of ostr, gives false without
		// reading any characters, so no index goes out of bounds. A negative st is not checked.
		if( len<=org.length() && (st+len)<=ostr.length() ){
			int nIdx= st;
			int nRefIdx = 0;
			while (nIdx<st+len) {
				// Returns at the first mismatching character.
				if( ostr.charAt(nIdx) != org.charAt(nRefIdx) )
					return bEqual;
				nIdx++;
				nRefIdx++;
			}
			bEqual = true;
		}
		return bEqual;
	}

	
	public static final String openingBoxBracketSimple = "[";
	public static final String	closingBoxBracketSimple = "]";
	public static final String	closingBoxBracketMulti = ",..]";

	/**
	 * toResultCode maps PostAssign (43) to this value: 43+48 = 91.
	 */
	public static final int Undefined = 91;
	public static final char EscapeCharForFunction = '#';
	public static final char EscapeCharForLongVariable = '@';

	// unary operators
	public static final int UnaryPlus 				= 62;
	public static final int UnaryMinus 				= 63;
	public static final int LogicalNot 				= 64;
	// operators for matrix
	public static final int TransposeMatrix		=10;
	public static final int ConjugateTransposeMatrix	=11;
	public static final int DotPowerMatrix			=13;
	/**
	 * Its operatorString entry is a blank. isOperatorPreCode and BINARY_MULDIV_PRE_MIN treat it as
	 * the first multiply/divide pre code.
	 */
	public static final int HiddenMultiply 			=18;
	public static final int Multiply 					=19;
	public static final int Divide 					=20;
	public static final int LeftDivideMatrix			=21;
	public static final int Modulo 					= 22;		// %
	public static final int DotMultiplyMatrix		= 23;
	public static final int DotRightDivideMatrix	=24;
	public static final int DotLeftDivideMatrix		=25;
	public static final int Power 				=12;
	public static final int Factorial 			= 9;		// !
	public static final int Add 				=26;
	public static final int Subtract 			=27;
	public static final int BitwiseShiftLeft	=76;		// <<
	public static final int BitwiseShiftRight	=77;		// >>
	public static final int CompSmaller				=81;
	public static final int CompLarger				=79;	
	public static final int CompSmallerOrEqual		=82;	
	public static final int CompLargerOrEqual		=80;	
	public static final int CompEqual				=83;
	public static final int CompNotEqual			=84;
	public static final int BitwiseAND	 			=85;
	public static final int BitwiseXOR	 			=86;
	public static final int BitwiseOR	 			=87;
	public static final int LogicalAND	 			=88;
	public static final int LogicalOR	 			=89;
	public static final int AssignEvaluable 		= 90;
	/**
	 * The top of the pre-code range that isSomethingBeforeUnary accepts, so an operator after '='
	 * can be unary.
	 */
	public static final int Assign 				= 42;		// =
	// operands
	public static final int PostAssign			= 43;
	public static final int ArrayIndex				= 44;
	/**
	 * Start of the evaluable range 45–90 tested by isOperatorResultCode.
	 */
	public static final int StringToken				=45;		
	public static final int Function 				= 46;
	public static final int Variable 				=49;
	public static final int GlobalVariable 		=50;
	public static final int ConstantInt 			=51;
	public static final int ConstantImaginalUnit 	=53;
	public static final int InputBox 				=54;
	// result
	public static final int OpenParResult 					= 55;		 
	public static final int OpenBoxBracketResult 			= 56;
	public static final int FactorialResult 		= 57;
	public static final int TransposeMatrixResult 	= 58;
	public static final int ConjugateTransposeMatrixResult	= 59;
	public static final int PowerResult 			=60;
	public static final int DotPowerMatrixResult 		= 61;
	public static final int HiddenMultiResult		=66;		
	public static final int MultiplyResult 			=67;
	public static final int DivideResult 			=68;
	public static final int LeftDivideMatrixResult 	=69;		// '\'
	public static final int ModuloResult			=70;
	public static final int DotMultiplyMatrixResult	=71;
	public static final int DotRightDivideMatrixResult 		= 72;
	public static final int DotLeftDivideMatrixResult		= 73;
	public static final int AddResult				=74;
	public static final int SubtractResult			=75;
	public static final int TopExpression	=94;
	public static final int OpenCurlyResult		= 93;
	public static final int NewLine					=92;
	// delimiter
	public static final int OpenCurly 				=6;
	public static final int OpenPar 				=7;
	public static final int OpenBoxBracket 			=8;
	public static final int ClosePar 				=4;
	public static final int CloseBoxBracket 		=5;
	public static final int CloseCurly 				=3;
	public static final int Comma 					=2;
	public static final int SemiColon 				=1;
	public static final int Unused 				=0;



	/**
	 * Indexed directly by code: it has 95 entries, covering codes 0–94. Blank strings fill codes
	 * with no printable symbol, and result codes use distinct glyphs such as "×" for
	 * MultiplyResult (67).
	 */
	public static String operatorString[]    = {
		" ",";",		// Unused, SemiColon
		",","}", ")","]","{","(","[",		// Delimiters, opening delimiters from 6
		"!",".'","'","^",".^","+","-",		// Factorial, transpose, power (9-15)
		"!!", " ","~",			// Logical_Not_Pre (16), HiddenMultiply (18)
		"*","/","\\","%",".*","./",".\\",	// Binary MulDiv
		"+","-",				// Binary AddSub
		"<<",">>",					// Binary Bit Shift
		":",
		">","≧","<","≦","==","!=",	// Binary Comparison (31)
		"&","|^","|",				// Binary BitWise
		"&&","||",					// Binary Logical
		"=","⇒",					// Assign, Post Process Assign
		"[[",			// ArrayIndex (44)
		"\"","#","I"," ","v","G","n", "b", "i",			// StringToken, Function, Variable, ConstantInt, ConstantImaginalUnit (45-53)
		"■",					// InputBox
		"(","[",		// OpenParResult (55), OpenBoxBracketResult
		"!","‡","†","^",".^","+","-",	// Unary results (57-63)
		"!!", " ", "", "×",		// LogicalNot, HiddenMultiResult (66), MultiplyResult
		"/","\\","%",".×",".÷",".\\",	// BinaryMulDiv results
		"+","-",					// BinaryAddSub results
		"<<",">>",					// Binary Bit Shift
		":",
		">","≧","<","≦","==","≠",	// Binary Comparison (79)
		"&","X","|",				// Binary BitWise
		"&&","||",					// Binary Logical
		"=","?","N",				// AssignEvaluable, Undefined, NewLine
		"{","Top"	// OpenCurlyResult, TopExpression
	};


	public static final int OPERATOR_RESULT_MIN	=OpenParResult;
	/**
	 * Qualified names such as SAJOperator.Colon_Operator let a static initialiser refer to a field
	 * declared further down; a simple name there would be an illegal forward reference in Java.
	 */
	public static final int OPERATOR_MAX		=SAJOperator.Colon_Operator;

	/**
	 * A character's index in this string is its pre code, and spaces pad the codes with no single
	 * character: '*' sits at 19 (Multiply), '-' at 27 (Subtract), '>' at 31, '=' at 42 and '⇒' at
	 * 43.
	 */
	public static String listOfSingleCharacterOperators = " ;,})]{([! '^      */\\%   +-  :> <   & |  =⇒";
	/**
	 * Characters that start or form an operator token, including the escape characters '@' and
	 * '#', the string quote and ':'.
	 */
	private static String listOfOperatorChars = ";,})]{([!'^*/\\%+-><&|=⇒@#\":";
	/**
	 * Contains a space and '.', so those end a word too; tabs and newlines are not listed here and
	 * are checked through isWhite.
	 */
	public static  String listOfDelimiters 	= ";(){}[]!^',*/%+-:\\#=⇒ \"<>|&@.";
	/**
	 * First characters that may begin a two-character operator handled by multiByteOperator.
	 */
	private static  String listOfMultiByteOperator 	= "><=!|&.";
	/**
	 * The characters that can follow '.' in a dotted matrix operator.
	 */
	private static  String listOfMultiByteDotOperator 	= "'^*/\\";


	public static boolean isOperatorChar(char kar){
		return listOfOperatorChars.indexOf(kar)>=0;
	}
	
	/**
	 * The range 16–44 runs from Logical_Not_Pre through ArrayIndex, so delimiters and the postfix
	 * and power codes 9–15 are excluded.
	 */
	public static boolean isOperatorPreCode(int opCode){
		return 16<=opCode && opCode<=ArrayIndex;
	}
	
	/**
	 * Covers 45–90, from StringToken through AssignEvaluable; Undefined, NewLine, OpenCurlyResult
	 * and TopExpression fall outside it.
	 */
	public static boolean isOperatorResultCode(int opCode){
		return (StringToken<=opCode && opCode<= AssignEvaluable); 
	}


	/**
	 * Returns the pre code for a single character, or -1 if it is not listed. A space returns 0
	 * (Unused) because the padding spaces match at their first position, index 0.
	 */
	public static int opCodeForChar(char kar){
		return listOfSingleCharacterOperators.indexOf(kar);
	}

	/**
	 * Any code outside 0–94, keyword codes included, gives "$$" instead of throwing.
	 */
	public static String opCharForCode(int opCode){
		return 0<=opCode && opCode < operatorString.length? operatorString[opCode] : "$$";
	}

	
	public static final int DIFF_BETWEEN_PRE_AND_RESULT =46;
	public static final int PRE_PARSER_UN_EVALUABLE_MAX = ArrayIndex;
	/**
	 * These initialisers also use qualified names, because the _pre constants they reference are
	 * declared below them.
	 */
	public static final int BINARY_COMP_PRE_MIN	=SAJOperator.CompLarger_pre;
	public static final int BINARY_ADDSUB_PRE_MIN	= Add;
	public static final int BINARY_BITSHIFT_PRE_MIN	= SAJOperator.Bitwise_Shift_Left_pre;
	public static final int BINARY_AND_OR_PRE_MIN	= SAJOperator.BitwiseAnd_pre;
	public static final int BINARY_EQUAL_PRE_MIN	= SAJOperator.CompEqual_pre;
	public static final int BINARY_EQUAL_MIN		= CompEqual;
	public static final int BitwiseAnd_pre	=37;
	public static final int BitwiseXOR_pre	=38;
	public static final int BitwiseOR_pre	=39;
	public static final int LogicalAND_pre	=40;
	public static final int LogicalOR_pre	=41;
	
	/**
	 * Spans 79–89: the comparison results, then the bitwise and logical results.
	 */
	public static final int COMPARISON 		= CompLarger;
	public static final int COMPARISON_MAX = LogicalOR;

	public static final int EVALUABLE_MIN	= StringToken;
	public static final int EVALUABLE_MAX	= AssignEvaluable;
	/**
	 * Multiply/divide pre codes run 18–25, from HiddenMultiply through DotLeftDivideMatrix.
	 */
	public static final int BINARY_MULDIV_PRE_MIN=	HiddenMultiply;
	public static final int BINARY_MULDIV_PRE_MAX=	DotLeftDivideMatrix;


	/**
	 * Produced only by "!!" in multiByteOperator; a lone '!' maps to Factorial (9).
	 */
	public static final int Logical_Not_Pre	= 16;

	/**
	 * Equals Colon_Operator_Pre (30) plus 48, matching toResultCode.
	 */
	public static final int Colon_Operator	=78;
	public static final int Colon_Operator_Pre	=30;
	public static final int Bitwise_Shift_Left_pre 	=28;
	public static final int Bitwise_Shift_Right_pre 	=29;
	public static final int CompLarger_pre			=31;
	public static final int CompLargerOrEqual_pre	=32;
	public static final int CompSmaller_pre			=33;
	public static final int CompSmallerOrEqual_pre	=34;
	public static final int CompEqual_pre			=35;
	public static final int CompNotEqual_pre		=36;
	public static final int ASSIGN_PRE_MIN	=Assign;


	public static boolean isDelimiter(char kar){
		return listOfDelimiters.indexOf(kar)>=0;
	}
	public static boolean isEscapeForFunction(char kar){
		final char escCh = EscapeCharForFunction;		//'#';
		return kar == escCh;
	}
	public static boolean isEscapeForChar(char kar){
		final char escCh = '\\';
		return kar==escCh;
	}
	public static boolean isEscapeForLongVariable(char kar){
		final char escCh = EscapeCharForLongVariable;		//'@';
		return kar == escCh;
	}

	public static boolean isVariableType(int opCode){
		return opCode==Variable || opCode==GlobalVariable;	// variable	
	}
	public static boolean isPostAssignChar(char kar){
		return kar=='⇒';
	}
	public static boolean isWhite(char kar){
		return Character.isWhitespace(kar);
	}
	/**
	 * Carriage returns and tabs still count as white; only '\n' is excluded.
	 */
	public static boolean isWhiteButNotNewLine(char kar){
		return kar != '\n' && Character.isWhitespace(kar);
	}

	/**
	 * True for 46–65, from Function through the unary results and LogicalNot. For example,
	 * Variable (49) is true and MultiplyResult (67) is false.
	 */
	public static boolean isOperandOfHidden(int opCode){
		return Function<=opCode && opCode<HiddenMultiResult;
	}
	/**
	 * So after '(' (7) or at TopExpression a following '-' is unary, while after Variable (49) it
	 * is binary.
	 */
	public static boolean isSomethingBeforeUnary(int opCode){
		// words, pre codes up to Assign, '{' result and the top of the expression
		return (opCode >= Word_Dimension || Assign>=opCode || 
				opCode==OpenCurlyResult || opCode==TopExpression);

	}
	/**
	 * '+', '-' and "!!" in pre-code form are the only operators that can be taken as unary.
	 */
	public static boolean isUnaryOperatorPre(int opCode){
		return opCode==Add || opCode==Subtract || opCode==Logical_Not_Pre;
	}
	/**
	 * Covers 46–61, operands through DotPowerMatrixResult, so UnaryPlus and later codes are
	 * excluded.
	 */
	public static boolean isSomethingAfterUnary(int opCode){
		return (Function<=opCode && opCode< UnaryPlus);
	}
	/**
	 * Covers 46–75, operands through SubtractResult; shift, colon, comparison and logical results
	 * are excluded.
	 */
	public static boolean isArgsForArith (int opCode){
		return Function<=opCode && opCode<= SubtractResult;
	}

	
	/**
	 * So a leading '*' (19) returns true, while a leading '-' (27) returns false and can be read
	 * as unary minus.
	 */
	public static boolean requireAnsWhenAtBeg (int opCode){
		// The first test is true for Multiply (19) through Add (26). Subtract (27) is not
		// included.
		return (Multiply<=opCode && opCode< Subtract) || opCode==Factorial || opCode == Power || opCode == PostAssign ;
	}


	/**
	 * True when the character is one of "><=!|&."; the two tests are identical.
	 */
	public static boolean canBeMultiByteOperator(char kar){
		return (listOfMultiByteOperator.indexOf(kar)>=0 && listOfMultiByteOperator.indexOf(kar)>=0);
	}

	public static int canBeDotOperator(char kar){
		return listOfMultiByteDotOperator.indexOf(kar)+1;	// 0: false, +: true
	}
	// ----------------------------------------
	//  process Multibyte Operator
	// ----------------------------------------
	public static int multiByteOperator(String expSrc, int nLoc){
		// Otherwise returns the pre code of the two-character operator at nLoc; every recognised
		// form is exactly two characters long.
		int rc = -1;	// -1: not a multi-byte operator

		// There must be a character after nLoc. At the last index, or past it, the method returns
		// -1 before any charAt call.
		if( nLoc>=expSrc.length()-1 ) return rc;	// no multiChar

		char chr = expSrc.charAt(nLoc),
				chr1 = expSrc.charAt(nLoc+1);
		// The second character decides the code, e.g. "<=" → 34, "<<" → 28, "!!" → 16, "|^" → 38.
		// Pairs not listed, such as "=>", return -1.
		switch( chr ){
		case '<':
			if( chr1=='<' ) rc = SAJOperator.Bitwise_Shift_Left_pre;
			else if( chr1 == '=' ) rc = CompSmallerOrEqual_pre;
			break;
		case '>':
			if( chr1=='>' ) rc = Bitwise_Shift_Right_pre;
			else if( chr1 == '=' ) rc = CompLargerOrEqual_pre;
			break;
		case '=':
			if( chr1 == '=' ) rc = CompEqual_pre; 
			break;
		case '!':
			if( chr1 == '=' ) rc = CompNotEqual_pre;
			else if( chr1 == '!' ) rc = Logical_Not_Pre;
			break;
		case '|':
			if( chr1 == '|' ) rc = LogicalOR_pre;
			else if( chr1 == '^' ) rc = BitwiseXOR_pre;
			break;
		case '&':
			if( chr1 == '&' ) rc = LogicalAND_pre;
			break;
		case '.':
		// ".'" gives TransposeMatrix (10), while a lone '\'' at index 11 of the single-character
		// list is ConjugateTransposeMatrix.
		if( chr1 == '\'' ) rc = TransposeMatrix;
			else if( chr1 == '^' ) rc = DotPowerMatrix;
			else if( chr1 == '*' ) rc = DotMultiplyMatrix;
			else if( chr1 == '/' ) rc = DotRightDivideMatrix;
			else if( chr1 == '\\' ) rc = DotLeftDivideMatrix;
			break;
		default:
			break;
		}

		return rc;
	}


}
