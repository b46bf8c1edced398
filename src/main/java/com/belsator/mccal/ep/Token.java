/*
 * A parse-tree node that extends MathValue with a node-type code, a range in the source text,
 * right, left and parent links, and an attached object. Tokens are recycled through a static free
 * list headed by sPoolTop and chained through the right link. newInstance pops a token from that
 * list or allocates one, and release or releaseTree clear tokens and push them back. The
 * classification methods map node-type codes to precedence levels and roles, partly by delegating
 * to SAJOperator. The change methods rewrite a token's code in place as parsing decides its role.
 */
package com.belsator.mccal.ep;

import com.belsator.mccal.en.UserFunctionReference;
import com.belsator.mccal.progController.ControllerBase;

import java.util.ArrayList;

public class Token extends MathValue {

    public static final String TAG = "At";

    public static final int POOL_INITIAL_SIZE = 100;

    private static final long serialVersionUID = 1L;

    
	/**
	 * Stored as 'a' or 0. clear resets neither this flag nor width and height, so a recycled token
	 * keeps them until they are set again.
	 */
	protected char hasArrayIndex;
	private int lengthOfToken;
	/**
	 * While a token sits in the pool, right links it to the next free token.
	 */
	protected Token left, right, parent;
	protected short nodetype;
	private int startPosition;
	protected float width, height;
	/**
	 * Holds a source string, a variable name, a function reference or a controller, depending on
	 * the token. The getters cast without checking, so the wrong kind throws ClassCastException.
	 */
	protected Object obj;

	
	/**
	 * LEVEL_ParseBitShift shares 8 with this level, and LEVEL_ParseLogicalOr shares 14 with
	 * LEVEL_PARSE_BEFORE_ASSIGN, so isBinaryOpPreOf treats each pair the same.
	 */
	public static final int LEVEL_PARSE_LOWER_PRIORITY = 8; 
	
	public static final int LEVEL_PARSE_BEFORE_ASSIGN = 14;
	
	public static final int LEVEL_ColonGenerator = 9;
	public static final int LEVEL_ParsePower = 3;
	public static final int LEVEL_ParseHiddenMultiply = 5;
	public static final int LEVEL_ParseMulDiv = 6;
	public static final int LEVEL_ParseAddSub = 7;
	public static final int LEVEL_ParseComparison = 10;
	public static final int LEVEL_ParseCompEqual = 11;
	public static final int LEVEL_ParseBitwiseAndOr = 12;
	public static final int LEVEL_ParseLogicalAnd = 13;
	public static final int LEVEL_ParseLogicalOr = 14;
	public static final int LEVEL_ParseAssign = 15;
	public static final int LEVEL_ParseBitShift = 8;
	
	/**
	 * In this class these are only reset, by surrenderMemory; the pool itself is the list at
	 * sPoolTop.
	 */
	public static ArrayList<Token> sPool = null;
	public static int sAllocedNumber = 0;
	public static int sUsedNumber = 0;

	/**
	 * Clears the token and pushes it on the list head. The token must not already be in the pool,
	 * or it would be linked into the list twice.
	 */
	public static void release(Token tn) {
		if (tn != null) {
			tn.clear();
			tn.setRightLink(sPoolTop);
			sPoolTop = tn;
		}
	}
	
	
	/**
	 * Post-order: the right subtree, then the left, then the node itself. Recursion depth equals
	 * the tree height.
	 */
	public static void releaseTree(Token tn) {
		if (tn != null) {
			if (tn.right() != null) {
				releaseTree(tn.right());
				tn.setRightLink(null);
			}
			if (tn.left() != null) {
				releaseTree(tn.left());
				tn.setLeftLink(null);
			}
			
			release(tn);
		}
	}

	public static void releaseTreeRootWithDebug(Token treeroot) {
		if (treeroot != null) {
			Token.releaseTree(treeroot);
			
		}
	}
	
	// Head of the free list of released tokens, linked through the right link
	public static Token sPoolTop = null;
	
	/**
	 * Drops the whole list; pooled tokens become unreachable and are left to the garbage
	 * collector.
	 */
	public static void clearAllTokensInPool() {
		sPoolTop = null;
	}
	
	/**
	 * The right link is nulled so the rest of the free list does not hang off the new token as a
	 * child. Every token returned starts with code 94, the same code setAsTopExpression uses.
	 */
	public static Token newInstance() {
		
		Token tn;
		if (sPoolTop != null) {
			tn = sPoolTop;
			sPoolTop = sPoolTop.right();
			tn.setRightLink(null);
		} else {
			tn = new Token();
		}
		
		tn.setNodeType(94);
		return tn;
	}

	public static void reportPool() {
	}
	
	public static void surrenderMemory() {
		
		clearAllTokensInPool();
		sPool = null;
		sAllocedNumber = 0;
		sUsedNumber = 0;
	}

	/**
	 * Private, so tokens come only from newInstance or makeHiddenMultiplyToken.
	 */
	private Token() {
		clear();
	}
	
	/**
	 * Resets the MathValue part first, then the token fields.
	 */
	public void clear() {
		super.clear();
		
		startPosition = 0;
		lengthOfToken = 0;
		obj = null;
		right = null;
		left = null;
		parent = null;
		nodetype = 0;
 	}
	
	public int startPosition() {
		return startPosition;
	}

	public int length() {
		return lengthOfToken;
	}

	/**
	 * Start 2 and length 3 on "a+sin(x)" gives "sin". The range must lie inside the source, or
	 * substring throws StringIndexOutOfBoundsException.
	 */
	public String stringValue(String sourceString) {
		return sourceString == null ? null :
			sourceString.substring(startPosition, startPosition + lengthOfToken); 
	}
	
	public String getVarName() {
		return (String) obj;
	}

	public Object getObject() {
		return obj;
	}

	public UserFunctionReference getFuncName() {
		return (UserFunctionReference) obj;
	}

	public ControllerBase getController() {
		return (ControllerBase) obj;
	}

	public int nodeType() {
		return nodetype;
	}

	public Token right() {
		return right;
	}

	public Token left() {
		return left;
	}

	public Token parent() {
		return parent;
	}

	public float getWidth()  { return width; }
	public float getHeight() { return height; }

	
	public void setWidth(float w)  { width = w;  }
	public void setHeight(float h) { height = h; }
	
	public void setRightLink(Token n) {
		right = n;
	}

	public void setLeftLink(Token n) {
		left = n;
	}

	public void setParentLink(Token n) {
		parent = n;
	}

	public void setNodeType(int node) {
		// Narrowed to short, so values outside -32768..32767 wrap.
		nodetype = (short) node;
	}

	public void setRange(int start, int length) {
		startPosition = start;
		lengthOfToken = length;
	}

	/**
	 * The code is the negated node type: a nodetype of -5 gives 5.
	 */
	public int getErrorCode() {
		return -nodetype;
	}

	/**
	 * endp is exclusive: startp 0 and endp 4 give length 4.
	 */
	public void setAsTopExpression(String source, int startp, int endp) {
		setNodeType(94);
		obj = source;
		startPosition = startp;
		lengthOfToken = endp - startp;
	}
	
	public void setVarName(String name) {
		obj = name;
	}

	public void setObject(Object obj) {
		this.obj = obj;
	}

	public void setFuncName(UserFunctionReference name) {
		obj = name;
	}

	public void setController(ControllerBase controller) {
		obj = controller;
	}

	public void setStartPos(int st) {
		startPosition = st;
	}

	public void setLengthOfToken(int l) {
		lengthOfToken = l;
	}

	public void setHasArrayIndex(boolean flag) {
		if (flag) {
			hasArrayIndex = 'a';
		} else {
			hasArrayIndex = 0;
		}
	}

	public boolean isArrayIndexPresent() {
		return hasArrayIndex == 'a';
	}

	public String toNumberString() {
		return toNumberStringFromSAJNumList(Define.getInstance().MODE_FORMAT);
	}

	public String toString() {
		return super.toString();
	}

	public void describe(String sourceString) {
		// Codes 95 and up print as words, 45 as a string (preferring _stringObj), 46 as a
		// function, and 49 to 51 with their position and length. Any other code prints its
		// operator text and code.
		if (nodetype >= 95) {
			System.out.println("Word: "
					+ stringValue(sourceString) + (int) nodetype);
		} else if (nodetype == 45) {
			if (_stringObj != null) { 
				System.out.println("String: " + _stringObj);
			} else {
				System.out.println("String: " + stringValue(sourceString));
			}
		} else if (nodetype == 46) {
			System.out.println("Function: " + stringValue(sourceString));
		} else if (nodetype >= 49
				&& nodetype <= 51) {
			System.out.println(nodeStringIdentifier()
					+ sourceString.substring(startPosition, startPosition
							+ lengthOfToken) + " " + startPosition + " "
					+ lengthOfToken);
		} else {
			System.out.print(" " + nodeStringIdentifier());
			System.out.println(" " + nodeType());
		}
	}

	
	/**
	 * Unlike stringValue, a null source throws NullPointerException here.
	 */
	public String description(String sourceString) {
		return sourceString.substring(startPosition, startPosition+lengthOfToken);
	}

	
	/**
	 * Prints the right subtree, then this node, then the left subtree, indenting three spaces per
	 * level. It reports a link error when a child's parent link does not point back to this node.
	 */
	public void describeTree(int depth, String sourceString) {
		Token ptr = right();
		if (ptr != null) {
			ptr.describeTree(depth + 1, sourceString);

			if (this != ptr.parent()) {
				System.out.println("link error!!!  nodetype = "
						+ ptr.nodeType());
			}
		}
		for (int i = 0; i < depth; i++)
			System.out.print("   ");
		describe(sourceString);
		ptr = left();
		if (ptr != null) {
			ptr.describeTree(depth + 1, sourceString);

			 if (this != ptr.parent()) {
				 System.out.println("link error!!!  nodetype = " +
				 ptr.nodeType());
			 }
		}
	}

	public boolean isOperatorResultToken() {
		return SAJOperator.isOperatorResultCode(nodetype);
	}

	// 単項だった場合これを使う
	protected void changeToUnary() {
		// Maps 27 to 63, 26 to 62 and 16 to 64; other codes are left unchanged.
		int t = nodeType();
		if (t == 27) {
			setNodeType(63);
		} else if (t == 26) {
			setNodeType(62);
		} else if (t == 16) {
			setNodeType(64);
		}
	}

	// 結果を出す演算子だった場合これを使う
	protected void changeToResult() {
		int n = nodeType();

		// Shifts codes 7..42 up by 48, so 26 becomes 74 and 42 becomes 90, the top of
		// isEvaluable's range.
		if (n >= 7 && n <= 42) {
			setNodeType(n + 55 - 7);
		}
	}

	protected void changeToBracketResult() {
		int n = nodeType();

		// Codes 7 and 8 become 55 and 56, the same results as changeToResult; 6 becomes 93, and
		// any other code is unchanged.
		switch (n) {
		case 6:
			setNodeType(93);
			break;
		case 7:
			setNodeType(55);
			break;
		case 8:
			setNodeType(56);
			break;
		}
	}

	protected static Token makeHiddenMultiplyToken(int startPosition) {

		// Bypasses the pool. Code 18 is the one isBinaryOpPreOf accepts at
		// LEVEL_ParseHiddenMultiply, and the length is zero because no source text stands behind
		// the token.
		Token tn = new Token();
		tn.setNodeType(18);
		tn.startPosition = startPosition;
		tn.lengthOfToken = 0;
		return tn;
	}
	
	// 単項演算子 + or - が出現してもいい場面かどうかを判定する。
	public boolean canBeBeforeUnary() {

		return SAJOperator.isSomethingBeforeUnary(nodetype);
	}


	// このnodetypeが単項演算子かもしれないものかどうか
	public boolean isPossiblyUnaryToken() {
		return SAJOperator.isUnaryOperatorPre(nodetype);
	}

	/**
	 * The same range isBinaryOpPreOf accepts at LEVEL_ParseMulDiv.
	 */
	public boolean isMulDivToken() {
		return nodetype >= 19 && nodetype <= 25;
	}

 	/**
 	 * The levels fall into three bands: below 8, 8 to 11, and 12 and up. Any level not listed,
 	 * such as 4, returns false.
 	 */
 	public boolean isBinaryOpPreOf(int level) {
 		if (level < LEVEL_PARSE_LOWER_PRIORITY) {
 			if (level == LEVEL_ParsePower) {
 				return nodetype == 12
 					|| nodetype == 13;
 			} else if (level == LEVEL_ParseHiddenMultiply) {
 				return nodetype == 18;
 			} else if (level == LEVEL_ParseMulDiv) {
 				return nodetype >= 19
 					&& nodetype <= 25;
 			} else if (level == LEVEL_ParseAddSub) {
 				return nodetype == 26
 					|| nodetype == 27;
 			}
 		} else if ( level < LEVEL_ParseBitwiseAndOr ){
 			if (level == LEVEL_PARSE_LOWER_PRIORITY) {
 				return nodetype == 28
 					|| nodetype == 29; 
 			} else if (level == LEVEL_ColonGenerator) {
 				return nodetype == 30;
 			} else if (level == LEVEL_ParseComparison) {
 				return nodetype >= 31
 					&& nodetype < 35;
 			} else if (level == LEVEL_ParseCompEqual) {
 				return nodetype == 35
 					|| nodetype == 36;
 			}
 		} else {
 			if (level == LEVEL_ParseBitwiseAndOr) {
 				return nodetype >= 37
 					&& nodetype <= 39;
 			} else if (level == LEVEL_ParseLogicalAnd) {
 				return nodetype == 40;
 			} else if (level == LEVEL_ParseLogicalOr) {
 				return nodetype == 41;
 			} else if (level == LEVEL_ParseAssign) {
 				return nodetype == 42;
 			}
 		}
 		return false;
	}
	
 	// +, - のどちらか
	public boolean isAddSubToken() {
		return nodetype == 27
			|| nodetype == 26;
	}

	// 単項演算子 + or - が出現してもいい場面かどうかを判定する。
	// 次のトークンが3のようなものの前では 「 単項演算子 + or - 」 がいてもいい。
	public boolean canBeAfterUnary() {
		return SAJOperator.isSomethingAfterUnary(nodetype);
	}

	/**
	 * Accepts 45..90 inclusive, which covers every code changeToResult can produce (55..90).
	 */
	public boolean isEvaluable() {
		return nodetype <= 90 && nodetype >= 45;
	}

	public String nodeStringIdentifier() {
		return SAJOperator.opCharForCode(nodetype);
	}

	/**
	 * True only when this is a code-94 token whose right child has a command or control code,
	 * 95..120.
	 */
	public boolean isCommandOrControlTokenAfterTopExp() {
		boolean f = false;
		
		if (nodetype == 94) {
			if (right() != null) {
				int t = right().nodeType();
				if (t >= 95 && t <= 120) {
					f = true;
				}
			}
		}
		return f;
	}

	public boolean isControlToken() {
		int t = nodeType();
		return (t >= 104 && t <= 120);
	}
	
	public boolean isCommandToken() {
		int type = nodeType();
		return type >= 95 && type <= 103;
	}

	/**
	 * The union of the isCommandToken and isControlToken ranges.
	 */
	public boolean isCommandControlToken() {
		int type = nodeType();
		return type >= 95 && type <= 120;
	}
	
}
