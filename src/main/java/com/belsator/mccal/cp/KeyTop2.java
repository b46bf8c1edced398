/*
 * Gives each calculator key view an integer key code and maps codes to the text they insert.
 * associateKeyWithView packs a main code and an alternate code into one Integer tag on the view.
 * When a key is pressed, getCode unpacks the tag and toggles the Shift and Hyp modifiers on those
 * two keys. For any other key it takes the alternate code if Shift was on and moves a sin..atan
 * code to its hyperbolic code if Hyp was on. The modifier flags and button references are static,
 * so all views share them, and each modifier is cleared after one ordinary key.
 */
package com.belsator.mccal.cp;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.belsator.mccallite.main.R;

public class KeyTop2 {

	public static final String TAG = "KeyTop2";

	//----------------------------------------------
	// key code definition (int).
	//  the rule of defined value:
	//   1. the negative values are for SPECIAL KEYs (Non-Alfa,Non-Number keys).
	//   2. 1-10: number keys (kCode0 - kCode9); \"0\" value is kCODE_NULLKEY.
	//   3. 11-: symbolic keys [, ], ., {, }, =, &, +, etc.
	//   4. 23- :function key ( sin, cos, pi, etc. )
	//----------------------------------------------
	public static final int kCODE_NULLKEY = 0;

	// SPECIAL KEYs
	public static final int kCODE_SPECIAL_KEY_MIN = -1;
	/**
	 * The lowest code, not the highest; subtracting it shifts every code up so that -38 becomes 0
	 * and no packed half is negative.
	 */
	public static final int kCODE_SPECIAL_KEY_MAX = -38;

	/**
	 * Special keys are not numbered in declaration order, and -1 belongs to kCodeEval; a new value
	 * must stay within -1..-38 to pack correctly.
	 */
	public static final int
		  kCodeClear   = -2
		, kCodeAlpha   = -3
		, kCodeBS	   = -4
		, kCodeShift   = -5

		, kCodeMovLeft			 = -8
		, kCodeMovRight	 		 = -6
		, kCodeMovFarLeft		 = -9
		, kCodeMovFarRight	 	 = -7

		, kCodeMinMaxDialog		 =-27
		, kCodeAngleMode		 =-16
		, kCodeToDMS			 =-15
		, kCodeHyp				 =-14
		, kCodeExec				 =-13
		, kCodeRecord			 =-12
		, kCodeHistory			 =-11
		, kCodeJumpCursor		 =-10
		, kCodePunctuations		 =-21
		, kCodeBaseConversion	 =-28

		, kCodeShowHist			 =-17
		, kCodeShowVar			 =-18

		, kCodeNFormat			 =-24
		, kCodeBreak			 =-25

		, kCodeEval				 = -1
		, kCodeCancelFunc		 =-26
		
		, kCodeMcCalView		 =-29
		, kCodeMatrixFunctions	 =-30
		, kCodeShowActionBar	 =-31

		, kCodeShowFunction 	 =-32

		, kCodeComplexFunctions	 =-19

		, kCodeInsp				 =-38

		, kCodeMovUp			 =-34
		, kCodeMovDown			 =-35

		, kCodeMovPageUp		 =-36
		, kCodeMovPageDown		 =-37
		, kCodeDock				 =-22
		, kCodeShowDock			 =-23;

	// CODE: NUMBER KEYs
	public static final int
		  kCode0 = 1
		, kCode1 = 2
		, kCode2 = 3
		, kCode3 = 4
		, kCode4 = 5
		, kCode5 = 6
		, kCode6 = 7
		, kCode7 = 8
		, kCode8 = 9
		, kCode9 = 10
		, kCodeExp = 11
		;

	// CODE: OPERATOR
	public static final int
		  kCode_OPERATOR = 11
		, kCodeDot	   = 12
		, kCodeDMS	   = 13
		, kCodeParenStart = 14	// (
		, kCodeParenEnd = 15	// )
		, kCodeCurlyStart = 16	// {
		, kCodeCurlyEnd = 17	// }
		, kCodeMul = 18
		, kCodeDiv = 19
		, kCodeMod = 20
		, kCodeAdd = 21
		, kCodeSub = 22
		;

	// CODE: FUNCTION KEYs
	public static final int
		  kCodeAns	 = 23
		, kCodeFrac = 24

		, kCodeAbs	 = 25
		, kCodeSin = 26
		, kCodeArcSin = 27
		, kCodeCos = 28
		, kCodeArcCos = 29
		, kCodeTan = 30
		, kCodeArcTan = 31

		, kCodeSinh = 32
		, kCodeArcSinh = 33
		, kCodeCosh = 34
		, kCodeArcCosh = 35
		, kCodeTanh = 36
		, kCodeArcTanh = 37

		, kCodePi = 38
		, kCodeEuler = 39
		, kCodeLn = 40
		, kCodeEx = 41
		, kCodeLog = 42
		, kCodeTenX = 43
		, kCodeX2 = 44
		, kCodeX3 = 45

		, kCodeSqrt = 46
		, kCodeCbrt = 47
		, kCodeRev = 48	// reverse ( power -1 )
		, kCodeFac = 49

		, kCodeAssign = 50
		, kCodeSemiColon = 51
		, kCodePostAssign = 52

		, kCodeComma = 53
		, kCodePower = 54

		, kCodeCombi = 55
		, kCodePermutation = 56

		, kCodeRandom = 57
		, kCodeRound = 58
		, kCodeFloor = 59
		, kCodeCeil = 60

		, kCodeImag = 61
		, kCodeMax = 62
		, kCodeMin = 63
		, kCodeSigma = 64
		, kCodeRepeat = 65

		, kCodeDimension = 66

		, kCodeBoxBracket = 67
		, kCodeGammaLn = 68
		, kCodeGamma = 69
		, kCodeAnyRoot = 70
		, kCodeIfFunc = 71

		, kCodeQuatation = 72
		, kCodeLocal = 73
		, kCodeCR = 74
		, kCodeHexPrefix = 75
		, kCodeFunction = 76
		, kCodeFuncDesc = 77
		, kCodeIf = 78
		, kCodeElseIf = 79
		, kCodeElse = 80
		, kCodeEnd = 81
		, kCodeDoWhile = 82
		, kCodeDoUntil = 83
		, kCodeLoopWhile = 84	// (Do <calc> Loop While <expr>)
		, kCodeLoopUntil = 85
		, kCodeFor = 86
		, kCodeContinue = 87
		, kCodeExit = 88
		, kCodeNext = 89
		, kCodePrint = 90
		, kCodePrintln = 91
		, kCodeInputFunc = 92
		, kCodeLoopFunc = 93
		, kCodeWhileFunc = 94
		, kCodeTimesFunc = 95
		, kCodeGetsFunc = 96
		, kCodeTabStop = 97
		, kCodeReturnControl = 98	// return value

		, kCodeCOMPARISON_OPERATOR = 99
		, kCodeLT = 99				// >
		, kCodeLE = 100				// >=
		, kCodeST = 101				// <
		, kCodeSE = 102				// <=
		, kCodeEQ = 103				// ==
		, kCodeNE = 104				// !=
		, kCodeLogicAND = 105		// &&
		, kCodeLogicOR = 106		// ||
		, kCodeLogicNOT = 107		// !!
		, kCodeBitwiseAND = 108		// &
		, kCodeBitwiseOR = 109		// |
		, kCodeBitwiseXOR = 110		// |^
		;

	/**
	 * After the shift by 38, each packed half must fit in 0..255 for the 256 multiplier to keep
	 * main and alt apart; the largest code here, 110, becomes 148.
	 */
	public static final int
		  kCODE_ENCODER = 256	// packs the main and alt codes into one tag INT.
		, kCODE_MAX = kCodeBitwiseXOR	// = 110
		, kCODE_NUM_MIN = kCode0		// = 1

		, kCODE_CONTROL_FLOW_MIN = kCodeFunction
		, kCodeMAIN_SECONDPAD_MIN = kCODE_CONTROL_FLOW_MIN
		, kCODE_MIN_Triangular = kCodeSin	// 26
		, kCODE_MAX_Triangular = kCodeArcTan// 31
		, kCodeFUNCTION_KEYPAD = kCodeAns	// 23
		, kCodeFUNCTION_ALTGROUP = kCodeX2	// 44
		, SHIFT_HYP = 6
	;
	//----------------------------------------------
	protected static Button _shiftKeyButton = null;
	/**
	 * Kept so the label can be reset when a later ordinary key clears the modifier.
	 */
	protected static Button	_hypKeyButton   = null;
	//----------------------------------------------
	protected static boolean _shiftKeyFlag;
	/**
	 * Static and shared by every key view; getCode reads and toggles them.
	 */
	protected static boolean _hypKeyFlag;
	//----------------------------------------------
	public static boolean stateShiftKey() { return _shiftKeyFlag; }
	public static boolean stateHypKey() { return _hypKeyFlag; }
	//----------------------------------------------
	private KeyTop2() {
		// The static flags already default to false, so this reset only repeats that start state.
		_shiftKeyFlag = false;
		_hypKeyFlag = false;
	}
				
	//----------------------------------------------
	public static void associateKeyWithView(View v, int main_code, int alt_code)
	{
		// bind two codes - main & alt - to a single INT number allocated to Tag property.
		Integer tag = (alt_code-kCODE_SPECIAL_KEY_MAX)*kCODE_ENCODER
					+ (main_code-kCODE_SPECIAL_KEY_MAX);

		// Example: main kCodeSin (26) and alt kCodeArcSin (27) give (27+38)*256 + (26+38) = 16704.
		v.setTag( tag );	
	}

	public static void associateKeyWithView(
							 android.view.View.OnClickListener	listener
							,View	view
							,final int	main_code
							,final int	alt_code)
	{
		// A missing view is logged and left unbound, so its key never reaches getCode.
		if( view==null ) {
			Log.e(TAG, "view was not found.");
		} else {
			Integer tag = (alt_code-kCODE_SPECIAL_KEY_MAX)*kCODE_ENCODER
			            + (main_code-kCODE_SPECIAL_KEY_MAX);
			view.setTag( tag );
			// Every key can share one listener, because the codes travel in the tag rather than in
			// the listener.
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Returned for code 0 and for any code outside the table.
	 */
	public static final String zeroString = "";
	
    /**
     * Indexed directly by code: index 0 is kCODE_NULLKEY and index 1 is "0" for kCode0. A new code
     * needs its entry at the matching position, or later strings shift.
     */
    private static final String[] _keyStr = {
	  zeroString, "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
	, "E"		/* kCodeExp */
	, "."			/* kCodeDot */
	, "\u00b0"	 	/* kCodeDMS */
	, "(", ")", "{\u25a0}", "}", "*", "/"
	, " % "
	, "+", "-"
	, "#ans()", "#frac(\u25a0,\u25a0)", "#abs(\u25a0)"			 /* kCodeAbs, etc. */
	, "#sin(\u25a0)", "#asin(\u25a0)"
	, "#cos(\u25a0)", "#acos(\u25a0)"
	, "#tan(\u25a0)", "#atan(\u25a0)"
	
	, "#sinh(\u25a0)", "#asinh(\u25a0)"
	, "#cosh(\u25a0)", "#acosh(\u25a0)"
	, "#tanh(\u25a0)", "#atanh(\u25a0)"
	
	, "#pi()", "#e()", "#ln(\u25a0)", "#ex(\u25a0)", "#log(\u25a0)"
	, "10^(\u25a0)", "^(2)", "^(3)"
	, "#sqrt(\u25a0)", "#cbrt(\u25a0)", "^(-1)", "!", "="
	, "; ", "\u21d2", ",", "^(\u25a0)"
	, "#combi(\u25a0,\u25a0)", "#perm(\u25a0,\u25a0)", "#random()", "#round(\u25a0)", "#floor(\u25a0)", "#ceil(\u25a0)"
	, "i", "#max(\u25a0,\u25a0)", "#min(\u25a0,\u25a0)", "#sigma(\u25a0,\u25a0,{\u25a0})"		/* kCodeImag, etc. */
	, "#repeat(\u25a0,\u25a0,{\u25a0},{\u25a0},{\u25a0})", "Dim \u25a0", "[\u25a0]", "#gammaln(\u25a0)", "#gamma(\u25a0)", "#xrt(\u25a0,\u25a0)", "#if(\u25a0,{\u25a0},{\u25a0})"
	, "\"\u25a0\"", "Local \u25a0", "\n", "0x", "Function #\u25a0.\u25a0(\u25a0) {\u25a0}", "Desc \"\u25a0\""
	, "If \u25a0 Then\n\nEnd If\n", "ElseIf \u25a0 Then\n", "Else\n", "End If\n"
	, "Do While \u25a0\n\nLoop\n", "Do Until \u25a0\n\nLoop\n", "Do\n\nLoop While \u25a0\n", "Do\n\nLoop Until \u25a0\n"
	, "For \u25a0=\u25a0 To \u25a0 Step \u25a0\n\nNext\n", "Continue\n", "Exit\n", "Next\n"		// kCodeFor - kCodeNext
	, "Print ", "Println ", "#input(\"\u25a0\")", "#loop({\u25a0})", "#while({\u25a0},{\u25a0})", "#times(\u25a0,{\u25a0})", "#gets(\"\u25a0\")"
	, "    ", "Return \u25a0\n"
	
	, ">", ">=" 	/* kCodeLT, kCodeLE */
	, "<", "<=" 	/* kCodeST, kCodeSE */
	, "==", "!="	/* kCodeEQ, kCodeNE */
	, "&&", "||", "!!"	/* kCodeLogicAND, OR, NOT */
	, "&", "|", "|^"	/* kCodeBitwiseAND, OR, XOR */
	};
	//----------------------------------------------
	public static final String getKeyString(int code)
	{
		// Negative special-key codes and codes above 110 yield the empty string.
		return((code>=0)&&(code<_keyStr.length))? _keyStr[code] : zeroString;
	}
	//----------------------------------------------
	public static int getCode(View keyView)
	{
		// Stays 0 (kCODE_NULLKEY) when the view has no tag or the tag is not an Integer.
		int code = 0;
		Integer	tag = null;
		try {
		    tag = (Integer) keyView.getTag();
		} catch(ClassCastException e)
			{ }

		if( tag!=null ) {
			// code conversion
			code = decodeMainCode(tag);

			// Shift and Hyp return their own codes; they only change state and the button label.
			if( code==kCodeShift ) {	//--------- code == kCodeShift
				// replace the key's text
				_shiftKeyFlag = !_shiftKeyFlag;	// toggle
				// Shift must be a Button here, because its label is changed through a cast.
				if( _shiftKeyFlag ) {
					_shiftKeyButton = (Button)keyView;
					_shiftKeyButton.setText(R.string.key_shifton);
				} else {
					// Forgetting the button on toggle-off means a later ordinary key has no label
					// to reset.
					_shiftKeyButton = null;
					((Button)keyView).setText(R.string.key_shift);
				}

			} else
			if( code==kCodeHyp ) {		//--------- code == kCodeHyp:
				// replace the key's text
				_hypKeyFlag = !_hypKeyFlag; // toggle
				if( _hypKeyFlag ) {
					_hypKeyButton = (Button)keyView;
					_hypKeyButton.setText(R.string.key_hypon);
				} else {
					_hypKeyButton = null;
					((Button)keyView).setText(R.string.key_hyp);
				}
			} else {
				// Shift applies to one key only: the flag and label are reset before the alt code
				// is taken.
				if( _shiftKeyFlag ) {
					_shiftKeyFlag = false;
					if( _shiftKeyButton!=null ) {
						_shiftKeyButton.setText(R.string.key_shift);
						_shiftKeyButton = null;
					}

					// For the tag 16704 this gives 16704/256 - 38 = 27 instead of main 26.
					code = decodeAltCode(tag);
				}

				// with HYP on, a trigonometric code is moved
				// to its hyperbolic counterpart
				if( _hypKeyFlag ) {
					// Hyp is also one-shot, and it is checked after Shift, so Shift plus Hyp on
					// the sin key gives asin 27, then 33 (asinh).
					_hypKeyFlag = false;
					if( _hypKeyButton!=null ) {
						_hypKeyButton.setText(R.string.key_hyp);
						_hypKeyButton = null;
					}

					// Adding 6 maps 26..31 (sin..atan) onto 32..37 (sinh..atanh); other codes pass
					// unchanged.
					if( kCodeSin<=code && code<=kCodeArcTan )
						code+=SHIFT_HYP;
				}
			}
		}

		// The caller receives the already-adjusted code, so it cannot tell a shifted key from one
		// pressed plainly.
		return code;
	}
	//----------------------------------------------
	private static int decodeMainCode(Integer tagInt)
	{
		int code = tagInt;
		// The low 8 bits hold main+38: 16704 % 256 = 64, and 64 - 38 = 26.
		return code%kCODE_ENCODER + kCODE_SPECIAL_KEY_MAX;
	}
	private static int decodeAltCode(Integer tagInt)
	{
		int code = tagInt;
		// Integer division drops the main part: 16704 / 256 = 65, and 65 - 38 = 27.
		return (code/kCODE_ENCODER) + kCODE_SPECIAL_KEY_MAX;
	}
}
