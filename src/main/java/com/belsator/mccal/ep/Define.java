/*
 * Holds the calculator's compile-time switches, limits, file and XML names and preference keys,
 * plus one lazily created shared instance whose fields carry the user's current settings: angle
 * mode, feedback, number format, colours, last viewer tab and macro text. loadFromPref fills that
 * shared instance from the McCalPrefs SharedPreferences file, and saveToPref writes an instance
 * back, packing several small settings into two integers. formattedString turns a double or a
 * token into display text, rebuilding its DecimalFormat objects from formatDecimalPlaces whenever
 * formatterNeedsUpdate is set or the integer formatter has not been made yet. The instance also
 * keeps a nesting counter for program evaluation.
 */
package com.belsator.mccal.ep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.belsator.mccal.cp.McCalEditor;

import java.text.DecimalFormat;

//*****************************************************************************
// グローバルで参照するインスタンスをもつ。
//*****************************************************************************

public class Define {
	public static final long serialVersionNumber = 1L;

	//以下のBooleanはコンパイル時に不変とする。
	//****************************************************
	public static final boolean LITE_VERSION=true;
	public static final boolean LIVE_UPDATE_ON=true;
	public static final boolean SAVEDINSTACE_ON=false;
	public static final boolean COMPLEX_SUPPORT_VERSION = false;

	public static final boolean DEBUG_IF=false;
	public static final boolean DEBUG_MEMORY=false;
	public static final boolean DEBUG_CONTROL=false;
	public static final boolean DEBUG_FUNCTION=false;
	public static final boolean DEBUG_DRAW=false;
	public static final boolean DEBUG_TOKENIZE = false;
	public static final boolean DEBUG_EDITOR = false;
	public static final boolean DEBUG_EVAL = false;
	public static final boolean DEBUG_VIEWER = false;
	public static final boolean DEBUG_PARCER = false;
	public static final boolean DEBUG_LIFECYCLE = false;
	public static final boolean DEBUG_RECORD=false;
	public static final boolean DEBUG_STATE_STORAGE = false;
	public static final boolean DEBUG_KEYTOP2=false;
	public static final boolean DEBUG_PARSEITEM=false;
	public static final boolean DEBUG_CONTROLPARCER = false;
	public static final boolean DEBUG_SET_CUSRSOR_UNVISIBLE = false;
	public static final boolean DEBUG_FUNCTION_EDITOR = false;
	public static final boolean DEBUG_PROGRAM = false;
	public static final boolean DEBUG_LIVEUPDATE = false;
	public static final boolean DEBUG_NUMBER = false;
	public static final boolean DEBUG_RUN_EVAL_TESTMODULE = false;
	public static final boolean DEBUG_LICENSE = false;
	public static final boolean FLAG_doCheck=false;

	public static final boolean ALLOC_SAJTOKEN_DYNAMICCALLY=false;
	public static final boolean ALLOC_SAJTOKEN_Using_link=true;
	public static final boolean ALLOC_SAJTOKEN_Using_ArrayList=false;


	/**
	 * Both derived flags are ORs of constant flags, so with every listed DEBUG flag false they are
	 * false and stay constant expressions.
	 */
	public static final boolean DEBUG_PARCER_LASTSTAGE = DEBUG_TOKENIZE | DEBUG_CONTROLPARCER | DEBUG_PARCER;
	public static final boolean DEBUG_Token_Pool = DEBUG_TOKENIZE | DEBUG_PARCER;



	//sort of number format mode
	//-----------------------------------------------------
	public static final int Mode_Form_FLOAT=0;//0
	public static final int Mode_Form_FLOATASIS=1;//1
	public static final int Mode_Form_FIX=2;//2
	public static final int Mode_Form_SCIENCE=3;//3
	public static final int Mode_Form_ENGINEERING=4;//4			
	/**
	 * Highest valid format code; loadFromPref accepts a stored format only from Mode_Form_FLOAT up
	 * to this bound, so a mode added above ENGINEERING must move this bound too.
	 */
	public static final int Mode_Form_MAX=Mode_Form_ENGINEERING;
	public static final int Mode_Form_DEFAULT=Mode_Form_FLOAT;
	/**
	 * Current display format, one of the Mode_Form_ codes; saveToPref packs it into the feedback
	 * preference as the digits above ten thousand.
	 */
	public int MODE_FORMAT=Mode_Form_FLOAT;


	//sort of display size
	public final static int Display_undefined= -1;
	public final static int Display_SmallSize=0;
	public final static int Display_classic=1;
	public final static int Display_MiddleSize=2;
	public final static int Display_BigSize=3;

	public final static int DEFAULT_DECIMAL_PLACES = 6;

	public final static int MIN_DECIMAL_PLACES = 1;
	public final static int MAX_DECIMAL_PLACES = 12;
	/**
	 * The constructor resets this to DEFAULT_DECIMAL_PLACES, so the +1 initializer never survives
	 * construction. Stored values are accepted from MIN_DECIMAL_PLACES to MAX_DECIMAL_PLACES, and
	 * a change only reaches the output after formatterNeedsUpdate is set so that buildFormatter
	 * runs again.
	 */
	public int formatDecimalPlaces=DEFAULT_DECIMAL_PLACES+1;
	public static final String PACKAGE_NAME_DEFAULT = "Usr";
	public static final String FORM_FLOAT2="#,##0.";
	/**
	 * Pattern prefixes; buildFormatter appends one digit symbol per decimal place, and for the
	 * science and engineering forms an exponent suffix.
	 */
	public static final String FORM_FIX="#,##0.";
	public static final String FORM_SCIENCE="0.";
	public static final String FORM_ENGINEERING="##0.";
	/**
	 * Built by buildFormatter and replaced on every rebuild; they stay null until formattedString
	 * first runs.
	 */
	private DecimalFormat fixedFormatter=null;
	private DecimalFormat scienceFormatter=null;
	private DecimalFormat engineeringFormatter=null;
	/**
	 * Created once by formattedString for integer tokens; its pattern has no forced fraction
	 * digits, so it is not rebuilt when the decimal places change.
	 */
	private DecimalFormat integerFormatter=null;

	/**
	 * In FLOAT mode any magnitude below this prints as "0"; for example a residue of 1e-16 from a
	 * subtraction gives abs 1e-16 < 1e-13 and so "0".
	 */
	public static final double FLOAT_ZERO_THREASHOLD = 1.e-13;

	public final static String keyForResult="result";

	public static final String KAKKO="(";


	public static final String mccalDataDirName="user_data";
	public static final String mccalBacupDataDirName="databackup";
	public static final String mccalBacupPackageDirName="pkgbackup";

	public static final String variableFileName="variable.xml";
	public static final String macroFileName="macro.xml";
	public static final String constFileName="const.xml";
	public static final String tmpVariableFileName="tmp_variable.xml";
	public static final String tmpMacroFileName="tmp_macro.xml";
	public static final String historyFileName="history.xml";

	public static final String FILE_NAME_CONSTANT_STORE="constcontent.txt";
	public static final String FILE_NAME_MACRO_STORE="dockcontent.txt";

	public static final String POLYNOMIAL_CHARACTER="x";


//##################xml data##########################################################
	public static final String XML_ROOT="root";
	public static final String XML_McCal="McCalData";
	public static final String XML_VAR_LIST="varlist";
	public static final String XML_VAR_ITEM="varitem";
	public static final String XML_VAR_NAME="vname";

	public static final String XML_CONSTANTS_LIST="constlist";
	public static final String XML_CONSTANTS_ITEM="constitem";
	public static final String XML_CONSTANTS_TITLE="const";
	public static final String XML_CONSTANTS_EXP="cv";

	public static final String XML_MACRO_LIST="macrolist";
	public static final String XML_MACRO_ITEM="macroitem";
	public static final String XML_MACRO_TITLE="macro";
	public static final String XML_MACRO_EXP="exp";

	public static final String XML_HIS_LIST="hislist";
	public static final String XML_HIS_ITEM="hisitem";
	public static final String XML_HIS_NAME="hname";

	public static final String XML_NUM_ITEM="Num";
	public static final String XML_NUM_TYPE="t";
	public static final String XML_NUM_VALUE_LONG="val";
	public static final String XML_NUM_VALUE_DOUBLE="vad";
	public static final String XML_NUM_VALUE_STRING="str";
	public static final String XML_NUM_VALUE_ARRAY="arr";
	public static final String XML_NUM_REALPART="real";
	public static final String XML_NUM_IMAGPART="imag";

	public static final String XML_ARRAY_VERSION="ver";
	public static final String XML_ARRAY_DIMENSION="dim";
	public static final String XML_ARRAY_ELEMENTS="elm";
	public static final String XML_ARRAY_INDEX="ind";
	public static final String XML_ARRAY_INDEX_POS="p";



	public static final String XMLPULL="http://xmlpull.org/v1/doc/features.html#indent-output";

	public static final String ReturnAndPaste="retpast";
	public static final int RESULT_RETURN_AND_PASTE=1;

	/**
	 * Short SharedPreferences keys; angleKeyWord and feedbackKeyWord each hold several packed
	 * settings, as built in saveToPref.
	 */
	public static final String angleKeyWord="Dal";
	public static final String feedbackKeyWord="Fee";
	public static final String drawingColorKey="cdm";
	public static final String drawingColorNormalKey="cdn";
	public static final String drawingColorBoxKey="cdb";
	public static final String editorBackColorKey="ebc";
	public static final String editorHighliteColorKey="ehl";
	public static final String editorMacroStringKey="msk";
	public static final String viewerLastUsedTabId="vlt";
	public static final String Key_DisplaySizes="dss";
	public static final String Key_SplashScreen="spl";

	/**
	 * ARGB colours: the two drawing colours have alpha 230 and are slightly translucent, while the
	 * box and editor colours are opaque.
	 */
	public static final int defaultDrawingColor=Color.argb(230,255,255,255);
	public static final int defaultDrawingColorNormal=Color.argb(230,255,255,170);
	public static final int defaultDrawingColorBox=Color.argb(255,190,255,190);
	public static final int defaultEditorBackColor=Color.argb(255,144,160,160);
	public static final int defaultEditorHighliteColor=Color.argb(255,170,170,34);

	/**
	 * Angle modes; loadFromPref accepts only values from DEGREE to GRAD, so these codes must stay
	 * contiguous from zero.
	 */
	public static final int MODE_ANGLE_DEGREE=0;
	public static final int MODE_ANGLE_RADIAN=1;
	public static final int MODE_ANGLE_GRAD=2;

	//Non constants defined in file----------------------------------
	public int _modeAngle=MODE_ANGLE_DEGREE;
	/**
	 * Starts as Display_undefined and keeps that value after loadFromPref unless a display size
	 * was stored.
	 */
	public int _display_mode=Display_undefined;
	public int paramVibratorDuration=30;
	public int paramBeeperVolume=40;
	public boolean modeVibratorOn=true;
	public boolean modeBeeperOn=false;
	/**
	 * Setting this forces formattedString to rebuild the formatters on its next call, which clears
	 * it again.
	 */
	public boolean formatterNeedsUpdate=false;
	/**
	 * Magnitude below which FLOAT mode switches to scientific notation; buildFormatter sets it to
	 * 1 for two or fewer decimal places and 0.1 otherwise, replacing the constructor's 0.01.
	 */
	private double floatFormatterLimit;

	/**
	 * Created by getInstance on first use; clearDefaultInstance drops it so that the next
	 * getInstance builds a fresh instance with default settings.
	 */
	public static Define defaultDefineInstance=null;
	public static String TAG = "Define";
	//-----------------------------------------------------
	public int drawingColor;
	public int drawingColorNormal;
	public int drawingColorBox;
	public int editorBackColor;
	public int editorHighliteColor;
	/**
	 * Per-colour change flags; in this class only the constructor assigns them, always to false.
	 */
	public boolean colorNeedsUpdate=false;
	public boolean colorNormalNeedsUpdate=false;
	public boolean colorBoxNeedsUpdate=false;
	public boolean colorEditorBackNeedsUpdate=false;
	public boolean colorEditorHighliteNeedsUpdate=false;

	public String mMacroString=null;
	/**
	 * Viewer tab to reopen, one of the REQ_VIEWER_ codes; loadFromPref falls back to
	 * REQ_VIEWER_HISTORY when no value is stored.
	 */
	public int tab_id_viewer_last_used=0;
	/**
	 * Stored and restored as an int; loadFromPref resets it to 0 when the key is missing.
	 */
	public int splashHasBeenDisplayed=0;

	public McCalEditor editorInstance;

	//*************************************************************************
	protected static final int ENCODING_BASE = 100;
	/**
	 * Evaluation nesting depth, changed only through the methods below. No bounds are checked
	 * here, so each increment must be paired with a decrement.
	 */
	protected int sEvalProgramLevel;

	//launch activity内の呼び出しindex
	public final static int REQ_VIEWER_DEFAULT_TAB=0;
	public final static int REQ_VIEWER_CONSTANT=1;
	public final static int REQ_VIEWER_VARIABLE=2;
	public final static int REQ_VIEWER_HISTORY=3;
	public final static int REQ_VIEWER_DOCK=4;
	public final static int REQ_VIEWER_FUNCTION=5;
	public final static int REQ_SETTING_ACTIVITY=6;
	public final static int REQ_LOGGING_ACTIVITY=7;
	public final static int MATRIX_VIEW_REQCODE=8;
	public final static int DROP_BOX_REQCODE=9;
	public final static int FUNCTION_VIEW_REQCODE=10;
	public final static int FUNCTION_EDITOR_REQCODE=11;
	public final static int REQ_INSPECTOR=12;
	public final static int ARRAY_VIEW_REQCODE=7;


	//*****************************************************************************
	// 配列の取り扱い
	//*****************************************************************************
	public final static int MAX_ARRAY_DIMENSION_SIZE=3;	// maximum number of array dimension size
	public final static int MAX_ARRAY_SIZE=4000;			// maximum number of array size
	/**
	 * With the current constants this is 4000*50/4000 = 50 elements.
	 */
	public final static int MAX_ARRAY_SIZE_IN_LITE=4000*50/MAX_ARRAY_SIZE;

	//*****************************************************************************
	// singleton, get a  unique instance
	//*****************************************************************************
	public static Define getInstance(){
		// The first call creates the instance with defaults; the static helpers below reach the
		// shared fields through this method.
		if(defaultDefineInstance==null)defaultDefineInstance=new Define();
		return defaultDefineInstance;
	}

	public static void clearDefaultInstance(){
		defaultDefineInstance=null;
	}

	/**
	 * Rebuilds the three decimal formatters from formatDecimalPlaces. With 6 places the fixed
	 * pattern is "#,##0.000000", which always shows six fraction digits. The scientific pattern is
	 * "0.######E0", which shows up to six. The engineering pattern is "##0.######E0", whose up to
	 * three integer digits make DecimalFormat keep the exponent a multiple of three. The
	 * scientific and engineering patterns share the '#' string built in the second loop.
	 */
	private static void buildFormatter(){
		Define mDefine = Define.getInstance();
		// With 2 places a value of 0.5 goes to scientific form (0.5 < 1), while with 6 places it
		// stays fixed (0.5 >= 0.1).
		if(mDefine.formatDecimalPlaces<=2)mDefine.floatFormatterLimit=1.;
		else mDefine.floatFormatterLimit=0.1;

		StringBuffer sb=new StringBuffer(25);
		for(int i=0;i<mDefine.formatDecimalPlaces;i++){
			sb.append('0');
		}
		String decimal=sb.toString();
		sb.setLength(0);
		sb.append(FORM_FIX);
		sb.append(decimal);
		mDefine.fixedFormatter=new DecimalFormat(sb.toString());

		sb.setLength(0);
		for(int i=0;i<mDefine.formatDecimalPlaces;i++){
			sb.append('#');
		}
		decimal=sb.toString();
		sb.setLength(0);
		sb.append("0.");
		sb.append(decimal);
		sb.append("E0");
		mDefine.scienceFormatter=new DecimalFormat(sb.toString());

		sb.setLength(0);
		sb.append(FORM_ENGINEERING);
		sb.append(decimal);
		sb.append("E0");
		mDefine.engineeringFormatter=new DecimalFormat(sb.toString());
	}

	/**
	 * Private, so instances come only from getInstance. It sets defaults and marks the formatters
	 * stale so that the first formattedString call builds them.
	 */
	private Define() {
		MODE_FORMAT=Mode_Form_FLOAT;
		formatDecimalPlaces=DEFAULT_DECIMAL_PLACES;
		integerFormatter=null;

		floatFormatterLimit=.01;
		formatterNeedsUpdate=true;

		drawingColor=defaultDrawingColor;
		drawingColorNormal=defaultDrawingColorNormal;
		drawingColorBox=defaultDrawingColorBox;
		editorBackColor=defaultEditorBackColor;
		editorHighliteColor=defaultEditorHighliteColor;

		colorNeedsUpdate=false;
		colorNormalNeedsUpdate=false;
		colorBoxNeedsUpdate=false;
		colorEditorBackNeedsUpdate=false;
		colorEditorHighliteNeedsUpdate=false;
		mMacroString=null;
		tab_id_viewer_last_used=REQ_VIEWER_DEFAULT_TAB;
		resetProgramLevel();
	}

	//*****************************************************************************
	//*****************************************************************************
	// set, get
	//*****************************************************************************
	//*****************************************************************************
	public void resetProgramLevel(){
		sEvalProgramLevel=0;
	}

	//-----------------------------------------------------------------------------
	// increment, decrement, and get program level
	//-----------------------------------------------------------------------------
	public void incrementProgramLevel(){
		sEvalProgramLevel++;
	}

	//-----------------------------------------------------------------------------
	public void decrementProgramLevel(){
		sEvalProgramLevel--;
	}

	//-----------------------------------------------------------------------------
	public int getProgramLevel(){
		return sEvalProgramLevel;
	}

	/******************************************************************************
	 * 数字表現用の文字列を作る。
	 * @param value	表現する値
	 * @param mode	表示形式
	 * @return 数字表現用の文字列
	 */
	public static String formattedString(double value,int mode){
		Define mDefine = Define.getInstance();
		String output = null;
		// Lazy rebuild: the integer formatter is made only once, and the decimal ones are rebuilt
		// on the first call after formatterNeedsUpdate is set, so a settings change takes effect
		// on the next format.
		if(mDefine.formatterNeedsUpdate|| mDefine.integerFormatter==null){
			if(mDefine.integerFormatter == null)mDefine.integerFormatter=new DecimalFormat(FORM_FIX+"##");
			Define.buildFormatter();
			mDefine.formatterNeedsUpdate=false;	//フラグを下ろす
		}

		// FLOAT mode chooses by magnitude: below 1e-13 gives "0", below floatFormatterLimit gives
		// scientific, above 100000000 gives Double.toString, and the rest the fixed pattern. For
		// example, with 6 places 1234.5 prints as 1,234.500000 where the default locale uses comma
		// grouping and a period.
		if(mode==Define.Mode_Form_FLOAT){

			double ab = Math.abs(value);

			if(ab< FLOAT_ZERO_THREASHOLD){//zeroでないが、equals(0.)とみなす
				output = "0";
			}else if(ab< mDefine.floatFormatterLimit){
				output=mDefine.scienceFormatter.format(value);
			}else if(ab > 100000000){//value > 1'00'000'000
				output=Double.toString(value);
			}else{
				output=mDefine.fixedFormatter.format(value);
			}
		}else if(mode == Define.Mode_Form_FLOATASIS){
			output=Double.toString(value);
		}else if(mode == Define.Mode_Form_FIX ){
			output=mDefine.fixedFormatter.format(value);
		}else if(mode == Define.Mode_Form_SCIENCE ){
			output=mDefine.scienceFormatter.format(value);
		}else if(mode ==Define.Mode_Form_ENGINEERING){
			output=mDefine.engineeringFormatter.format(value);
		}
		// A mode outside the five codes matches no branch, and the result is then null.
		return output;
	}

	/******************************************************************************
	 * 数字表現用の文字列を作る。
	 * @param realnum	表現する値
	 * @param mode	表示形式
	 * @return 数字表現用の文字列
	 */
	public static String formattedString(BaseToken realnum,int mode){
		Define mDefine = Define.getInstance();
		// Same lazy rebuild as the double overload; it must run here too because integerFormatter
		// is used directly below.
		if(mDefine.formatterNeedsUpdate||mDefine.integerFormatter==null){
			if(mDefine.integerFormatter == null)mDefine.integerFormatter=new DecimalFormat(FORM_FIX+"##");
			Define.buildFormatter();
			mDefine.formatterNeedsUpdate=false;	//フラグを下ろす
		}
		String s;
		// Integer tokens ignore the mode and print from longVal with grouping and no forced
		// decimals, for example 1234567 as 1,234,567; other tokens go through the double overload
		// using the value as stored.
		if(realnum.isIntegerType()){
			s=mDefine.integerFormatter.format(realnum.longVal);
		}else{
			double value=realnum.getDoubleValAsIs();
			s=formattedString(value,mode);
		}
		return s;
	}



	//-----------------------------------------------------------------------------
	// Preferenceへ保存・ロード
	//-----------------------------------------------------------------------------
	public void saveToPref(Context context){
		// Writes the fields of this instance to the McCalPrefs file; commit() writes synchronously
		// before returning.
		SharedPreferences pref = context.getSharedPreferences("McCalPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();

		// Packs three settings into base-100 digits: beep volume ×10000 + vibration duration ×100
		// + angle mode. For example, 40, 30 and radians (1) give 403001. Each lower field must
		// stay below 100 so that loadFromPref can split it back.
		int v=paramBeeperVolume*100*100
		+paramVibratorDuration*100
		+_modeAngle;
		ed.putInt(angleKeyWord, v);

		// Packs format ×10000 + decimal places ×100 + flags (vibrator 1, beeper 2). For example,
		// FIX (2), 6 places, vibrator on and beeper off give 20601.
		int userfeedback=0;
		if(modeVibratorOn)userfeedback+=1;
		if(modeBeeperOn)userfeedback+=2;

		userfeedback+=MODE_FORMAT*100*100+formatDecimalPlaces*100;
		ed.putInt(feedbackKeyWord, userfeedback);

		ed.putInt(drawingColorKey, drawingColor);
		ed.putInt(drawingColorNormalKey, drawingColorNormal);
		ed.putInt(drawingColorBoxKey, drawingColorBox);
		ed.putInt(editorBackColorKey, editorBackColor);
		ed.putInt(editorHighliteColorKey, editorHighliteColor);
		ed.putString(editorMacroStringKey, mMacroString);

		ed.putInt(viewerLastUsedTabId, tab_id_viewer_last_used);
		ed.putInt(Key_DisplaySizes, _display_mode);

		ed.putInt(Key_SplashScreen, splashHasBeenDisplayed);

		ed.commit();
	}



	//-----------------------------------------------------------------------------
	public static void loadFromPref(Context context) {
		// Reads into the shared instance. Unpacked values outside their range are ignored and the
		// current field is kept, except decimal places and format, which fall back to their
		// defaults. A missing angle key resets angle, vibration and beep to degree, 30 and 40.
		SharedPreferences pref = context.getSharedPreferences("McCalPrefs",Context.MODE_PRIVATE);
		Define mDefine = Define.getInstance();

		//角度
		int mAngle=Define.MODE_ANGLE_DEGREE;
		int vibDuration=30;
		int beepVol=40;

		if(pref.contains(angleKeyWord)){
			int v=pref.getInt(angleKeyWord,0);
			// Reverses saveToPref's packing: 403001 gives angle 1, then 4030 splits into duration
			// 30 and volume 40.
			mAngle=v%100;
			v/=100;
			vibDuration=v%100;
			beepVol=v/100;
		}
		if(mAngle>=Define.MODE_ANGLE_DEGREE && mAngle<=Define.MODE_ANGLE_GRAD)mDefine._modeAngle=mAngle;
		if(vibDuration>=MIN_VIBRATOR_DURATION && vibDuration<=MAX_VIBRATOR_DURATION)
			mDefine.paramVibratorDuration=vibDuration;
		if(beepVol>=MIN_BEEPER_VOLUME && beepVol<=MAX_BEEPER_VOLUME)mDefine.paramBeeperVolume=beepVol;

		if(pref.contains(feedbackKeyWord)){
			int v=pref.getInt(feedbackKeyWord,1);
			int userfeedback;
			int decplaces;
			int format;

			// The two lowest digits hold the flags: 3 turns both on, 2 only the beeper, 1 only the
			// vibrator.
			userfeedback=v%100;
			if(userfeedback>=2){
				mDefine.modeBeeperOn=true;
				userfeedback-=2;
			}else{
				mDefine.modeBeeperOn=false;
			}
			if(userfeedback>=1){
				mDefine.modeVibratorOn=true;
				userfeedback-=1;
			}else{
				mDefine.modeVibratorOn=false;
			}
			// Continuing the example, 20601 / 100 = 206 splits into 6 decimal places and format 2
			// (FIX).
			v/=100;
			decplaces=v%100;
			format=v/100;

			// Changing formatDecimalPlaces here does not mark the formatters stale, so formatters
			// that are already built keep the old places until formatterNeedsUpdate is set.
			if(decplaces>=MIN_DECIMAL_PLACES && decplaces<=MAX_DECIMAL_PLACES)
				mDefine.formatDecimalPlaces=decplaces;
			else mDefine.formatDecimalPlaces=DEFAULT_DECIMAL_PLACES;

			if(format>=Define.Mode_Form_FLOAT && format<=Define.Mode_Form_MAX)
				mDefine.MODE_FORMAT=format;
			else mDefine.MODE_FORMAT=Define.Mode_Form_FLOAT;

		}

		// Each colour is replaced only when its key exists, so without stored values the
		// constructor defaults remain.
		if(pref.contains(drawingColorKey)){
			Define.getInstance().drawingColor=pref.getInt(drawingColorKey,defaultDrawingColor);
		}

		if(pref.contains(drawingColorNormalKey)){
			Define.getInstance().drawingColorNormal=pref.getInt(drawingColorNormalKey,defaultDrawingColorNormal);
		}

		if(pref.contains(drawingColorBoxKey)){
			Define.getInstance().drawingColorBox=pref.getInt(drawingColorBoxKey,defaultDrawingColorBox);
		}

		if(pref.contains(editorBackColorKey)){
			Define.getInstance().editorBackColor=pref.getInt(editorBackColorKey,defaultEditorBackColor);
		}

		if(pref.contains(editorHighliteColorKey)){
			Define.getInstance().editorHighliteColor=pref.getInt(editorHighliteColorKey,defaultEditorHighliteColor);
		}

		// mMacroString stays at its current value, null after construction, unless a value was
		// stored.
		if(pref.contains(editorMacroStringKey)){
			Define.getInstance().mMacroString=pref.getString(editorMacroStringKey,"");
		}

		if(pref.contains(viewerLastUsedTabId)){
			Define.getInstance().tab_id_viewer_last_used=pref.getInt(viewerLastUsedTabId,REQ_VIEWER_HISTORY);
		}else{
			Define.getInstance().tab_id_viewer_last_used=REQ_VIEWER_HISTORY;
		}

		if(pref.contains(Key_DisplaySizes)){
			Define.getInstance()._display_mode=pref.getInt(Key_DisplaySizes,Display_undefined);
		}

		if(pref.contains(Key_SplashScreen)){
			Define.getInstance().splashHasBeenDisplayed=pref.getInt(Key_SplashScreen,0);
		}else{
			Define.getInstance().splashHasBeenDisplayed=0;
		}
	}

	//*****************************************************************************
	// 音投げ出力でのパラメータ
	//*****************************************************************************
	public final static int MIN_VIBRATOR_DURATION=0;
	/**
	 * Vibration duration is packed into two decimal digits, so its bounds must stay below 100;
	 * beep volume sits in the top digits and may reach 100.
	 */
	public final static int MAX_VIBRATOR_DURATION=60;
	public final static int DEFAULT_VIBRATOR_DURATION=30;
	public final static int MIN_BEEPER_VOLUME=0;
	public final static int MAX_BEEPER_VOLUME=100;
	public final static int DEFAULT_BEEPER_VOLUME=40;

	//*****************************************************************************
	// 組み込みMcCallite
	//*****************************************************************************
	public final static int McCallite_MAXNUM_ProgPackage_ENTRY=1;
	/**
	 * The lite build subtracts 1, giving 2 function entries.
	 */
	public final static int McCallite_MAXNUM_Function_ENTRY=3 - (LITE_VERSION ? 1 : 0);
	public final static int McCallite_MAXNUM_MACRO_ENTRY=4;
	public final static int McCallite_MAXNUM_CONST_ENTRY=4;


	/**
	 * Same file name as the literal used by saveToPref and loadFromPref.
	 */
	public static final String SHARED_PREFS = "McCalPrefs";

}
