/*
 * Robolectric tests run the calculator language end to end. Each case types a line into the main
 * editor, presses Eval and reads the result back from the screen text through the Screen helpers.
 * setUp starts the activity and loads the error strings, so an expected failure is written as an
 * error code. Angle and format modes are written straight into the Define singleton, and program
 * bodies are set through ProgPackageManager. check runs its pairs in order, so later lines see the
 * variables and #ans left by earlier ones.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belsator.mccal.en.SAJFunctionTable;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.fv.ProgPackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calculator language, typed into the editor of McCalActivity and evaluated with Eval. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	/**
	 * Recreated for every test by setUp.
	 */
	private McCalActivity activity;
	/**
	 * Indexed by the code given to error(), so error(39) stands for "Error: " + errors[39].
	 */
	private String[] errors;

	@Before
	public void setUp() {
		activity = Screen.start();
		errors = activity.getResources().getStringArray(R.array.errorString);
	}

	@After
	public void tearDown() {
		Screen.reset();
	}

	/**
	 * Writes the three settings directly into the shared Define instance, then raises
	 * formatterNeedsUpdate after them so the next evaluation sees the new format and place count.
	 */
	private static void setMode(int angleMode, int formatMode, int decimalPlaces) {
		Define d = Define.getInstance();
		d._modeAngle = angleMode;
		d.MODE_FORMAT = formatMode;
		d.formatDecimalPlaces = decimalPlaces;
		d.formatterNeedsUpdate = true;
	}

	/** Puts the line into the editor, presses Eval and returns what the editor shows after "▶ ". */
	private String eval(String line) throws InterruptedException {
		((EditText) activity.findViewById(R.id.editMain)).setText(line);
		// Screen.waitFor returns the whole shown text once the marker appears. lastIndexOf picks
		// the newest result, and +2 skips the triangle and its space, so "…▶ 5\n…▶ 10" yields
		// "10".
		Screen.press(activity, R.id.buttonEval);
		String shown = Screen.waitFor(activity, "\u25b6 ");
		return shown.substring(shown.lastIndexOf("\u25b6 ") + 2);
	}

	/** Evaluates the line and returns what it printed: items split by ' ', lines by '\n'. */
	private String printed(String line) throws InterruptedException {
		// The printed items sit between the echoed first line and the last result marker. Each "
		// ▽" pair is dropped and tabs become spaces, so "Print 1,\"x\"" gives "1 x".
		eval(line);
		String shown = Screen.text(activity);
		return shown.substring(shown.indexOf('\n') + 1, shown.lastIndexOf("\u25b6"))
				.replace(" \u25bd", "").replace('\t', ' ').trim();
	}

	/**
	 * A code outside the loaded array throws ArrayIndexOutOfBoundsException.
	 */
	private String error(int code) {
		return "Error: " + errors[code];
	}

	/** Evaluates each line of {line, shown result} pairs in turn and compares. */
	private void check(String... pairs) throws InterruptedException {
		// Pairs are read two at a time, so an odd count fails with an index error on the last
		// line. The input line serves as the assertion message, which names the failing case.
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i], pairs[i + 1], eval(pairs[i]));
		}
	}

	@Test
	public void numbersAndOperators() throws Exception {
		// "0x1F+0b101+017" is 31+5+15 = 51. "7\\2" is left division, 2/7 = 0.285714. "6|^3" gives
		// 6 xor 3 = 5.
		check("1.5E3", "1,500.000000", "2E(-2)", "2E-2", "1.5E(+2)", "150.000000",
				"0x1F+0b101+017", "51", "10\u00b030\u00b00", "10.500000",
				"2+3*4^2", "50", "(2+3)*4", "20", "7/2", "3.500000", "7\\2", "0.285714", "7%3", "1",
				"3!+2^-1", "6.500000", "2*-3", "-6", "b=3", "3", "2b+1", "7",
				"3>2", "1", "2>=3", "0", "2<3", "1", "3<=2", "0", "3==3", "1", "3!=3", "0",
				"1&&0", "0", "1||0", "1", "!!0", "1",
				"6&3", "2", "6|3", "7", "6|^3", "5", "1<<4", "16", "64>>2", "16",
				"\"ab\"+\"cd\"", "\"abcd\"", "(2+3i)*i", "-3 +2i");
	}

	@Test
	public void variablesAndAssignment() throws Exception {
		// The bare "7" becomes the last answer, and "⇒a" then stores it in a. The names d and A
		// and the input @x are all refused with code 39.
		check("a=b=c=4", "4", "a+b+c", "12", "5\u21d2k", "5", "k*2", "10", "7", "7", "\u21d2a", "7",
				"a", "7", "d=1", error(39), "A=1", error(39), "@x", error(39));
	}

	@Test
	public void arrays() throws Exception {
		// The Dim line yields the value of its last item, b=5.
		check("a=[[1,2,3],[4,5,6]]", "array[2][3]", "a[1][2]", "6", "a[1,0]", "4",
				"b=[[[1,2],[3,4]],[[5,6],[7,8]]]", "array[2][2][2]", "b[1][0][1]", "6",
				"Dim k[2],b=5", "5");
		assertEquals("0 0 0\n0 0 0", printed("Dim c[2][3];Print c"));
		assertEquals("1 4", printed("Print a[:,0]"));
		// Read as start:step:end, so 1, 3, 5, 7, 9.
		assertEquals("1 3 5 7 9", printed("Print 1:2:9"));
		// c[0][1:2] works on the range 1:5, so the range is indexed as a single row.
		assertEquals("2 3", printed("c=1:5;Print c[0][1:2]"));
		assertEquals("3 8", printed("Print [1,2].*[3,4]"));
		assertEquals("0.250000 0.250000", printed("Print [1,2]./[4,8]"));
		assertEquals("1 4", printed("Print [1,2].^2"));
		assertEquals("19 22\n43 50", printed("Print [[1,2],[3,4]]*[[5,6],[7,8]]"));
		assertEquals("1 3\n2 4", printed("Print [[1,2],[3,4]]'"));
		// Right division by diag(2,2) halves every element, so [[4,2],[6,8]] becomes 2 1 / 3 4.
		assertEquals("2.000000 1.000000\n3.000000 4.000000", printed("Print [[4,2],[6,8]]/[[2,0],[0,2]]"));
		// Left division solves [[2,0],[0,4]]·x = [[2],[4]], giving x = [1,1].
		assertEquals("1.000000\n1.000000", printed("Print [[2,0],[0,4]]\\[[2],[4]]"));
		// element-wise operators compare all three sizes
		check("[[[1,2]]].*[[[1,2,3]]]", error(48), "[[[1,2]]]./[[[1,2,3]]]", error(48),
				"[[[1,2]]].\\[[[1,2,3]]]", error(48), "[[[1,2]]].^[[[1,2,3]]]", error(48),
				"d[0]", error(39), "c[9]", error(34), "[[1,2],[3,4]]*[1,2,3]", error(1));
		// a plain element beside a bracket fills the row's first slot; bad ranges are refused
		assertEquals("1 2\n3 0", printed("Print [[1,2],3]"));
		// Four indexes on the three-dimensional b give code 37. Range indexing that runs past c's
		// row gives code 34, and so does assigning through such a range.
		check("c[0][0:0:2]", error(34), "c[0][1:9]", error(34), "c[0][1:9]=0", error(34),
				"b[0][0][0][0]", error(37), "2-[1,2]", error(1));
	}

	@Test
	public void commands() throws Exception {
		// A comma separates items, and a following Print continues on the same line, giving "1 x
		// 2".
		assertEquals("1 x 2", printed("Print 1,\"x\";Print 2"));
		assertEquals("1\n2", printed("Println 1;Println 2"));
		// A successful Function definition shows 1. Calling #f with one argument too few gives
		// code 7. #g may be called without parentheses.
		check("Function #f(a,b) Desc \"add\" {a*10+b}", "1", "#f(2,3)", "23", "#f(2)", error(7),
				"Function #g() {5}", "1", "#g", "5", "Function #h(d) {d}", "1", "#h(1)", error(39),
				"Function {1}", error(27));
	}

	@Test
	public void trigonometric() throws Exception {
		// Until setMode runs, these expectations assume degrees.
		check("#sin(30)", "0.500000", "#cos(60)", "0.500000", "#tan(45)", "1", "#tan(90)", error(15),
				"#asin(0.5)", "30.000000", "#acos(0.5)", "60.000000", "#atan(1)", "45.000000",
				"#atan2(1,1)", "0.785398", "#asin(2)", error(32), "#sin(i)", error(32));
		setMode(Define.MODE_ANGLE_RADIAN, Define.Mode_Form_FLOAT, 6);
		check("#sin(#pi/6)", "0.500000", "#asin(1)", "1.570796");
		setMode(Define.MODE_ANGLE_GRAD, Define.Mode_Form_FLOAT, 6);
		// In grads, 100 is a right angle, so sin gives 1 and acos(0) gives 100.
		check("#sin(100)", "1", "#acos(0)", "100.000000");
	}

	@Test
	public void hyperbolic() throws Exception {
		check("#sinh(1)", "1.175201", "#cosh(0)", "1.000000", "#tanh(1)", "0.761594",
				"#asinh(1)", "0.881374", "#acosh(2)", "1.316958", "#atanh(0.5)", "0.549306",
				"#acosh(0.5)", error(34), "#atanh(1)", error(34), "#sinh(i)", error(32));
	}

	@Test
	public void logExpPowerRoots() throws Exception {
		// A huge integer exponent on 1 still gives 1 through both ^ and #power. 0^-1 yields
		// Infinity rather than an error.
		check("#ln(#e^2)", "2.000000", "#log(1000)", "3.000000", "#log(-1)", error(14),
				"#ex(1)", "2.718282", "#power(2,10)", "1,024", "#sqrt(16)", "4.000000",
				"#sqrt(-4)", "0 +2.000000i", "#cbrt(27)", "3.000000", "#xrt(3,-8)", "-2.000000",
				"#xrt(2,-8)", error(32), "1^1073741824", "1", "#power(1,1073741824)", "1",
				"0^-1", "Infinity");
	}

	@Test
	public void constants() throws Exception {
		// #ans is the previous result 5, so #ans*2 is 10. A comparison that holds shows 1.
		check("#pi", "3.141593", "#e", "2.718282", "2+3", "5", "#ans*2", "10", "#random<1", "1",
				"#stop", "0");
		// SAJDraw draws a function by its table entry's name
		assertEquals("stop", SAJFunctionTable.getInstance().lookup("stop").toString());
	}

	@Test
	public void numberFunctions() throws Exception {
		check("#abs(-3)", "3", "#round(2.5)", "3", "#floor(-2.5)", "-3", "#ceil(2.1)", "3",
				"#frac(3,4)", "0.750000", "#frac(1,0)", error(16), "#hex(255)", "\"0xFF\"",
				"#oct(8)", "\"010\"", "#oct(1.5)", error(30), "#abs(i)", error(32));
	}

	@Test
	public void combinatoricsAndGamma() throws Exception {
		check("#combi(5,2)", "10", "#perm(5,2)", "20", "#combi(60,30)", "118,264,581,564,861,424",
				"#gamma(5)", "24", "#gamma(0.5)^2", "3.141593", "#gammaln(5)", "3.178054",
				"#gamma(-1)", error(34), "#combi(3,5)", "0", "#combi(5,-1)", "0");
	}

	@Test
	public void complexParts() throws Exception {
		check("#re(2+3i)", "2", "#im(2)", "0", "#im(2+3i)", error(32), "#conj(1)", error(32),
				"#rect(2,90)", "0 +2.000000i", "#angl(-1)", "180", "#angl(i)", error(32));
		assertEquals("r= 1 \u03b8= 0", printed("#polar(1)"));
	}

	@Test
	public void dmsAndHms() throws Exception {
		// #dms() with no argument formats the previous answer: 0.2575·60 = 15.45 minutes, and
		// 0.45·60 = 27 seconds.
		check("#dms(1.5)", "\"1\u00b0 30' \"", "1.2575", "1.257500", "#dms()", "\"1\u00b0 15' 27\" \"",
				"#hms(1.0125)", "\"1:0:45\"", "1.2575", "1.257500", "#hms()", "\"1:15:27\"",
				"#dms(1,2)", error(7));
	}

	@Test
	public void statistics() throws Exception {
		check("#max(1,5,3)", "5", "#min([4,2,8])", "2", "#ave(1,2,3,4)", "2.500000",
				"#sd(2,4,4,4,5,5,7,9)", "2.000000", "#sd(0.1,0.1,0.1)", "0");
		assertEquals("0.100000 0.100000 0.100000 0.300000 0.100000 0", printed("Print #sstat([0.1,0.1,0.1])"));
		// For [1,2,3] the fourth item is the sum 6, the fifth the mean 2 and the sixth the
		// population deviation √(2/3) = 0.816497.
		assertEquals("1 2 3 6 2 0.816497", printed("Print #sstat([1,2,3])"));
	}

	@Test
	public void iteration() throws Exception {
		// #repeat sums k from 1 to 3 into a, giving 6. #times accepts 3 rounds but refuses 1001
		// with code 42.
		check("#sigma(1,4,{k^2})", "30", "#repeat(1,3,{a=0},{a=a+k},{a})", "6",
				"a=0;#times(3,{a=a+2});a", "6", "#times(1001,{1})", error(42),
				"#sigma(1,2,3)", error(7), "#while(1,{1})", error(32));
		((EditText) activity.findViewById(R.id.editMain)).setText("#loop({k+10})");
		// Each Eval press runs one more round and shows a Continue count. buttonInfiBreak then
		// stops, and the results include 10 and 11 before a final "▶ 2".
		Screen.press(activity, R.id.buttonEval);
		Screen.waitFor(activity, "Continue (1)");
		Screen.press(activity, R.id.buttonEval);
		Screen.waitFor(activity, "Continue (2)");
		Screen.press(activity, R.id.buttonInfiBreak);
		String shown = Screen.waitFor(activity, "\u25b6 2");
		assertTrue(shown, shown.contains("\u25b6 10") && shown.contains("\u25b6 11")
				&& shown.endsWith("\u25b6 2"));
	}

	@Test
	public void inputAndPrint() throws Exception {
		assertEquals("1 x", printed("#print(1,\"x\")"));
		EditText editor = (EditText) activity.findViewById(R.id.editMain);
		editor.setText("#input(\"n\")*2");
		Screen.press(activity, R.id.buttonEval);
		// Evaluation pauses at the prompt. The answer is appended to the editor, and a second Eval
		// resumes, so 21·2 shows 42.
		Screen.waitFor(activity, "n ? ");
		editor.append("21");
		Screen.press(activity, R.id.buttonEval);
		String shown = Screen.waitFor(activity, "\u25b6 ");
		assertTrue(shown, shown.contains("n ? 21\n\u25b6 42"));
		check("#gets(\"x\")", error(32));
	}

	@Test
	public void matrices() throws Exception {
		assertEquals("0.500000 0\n0 0.250000", printed("Print #mxInv([[2,0],[0,4]])"));
		assertEquals("0 0 -i\n0 +i 0", printed("Print #mxInv2([[0,-i],[i,0]])"));
		assertEquals("2 3 0", printed("Print #mxSizes([[1,2,3],[4,5,6]])"));
		check("#mxDim([[1,2],[3,4]])", "2", "#mxDim(5)", "0", "#mxDet([[1]])", error(32));
	}

	@Test
	public void polynomials() throws Exception {
		check("#polyVal([1,2,3],2)", "11", "#polySolv([1,0,0,-1])", error(32));
		// Coefficients run highest power first: x²+(x+2) is 1 1 2, and (x²+2x+3)−(x+1) is also 1 1
		// 2.
		assertEquals("1 1 2", printed("Print #polyAdd([1,2],[1,0,0])"));
		assertEquals("1 1 2", printed("Print #polySub([1,2,3],[1,1])"));
		assertEquals("1 0 -1", printed("Print #polyMul([1,1],[1,-1])"));
		// (x²−1)/(x+1) = x−1.
		assertEquals("1 -1", printed("c=#polyDiv([1,0,-1],[1,1]);Print c"));
		assertEquals("2 2", printed("Print #polyDer([1,2,3])"));
		// The roots of x²−3x+2 are 1 and 2.
		assertEquals("1.000000 2.000000", printed("Print #polySolv([1,-3,2])"));
	}

	/** Defines #name(args) with the Function command, then gives it a body as the function editor saves one. */
	private void program(String header, String body) throws InterruptedException {
		// The placeholder body {0} registers the name, and the definition shows 1. The name before
		// '(' ("t" from "t(a)") finds the entry, whose body is then replaced, so each call to
		// program overwrites the last t.
		assertEquals("1", eval("Function #" + header + " {0}"));
		ProgPackageManager.getInstance().lookupPackage(Define.PACKAGE_NAME_DEFAULT)
				.lookup(header.substring(0, header.indexOf('('))).setFuncBody(body);
	}

	@Test
	public void programs() throws Exception {
		program("t(a)", "If a>1 Then\nReturn 1\nElseIf a>0 Then\nReturn 2\nElse\nReturn 3\nEnd");
		check("#t(5)", "1", "#t(0.5)", "2", "#t(-1)", "3");
		program("t(a)", "b=0\nFor k=1 To a\nb=b+k // sum\nNext\nb");
		check("#t(4)", "10");
		// Counting down by 3 from 10 to 1 gives 10+7+4+1 = 22.
		program("t(a)", "b=0\nFor k=10 To a Step -3\nb=b+k\nNext\nReturn b");
		check("#t(1)", "22");
		// Doubling stops at the first value not below 100, which is 128.
		program("t(a)", "b=1\nDo\nb=b*2\nLoop While b<a\nReturn b");
		check("#t(100)", "128");
		program("t(a)", "b=0\nDo Until b>=a\nb=b+3\nLoop\nReturn b");
		check("#t(10)", "12");
		// k runs up to 4 and 2 is skipped, so 1+3+4 = 8.
		program("t(a)", "b=0\nFor k=1 To 9\nIf k>a Then\nExit For\nEnd\nIf k==2 Then\nContinue For\nEnd\nb=b+k\nNext\nReturn b");
		check("#t(4)", "8");
		program("t(a,b)", "Return a+b,a-b");
		check("#t(5,3)", "8, 2");
		program("r(a)", "Return #r(a+1)");
		// Recursion with no stopping case gives code 45 followed by the offending line.
		check("#r(1)", error(45) + "\nReturn #r(a+1)");
		program("t(a)", "For k=1 To a\nEnd");
		check("#t(1)", error(27));
		// Once the failed program is left, the program level is back at 0.
		assertEquals(0, Define.getInstance().getProgramLevel());
		program("t(a)", "For k=0.5 To a\nNext");
		check("#t(1)", error(27) + "\nFor k=0.5 To a");
		program("t(a)", "If a Then a\nEnd");
		check("#t(1)", error(50));
		program("t(a)", "b=0\nWhile b<a\nb=b+1\nIf b==2 Then\nContinue While\nEnd\nIf b>4 Then\nExit While\nEnd\nEndWhile\nReturn b");
		// For 9, Exit While fires when b first exceeds 4, so the result is 5.
		check("#t(0)", "0", "#t(3)", "3", "#t(9)", "5");
		program("t(a)", "Until a\nEndWhile");
		check("#t(1)", error(21));
	}

	@Test
	public void slipsSeenByUse() throws Exception {
		assertEquals("11 22", printed("Print [1,2]+[10,20]"));
		assertEquals("4 4", printed("Print [5,6]-[1,2]"));
		check("[1,2]+3", error(47));
		program("t(a)", "b=0\nDo While b<a\nb=b+1\nLoop\nReturn b");
		check("#t(0)", "0", "#t(3)", "3");
		program("t(a)", "b=0\nDo Until b>=a\nb=b+1\nLoop\nReturn b");
		check("#t(0)", "0", "#t(3)", "3");
		check("7%0", error(16), "Print", error(27), "1+1", "2", "#gamma(0)", error(34),
				"(-3)!", error(34), "0!", "1");
		setMode(Define.MODE_ANGLE_GRAD, Define.Mode_Form_FLOAT, 6);
		// 100 and −300 grads are odd multiples of a right angle, so tan gives code 15. 50 grads is
		// 45°, giving 1.
		check("#tan(100)", error(15), "#tan(-300)", error(15), "#tan(50)", "1");
	}

	@Test
	public void numberFormatting() throws Exception {
		// By default 1/80 = 0.0125 shows as 1.25E-2, while 1/8 keeps fixed places.
		check("1/8", "0.125000", "1/80", "1.25E-2", "123456789.5", "1.234567895E8", "2", "2",
				"2+0.5i", "2 +0.500000i");
		setMode(Define.MODE_ANGLE_DEGREE, Define.Mode_Form_FLOAT, 2);
		check("0.5", "5E-1", "2.25", "2.25");
		setMode(Define.MODE_ANGLE_DEGREE, Define.Mode_Form_FLOATASIS, 6);
		// FLOATASIS shows the number as typed, with no grouping commas.
		check("12345.678", "12345.678");
		setMode(Define.MODE_ANGLE_DEGREE, Define.Mode_Form_FIX, 3);
		check("12345.678", "12,345.678", "1/2", "0.500");
		setMode(Define.MODE_ANGLE_DEGREE, Define.Mode_Form_FIX, 12);
		check("1/3", "0.333333333333");
		setMode(Define.MODE_ANGLE_DEGREE, Define.Mode_Form_FIX, 1);
		check("2/3", "0.7");
		setMode(Define.MODE_ANGLE_DEGREE, Define.Mode_Form_SCIENCE, 4);
		check("12345.678", "1.2346E4", "1/8", "1.25E-1");
		setMode(Define.MODE_ANGLE_DEGREE, Define.Mode_Form_ENGINEERING, 4);
		// Engineering form keeps exponents at multiples of 3: 1.23E4 becomes 12.3E3.
		check("1.23E4", "12.3E3", "0.00012345", "123.45E-6");
	}

	@Test
	public void errorMessages() throws Exception {
		// Each malformed or unsupported input maps to its own error code, from 0 for "1.2.3" up to
		// 30 for "1.5&1".
		check("1.2.3", error(0), "\"ab\"-1", error(1), "(1", error(2), "1)", error(3),
				"1+", error(4), "#sin(1,2)", error(7), "#nosuch(1)", error(8), "c+1", error(10), "c[0]", error(10),
				"1/0", error(16), "\u25a0+1", error(21), "Abc", error(21), "1.5&1", error(30));
	}
}
