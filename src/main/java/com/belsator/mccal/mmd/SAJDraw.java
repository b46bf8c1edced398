/*
 * Lays out and paints a parsed expression tree of Token nodes onto an Android Canvas, through
 * static helpers that share one canvas, one set of Paint objects and one Path. measureToken
 * recurses through left() and right() links and stores a width and height on every node. drawToken
 * then walks the same tree and centres each node on a given point using those stored sizes, so a
 * tree must be measured before it is drawn. Font size shrinks with nesting level: each level is
 * 0.8 times the one above, starting from 38. Node type numbers choose the layout: types below 66
 * are leaves and structural nodes, 66 to 89 are two-operand operators with fractions handled
 * apart, and 90 and up are assignment, braces, semicolons and commands.
 */
package com.belsator.mccal.mmd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.belsator.mccal.en.SAJFunction;
import com.belsator.mccal.en.UserFunction;
import com.belsator.mccal.en.UserFunctionReference;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

public class SAJDraw {
	
	public static final String PolynomialBracketOpen = "《";
	/**
	 * Arrow drawn between target and value for type-90 assignment nodes.
	 */
	public static final String AssignChar = "⇐";
	/**
	 * Prefix that marks global variables (type 50) when they are measured and drawn.
	 */
	public static final String ATMARK = "@";

	/**
	 * Added to a level to get the smaller level used for raised symbols and second operands; the
	 * result is capped at NUM_PAINT_LEVELS - 1, so the deepest such level is 6.
	 */
	public static final int INDEX_LEVEL_INCREASE = 1;
	public static final float SPACE_FOR_HIDDENMULTIPLY = 4f;
	/**
	 * Scale between neighbouring levels: level n text is INITIAL_TEXT_SIZE times this to the power
	 * n, e.g. level 2 is 38 × 0.64 = 24.32.
	 */
	public static final float PAINT_CASCADE_RATIO = 0.8f;
	/**
	 * Brace pair whose width is added around a type-93 block.
	 */
	public static final String StringForCurlyBrackets = "{}";
	/**
	 * Colour swapped in temporarily by the polynomial drawing helpers and restored afterwards.
	 */
	public static final int PolynomialCharacterColor = 0xAF000000;
	
	// number of different font sizes
	public static final int NUM_PAINT_LEVELS = 7;
	// the font original size
	public static final float INITIAL_TEXT_SIZE = 38f;
	/**
	 * Only this many Paint objects exist per style: levels 0 to 2 each own one, and the last slot
	 * is shared by every level from 3 upward and resized on demand.
	 */
	private static final int NUM_ALLOCED = 4;
	// minor change width
	private static final float MinorChange = 3f;
	
	protected static Evaluator _evalEnv;
	/**
	 * Canvas every draw method paints on; it is set by initSAJDraw(Canvas), drawTokenTree and
	 * drawStringAtBottomRight and kept between calls.
	 */
	protected static Canvas _canvas;
	
	// LevelのPaintを格納
	private static Paint[] _paintItalicArray = null; 
	/**
	 * Upright counterpart of _paintItalicArray; both arrays are created and dropped together, and
	 * a null italic array means nothing is initialised.
	 */
	private static Paint[] _paintNormalArray = null; 
	protected static int _italicColor;
	protected static int _normalColor;
	protected static int _lineColor;
	protected static int _boxColor;
	/**
	 * Level that the shared last italic paint is currently sized for, so repeated requests for the
	 * same deep level skip resizing.
	 */
	private static int _currenFreeFontLevel_Italic;
	private static int _currenFreeFontLevel_Normal;
	/**
	 * Stroke paint and path reused for lines, brackets and boxes; code that changes the paint's
	 * style, colour or width puts it back through initDefaultPaint or by saving and restoring.
	 */
	protected static Paint _defaultPaint;
	protected static Path _defaultPath;
	
	// 描画用オブジェクトを解放する
	public static void surrenderMemory() {
		// Only drops references; the next initSAJDraw call rebuilds everything and rereads the
		// colours from Define, so any colours set through the setters are replaced.
		if (_paintItalicArray != null) {
			_paintItalicArray = null;
			_paintNormalArray = null;
			_defaultPaint = null;
			_defaultPath = null;
		}
	}
	
	/**
	 * Builds the paints once, guarded by the null check, so any entry point can call it cheaply.
	 * The four sizes are 38, 30.4, 24.32 and 19.456 truncated to 38, 30, 24 and 19. The last one
	 * equals the level-3 size, which is why both free-level markers start at the last index, 3.
	 */
	private static void initSAJDraw() {
		if (_paintItalicArray == null) {
			Define mDefine = Define.getInstance();
			_italicColor = mDefine.drawingColor;
			_normalColor = mDefine.drawingColorNormal;
			_lineColor = mDefine.drawingColorNormal;
			_boxColor = mDefine.drawingColorBox;
			_paintItalicArray = new Paint[NUM_ALLOCED];
			_paintNormalArray = new Paint[NUM_ALLOCED];
			float size = INITIAL_TEXT_SIZE;
	
			for (int i = 0; i < _paintItalicArray.length; i++) {
				_paintItalicArray[i] = new Paint();
				_paintItalicArray[i].setAntiAlias(true);
				_paintItalicArray[i].setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
				_paintItalicArray[i].setTextSize((int) size);
				_paintItalicArray[i].setColor(_italicColor);
				_paintNormalArray[i] = new Paint();
				_paintNormalArray[i].setAntiAlias(true);
				_paintNormalArray[i].setTextSize((int) size);
				_paintNormalArray[i].setColor(_normalColor);
				size *= PAINT_CASCADE_RATIO;
			}
			_currenFreeFontLevel_Italic = _paintItalicArray.length - 1;
			_currenFreeFontLevel_Normal = _paintNormalArray.length - 1;
			_defaultPaint = new Paint();
			initDefaultPaint();
			_defaultPath = new Path();
		}
	}
	
	/**
	 * Stores the canvas and then makes sure the paints exist; call this before measuring or
	 * drawing on a new canvas.
	 */
	public static void initSAJDraw(Canvas canvas) {
		_canvas = canvas;
		initSAJDraw();
	}

	/**
	 * Returns the default paint to a 1-pixel anti-aliased outline in the line colour; drawToken
	 * calls it after the Boolean box switches the paint to a filled box colour.
	 */
	private static void initDefaultPaint() {
		_defaultPaint.setStrokeWidth(1);
		_defaultPaint.setAntiAlias(true);
		_defaultPaint.setColor(_lineColor);
		_defaultPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Computes the text size for any level by repeated multiplication, e.g. level 4 gives 38 ×
	 * 0.8^4 ≈ 15.56; a negative level skips the loop and gets 38.
	 */
	private static float sizeAt(int level) {
		float j = INITIAL_TEXT_SIZE;
		for (int i = 1; i <= level; i++) {
			j *= PAINT_CASCADE_RATIO;
		}
		return j;
	}

	/**
	 * Recolours every italic paint at once; initSAJDraw runs first so that the array exists before
	 * the loop.
	 */
	public static void setItalicPaintColor(int newColor) {
		initSAJDraw();
		_italicColor = newColor;
		for (int i = 0; i < _paintItalicArray.length; i++) 
			_paintItalicArray[i].setColor(_italicColor);
	}
	
	public static void setNormalPaintColor(int newColor) {
		initSAJDraw();
		_normalColor = newColor;
		for (int i = 0; i < _paintNormalArray.length; i++) 
			_paintNormalArray[i].setColor(_normalColor);
	}
	
	/**
	 * Changes the colour of the default stroke paint; initDefaultPaint later reapplies this same
	 * colour.
	 */
	public static void setDefaultPaintColor(int newColor) {
		initSAJDraw();
		_lineColor = newColor;
		_defaultPaint.setColor(_lineColor);
	}
	
	/**
	 * Only stores the colour; it takes effect when a Boolean node is drawn and the default paint
	 * is switched to it for that box.
	 */
	public static void setBoxPaintColor(int newColor) {
		initSAJDraw();
		_boxColor = newColor;
	}
	
	// 指定のレベル用のPaintオブジェクトを返す
	public static Paint paintItalicAt(int level) {
		// Levels 0 to 2 map to their own paint. Higher levels share the last paint, which is
		// returned as is when already sized for that level. Otherwise its size becomes
		// sizeAt(level) truncated and held at 5 or more: level 3 gives 19, level 4 gives 15, and
		// level 10 gives 4, raised to 5. A Paint returned for one deep level changes size when
		// another deep level is requested, so use it first. The arrays are not created here, so
		// initSAJDraw must have run.
		if (level < _paintItalicArray.length - 1) {
			return _paintItalicArray[level];
		} else {
			if (level == _currenFreeFontLevel_Italic) {
				return _paintItalicArray[_paintItalicArray.length - 1];
			} else {
				int s = (int) sizeAt(level);
				if (s < 5) s = 5;
				_paintItalicArray[_paintItalicArray.length - 1].setTextSize(s);
				_currenFreeFontLevel_Italic = level;
				return _paintItalicArray[_paintItalicArray.length - 1];
			}
		}
	}

	// 指定のレベル用のPaintオブジェクトを返す
	public static Paint paintNormalAt(int level) {
		// Same scheme as paintItalicAt for the upright paints, with its own free-level marker, so
		// italic and upright deep levels are tracked separately.
		if (level < _paintNormalArray.length - 1) {
			return _paintNormalArray[level];
		} else {
			if (level == _currenFreeFontLevel_Normal) {
				return _paintNormalArray[_paintNormalArray.length - 1];
			} else {
				int s = (int) sizeAt(level);
				if (s < 5) s = 5;
				_paintNormalArray[_paintNormalArray.length - 1].setTextSize(s);
				_currenFreeFontLevel_Normal = level;
				return _paintNormalArray[_paintNormalArray.length - 1];
			}
		}
	}
	
	/**
	 * Measures a chain of nodes linked through left(), starting at tk. Each node is measured
	 * before the one to its left, which matters when a semicolon node reads its parent's stored
	 * width.
	 */
	public static void measureTokenTree(Token tk, int level) throws EvalException {
		initSAJDraw();
		Token ptr = tk;
		while (ptr != null) {
			measureToken(ptr, level);
			ptr = ptr.left();
		}
	}
	
	/**
	 * Plain maximum of two floats; if either argument is NaN the comparison fails and y is
	 * returned.
	 */
	public static float maxF(float x, float y) { return (x > y)? x : y; }
	
	/**
	 * Sizes a two-operand operator by the width of its symbol from SAJOperator.operatorString at
	 * the given level.
	 */
	private static void measureBinaryOp(Token tn, int level, int opCode) throws EvalException {
		measureBinaryOp(tn, level, paintNormalAt(level).measureText(SAJOperator.operatorString[opCode]));
	}
	private static void measureBinaryOp(Token tn, int level, String opString) throws EvalException {
		measureBinaryOp(tn, level, paintNormalAt(level).measureText(opString));
	}
	/**
	 * Lays the two operands side by side with the operator gap between them. Operands of width 40
	 * and 50 with a 20-pixel symbol give a node 110 wide, as high as the taller operand. The
	 * operands are leftToken and its right neighbour; unless exactly two are chained, an
	 * EvalException is thrown before anything is measured.
	 */
	private static void measureBinaryOp(Token tn, int level, float space) throws EvalException {
		Token leftToken = tn.left();
		if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		measureToken(leftToken, level);
		measureToken(leftToken.right(), level);
		float x = leftToken.getWidth() + space + leftToken.right().getWidth();
		float y = maxF(leftToken.getHeight(), leftToken.right().getHeight());
		tn.setWidth(x);
		tn.setHeight(y);
	}
	
	// index base in index draw
	public static float indexBase(float firstHeight, float secondHeight) {
		float t = (0.8f + 0.8f) * firstHeight - secondHeight;
		t /= 2.0f;
		if (t < firstHeight - secondHeight)
			t = firstHeight - secondHeight;
		else if (t < firstHeight * 0.2f)
			t = firstHeight * 0.2f;
		return t;
	}
	
	// 各トークンの幅と高さを再帰的に求める
	public static void measureToken(Token tn, int level) throws EvalException {
		// A null node returns at once, so absent children can be passed without a check; node
		// types not handled below throw errorUnknownToken.
		if (tn == null) return;
		float x, y;
		Token rightToken, leftToken;
		rightToken = tn.right();
		leftToken = tn.left();
		int nodetype = tn.nodeType();
		if (nodetype < 66) {
			switch (nodetype) {
			// Bare operator symbol measured alone, one text line high.
			case 30:
				x = paintNormalAt(level).measureText(SAJOperator.operatorString[nodetype]);
				y = characterHeight(level);
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 43: // 代入 ⇒
				// The target must be a single variable with nothing chained to its right; the
				// node's width is that variable plus the arrow symbol.
				if (rightToken == null || !SAJOperator.isVariableType(rightToken.nodeType())
						|| rightToken.right() != null)
					throw new EvalException(tn, EvalException.errorBadAssinment);
				measureToken(rightToken, level); // 右辺へ
				x = rightToken.getWidth();
				y = rightToken.getHeight();
				x += paintItalicAt(level).measureText("⇒");
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 44: // 配列
				// Only the first element is measured and used. When more elements follow it, the
				// closing text ",..]" stands for the rest; an empty array has zero size.
				measureToken(leftToken, level); // 左から再帰的に計算する
				if (leftToken != null) {
					if (leftToken.right() != null)
						x = leftToken.getWidth()
								+ paintNormalAt(level).measureText("[")
								+ paintNormalAt(level).measureText(",..]");
					else
						x = leftToken.getWidth()
								+ paintNormalAt(level).measureText("[")
								+ paintNormalAt(level).measureText("]");
					y = leftToken.getHeight();
				} else {
					x = 0.0f;
					y = 0.0f;
				}
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 45: // 文字列
				// The two quote marks added here match the quotes drawToken places around the
				// text.
				x = paintNormalAt(level).measureText(tn.toString() + "\"\"");
				y = characterHeight(level);
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 46: // functionname
				measureFunction(tn, level);
				break;
			case 49: // 変数
			{
				// Width is the name in italics plus the token hanging from left() and each token
				// along its right() links, placed one after another. Height is the tallest of the
				// name line and those tokens.
				String varName = tn.getVarName();
				if (varName == null)
					throw new EvalException(tn, EvalException.errorUnknownToken);
				x = paintItalicAt(level).measureText(varName);
				y = characterHeight(level);
				if (tn.left() != null) {
					Token ptr = tn.left();
					while (ptr != null) {
						measureToken(ptr, level); // recurrence
						x += ptr.getWidth();
						y = maxF(y, ptr.getHeight());
						ptr = ptr.right();
					}
				}
				tn.setWidth(x);
				tn.setHeight(y);
			}
			break;
			case 50: // 大域変数
			{
				String gvarName = tn.getVarName();
				gvarName = ATMARK + gvarName;
				// Same layout as a local variable, but the "@"-prefixed name is measured in
				// upright text.
				x = paintNormalAt(level).measureText(gvarName);
				y = characterHeight(level);
				if (tn.left() != null) {
					Token ptr = tn.left();
					while (ptr != null) {
						measureToken(ptr, level); // recurrence
						x += ptr.getWidth();
						y = maxF(y, ptr.getHeight());
						ptr = ptr.right();
					}
				}
				tn.setWidth(x);
				tn.setHeight(y);
			}
			break;
			case 51:
				x = paintItalicAt(level).measureText(tn.getVarName());
				y = characterHeight(level);
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 53:
				x = paintItalicAt(level).measureText("i");
				y = characterHeight(level);
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 54: // Boolean
				// Sized as two upright letters, but drawToken paints a filled box instead, so this
				// only reserves space.
				x = paintNormalAt(level).measureText("AA");
				y = characterHeight(level);
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 55: { // 括弧：引数はカンマのノード(2)で区切られる
				// The argument list is the first argument followed by pairs of a comma node and
				// the next argument along right() links. Each comma node gets the width of ", " in
				// italics and one line of height, so drawParenthesis can sum the whole chain
				// later. A chain ending in a comma stops there. Arguments of 40 and 30, a 12-pixel
				// comma and a 20-pixel "()" give 102.
				if (leftToken != null) {
					measureToken(leftToken, level);
					x = leftToken.getWidth();
					y = leftToken.getHeight();
					Token nexttoken = leftToken;
					while (nexttoken.right() != null && nexttoken.right().nodeType() == SAJOperator.Comma) {
						nexttoken = nexttoken.right();
						float commaWidth = measureItalicTextAt(", ", level);
						nexttoken.setWidth(commaWidth);
						x += commaWidth;
						nexttoken.setHeight(characterHeight(level));
						nexttoken = nexttoken.right();
						if (nexttoken == null)
							break;
						measureToken(nexttoken, level);
						x += nexttoken.getWidth();
						y = maxF(y, nexttoken.getHeight());
					}
					tn.setWidth(paintItalicAt(level).measureText("()") + x);
					tn.setHeight(y);
				} else {
					tn.setWidth(paintItalicAt(level).measureText("()"));
					y = characterHeight(level);
					tn.setHeight(y);
				}
				break;
			}
			case 56: // 行列表示＝多次元配列
				measureToken(leftToken, level); // 左から再帰的に計算する
				if (leftToken != null) {
					if (leftToken.right() != null)
						x = leftToken.getWidth()
								+ paintNormalAt(level).measureText("[")
								+ paintNormalAt(level).measureText(",..]");
					else
						x = leftToken.getWidth()
								+ paintNormalAt(level).measureText("[")
								+ paintNormalAt(level).measureText("]");
					y = leftToken.getHeight();
				} else {
					x = 0.0f;
					y = 0.0f;
				}
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 57: // 階乗
				// Needs exactly one operand with nothing chained to its right; the width adds "!"
				// and the height is at least one line.
				if (checkArgNumDiscrepancy(1, leftToken))
					throw new EvalException(leftToken, EvalException.errorUnknownToken); 
				measureToken(leftToken, level); // 再帰
				x = leftToken.getWidth() + paintNormalAt(level).measureText("!");
				y = maxF(leftToken.getHeight(), characterHeight(level));
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 58:
			case 59: {
				// The base is measured at level and its right neighbour one level smaller, capped
				// at 6. The width adds the operator symbol at the smaller size, not the
				// neighbour's width. The height is one small line plus its raise from indexBase.
				measureToken(leftToken, level); // 再帰
				// 右側は一段小さい文字で描く
				int level2 = level + INDEX_LEVEL_INCREASE;
				if (level2 >= NUM_PAINT_LEVELS)
					level2 = NUM_PAINT_LEVELS - 1;
				measureToken(leftToken.right(), level2); // 再帰
				x = leftToken.getWidth()
						+ paintNormalAt(level2).measureText(SAJOperator.operatorString[nodetype]);
				y = characterHeight(level2);
				y += indexBase(leftToken.getHeight(), y);
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			}
			case 60:
			case 61: {
				// Two operands: the second is measured one level smaller and placed raised after
				// the first. When the second is a parenthesised group with content, only its inner
				// first token supplies width and height, and drawToken likewise draws only that
				// token. A base 20 wide and 30 high with a 10 by 24 second operand gives width 30
				// and height 12 + 24 = 36.
				if (checkArgNumDiscrepancy(2, leftToken))
					throw new EvalException(leftToken, EvalException.errorUnknownToken);
				measureToken(leftToken, level); // 左から計算する
				int level2 = level + INDEX_LEVEL_INCREASE;
				if (level2 >= NUM_PAINT_LEVELS)
					level2 = NUM_PAINT_LEVELS - 1;
				measureToken(leftToken.right(), level2); // 再帰
				if (leftToken.right().nodeType() == SAJOperator.OpenParResult 
						&& leftToken.right().left() != null) { // reduction							
					x = leftToken.getWidth() + leftToken.right().left().getWidth();
					y = indexBase(leftToken.getHeight(), leftToken.right().left()
							.getHeight()) + leftToken.right().left().getHeight();
				} else {
					x = leftToken.getWidth() + leftToken.right().getWidth();
					y = indexBase(leftToken.getHeight(), leftToken.right().getHeight())
							+ leftToken.right().getHeight();
				}
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			}
			case 62:
				// Wrapper with the size of its left child; drawToken draws that child at the same
				// centre.
				measureToken(leftToken, level); // 左から再帰的に計算する
				x = leftToken.getWidth();
				y = leftToken.getHeight();
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 63: // マイナス
				measureToken(leftToken, level); // 再帰
				// Prefix sign: width is the operand plus "-" in italics, height the operand's.
				x = leftToken.getWidth() + paintItalicAt(level).measureText("-");
				y = leftToken.getHeight();
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 64:
				measureToken(leftToken, level); // 再帰
				// Works with or without an operand: alone it is its operator text one line high,
				// otherwise the operand followed by that text.
				if (leftToken == null) {
					x = paintItalicAt(level).measureText(SAJOperator.operatorString[nodetype]);
					y = characterHeight(level);
				} else {
					x = leftToken.getWidth()
							+ paintItalicAt(level).measureText(SAJOperator.operatorString[nodetype]);
					y = leftToken.getHeight();
				}
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			default:
				throw new EvalException(tn, EvalException.errorUnknownToken);
			}
		} else if (nodetype <= 89) {
			// Fraction: exactly two operands, numerator then denominator; a missing denominator is
			// reported as errorDivideByZero. A parenthesised side contributes only its inner
			// width, because drawToken drops those parentheses. The width is that of the wider
			// side, and the height is the two heights plus 10%, so two 30-pixel sides give 66.
			if (nodetype == 68) { // 分数表示
				if (checkArgNumDiscrepancy(2, leftToken))
					throw new EvalException(leftToken, EvalException.errorUnknownToken);
				Token bunbo = leftToken.right();
				if (bunbo == null)
					throw new EvalException(leftToken, EvalException.errorDivideByZero);
				measureToken(leftToken, level);
				measureToken(leftToken.right(), level);
				// 括弧で囲まれているときは中身の幅を使う
				if (leftToken.nodeType() == SAJOperator.OpenParResult) {
					if (leftToken.left() == null)
						throw new EvalException(leftToken, EvalException.errorNoArg);
					x = leftToken.left().getWidth();
				} else
					x = leftToken.getWidth();
				// Until the height is computed below, y holds the denominator's width.
				if (bunbo.nodeType() == SAJOperator.OpenParResult) {
					if (bunbo.left() == null)
						throw new EvalException(leftToken, EvalException.errorNoArg);
					y = bunbo.left().getWidth();
				} else
					y = bunbo.getWidth();
				x = maxF(x, y);
				y = (leftToken.getHeight() + bunbo.getHeight()) * 1.1f;
				tn.setWidth(x);
				tn.setHeight(y);
			} else
				measureBinaryOp(tn, level, nodetype);
		} else {
			switch (nodetype) {
			case 90: // 代入 ⇐
				// The target comes first and the value is chained to its right. The value is
				// measured first, then the target, which must be a variable or a bracketed box
				// result. The width is the ⇐ symbol plus both sides, and the height is the taller
				// side.
				if (leftToken == null || leftToken.right() == null)
                    throw new EvalException(tn, EvalException.errorUnknownToken);
                measureToken(leftToken.right(), level); // 右辺へ
                if (SAJOperator.isVariableType(leftToken.nodeType())) {
                    measureToken(leftToken, level); // 左辺へ
                    x = leftToken.getWidth();
                    y = leftToken.getHeight();
                } else if (leftToken.nodeType() == SAJOperator.OpenBoxBracketResult) {
                    measureToken(leftToken, level); // 左辺へ
                    x = leftToken.getWidth();
                    y = leftToken.getHeight();
                } else 
                	throw new EvalException(EvalException.errorUnknownToken);
				x = paintNormalAt(level).measureText(AssignChar) + x + leftToken.right().getWidth();
				y = maxF(y, leftToken.right().getHeight());
				tn.setWidth(x);
				tn.setHeight(y);
				break;
			case 93:
				// The statements down the left() chain are measured top first, and the last token
				// of that chain supplies the width, to which the "{}" text is added. An empty
				// block is the braces alone, one line high.
				if (leftToken != null) {
					measureTokenTree(leftToken, level); // 左から再帰的に計算する
					Token ptr = leftToken;
					// 左に戻る
					while (ptr.left() != null)
						ptr = ptr.left();
					x = ptr.getWidth() + paintItalicAt(level).measureText(StringForCurlyBrackets); 
					y = ptr.getHeight();
					tn.setWidth(x);
					tn.setHeight(y);
				} else {
					x = paintItalicAt(level).measureText(StringForCurlyBrackets); 
					y = characterHeight(level);
					tn.setWidth(x);
					tn.setHeight(y);
				}
				break;
			case 94: // ;
				// The semicolon takes the size of the statement on its right. Under a
				// TopExpression parent it also adds the parent's stored width and a ";" and keeps
				// the taller height, which relies on the parent being measured first, as
				// measureTokenTree does. With no right statement the size is zero.
				if (rightToken != null) {
					measureToken(rightToken, level);
					x = rightToken.getWidth();
					y = rightToken.getHeight();
					if (tn.parent() != null && tn.parent().nodeType() == SAJOperator.TopExpression) {
						x = tn.parent().getWidth() + x + paintItalicAt(level).measureText(";");
						y = maxF(y, tn.parent().getHeight());
					}
					tn.setWidth(x);
					tn.setHeight(y);
				} else {
					tn.setWidth(0f);
					tn.setHeight(0f);
				}
				break;
			default:
				// Command nodes: the name and a trailing space in upright text, followed by the
				// operand on the right, which may be absent.
				if (tn.isCommandToken()) { // 各関数の幅を取得する
					x = paintNormalAt(level).measureText(tn.getVarName() + " ");
					y = characterHeight(level);
					measureToken(rightToken, level);
					if (rightToken != null) {
						float xr = rightToken.getWidth();
						float yr = rightToken.getHeight();
						x += xr;
						y = maxF(y, yr);
					}
					tn.setWidth(x);
					tn.setHeight(y);
					break;
				}
				throw new EvalException(tn, EvalException.errorUnknownToken);
			}
		}
	}

	// height of a character
	public static float characterHeight(int level) {
		// Line height from the italic paint's descent minus ascent; ascent is negative in Android,
		// so the result is the full positive height of a text line.
		return paintItalicAt(level).descent() - paintItalicAt(level).ascent();
	}
	
	/**
	 * If the reference resolves to a function object, that object checks the argument count and
	 * measures the node itself. Otherwise the name takes two lines two levels smaller, package
	 * name upright and function name in italics, and the wider one sets the width. The argument
	 * group from left() is placed to its right, and the taller height wins. At level 0 the name
	 * lines use level 2, 24-point text.
	 */
	private static void measureFunction(Token tn, int level) throws EvalException {
		Token argOpenPar = tn.left();
		float x, y;
		UserFunctionReference ufr = tn.getFuncName();
		SAJFunction func = ufr.getFunctionObj(null);
		if (func == null) {
			String pk = ufr.getPackageName(true);
			String fn = ufr.getFunctionName();
			// get the size of package name and function name
			x = measureNormalTextAt(pk, level + 2);
			float x2 = measureItalicTextAt(fn, level + 2);
			if (x < x2)
				x = x2;
			y = characterHeight(level + 2) * 2.0f;
			if (argOpenPar == null) {
				tn.setWidth(x);
				tn.setHeight(y);
			} else {
				measureToken(argOpenPar, level);
				tn.setWidth(argOpenPar.getWidth() + x);
				float y2 = argOpenPar.getHeight();
				if (y < y2)
					y = y2;
				tn.setHeight(y);
			}
		} else {
			func.checkArgNumberByCounting(tn);
			func.onMeasureFunc(tn, level);
		}
	}
	
	/**
	 * Width of text at a level; for levels 3 and up this first resizes the shared paint.
	 */
	public static float measureItalicTextAt(String text, int level) {
		return paintItalicAt(level).measureText(text);
	}
	
	public static float measureNormalTextAt(String text, int level) {
		return paintNormalAt(level).measureText(text);
	}
	
	/**
	 * Counts the nodes from startnode along right() links and reports whether that count differs
	 * from expected; a null start counts as zero.
	 */
	private static boolean checkArgNumDiscrepancy(int expected, Token startnode) {
		int i = 0;
		Token ptr = startnode;
        while (ptr != null) {
            i++;
            ptr = ptr.right();
        }
        return (i != expected);
	}
	
	/**
	 * Draws a two-operand node inside its measured box: the left operand flush left, the right
	 * operand flush right, and the symbol starting right after the left operand. With centre 200,
	 * width 100, 40-wide operands and a 20-wide symbol, the left operand spans 150–190. The symbol
	 * starts at 190, and the right operand spans 210–250.
	 */
	private static void drawBinaryOp(Token tn, int level, float centerX, float centerY, int opCode)
			throws EvalException {
		String opString = SAJOperator.operatorString[opCode];
		float thisWidth = tn.getWidth();
		Token leftToken = tn.left();
		float x = centerX + (leftToken.getWidth() - thisWidth) * 0.5f;
		drawToken(leftToken, level, x, centerY);
		x = centerX - (leftToken.right().getWidth() - thisWidth) * 0.5f; // 右辺
		drawToken(leftToken.right(), level, x, centerY);
		x = leftToken.getWidth() + centerX - 0.5f * thisWidth;
		// Passing the centre plus half a line height as the bottom makes drawNormalStringAtBase
		// centre the text line on centerY.
		float y = centerY + 0.5f * characterHeight(level);
		drawNormalStringAtBase(opString, level, x, y);
	}

	/**
	 * Draws two elliptical arcs as parentheses for an argument group measured as type 55. The
	 * arguments' width is the sum over the first argument and every token chained to its right,
	 * comma nodes included. What remains of the node's width is split equally between the two
	 * sides.
	 */
	private static void drawParenthesis(Token parenToken, float centerX, float centerY) {
		float thisHeight = parenToken.getHeight();
		float argWidth = 0;
		Token next = parenToken.left();
		while (next != null) {
			argWidth += next.getWidth();
			next = next.right();
		}
		float parenWidth = (parenToken.getWidth() - argWidth) / 2;
		float oriX = centerX - argWidth / 2;
		// Android measures arc angles clockwise from the positive x axis, so 95° sweeping 170°
		// traces the left side of the oval and 275° sweeping 170° traces the right side. Each oval
		// reaches 0.8 of a side width outward and one side width inward from the arguments' edge.
		RectF rec = new RectF(oriX - (0.8f) * parenWidth, centerY - 0.5f * thisHeight,
				oriX + parenWidth, 0.5f * thisHeight + centerY);
		_defaultPath.reset();
		_defaultPath.arcTo(rec, 95f, 170f);
		_defaultPaint.setStrokeWidth(2.0f);
		_canvas.drawPath(_defaultPath, _defaultPaint);
		_defaultPath.reset();
		oriX = centerX + argWidth / 2;
		RectF rec1 = new RectF(oriX - parenWidth, centerY - 0.5f * thisHeight,
				oriX + (0.8f) * parenWidth, 0.5f * thisHeight + centerY);
		_defaultPath.arcTo(rec1, 275.0f, 170.0f); // 右カッコの範囲
		_canvas.drawPath(_defaultPath, _defaultPaint);
		_defaultPaint.setStrokeWidth(2.0f);
	}

	/**
	 * Draws a measured token with parentheses at its edges, using the width of "(" at the level
	 * for each arc, then draws the token at the same centre. The arcs lie mostly outside the
	 * token's measured width.
	 */
	public static void drawTokenWithParenthesis(Token argToken, float centerX,
			float centerY, int level) throws EvalException {
		float thisHeight = argToken.getHeight();
		float thisWidth = argToken.getWidth();
		float parenWidth = paintNormalAt(level).measureText("(");
		float oriX = centerX - thisWidth / 2;
		RectF rec = new RectF(oriX - (0.8f) * parenWidth, centerY - 0.5f * thisHeight,
				oriX + parenWidth, 0.5f * thisHeight + centerY);
		_defaultPath.reset();
		_defaultPath.arcTo(rec, 95f, 170f);
		_defaultPaint.setStrokeWidth(2.0f);
		_canvas.drawPath(_defaultPath, _defaultPaint);
		_defaultPath.reset();
		oriX = centerX + thisWidth / 2; 
		RectF rec1 = new RectF(oriX - parenWidth, centerY - 0.5f * thisHeight, 
				oriX + (0.8f) * parenWidth, 0.5f * thisHeight + centerY);
		_defaultPath.arcTo(rec1, 275.0f, 170.0f); // 右カッコの範囲
		_canvas.drawPath(_defaultPath, _defaultPaint);
		_defaultPaint.setStrokeWidth(2.0f);
		drawToken(argToken, level, centerX, centerY);
	}

	// draws from the left edge baseX on the baseline baseY
	public static void drawItalicStringAtBase(String str, int level, float baseX, float baseY) {
		// baseY is the bottom of the text line, its descent line, so the descent is subtracted to
		// get the baseline that Canvas.drawText expects.
		float y = baseY - paintItalicAt(level).descent();
		_canvas.drawText(str, baseX, y, paintItalicAt(level));
	}
	
	/**
	 * Same placement as drawItalicStringAtBase, but paints in PolynomialCharacterColor and then
	 * restores the shared paint's colour so later italic text keeps its usual colour.
	 */
	public static void drawPolynomialItalicStringAtBase(String str, int level, float baseX, float baseY) {
		Paint thisPaint = paintItalicAt(level);
		float y = baseY - thisPaint.descent();
		int saved = thisPaint.getColor();
		thisPaint.setColor(PolynomialCharacterColor);
		_canvas.drawText(str, baseX, y, thisPaint);
		thisPaint.setColor(saved);
	}
	

	// draws from the left edge baseX on the baseline baseY
	public static void drawNormalStringAtBase(String str, int level, float baseX, float baseY) {
		float y = baseY - paintNormalAt(level).descent();
		_canvas.drawText(str, baseX, y, paintNormalAt(level));
	}

	/**
	 * Writes a short italic label at level 2 near the lower right corner, 20 pixels from the right
	 * edge and with its bottom 15 pixels above the bottom edge. It also replaces the stored
	 * canvas, and the paints must already exist.
	 */
	public static void drawStringAtBottomRight(Canvas canvas, String str) {
		float strwidth = measureItalicTextAt(str, 2);
		float w = canvas.getWidth();
		float h = canvas.getHeight() - 0f;
		_canvas = canvas;
		drawItalicStringAtBase(str, 2, w - strwidth - 20, h - 15);
	}

	/**
	 * Draws a sequence whose nodes are chained through left() and climbed back through parent().
	 * It walks to the last node of the left() chain and takes that node's stored width as the
	 * whole width. Climbing up, it draws each node's own share, its width minus its parent's, at
	 * the right end of the space still free, then shrinks that space from the right. When a
	 * parent's type is 94 or higher, a ";" is drawn at the new right end too.
	 */
	public static void drawTokenTree(Canvas canvas, Token tk, int level, PointF centerPoint)
			throws EvalException {
		_canvas = canvas;
		Token ptr = tk;
		Token lasttoken = tk;
		while (ptr != null) {
			lasttoken = ptr;
			ptr = ptr.left();
		}
		ptr = lasttoken;
		float centerX = centerPoint.x;
		float thisWidth = ptr.getWidth();
		while (ptr != null) {
			if (ptr.right() != null) {
				// A node without a parent contributes its whole width.
				float ps = 0f;
				if (ptr.parent() != null)
					ps = ptr.parent().getWidth();
				float x = ptr.getWidth() - ps;
				// centerX − (x − thisWidth) / 2 is the free space's right edge minus half the
				// share. For free space centred on 200 and 100 wide with a 30-wide share, the
				// centre is 235, and the free space becomes 70 wide centred on 185.
				drawToken(ptr, level, centerX - (x - thisWidth) * 0.5f, centerPoint.y);
				thisWidth -= x;
				centerX -= x * 0.5f;
				ptr = ptr.parent();
				if (ptr != null && ptr.nodeType() >= 94) {
					x = paintItalicAt(level).measureText(";");
					float y = centerPoint.y + characterHeight(level) * 0.5f;
					drawItalicStringAtBase(";", level, centerX - x + thisWidth * 0.5f, y);
					thisWidth -= x;
					centerX -= x * 0.5f;
				}
			} else
				return; // 右に何もないときは描く必要がない
		} // end of while
	}

	// 各トークンを中心座標 (centerX, centerY) に再帰的に描く
	public static void drawToken(Token tn, int level, float centerX, float centerY)
			throws EvalException {
		// Uses the sizes stored by measureToken, so the tree must have been measured at the same
		// levels; a null node draws nothing.
		if (tn == null) return;
		float x, y;
		float baseX, baseY;
		float thisWidth, thisHeight;
		Token rightToken, leftToken;
		rightToken = tn.right();
		leftToken = tn.left();
		thisWidth = tn.getWidth();
		thisHeight = tn.getHeight();
		int nodetype = tn.nodeType();
		if (nodetype < 66) {
			switch (nodetype) {
			case 30:
				// Operator symbol alone, starting at the left edge of the box.
				baseX = centerX - 0.5f * thisWidth;
				baseY = centerY + 0.5f * characterHeight(level);
				drawNormalStringAtBase(SAJOperator.operatorString[nodetype], level, baseX, baseY); 
				break;
			case 43: // 代入 ⇒
				x = paintItalicAt(level).measureText("⇒");
				// The arrow sits at the left edge and the target variable is drawn flush with the
				// right edge.
				baseX = centerX - 0.5f * thisWidth;
				baseY = centerY + 0.5f * characterHeight(level);
				drawItalicStringAtBase("⇒", level, baseX, baseY);
				if (rightToken != null)
					drawToken(rightToken, level, centerX - 0.5f * (rightToken.getWidth() - thisWidth), centerY);
				break;
			case 44: { // 配列
				// "[" sits at the left edge and the closing text, "]" or ",..]" as in measuring,
				// ends at the right edge; only the first element is drawn between them.
				baseX = centerX - 0.5f * thisWidth; // left edge
				baseY = centerY + 0.5f * characterHeight(level); // base y
				if (leftToken != null) {
					String closingKakko;
					if (leftToken.right() == null)
						closingKakko = "]";
					else
						closingKakko = ",..]";
					drawNormalStringAtBase("[", level, baseX, baseY);
					// text width + leftTokenWidth
					drawToken(leftToken, level, baseX + 0.5f
							* (paintNormalAt(level).measureText(closingKakko) + leftToken.getWidth()),
							centerY);
					baseX = centerX + 0.5f * (thisWidth) - paintNormalAt(level).measureText(closingKakko);
					drawNormalStringAtBase(closingKakko, level, baseX, baseY);
				}
				break;
			}
			case 45: // 文字列
				// Quote marks are added around the text, and the result is centred on its own
				// width.
				String stringtokenvalue = "\"" + tn.toString() + "\"";
				x = paintNormalAt(level).measureText(stringtokenvalue);
				y = characterHeight(level);
				drawNormalStringAtBase(stringtokenvalue, level, centerX - 0.5f * x, 0.5f * y + centerY);
				break;
			case 46: { // ユーザ関数
				// A resolved function draws itself; an unresolved reference is drawn by
				// UserFunction.onDrawUserFunction with the same arguments.
				UserFunctionReference ufr = tn.getFuncName();
				SAJFunction func = ufr.getFunctionObj(null);
				if (func != null)
					func.onDrawFunc(tn, level, centerX, centerY);
				else {
					UserFunction.onDrawUserFunction(ufr, tn, level, centerX, centerY);				
				}
			}
			break; // function item
			case 49: // 変数
				String varKey = tn.getVarName();
				// A missing variable name raises error 10. Names of any length are drawn, as
				// measureToken accepts them.
				if (varKey == null)
					throw new EvalException(tn, EvalException.errorUndefinedVariable);
				x = paintItalicAt(level).measureText(varKey);
				y = characterHeight(level);
				baseX = centerX - 0.5f * thisWidth;
				baseY = centerY + 0.5f * y; // base y
				drawItalicStringAtBase(varKey, level, baseX, baseY);
				// Children follow the name from left to right. On each pass the free width shrinks
				// by the previous piece, first the name, and the centre moves right by half of it.
				// The child is then centred on the free space's left edge plus half its own width.
				if (tn.left() != null) {
					Token ptr = tn.left();
					while (ptr != null) {
						thisWidth -= x;
						centerX += 0.5f * x;
						// recurrence
						drawToken(ptr, level, centerX - 0.5f * (thisWidth - ptr.getWidth()), centerY); 
						x = ptr.getWidth();
						ptr = ptr.right();
					}
				}
				break;
			case 50: // 大域変数
				// Same layout as the local variable, with the "@"-prefixed name in upright text.
				String gVarKey = ATMARK + tn.getVarName();
				x = paintNormalAt(level).measureText(gVarKey);
				y = characterHeight(level);
				baseX = centerX - 0.5f * thisWidth;
				baseY = centerY + 0.5f * y; // base y
				drawNormalStringAtBase(gVarKey, level, baseX, baseY);
				if (tn.left() != null) {
					Token ptr = tn.left();
					while (ptr != null) {
						thisWidth -= x;
						centerX += 0.5f * x;
						drawToken(ptr, level, centerX - 0.5f * (thisWidth - ptr.getWidth()), centerY);
						x = ptr.getWidth();
						ptr = ptr.right();
					}
				}
				break; // 大域変数
			case 51:
				String target = tn.getVarName(); 
				x = paintItalicAt(level).measureText(target);
				y = characterHeight(level);
				// Centred on its own text width rather than the stored node width.
				baseX = centerX - 0.5f * x;
				baseY = centerY + 0.5f * y;
				drawItalicStringAtBase(target, level, baseX, baseY); 
				break;
			case 53:
				x = paintItalicAt(level).measureText("i");
				y = characterHeight(level);
				baseX = centerX - 0.5f * x;
				baseY = centerY + 0.5f * y;
				drawItalicStringAtBase("i", level, baseX, baseY); 
				break;
			case 54: // Boolean
				// The value is shown as a filled rectangle 0.7 times the node width and half its
				// height, centred on the point in the box colour. initDefaultPaint then returns
				// the shared paint to outline mode and the line colour.
				float yHalf = tn.getHeight() * 0.5f;
				float xHalf = tn.getWidth() * 0.7f;
				baseX = centerX - 0.5f * xHalf;
				baseY = centerY - yHalf * 0.5f;
				_defaultPaint.setStyle(Paint.Style.FILL);
				_defaultPaint.setColor(_boxColor); 
				_canvas.drawRect(new RectF(baseX, baseY, baseX + xHalf,
						baseY + yHalf), _defaultPaint);
				initDefaultPaint(); // reinitiate
				break;
			case 55: // 括弧
				drawParenthesis(tn, centerX, centerY);
				// Arguments start one "(" width in from the left edge, each centred on its own
				// half width. When another token follows, a "," is drawn and the comma node is
				// skipped, so the next pass lands on the next argument.
				baseX = centerX - 0.5f * thisWidth + measureNormalTextAt("(", level);
				// iterate over left arguments, skipping the comma nodes
				while (leftToken != null) {
					drawToken(leftToken, level, baseX + 0.5f * leftToken.getWidth(), centerY);
					baseX += leftToken.getWidth();
					if (leftToken.right() != null) {
						baseY = centerY + 0.5f * characterHeight(level);
						drawNormalStringAtBase(",", level, baseX, baseY);
						baseX += measureNormalTextAt(", ", level);
						leftToken = leftToken.right();
					}
					leftToken = leftToken.right();
				} // end of while
				break;
			case 56: { // 行列
				baseX = centerX - 0.5f * thisWidth; // leftEdge
				baseY = centerY + 0.5f * characterHeight(level); // base y
				if (leftToken != null) {
					String closingKakko;
					if (leftToken.right() == null)
						closingKakko = "]";
					else
						closingKakko = ",..]";
					drawNormalStringAtBase("[", level, baseX, baseY);
					// text width + leftTokenWidth
					drawToken(leftToken, level,
							baseX + 0.5f * (paintNormalAt(level).measureText(closingKakko)
									+ leftToken.getWidth()), centerY);
					baseX = centerX + 0.5f * (thisWidth)
							- paintNormalAt(level).measureText(closingKakko);
					drawNormalStringAtBase(closingKakko, level, baseX, baseY);
				}
				break;
			}
			case 57: { // 階乗
                // The operand shifts left by half the "!" width, and the "!" starts half its own
                // width before the right edge.
                x = paintItalicAt(level).measureText("!"); 
                baseX = centerX - 0.5f * (x - thisWidth);
                baseY = centerY + 0.5f * characterHeight(level);
                drawToken(leftToken, level, centerX - 0.5f * x, centerY);
                drawNormalStringAtBase("!", level, baseX, baseY);
                break;
			}
			case 58:
			case 59: {
				// The base is drawn at level. Its centre drops by half the gap between node and
				// base heights, so it sits at the bottom of the box, and it moves left by half the
				// symbol width. The symbol follows the base at the smaller level, its bottom
				// raised by indexBase above the box bottom.
				int level2 = level + INDEX_LEVEL_INCREASE;
				if (level2 >= NUM_PAINT_LEVELS)
					level2 = NUM_PAINT_LEVELS - 1;
				x = paintNormalAt(level2).measureText(SAJOperator.operatorString[nodetype]);
				baseX = centerX - 0.5f * x;
				baseY = centerY + 0.5f * (thisHeight - leftToken.getHeight()); 
				drawToken(leftToken, level, baseX, baseY);
				baseX = leftToken.getWidth() + centerX - 0.5f * thisWidth;
				y = indexBase(leftToken.getHeight(), characterHeight(level2));
				baseY = centerY + 0.5f * (thisHeight) - y;
				drawNormalStringAtBase(SAJOperator.operatorString[nodetype], level2, baseX, baseY);
				break;
			}
			case 60:
			case 61: {
                Token arg2nd = leftToken.right();
				// A parenthesised second operand is replaced by its inner token, matching how
				// measureToken sized the node; an empty group throws errorNoArg.
				if (arg2nd.nodeType() == SAJOperator.OpenParResult) {
					arg2nd = arg2nd.left();
                    if (arg2nd == null)
						throw new EvalException(leftToken.right(), EvalException.errorNoArg);
				}
				// The first operand goes at the bottom left of the box; the second is drawn one
				// level smaller right after it, its bottom raised by indexBase above the box
				// bottom.
				x = centerX + 0.5f * (leftToken.getWidth() - thisWidth);
				y = centerY + 0.5f * (thisHeight - leftToken.getHeight());
				drawToken(leftToken, level, x, y); // left
				int level2 = level + INDEX_LEVEL_INCREASE;
				if (level2 >= NUM_PAINT_LEVELS)
					level2 = NUM_PAINT_LEVELS - 1;
				x = leftToken.getWidth() + centerX + 0.5f * (arg2nd.getWidth() - thisWidth);
				y = indexBase(leftToken.getHeight(), leftToken.right().getHeight());
				y = 0.5f * (thisHeight - arg2nd.getHeight()) + centerY - y;
				drawToken(arg2nd, level2, x, y); // right
				break;
			}
			case 62:
				drawToken(leftToken, level, centerX, centerY);
				break;
			case 63:
			case 64:
				// The operator text is drawn at the left edge, and the operand is centred half a
				// "-" width to the right of the node centre.
				baseX = centerX - 0.5f * thisWidth;
				baseY = centerY + 0.5f * thisHeight;
				drawItalicStringAtBase(SAJOperator.operatorString[nodetype], level, baseX, baseY);
                x = paintItalicAt(level).measureText("-");
                x = centerX + 0.5f * x;
                drawToken(leftToken, level, x, centerY);
				break;
			default:
				throw new EvalException(tn, EvalException.errorUnknownToken);
			} // end of switch
		} else if (nodetype <= 89) {
			if (nodetype == 68) { // 分数表示
				// Parentheses around either side are dropped, as in measuring. The numerator's top
				// meets the box top, the denominator's bottom meets the box bottom, and a 3-pixel
				// rule spans the full width. With height 66, both sides 30 high and centre 100,
				// the numerator is centred at 82, the denominator at 118 and the rule at y = 99.7.
				Token bunbo = leftToken.right();
				if (leftToken.nodeType() == SAJOperator.OpenParResult)
					leftToken = leftToken.left();
				if (bunbo.nodeType() == SAJOperator.OpenParResult)
					bunbo = bunbo.left();
				x = leftToken.getHeight();
				y = bunbo.getHeight();
				drawToken(leftToken, level, centerX, centerY - (tn.getHeight() - x) * 0.5f);
				drawToken(bunbo, level, centerX, (tn.getHeight() - y) * 0.5f + centerY);
				baseY = tn.getHeight() * 0.45f + centerY - y;
				drawLineForMath(centerX - tn.getWidth() * 0.5f, baseY, tn.getWidth() * 0.5f + centerX, baseY, 3);
			} else
				drawBinaryOp(tn, level, centerX, centerY, nodetype);
		} else {
			switch (nodetype) {
			case 90: // 代入 ⇐
				// The target is drawn flush left and the value flush right, and the ⇐ symbol
				// starts right after the target; with no target the symbol starts at the left
				// edge.
				x = 0f;
				if (leftToken != null) {
					x = leftToken.getWidth();
					drawToken(leftToken, level, centerX - 0.5f * thisWidth + 0.5f * x, centerY);
					Token ptr = leftToken.right();
					if (ptr != null) {
						baseX = centerX + 0.5f * (thisWidth - ptr.getWidth());
						drawToken(ptr, level, baseX, centerY);
					}
				}
				y = characterHeight(level);
				baseX = centerX - 0.5f * thisWidth + x;
				baseY = centerY + 0.5f * y;
				drawNormalStringAtBase(AssignChar, level, baseX, baseY);
				break;
			case 93: {
				// Braces go at both edges, and the statements between them are drawn from the
				// right end leftward, as in drawTokenTree. Here each share is the width of the
				// node's right statement, and climbing stops at an OpenCurlyResult node. A ";"
				// goes to the left of each drawn statement whose parent is not that brace node.
				x = paintItalicAt(level).measureText("{");
				baseX = centerX - 0.5f * thisWidth;
				baseY = centerY + 0.5f * characterHeight(level);
				drawItalicStringAtBase("{", level, baseX, baseY);
				baseX = centerX + 0.5f * thisWidth - x;
				drawItalicStringAtBase("}", level, baseX, baseY);
				x = centerX - 0.5f * thisWidth + x;
				Token ptr = leftToken;
				Token lasttoken = ptr;
				while (ptr != null) {
					lasttoken = ptr;
					ptr = ptr.left();
				}
				ptr = lasttoken;
				if (ptr != null)
					thisWidth = ptr.getWidth();
				while (ptr != null) {
					if (ptr.nodeType() == SAJOperator.OpenCurlyResult)
						break;
					if (ptr.right() != null) {
						x = ptr.right().getWidth();
						drawToken(ptr, level, centerX - (x - thisWidth) * 0.5f, centerY);
						thisWidth -= x;
						centerX -= 0.5f * x;
						if (ptr.parent() != null && 
								ptr.parent().nodeType() != SAJOperator.OpenCurlyResult) { // think about continuous ;s
							x = paintItalicAt(level).measureText(";");
							y = centerY + 0.5f * characterHeight(level); // base y
							drawItalicStringAtBase(";", level, centerX - x + 0.5f * thisWidth, y);
							thisWidth -= x;
							centerX -= 0.5f * x;
						}
					}
					ptr = ptr.parent();
				}
				break;
			}
			case 94: // セミコロン
				// Draws only the statement on the right, centred on the same point; placing the
				// sequence is left to drawTokenTree and the brace case.
				drawToken(rightToken, level, centerX, centerY);
				break;
			default:
				if (tn.isCommandToken()) {
					// The name is drawn at the left edge, and the operand is centred at centerX
					// plus half the width of the name and its space. For a 100-wide node with a
					// 40-wide prefix, that puts the operand 40 to 100 from the left edge.
					x = thisWidth = tn.getWidth();
					y = thisHeight = tn.getHeight();
					x = paintNormalAt(level).measureText(tn.getVarName() + " ");
					y = characterHeight(level);
					drawNormalStringAtBase(tn.getVarName(), level, centerX - 0.5f * thisWidth, 0.5f * y + centerY);
					drawToken(rightToken, level, centerX + 0.5f * x, centerY);
					break;
				}
				throw new EvalException(tn, EvalException.errorUnknownToken);
			}
		}
	} // end of drawToken()

	/**
	 * Draws a straight line with a temporary stroke width, then returns the width to 1, the value
	 * initDefaultPaint sets.
	 */
	public static void drawLineForMath(float x, float y, float xe, float ye, int width) {
		_defaultPaint.setStrokeWidth(width);
		_canvas.drawLine(x, y, xe, ye, _defaultPaint);
		_defaultPaint.setStrokeWidth(1);
	}

	/**
	 * Same line in PolynomialCharacterColor; the previous colour is put back afterwards.
	 */
	public static void drawLineForPolynomial(float x, float y, float xe, float ye, int width) {
		int saved = _defaultPaint.getColor();
		_defaultPaint.setColor(PolynomialCharacterColor);
		drawLineForMath(x, y, xe, ye, width);
		_defaultPaint.setColor(saved);
	}
	
	/**
	 * Outlines the token's measured box centred on the point, pulled in by MinorChange, 3 pixels,
	 * at top and bottom; the paint's earlier colour is restored afterwards.
	 */
	public static void drawRectangleAroundToken(Token tn, float centerX, float centerY, int lineWidth, int lineColor) {
		float halfWidth = tn.getWidth() * 0.5f;
		float halfHeight = tn.getHeight() * 0.5f;
		int saved = _defaultPaint.getColor();
		_defaultPaint.setColor(lineColor);
		_defaultPaint.setStrokeWidth(lineWidth);
		_defaultPaint.setStyle(Paint.Style.STROKE);
        _canvas.drawRect(centerX - halfWidth, 
        		centerY - halfHeight + MinorChange, 
        		centerX + halfWidth, 
        		centerY + halfHeight - MinorChange, _defaultPaint);
        _defaultPaint.setColor(saved);
	}
}
