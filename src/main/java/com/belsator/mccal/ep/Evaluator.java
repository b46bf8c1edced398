/*
 * Evaluates a parsed expression tree in place. eval dispatches on each Token's node type,
 * evaluates the operands it needs first, and writes the result into the node itself, so every node
 * carries its own value after evaluation. Environments form a chain through _previousEnviron: a
 * child's variable table is given the parent's table as its back table, and the IO manager is
 * always read from and written to the root of the chain. Node types 95 and above are commands
 * (dimension, print, println, function definition) routed through doCommand, and their results go
 * into a static last-answer value shared by every instance. Serialization writes the transient
 * variable table by hand.
 */
package com.belsator.mccal.ep;

import com.belsator.mccal.coder.ArrayScanner2;
import com.belsator.mccal.cp.IOManager;
import com.belsator.mccal.en.VarTable;
import com.belsator.mccal.en.GaussJordan;
import com.belsator.mccal.en.MiscFunc;
import com.belsator.mccal.en.SAJFunction;
import com.belsator.mccal.en.UserFunctionReference;
import com.belsator.mccal.fv.ProgPackage;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccal.progController.ControllerBase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Evaluation environment. It evaluates a syntax tree; each node holds its
 * own evaluated value.
 */
public class Evaluator implements Serializable {
    public static final long serialVersionUID = 1L;
    public static final String TAG = "Av";
    public static final boolean DEBUG_STRICT = false;
    static public final String DefaultPackageName = "Usr";

    /**
     * The last answer is shared by all environments.
     */
    static private MathValue _lastAnswer = new MathValue();
    /**
     * Transient, so default serialization skips it; writeObject and readObject move it explicitly.
     * A child environment's table has its parent's table set as the back table.
     */
    transient private VarTable _variableTable = null;
    /**
     * Created lazily by getControlStack and dropped by clear(). Because it is transient, it is
     * also null after deserialization until first requested.
     */
    transient private Stack<ControllerBase> _controlStack = null;
    /**
     * Only the root environment's value is consulted, through getIOManager, so setting this field
     * on a child has no effect on printing. setPreviousEnvLink copies the parent's value here.
     */
    public IOManager _systemIO = null;
    /**
     * Null marks the root of the environment chain. getIOManager and setIOManager walk these links
     * to reach the root.
     */
    private Evaluator _previousEnviron;
    /**
     * Package used to resolve function names in findFunctionObject and to register new definitions
     * in functionDef. The constructors leave it null.
     */
    private ProgPackage _currentPackage;

    /**
     * Builds a root environment with its own empty table and no links. setPreviousEnvLink turns it
     * into a child later.
     */
    public Evaluator() {
	_variableTable = new VarTable();
	_controlStack = null;
	_previousEnviron = null;
	_currentPackage = null;
	_systemIO = null;
    }

    /**
     * The fresh table made by this() is replaced by the caller's table. The given last answer is
     * copied into the static shared value, so building one root environment changes the last
     * answer seen by every environment.
     */
    public Evaluator(VarTable table, MathValue lastAns, boolean delayFlag) {
	// Root EvalEnvironment
	this();
	_variableTable = table;
	_controlStack = null;
	// The static may be null, so it is recreated before setNumber copies lastAns into it.
	if (_lastAnswer==null) _lastAnswer = new MathValue();
	_lastAnswer.setNumber(lastAns);
	_previousEnviron = null;
	_currentPackage = null;
    }

    /**
     * Child environment. Its own new table gets the parent's table as back table. _systemIO is not
     * copied here, which does not matter for printing because getIOManager reads the root's value.
     */
    public Evaluator(Evaluator evalEnv) {
	this();
	_previousEnviron = evalEnv;
	_variableTable.setBackTable(evalEnv.getVariableTable());
    }

    /**
     * A null argument only clears the link: the table's back table and _systemIO keep their
     * previous values.
     */
    public void setPreviousEnvLink(Evaluator env) {
	_previousEnviron = env;
	if (env != null) {
	    _variableTable.setBackTable(env.getVariableTable());	    
	    _systemIO = env._systemIO;
	}
    }

    /**
     * Follows the parent links to the root and returns the root's field. For a chain child →
     * parent → root, root._systemIO is returned even if child._systemIO differs.
     */
    public IOManager getIOManager() {
	Evaluator ptr = this;

	while (ptr._previousEnviron != null) {
	    ptr = ptr._previousEnviron;
	}
	return ptr._systemIO;
    }
    
    /**
     * Stores only on the root, so children that cached their own _systemIO through
     * setPreviousEnvLink keep the old value in that field.
     */
    public void setIOManager(IOManager io) {
	Evaluator ptr = this;

	while (ptr._previousEnviron != null) {
	    ptr = ptr._previousEnviron;
	}
	ptr._systemIO = io;
    }

    public Evaluator getPreviousEnvLink() {
	return _previousEnviron;
    }

    public void setCurrentPackage(ProgPackage parent) {
	_currentPackage = parent;
    }
    
    public ProgPackage getCurrentPackage() {
	return _currentPackage;
    }

    /**
     * Returns the shared object itself. Changing it changes the last answer for every environment.
     */
    public static MathValue lastAnswer() {
	return _lastAnswer;
    }
    
    public Token evalString(SAJExpression exp) throws EvalException {
	return evalUsingTree(exp.getRootNode());
    }

    /**
     * After evaluating the top node, keeps evaluating the left child of each returned node until a
     * returned node has no left child, and returns that last node. A null top returns null without
     * touching the last answer.
     */
    public Token evalUsingTree(Token top) throws EvalException {
	Token retToken;

	if (top == null) {
	    retToken = null;
	} else {
	    retToken = eval(top);
	    while (retToken.left() != null) {
		retToken = eval(retToken.left());
	    }
	}
	return retToken;
    }

    // tn is top node to eval

    public Token eval(Token tn) throws EvalException {
	// Operands are the left child and that child's right siblings. Each case evaluates them with
	// eval, which returns the operand node holding its value, then stores the result into tn and
	// returns tn. The numeric bands only split the switch; each failure is raised as an
	// EvalException, usually tagged with the offending node. A null node is returned unchanged as
	// null.
	Token retToken;
	Token rightToken;
	Token leftToken;
	int nodetype;

	if (tn != null) {
	    rightToken = tn.right();
	    leftToken = tn.left();
	    nodetype = tn.nodeType();

	    // Commands first do their work and write a value into the command node. That value is
	    // copied into the shared last answer before any command chained on the left is evaluated.
	    // The left chain's final node then becomes the value returned.
	    if (nodetype >= 95) {
		// commands
		doCommand(tn);
		_lastAnswer.setNumber(tn);
		if (tn.left()!=null) retToken = eval(tn.left());
		else retToken = tn;
		tn = retToken;
	    } else if (nodetype <= 73) {
		if (nodetype <= 56) {
		    switch (nodetype) {
		    // The right side must exist, be a variable or a node of type 56, and have no right
		    // sibling. Then the current shared last answer is assigned to it, or to each variable
		    // when the right side is a bracketed list.
		    case 43:
		    {
			// assign the last answer to the variable (list) on the right
			if (rightToken == null) throw new EvalException(tn, EvalException.errorBadAssinment);
			int n = rightToken.nodeType();
			if (!SAJOperator.isVariableType(n) && n != 56)
			    throw new EvalException(rightToken, EvalException.errorBadAssinment);
			if (rightToken.right() != null) throw new EvalException(rightToken.right(), EvalException.errorInSyntax);
			assignVariableWithList(rightToken, _lastAnswer, true);
		    }
			break;
		    // Type 45 needs no work; the node keeps whatever value it already holds.
		    case 45:
			break;
		    case 46:
			// The call's arguments are evaluated and the function runs inside functionEval, which
			// leaves the result in tn.
			functionEval(tn);
			break;
		    // Variable read. The name must be one character that is 'k' or sorts at or below 'c':
		    // "b" and "k" pass, while "d" and "ab" throw. Lookup uses lookupLocal only. An index
		    // on the left child selects elements through IndexRange; otherwise the whole value is
		    // copied into the node.
		    case 49:
		    {
			String varname = tn.getVarName();
			if (varname==null || varname.length()!=1) throw new EvalException(tn, EvalException.errorVariableNotAllowedInLite);
			char chl = varname.charAt(0);
			if (chl > 'c' && chl != 'k')
			    throw new EvalException(tn, EvalException.errorVariableNotAllowedInLite);
			MathValue x = _variableTable.lookupLocal(tn.getVarName());
			if (x == null)
			    throw new EvalException(tn, EvalException.errorUndefinedVariable);
			if (leftToken != null) {
			    indexEvalWithRange(tn, x);
			} else {
			    tn
				    .setNumber(x);
			}
		    }
			break;
		    case 50:
			throw new EvalException(tn, EvalException.errorVariableNotAllowedInLite);
		    case 51:
			// Copies the node's own imaginary component into its real value.
			tn.setRealNumber(tn.getImaginaryNumber());
			break;
		    case 53: // imaginary unit
			tn.setComplex(0L, 1L);
			break;
		    // Only the inner expression on the left is evaluated, and its value is copied up. A
		    // pair with nothing inside is rejected.
		    case 55:
			if (leftToken == null) {
			    throw new EvalException(tn, EvalException.errorEmptyParenthesis);
			}
			eval(leftToken);
			tn.setNumber(leftToken);
			break;
		    // The ArrayScanner2 is kept in tn.obj, so re-evaluating the same tree reuses the
		    // scanner built the first time. A null scan result is reported as a number format
		    // error. The result is stored with setNumberShallow rather than setNumber.
		    case 56:
		    {
			ArrayScanner2 scanner;
			if (tn.obj==null) {
			    scanner = new ArrayScanner2(tn);
			    tn.obj = scanner;
			} else {
			    scanner = (ArrayScanner2)tn.obj;
			}
			MathValue res = scanner.scan(this);
			if (res==null) {
			    throw new EvalException(tn, EvalException.errorNumberFormat);
			}
			tn.setNumberShallow(res);
		    }
		    break;
		    default:
			throw new EvalException(tn, EvalException.errorUnknownToken);
		    }
		} else if (nodetype <= 67) {
		    switch (nodetype) {
		    case 62: // unary plus
			// eval returns the operand node itself, so its value is copied straight into tn.
			tn.setNumber(eval(leftToken));
			break;
		    case 63: // unary minus
			// The operand is copied first and then negated in tn, leaving the operand node
			// unchanged. A MathException from negation becomes errorCannotEvaluate.
			tn.setNumber(eval(leftToken));
			try {
			    tn.unaryMinus();
			} catch (MathException e) {
			    throw new EvalException(tn, EvalException.errorCannotEvaluate);
			}
			break;
		    case 64: // logical not
			// Exactly one operand is allowed. The result is 1 when the operand is not logically
			// true and 0 when it is.
			if (checkArgNumDiscrepancy(1, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			eval(leftToken);
			if (leftToken.isLogicalTrue()) {
			    tn.setLong(0);
			} else {
			    tn.setLong(1);
			}
			break;
		    case 57:
			// 4! = 24
			if (checkArgNumDiscrepancy(1, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			// The operand must be evaluated before MiscFunc.evalFactorial reads the tree under tn.
			eval(leftToken);
			MiscFunc.evalFactorial(tn);
			break;
		    // A non-array operand passes through unchanged. Only one- and two-dimensional arrays
		    // are accepted: the third size must be 0 and the first nonzero. A size of 0 in the
		    // second slot is treated as 1, so a length-n vector [n,0] becomes a 1×n row. The sizes
		    // are then swapped, and each element is copied from row-major position exe[0]*i+j to
		    // exe[1]*j+i.
		    case 58: // transpose
			if (checkArgNumDiscrepancy(1, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			eval(leftToken);
			{
			    if (!leftToken.isArrayType()) {
				tn.setNumber(leftToken);
				break;
			    }
			    int exe[] = leftToken.getArrayIndexes();
			    if (exe[2] != 0 || exe[0] == 0)
				throw new EvalException(leftToken, EvalException.errorNoSupportForThisArgument);
			    if (exe[1] == 0)
				exe[1] = 1;
			    int b = exe[1];
			    exe[1] = exe[0];
			    exe[0] = b;
			    MathValue temp[] = leftToken.getArrayObj();
			    if (temp == null)
				throw new EvalException(leftToken, EvalException.errorNoSupportForThisArgument);
			    MathValue newN[] = new MathValue[temp.length];
			    // Worked example for a 2×3 input: the sizes become [3,2], and the element at old
			    // row 0, column 2 (index 2) lands at new row 2, column 0 (index 2*2+0 = 4).
			    for (int i = 0; i < exe[1]; i++) {
				for (int j = 0; j < exe[0]; j++) {
				    final int ind = exe[1] * j + i;
				    newN[ind] = new MathValue();
				    newN[ind]
					    .setNumber(temp[exe[0] * i
						    + j]);
				}
			    }
			    // A second size of 1 is stored back as 0, the reverse of the earlier 0-to-1 step.
			    // A 3×1 result is therefore kept as [3,0].
			    if (exe[1] == 1)
				exe[1] = 0;
			    tn.setAsArrayType(exe, newN);
			}
			break;

		    // Same shape and index handling as plain transpose. Each copied element is then
		    // replaced by its complex conjugate.
		    case 59: // conjugate transpose
			if (checkArgNumDiscrepancy(1, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			eval(leftToken);
			{
			    if (!leftToken.isArrayType()) {
				tn.setNumber(leftToken);
				break;
			    }
			    int exe[] = leftToken.getArrayIndexes();
			    if (exe[2] != 0 || exe[0] == 0)
				throw new EvalException(leftToken, EvalException.errorNoSupportForThisArgument);
			    if (exe[1] == 0)
				exe[1] = 1;
			    int b = exe[1];
			    exe[1] = exe[0];
			    exe[0] = b;
			    MathValue temp[] = leftToken.getArrayObj();
			    if (temp == null)
				throw new EvalException(leftToken, EvalException.errorNoSupportForThisArgument);
			    MathValue newN[] = new MathValue[temp.length];
			    for (int i = 0; i < exe[1]; i++) {
				for (int j = 0; j < exe[0]; j++) {
				    final int ind = exe[1] * j + i;
				    newN[ind] = new MathValue();
				    newN[ind]
					    .setNumber(temp[exe[0] * i
						    + j]);
				    newN[ind].toConjugate();
				}
			    }
			    if (exe[1] == 1)
				exe[1] = 0;
			    tn.setAsArrayType(exe, newN);
			}
			break;

		    case 60: // power
			// Exactly two operands must be present: the base on the left and the exponent as its
			// right sibling. Both are evaluated before MiscFunc.evalPower reads them.
			if (checkArgNumDiscrepancy(2, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			eval(leftToken);
			eval(leftToken.right());
			MiscFunc.evalPower(tn);
			break;

		    // With an array base: an array exponent must match all three sizes and is applied
		    // element by element, while a real or complex exponent is applied to every element.
		    // Any other exponent type is rejected. A non-array base falls back to ordinary power.
		    // MathException codes are passed through unchanged.
		    case 61: // element-wise power
		    {
			if (checkArgNumDiscrepancy(2, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			eval(leftToken);
			Token argRight = leftToken.right();
			eval(argRight);
			if (leftToken.isArrayType()) {
			    try {
				if (argRight.isArrayType()) {
				    int sizesRight[] = argRight
					    .getArrayIndexes();
				    int sizesLeft[] = leftToken.getArrayIndexes();
				    if (sizesRight[0] != sizesLeft[0] || sizesRight[1] != sizesLeft[1] || sizesRight[2] != sizesLeft[2]) 
					throw new EvalException(leftToken, EvalException.errorMatrixDimension);
				    tn.setUpAsArrayType(sizesLeft);
				    MathValue arg1Array[] = leftToken.getArrayObj();
				    MathValue arg2Array[] = leftToken.right()
					    .getArrayObj();
				    MathValue target[] = tn.getArrayObj();
				    final int le = arg1Array.length;
				    for (int i = 0; i < le; i++) {
					MiscFunc.power(
						target[i],
						arg1Array[i],
						arg2Array[i]);
				    }
				} else if (argRight.isRealType()
					|| argRight.isComplexType()) {
				    int sizesLeft[] = leftToken.getArrayIndexes();
				    tn.setUpAsArrayType(sizesLeft);
				    MathValue arg1Array[] = leftToken.getArrayObj();
				    MathValue target[] = tn.getArrayObj();
				    final int le = arg1Array.length;
				    for (int i = 0; i < le; i++) {
					MiscFunc.power(
						target[i],
						arg1Array[i],
						argRight);
				    }
				} else
				    throw new EvalException(argRight,
					    EvalException.errorUnsupportedCombination);
			    } catch (MathException e) {
				throw new EvalException(tn, e.errorCode());
			    }
			} else {
			    MiscFunc.evalPower(tn);
			}
		    }
			break;

		    // Types 66 and 67 share one path. multiplyTwoArgs decides how the two operand values
		    // combine, and any MathException is reported as an unsupported combination.
		    case 66:
		    case 67: // multiply
			if (checkArgNumDiscrepancy(2, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);

			eval(leftToken);
			eval(leftToken.right());

			try {
			    tn.multiplyTwoArgs(leftToken, leftToken.right());
			} catch (MathException e) {
			    throw new EvalException(tn, EvalException.errorUnsupportedCombination);
			}
			break;

		    default:
			throw new EvalException(tn, EvalException.errorUnknownToken);
		    }
		} else {
		    switch (nodetype) {
		    case 68: // right division, by the inverse matrix if the divisor is an array
			// With an array divisor, the left operand must be real, complex or an array. The
			// divisor is inverted by GaussJordan, the product left × inverse is computed into the
			// inverse object, and that object is swapped into tn. A scalar divisor copies the left
			// value and divides; MathException code 2 means divide by zero.
			if (checkArgNumDiscrepancy(2, leftToken)) 
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			
			Token bunbo = leftToken.right();

			eval(leftToken);
			eval(bunbo);
			if (bunbo.isArrayType()) {
			    if (!leftToken.isRealType() && !leftToken.isComplexType() && !leftToken.isArrayType())
				    throw new EvalException(EvalException.errorUnsupportedCombination);

			    MathValue inverse = GaussJordan.inverse(bunbo);
			    if (inverse == null
				    || (inverse._arrayObj == null))
				throw new EvalException(EvalException.errorMatrixUnsupportedCombination);
			    try {
				inverse.multiplyTwoArgs(leftToken, inverse);
			    } catch (MathException e) {
				throw new EvalException(EvalException.errorUnsupportedCombination);
			    }
			    tn.swapNumber(inverse);
			} else {
			    tn.setNumber(leftToken);
			    try {
				tn.divide(bunbo);
			    } catch (MathException e) {
				if (e.errorCode() == 2) {
				    throw new EvalException(tn, EvalException.errorDivideByZero);
				} else {
				    throw new EvalException(tn, EvalException.errorUnsupportedCombination);
				}
			    }
			}
			break;
		    // With an array on the left: a one-dimensional right side is solved directly by
		    // GaussJordan.solve; a two-dimensional or scalar right side is multiplied by the
		    // left's inverse. With a non-array left, the right value is divided by the left, so 4
		    // on the left and 12 on the right give 3.
		    case 69: // left division
			if (checkArgNumDiscrepancy(2, leftToken)) 
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);

			Token leftDivideBunshi = leftToken.right();
			eval(leftToken);
			eval(leftDivideBunshi);
			if (leftToken.isArrayType()) {
			    if (leftDivideBunshi.isArrayType()) {
				if (leftDivideBunshi.getArrayDimension()==1) {
				    final MathValue sol = GaussJordan.solve(leftToken, leftDivideBunshi);
				    if (sol == null) throw new EvalException(leftToken, EvalException.errorMatrixDimension);
				    tn.swapNumber(sol);
				} else if (leftDivideBunshi.getArrayDimension()==2) {
				    MathValue inverse = GaussJordan.inverse(leftToken);
				    if (inverse == null || (inverse._arrayObj == null))
					throw new EvalException(EvalException.errorMatrixUnsupportedCombination);

				    try {
					inverse.multiplyTwoArgs(inverse, leftDivideBunshi);
				    } catch (MathException e) {
					throw new EvalException(EvalException.errorUnsupportedCombination);
				    }
				    tn.swapNumber(inverse);
				} else {
				    throw new EvalException(EvalException.errorUnsupportedCombination);
				}
			    } else if (leftDivideBunshi.isRealType() || leftDivideBunshi.isComplexType()) {
				MathValue inverse = GaussJordan.inverse(leftToken);
				if (inverse == null || (inverse._arrayObj == null))
				    throw new EvalException(EvalException.errorMatrixUnsupportedCombination);				    

				try {
				    inverse.multiplyTwoArgs(inverse, leftDivideBunshi);
				} catch (MathException e) {
				    throw new EvalException(EvalException.errorUnsupportedCombination);
				}
				tn.swapNumber(inverse);
			    } else throw new EvalException(EvalException.errorUnsupportedCombination);
			} else {
			    tn.setNumber(leftDivideBunshi);
			    try {
				tn.divide(leftToken);
			    } catch (MathException e) {
				if (e.errorCode() == 2) {
				    throw new EvalException(tn, EvalException.errorDivideByZero);
				} else {
				    throw new EvalException(tn, EvalException.errorUnsupportedCombination);
				}
			    }
			}
			break;			
			
		    case 70: // modulo
			// No operand count check is made here. MathException code 2 becomes EvalException code
			// 16, and every other code becomes 1.
			tn.setNumber(eval(leftToken));
			try {
			    tn.modulo(eval(leftToken.right()));
			} catch (MathException e) {
			    throw new EvalException(tn, e.errorCode() == 2 ? 16 : 1);
			}
			break;
		    // Array with array requires identical sizes and multiplies element by element. Array
		    // with scalar multiplies every element by the scalar. A non-array left operand falls
		    // back to multiplyTwoArgs on the two whole values.
		    case 71: // element-wise multiply
			eval(leftToken);
			Token argRight = leftToken.right();
			eval(argRight);
			try {
			    if (leftToken.isArrayType()) {
				if (argRight.isArrayType()) {
				    int sizesRight[] = argRight
					    .getArrayIndexes();
				    int sizesLeft[] = leftToken.getArrayIndexes();
				    if (sizesRight[0] != sizesLeft[0] || sizesRight[1] != sizesLeft[1] || sizesRight[2] != sizesLeft[2]) 
					throw new EvalException(leftToken, EvalException.errorMatrixDimension);
				    tn.setUpAsArrayType(sizesLeft);
				    MathValue arg1Array[] = leftToken.getArrayObj();
				    MathValue arg2Array[] = leftToken.right()
					    .getArrayObj();
				    MathValue target[] = tn.getArrayObj();
				    final int le = arg1Array.length;
				    for (int i = 0; i < le; i++) {
					try {
					    target[i].multiplyTwoArgs(arg1Array[i],
						    arg2Array[i]);
					} catch (MathException e) {
					    throw new EvalException(tn,
						    EvalException.errorUnsupportedCombination);
					}
				    }
				} else if (argRight.isRealType()
					|| argRight.isComplexType()) {
				    int sizesLeft[] = leftToken.getArrayIndexes();
				    tn.setUpAsArrayType(sizesLeft);
				    MathValue arg1Array[] = leftToken.getArrayObj();
				    MathValue target[] = tn.getArrayObj();
				    final int le = arg1Array.length;
				    for (int i = 0; i < le; i++) {
					try {
					    target[i].multiplyTwoArgs(
						    arg1Array[i], argRight);
					} catch (MathException e) {
					    throw new EvalException(tn,
						    EvalException.errorUnsupportedCombination);
					}
				    }
				} else {
				    throw new EvalException(argRight,
					    EvalException.errorUnsupportedCombination);
				}
			    } else {
				tn.multiplyTwoArgs(leftToken, argRight);
			    }
			} catch (MathException e) {
			    throw new EvalException(tn, EvalException.errorUnsupportedCombination);
			}
			break;
		    // Divides left by right, element by element. The result takes the sizes of whichever
		    // operand is an array. Examples: (2,4) divided by 2 gives (1,2), and 8 divided by
		    // (2,4) gives (4,2). Errors from setUpAsArrayType or divide keep their MathException
		    // code.
		    case 72: // element-wise divide
			if (checkArgNumDiscrepancy(2, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			eval(leftToken);
			argRight = leftToken.right();
			eval(argRight);
			if (leftToken.isArrayType()) {
			    if (argRight.isArrayType()) {
				int sizesRight[] = argRight
					.getArrayIndexes();
				int sizesLeft[] = leftToken.getArrayIndexes();
				if (sizesRight[0] != sizesLeft[0]
					|| sizesRight[1] != sizesLeft[1]
					|| sizesRight[2] != sizesLeft[2])
				    throw new EvalException(leftToken,
					    EvalException.errorMatrixDimension);
				try {
				    tn.setUpAsArrayType(sizesLeft);
				} catch (MathException e) {
				    throw new EvalException(tn, e.errorCode());
				}
				MathValue arg1Array[] = leftToken.getArrayObj();
				MathValue arg2Array[] = leftToken.right()
					.getArrayObj();
				MathValue target[] = tn.getArrayObj();
				final int le = arg1Array.length;
				for (int i = 0; i < le; i++) {
				    try {
					target[i].setNumber(arg1Array[i]);
					target[i].divide(arg2Array[i]);
				    } catch (MathException e) {
					    int err = e.errorCode();
					    throw new EvalException(tn, err);
				    }
				}
			    } else if (argRight.isRealType()
				    || argRight.isComplexType()) {
				int sizesLeft[] = leftToken
					.getArrayIndexes();
				try {
				    tn.setUpAsArrayType(sizesLeft);
				} catch (MathException e) {
				    throw new EvalException(tn, e.errorCode());
				}
				    
				MathValue arg1Array[] = leftToken.getArrayObj();
				MathValue target[] = tn.getArrayObj();
				    
				final int le = arg1Array.length;
				for (int i = 0; i < le; i++) {
				    try {
					target[i].setNumber(arg1Array[i]);
					target[i].divide(argRight);
				    } catch (MathException e) {
					int err = e.errorCode();
					throw new EvalException(tn, err);
				    }
				}
			    } else {
				throw new EvalException(argRight,
					EvalException.errorUnsupportedCombination);
			    }
			} else if (leftToken.isRealType()
				|| leftToken.isComplexType()) {
			    if (argRight.isArrayType()) {
				int sizesRight[] = argRight
					.getArrayIndexes();
				try {
				    tn.setUpAsArrayType(sizesRight);
				} catch (MathException e) {
				    int err = e.errorCode();
				    throw new EvalException(tn, err);
				}
				MathValue arg2Array[] = leftToken.right()
					.getArrayObj();
				MathValue target[] = tn.getArrayObj();
				final int le = arg2Array.length;
				for (int i = 0; i < le; i++) {
				    try {
					target[i].setNumber(leftToken);
					target[i].divide(arg2Array[i]);
				    } catch (MathException e) {
					int err = e.errorCode();
					throw new EvalException(tn, err);
				    }
				}
			    } else if (argRight.isRealType()
				    || argRight.isComplexType()) {
				try {
				    tn.setNumber(leftToken);
				    tn.divide(argRight);
				} catch (MathException e) {
				    int err = e.errorCode();
				    throw new EvalException(tn, err);
				}
			    } else {
				throw new EvalException(argRight,
					EvalException.errorUnsupportedCombination);
			    }
			} else {
			    throw new EvalException(argRight,
				    EvalException.errorUnsupportedCombination);
			}
			break;
		    // The operand roles are reversed relative to element-wise divide. When the left is a
		    // scalar and the right an array, the result takes the right's sizes.
		    case 73: // element-wise reverse divide
			// 'x\y' is 'y/x'.
			// 4\15 = 3.75
			// 4\(2,4) = (0.5,1) 
			if (checkArgNumDiscrepancy(2, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			eval(leftToken);
			argRight = leftToken.right();
			eval(argRight);
			if (leftToken.isArrayType()) {
			    if (argRight.isArrayType()) {
				int sizesRight[] = argRight
					.getArrayIndexes();
				int sizesLeft[] = leftToken.getArrayIndexes();
				if (sizesRight[0] != sizesLeft[0] || sizesRight[1] != sizesLeft[1] || sizesRight[2] != sizesLeft[2]) 
					throw new EvalException(leftToken, EvalException.errorMatrixDimension);
				try {
				    tn.setUpAsArrayType(sizesLeft);
				} catch (MathException e) {
				    int err = e.errorCode();
				    throw new EvalException(tn, err);
				}
				MathValue arg1Array[] = leftToken.getArrayObj();
				MathValue arg2Array[] = leftToken.right().getArrayObj();
				MathValue target[] = tn.getArrayObj();
				final int le = arg1Array.length;
				for (int i = 0; i < le; i++) {
				    try {
					target[i].setNumber(arg2Array[i]);
					target[i].divide(arg1Array[i]);
				    } catch (MathException e) {
					int err = e.errorCode();
					throw new EvalException(tn, err);
				    }
				}
			    } else if (argRight.isRealType() || argRight.isComplexType()) {
				int sizesLeft[] = leftToken.getArrayIndexes();
				try {
				    tn.setUpAsArrayType(sizesLeft);
				} catch (MathException e) {
				    int err = e.errorCode();
				    throw new EvalException(tn, err);
				}
				    
				MathValue arg1Array[] = leftToken.getArrayObj();
				MathValue target[] = tn.getArrayObj();
				    
				final int le = arg1Array.length;
				for (int i = 0; i < le; i++) {
				    try {
					target[i].setNumber(argRight);
					target[i].divide(arg1Array[i]);
				    } catch (MathException e) {
					int err = e.errorCode();
					throw new EvalException(tn, err);
				    }
				}
			    } else {
				throw new EvalException(tn,
					EvalException.errorUnsupportedCombination);
			    }
			} else if (leftToken.isRealType()
				|| leftToken.isComplexType()) {
			    if (argRight.isArrayType()) {
				int sizesRight[] = argRight.getArrayIndexes();
				try {
				    tn.setUpAsArrayType(sizesRight);
				} catch (MathException e) {
				    int err = e.errorCode();
				    throw new EvalException(tn, err);
				}
				MathValue arg2Array[] = leftToken.right().getArrayObj();
				MathValue target[] = tn.getArrayObj();
				final int le = arg2Array.length;
				for (int i = 0; i < le; i++) {
				    try {
					target[i].setNumber(arg2Array[i]);
					target[i].divide(leftToken);
				    } catch (MathException e) {
					int err = e.errorCode();
					throw new EvalException(tn, err);
				    }
				}
			    } else if (argRight.isRealType()
				    || argRight.isComplexType()) {
				try {
				    tn.setNumber(argRight);
				    tn.divide(leftToken);
				} catch (MathException e) {
				    int err = e.errorCode();
				    throw new EvalException(tn, err);
				}
			    } else {
				throw new EvalException(argRight,
					EvalException.errorUnsupportedCombination);
			    }

			} else {
			    throw new EvalException(argRight,
				    EvalException.errorUnsupportedCombination);
			}
			break;
		    default:
			throw new EvalException(tn, EvalException.errorUnknownToken);
		    }
		}
	    } else if (nodetype <= 82) {
		switch (nodetype) {
		case 74: // add
		    // MathException code 9 is reported as an unsupported matrix combination, and every
		    // other code as a plain unsupported combination.
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    tn.setNumber(eval(leftToken));
		    try {
			tn.add(eval(leftToken.right()));
		    } catch (MathException e) {
			int ec = e.errorCode();
			if (ec == 9) {
			    throw new EvalException(tn, EvalException.errorMatrixUnsupportedCombination);
			} else {
			    throw new EvalException(tn, EvalException.errorUnsupportedCombination);
			}
		    }
		    break;

		case 75: // subtract
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    
		    // The left value is copied into tn before the right operand is evaluated, so tn holds
		    // left minus right.
		    Token temp = eval(leftToken);
		    
		    tn.setNumber(temp);
		    
		    try {
			temp = eval(leftToken.right());
			tn.subtract(temp);
		    } catch (MathException e) {
			int ec = e.errorCode();
			if (ec == 9) {
			    throw new EvalException(tn, EvalException.errorMatrixUnsupportedCombination);
			} else {
			    throw new EvalException(tn, EvalException.errorUnsupportedCombination);
			}
		    }
		    break;

		// Both operands must be real integers. The shift uses Java long semantics, so only the low
		// six bits of the count are used: 1 << 3 gives 8, and 1 << 64 gives 1.
		case 76: // '<<'
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    eval(leftToken);
		    eval(leftToken.right());
		    if (!leftToken.isRealType() || !leftToken.isIntegerType()
			    || !leftToken.right().isRealType()
			    || !leftToken.right().isIntegerType())
			throw new EvalException(tn, EvalException.errorNotInteger);
		    long arg1 = leftToken.getLongVal();
		    tn.setRealAndLong(arg1 << leftToken.right().getLongVal());
		    break;
		// Arithmetic shift that keeps the sign: -8 >> 1 gives -4.
		case 77: // '>>'
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    eval(leftToken);
		    eval(leftToken.right());
		    if (!leftToken.isRealType() || !leftToken.isIntegerType()
			    || !leftToken.right().isRealType()
			    || !leftToken.right().isIntegerType())
			throw new EvalException(tn, EvalException.errorNotInteger);
		    arg1 = leftToken.getLongVal();
		    tn.setRealAndLong(arg1 >> leftToken.right().getLongVal());
		    break;
		case 78:
		    // Ranges are built by evalColonGenerator, which writes the generated array into tn.
		    evalColonGenerator(tn);
		    break;
		    
		// Compared through getDoubleVal on both sides. The result is stored as the integer 1 or 0.
		case 79://'>'
		{
		    if (checkArgNumDiscrepancy(2, leftToken))
				throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    Token token2nd = leftToken.right();
		    eval(leftToken);
		    eval(token2nd);
		    if (leftToken.getDoubleVal()>token2nd.getDoubleVal()) tn.setLong(1);
		    else tn.setLong(0);
		}
		break;
		// When both sides are integer type, the long values are compared exactly; otherwise the
		// comparison uses doubles.
		case 80://'>='
		{
		    if (checkArgNumDiscrepancy(2, leftToken))
				throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    Token token2nd = leftToken.right();
		    eval(leftToken);
		    eval(token2nd);
		    if (leftToken.isIntegerType() && token2nd.isIntegerType()) {
			    if (leftToken.getLongVal()>=token2nd.getLongVal()) tn.setLong(1);
			    else tn.setLong(0);
		    } else {
			    if (leftToken.getDoubleVal()>=token2nd.getDoubleVal()) tn.setLong(1);
			    else tn.setLong(0);
		    }
		}
		break;

		case 81://'<'
		{
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    Token token2nd = leftToken.right();
		    eval(leftToken);
		    eval(token2nd);
		    if (leftToken.getDoubleVal()<token2nd.getDoubleVal()) tn.setLong(1);
		    else tn.setLong(0);
		}
		break;
		case 82://'<='
		{
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    Token token2nd = leftToken.right();
		    eval(leftToken);
		    eval(token2nd);
		    if (leftToken.getDoubleVal()<=token2nd.getDoubleVal()) tn.setLong(1);
		    else tn.setLong(0);
		}
		break;
		default:
		    throw new EvalException(tn, EvalException.errorUnknownToken);
		}
	    } else {
		switch (nodetype) {
		// Integer pairs compare as longs. Any other pair compares doubles for exact equality, with
		// no tolerance.
		case 83: // '=='
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    Token token2nd = leftToken.right();
		    eval(leftToken);
		    eval(token2nd);
		    if (leftToken.isIntegerType() && token2nd.isIntegerType()) {
			if (leftToken.getLongVal()==token2nd.getLongVal())
			    tn.setLong(1);
			else
			    tn.setLong(0);
		    } else {
			if (leftToken.getDoubleVal()==token2nd.getDoubleVal())
			    tn.setLong(1);
			else
			    tn.setLong(0);
		    }
		    break;
		    
		case 84: // '!='
			    if (checkArgNumDiscrepancy(2, leftToken))
				throw new EvalException(leftToken, EvalException.errorUnknownToken);
			    token2nd = leftToken.right();
			    eval(leftToken);
			    eval(token2nd);
			    if (leftToken.isIntegerType() && token2nd.isIntegerType()) {
				    if (leftToken.getLongVal()!=token2nd.getLongVal())
					tn.setLong(1);
				    else
					tn.setLong(0);
			    } else {
				    if (leftToken.getDoubleVal()!=token2nd.getDoubleVal())
					tn.setLong(1);
				    else
					tn.setLong(0);
			    }
			    break;

		// Both operands must be real integers, for example 12 & 10 gives 8.
		case 85: // bitwise and
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    eval(leftToken);
		    eval(leftToken.right());
		    if (!leftToken.isRealType()
			|| !leftToken.isIntegerType() || !leftToken
			.right().isRealType()
			|| !leftToken.right().isIntegerType())
			throw new EvalException(tn, EvalException.errorNotInteger);
		    long arg1 = leftToken.getLongVal();
		    long arg2 = leftToken.right().getLongVal();
		    tn.setRealAndLong(arg1 & arg2);
		    break;
		    
		// Same integer checks as bitwise and; for example 12 ^ 10 gives 6.
		case 86: // bitwise xor
		    if (checkArgNumDiscrepancy(2, leftToken)) throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    eval(leftToken);
		    eval(leftToken.right());
		    if (!leftToken.isRealType() || !leftToken.isIntegerType() || !leftToken.right().isRealType() || !leftToken.right().isIntegerType()) throw new EvalException(tn, EvalException.errorNotInteger);
		    arg1 = leftToken.getLongVal();
		    arg2 = leftToken.right().getLongVal();
		    tn.setRealAndLong(arg1 ^ arg2);
		    break;
		    
		// Same integer checks; for example 12 | 10 gives 14.
		case 87: // bitwise or
		    if (checkArgNumDiscrepancy(2, leftToken)) throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    eval(leftToken);
		    eval(leftToken.right());
		    if (!leftToken.isRealType() || !leftToken.isIntegerType() || !leftToken.right().isRealType() || !leftToken.right().isIntegerType()) throw new EvalException(tn, EvalException.errorNotInteger);
		    arg1 = leftToken.getLongVal();
		    arg2 = leftToken.right().getLongVal();
		    tn.setRealAndLong(arg1 | arg2);
		    break;
		    
		// Both operands are always evaluated, with no short circuit. Both must be integer type, or
		// errorNotLogical is thrown.
		case 88: // logical and
		{
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(leftToken, EvalException.errorUnknownToken);
		    token2nd = leftToken.right();
		    eval(leftToken);
		    eval(token2nd);
		    if (leftToken.isIntegerType() && token2nd.isIntegerType()) {
			if (leftToken.isLogicalTrue() && token2nd.isLogicalTrue()) tn.setLong(1);
			else tn.setLong(0);
		    } else {
			throw new EvalException(tn, EvalException.errorNotLogical);
		    }
		}
		break;

		// Same rules as logical and: both sides are evaluated and both must be integer type.
		case 89: // logical or
		{
			if (checkArgNumDiscrepancy(2, leftToken))
			    throw new EvalException(leftToken, EvalException.errorUnknownToken);
			token2nd = leftToken.right();
			eval(leftToken);
			eval(token2nd);
			if (leftToken.isIntegerType() && token2nd.isIntegerType()) {
				if (leftToken.isLogicalTrue() || token2nd.isLogicalTrue()) tn.setLong(1);
				else tn.setLong(0);
			} else {
				throw new EvalException(tn, EvalException.errorNotLogical);
			}
		}
		break;

		// The left child is the target and its right sibling the value, and nothing else may
		// follow them. The value is evaluated and copied into tn along with its list links. tn is
		// then assigned to the target, so the expression itself takes the assigned value.
		case 90: // '='
		    if (leftToken == null
			    || leftToken.right() == null)
			throw new EvalException(tn, EvalException.errorNoArg);
		    if (checkArgNumDiscrepancy(2, leftToken))
			throw new EvalException(rightToken, EvalException.errorUnknownToken);

		    eval(leftToken.right());
		    tn.setNumberAndListShallow(leftToken.right());
		    assignVariableWithList(leftToken, tn, true);
		    break;

		// The left subtree is run as a whole by evalUsingTree. The node then takes the shared last
		// answer, not the returned node, so its value depends on that subtree updating the last
		// answer.
		case 93:
		    if (leftToken != null) {
			evalUsingTree(leftToken);
			tn.setNumber(_lastAnswer);
		    } else {
			throw new EvalException(tn, EvalException.errorCannotEvaluate);
		    }
		    break;
		// When the right child is not type 43, its value and list are copied into tn and into the
		// shared last answer. Type 43 already assigned from the last answer, so tn simply takes
		// that last answer. A right sibling after the evaluated node is only tolerated for
		// commands, type 90 and type 43.
		case 94:
		    /*
		     * Let right eval first.
		     */
		    if (rightToken != null) {
		    	eval(rightToken);
		    	int rt = rightToken.nodeType();
		    	
		    	if (rt != 43) {
		    		tn.setNumberWithListShallowCopy(rightToken);
		    		_lastAnswer.setNumberWithListShallowCopy(tn);
		    	} else {
		    		tn.setNumberWithListShallowCopy(_lastAnswer);
		    	}
		    	if (rightToken.right()!=null && rt<95 && rt!=90 && rt!=43)
		    		throw new EvalException(rightToken.right(), EvalException.errorCannotEvaluate);
		    }
		    break;

		default:
		    throw new EvalException(tn, EvalException.errorUnknownToken);
		}
	    }
	}
	// For commands with a left chain, tn was rebound above, so the last chained node is returned
	// rather than the command node.
	return tn;
    }

    /*
     * ===========================================================
     * Execute the function.
     * ===========================================================
     */

    private void functionEval(Token tn) throws EvalException {
	// Resolves the function first. A zero-argument function accepts no parentheses or empty ones.
	// Otherwise a parenthesis node is required, and every argument under it is evaluated left to
	// right before evalFunction runs. The function then reads the already evaluated argument nodes
	// from the tree under tn.
	Token argOpenPar;
	SAJFunction func;

	func = findFunctionObject(tn);
	argOpenPar = tn.left();

	if (func.numArgs() == 0) {
	    /* Empty parentheses are allowed */
	    if (argOpenPar != null && argOpenPar.left() != null)
		throw new EvalException(tn, EvalException.errorFuncArgs);
	} else {
	    if (argOpenPar == null)
		throw new EvalException(tn, EvalException.errorFuncArgs);

	    Token ptr = argOpenPar.left();

	    while (ptr != null) {
		/*
		 * Skip separators and code blocks; the function evaluates
		 * those itself.
		 */
		if (ptr.nodeType() != SAJOperator.Comma && ptr.nodeType() != SAJOperator.OpenCurlyResult) {
		    eval(ptr);		    
		}				
		ptr = ptr.right();
	    }
	}
	func.evalFunction(this, tn);
    }

    /**
     * The name is resolved relative to the current package, which the constructors leave null. An
     * unresolved name raises errorFunctionName.
     */
    private SAJFunction findFunctionObject(Token tn) throws EvalException {
	UserFunctionReference ufr = tn.getFuncName();
	SAJFunction func = ufr.getFunctionObj(_currentPackage);
	
	if (func == null) {
	    throw new EvalException(tn, EvalException.errorFunctionName);
	}
	return func;
    }

    /*
     * ************************************* Indexing for Array
     * *************************************
     */

    private void indexEvalAssignContext(Token varToken, MathValue varNum, MathValue source)
	    throws EvalException {
	// The index expression is the variable's left child. An IndexRange is taken from that node's
	// object slot, or built from varToken when the slot is empty. It then writes source into the
	// selected elements of varNum.
	Token ptr = varToken.left();

	Object ob = ptr.getObject();
	final IndexRange ranges;
	if (ob == null) {
	    ranges = new IndexRange(varToken);
	    ptr.setObject(ob);
	} else {
	    ranges = (IndexRange) ob;
	}
	ranges.assignVariableWithIndex(this, varToken, varNum, source);
    }
    
    /**
     * Same lookup of an IndexRange as the assignment path. Here it reads the selected elements of
     * varNum into varToken.
     */
    private void indexEvalWithRange(Token varToken, MathValue varNum)
	    throws EvalException {
	Token ptr = varToken.left();

	Object ob = ptr.getObject();
	final IndexRange ranges;
	if (ob == null) {
	    ranges = new IndexRange(varToken);
	    ptr.setObject(ob);
	} else {
	    ranges = (IndexRange) ob;
	}
	ranges.evalVariableWithIndex(this, varToken, varNum);
    }

    /*
     * ***********************************************************************************
     * Evaluates the sizes given in brackets for a dimension declaration
     * (at most three, each between 0 and 4000).
     * ***********************************************************************************
     */
    private int[] indexEvalDimContext(Token tn) throws EvalException {
	// Every bracket node in the chain must be an ArrayIndex with contents. Each non-comma entry
	// must be evaluable and integer after evaluation, and sizes are collected across all brackets
	// in order. The result has four slots with unused ones left 0: sizes 2 and 3 give {2,3,0,0},
	// whether written in one bracket or two. Slot 3 is never filled here.
	ArrayList<Token> list = new ArrayList<Token>();
	Token ptr;
	Token ptr2;
	Token token;

	for (ptr = tn; ptr != null; ptr = ptr.right()) {
	    if (ptr.nodeType() != SAJOperator.ArrayIndex || ptr.left() == null)
		throw new EvalException(tn, EvalException.errorArrayIndex);

	    for (ptr2 = ptr.left(); ptr2 != null;) {
		if (ptr2.nodeType() == SAJOperator.Comma) {
		    ptr2 = ptr2.right();
		    continue;
		}
		if (!ptr2.isEvaluable())
		    throw new EvalException(tn, EvalException.errorInSyntax);
		eval(ptr2);
		if (!ptr2.isEvaluable() || !ptr2.isIntegerType()) throw new EvalException(tn, EvalException.errorArrayIndex);
		list.add(ptr2);
		ptr2 = ptr2.right();
	    }
	}
	if (list.size() > 3) {
	    throw new EvalException(tn, EvalException.errorArrayIndex);
	}
	
	int[] exes = new int[4];

	for (int i = 0; i < list.size(); i++) {
	    token = list.get(i);
	    long val = token.getLongVal();
	    if (val<0 || val>4000) throw new EvalException(tn, EvalException.errorArrayIndex);
	    exes[i] = (int)val;
	}

	return exes;
    }

    /**
     * Two forms are accepted. For start:end, the left child is start and its right sibling is end.
     * For start:step:end, the left child is itself a colon node holding start and step, and its
     * right sibling is end. The step must be real and nonzero and defaults to 1. Examples: 1:3
     * gives 1,2,3; 1:0.5:2 gives 1,1.5,2; 5:-2:1 gives 5,3,1.
     */
    public void evalColonGenerator(Token tn) throws EvalException {
	final Token leftToken;
	final Token startOfRange;
	Token incrementOfRange;
	final Token endOfRange;
	
	leftToken = tn.left();
	if (checkArgNumDiscrepancy(2, leftToken)) throw new EvalException(leftToken, EvalException.errorUnknownToken);
	incrementOfRange = null;
	// A colon node nested on the left marks the three-part form.
	if (leftToken.nodeType()==SAJOperator.Colon_Operator) {
	    startOfRange = leftToken.left();
	    if (startOfRange==null) throw new EvalException(tn, EvalException.errorInSyntax);
    	    eval(startOfRange);
	    // The start node must have exactly one right sibling, which is the step.
	    if (checkArgNumDiscrepancy(2, leftToken.left())) throw new EvalException(leftToken, EvalException.errorUnknownToken);
	    incrementOfRange = startOfRange.right();
	    // A step that is itself a colon node means more than three parts, such as a:b:c:d, and is
	    // rejected.
	    if (incrementOfRange.nodeType()==SAJOperator.Colon_Operator) throw new EvalException(EvalException.errorInSyntax);
	    eval(incrementOfRange);
	    if (!incrementOfRange.isRealType() || incrementOfRange.isZero()) throw new EvalException(tn, EvalException.errorInSyntax);
	    endOfRange = leftToken.right();
	    if (incrementOfRange.nodeType()==SAJOperator.Colon_Operator) throw new EvalException(EvalException.errorInSyntax);
	    eval(endOfRange);
	    if (!startOfRange.isRealType() || !endOfRange.isRealType()) throw new EvalException(tn, EvalException.errorUnsupportedCombination);
	} else {
	    startOfRange = leftToken;
	    eval(startOfRange);
	    endOfRange = leftToken.right();
	    eval(endOfRange);
	    if (!startOfRange.isRealType() || !endOfRange.isRealType()) throw new EvalException(tn, EvalException.errorUnsupportedCombination);
	}
	
	// Zero steps were rejected above, so a non-positive step here is negative and the range counts
	// downward.
	boolean positiveIncrement = false;
	MathValue inc = new MathValue();
	
	if (incrementOfRange!=null) {
	    inc.setNumber(incrementOfRange);
	    if (inc.isPositive()) {
		positiveIncrement = true;
	    }
	} else {
	    inc.setRealAndLong(1);
	    positiveIncrement = true;
	}

	// The end must lie strictly beyond the start in the step's direction: 5:5 and 5:1 both fail
	// with the default step of 1.
	double e = endOfRange.getDoubleVal();
	double s = startOfRange.getDoubleVal();
	if (positiveIncrement) {
	    if (e <= s) throw new EvalException(tn, EvalException.errorCannotEvaluate);
	} else {
	    if (e >= s) throw new EvalException(tn, EvalException.errorCannotEvaluate);
	}
	// The counter starts at start and adds the step until it passes the end, comparing as doubles.
	// Each visited value is copied into the list.
	MathValue counter = new MathValue();
	counter.setNumber(startOfRange);
	ArrayList<MathValue> list = new ArrayList<MathValue>();
	try {
	    if (positiveIncrement) {
		while (counter.getDoubleVal()<=e) {
		    MathValue element = new MathValue();
		    element.setNumber(counter);
		    list.add(element);
		    counter.add(inc);
		}
	    } else {
		while (counter.getDoubleVal()>=e) {
		    MathValue element = new MathValue();
		    element.setNumber(counter);
		    list.add(element);
		    counter.add(inc);
		}			
	    }
	} catch (MathException e1) {
	    throw new EvalException(tn, EvalException.errorCannotEvaluate);	
	}
	// The list becomes the counter's array value, which is then swapped into tn.
	counter.setAsArrayType(list);
	tn.swapNumber(counter);
    }
    
    /**
     * For a bracketed target, the children must all be variables or commas, and variables are
     * counted first. The source's value list must be at least as long as the variable count; extra
     * values are ignored, so two variables given three values take the first two. A plain target
     * is assigned directly.
     */
    private void assignVariableWithList(Token varToken, MathValue source, boolean allocFlag) throws EvalException {
	if (varToken.nodeType()==SAJOperator.OpenBoxBracketResult) {
	    Token ptr = varToken.left();
	    int varCount = 0;
	    while (ptr!=null) {
		if (SAJOperator.isVariableType(ptr.nodeType())) {
		    varCount += 1;
		    ptr = ptr.right();
		} else {
		    if (ptr.nodeType()!=SAJOperator.Comma) {
			throw new EvalException(EvalException.errorIllegalVariableName);
		    } else {
			ptr = ptr.right();
		    }
		}
	    }
	    // check variable list
	    
	    MathValue nextInList;
	    // The count is checked before any assignment, so a source list that is too short fails
	    // without changing any variable.
	    int numCount = source.countOfNumberInList();
	    if (varCount > numCount) throw new EvalException(varToken, EvalException.errorValueListIncomplete);
	    ptr = varToken.left();
	    nextInList = source;
	    while (ptr!=null) {
		if (SAJOperator.isVariableType(ptr.nodeType())) {
		    // A variable inside the bracket list may not carry an index.
		    if (ptr.left()!=null) {
			throw new EvalException(EvalException.errorInSyntax);
		    }
		    assignVariable(ptr, nextInList, allocFlag);
		    ptr = ptr.right();
		    // Steps along the source's list links in step with the variables.
		    nextInList = nextInList.getNextListObj();
		} else {
		    if (ptr.nodeType()!=SAJOperator.Comma) {
			throw new EvalException(EvalException.errorIllegalVariableName);
		    } else {
			ptr = ptr.right();
		    }
		}
	    }
	} else {
	    assignVariable(varToken, source, allocFlag);	    
	}
    }
    
    private void assignVariable(Token varToken, MathValue source, boolean allocFlag) throws EvalException {
	// Looks up the variable's value while ignoring any index on the token.
	MathValue varValue1 = getVariableTable().lookupIgnoringArrayIndex(varToken, true);

	// An indexed target takes only a non-array source, written through IndexRange. An unindexed
	// target has the whole value copied into it.
	if (varToken.isArrayIndexPresent()) {
	    if (source.isArrayType()) throw new EvalException(EvalException.errorUnsupportedCombination);
	    indexEvalAssignContext(varToken, varValue1, source);
	} else 
	    varValue1.setNumber(source);
    }
    
    /**
     * Returns the largest item count seen at each nesting level, in an array of four slots. A
     * bracket holding two brackets of three items each gives {2,3,0,0}.
     */
    public int[] evalOpenBoxBracketResult(Token topBracket) throws EvalException {
	int index[] = new int[4];
	for (int i = 0; i<=3; ++i) index[i] = 0;
	int  level = 0;
	evalOpenBoxRecursively(topBracket, level, index);
	return index;
    }

    /**
     * The depth check allows levels 0 to 2, so at most three nesting levels. Type 2 nodes are
     * skipped without counting. Type 56 nodes recurse one level deeper, and any other node is
     * evaluated and counted.
     */
    public void evalOpenBoxRecursively(Token topBracket, int level, int index[]) throws EvalException {
	if (level >= (index.length-1)) {
	    // nested too deeply
	    throw new EvalException(topBracket, EvalException.errorArrayIndex);
	}
	Token p = topBracket.left();
	int c = 0;
	while (p!=null) {
	    int type = p.nodeType();
	    if (type==2) {
		p = p.right();
		continue;
	    }
	    if (type==56) {
		c++;
		evalOpenBoxRecursively(p, level+1, index);
	    } else {
		c++;
		eval(p);
	    }
	    p = p.right();
	}
	// Each bracket node's value becomes its own direct item count. The level's slot keeps the
	// maximum, so uneven rows of 2 and 3 items record 3.
	topBracket.setRealAndLong(c);
	if (index[level]<c) index[level] = c;
    }
    
    public VarTable getVariableTable() {
	return _variableTable;
    }

    public void clearVarTable() {
	// Clears only the table's contents. The links, package and control stack stay as they are.
	_variableTable.clear();
    }

    public void clear() {
	// Also drops the parent link, so this instance becomes a root and getIOManager returns its own
	// _systemIO, which clear leaves in place.
	_variableTable.clear();
	_controlStack = null;
	_previousEnviron = null;
	_currentPackage = null;
    }

    public void setBackingVariableTable(VarTable tb) {
	// Changes the table's back table without touching _previousEnviron, unlike setPreviousEnvLink,
	// which sets both.
	_variableTable.setBackTable(tb);
    }

    public Stack<ControllerBase> getControlStack() {
	// Created on first use, which also covers the null left after deserialization.
	if (_controlStack==null) _controlStack = new Stack<ControllerBase>();
	return _controlStack;
    }

    /**
     * Returns true if startnode and its right siblings don't number prime.
     */

    public boolean checkArgNumDiscrepancy(int prime, Token startnode) {
	// Counts startnode and its right siblings, where null counts as zero. Operand a with sibling b
	// and prime 2 gives a count of 2, so the method returns false.
	int i = 0;

	while (startnode != null) {
	    i++;
	    startnode = startnode.right();
	}
	return (i != prime);
    }

    /*
     * ==============================================================
     * All commands are executed here.
     * ===============================================================
     */

    public void doCommand(Token commandToken) throws EvalException {
	// Each command writes its result into the command token, and eval then copies that value into
	// the shared last answer. Any other command type is rejected.
	switch (commandToken.nodeType()) {	
	case SAJOperator.Word_Dimension:
	    dimension(commandToken);
	    break;
	case SAJOperator.Word_Print:
	    print(commandToken);
	    break;
	case SAJOperator.Word_Println:
	    println(commandToken);
	    break;

	case SAJOperator.Word_Function:
	    functionDef(commandToken);
	    break;

	default:
	    throw new EvalException(commandToken, EvalException.errorUnknownToken);
	}
    }

    /**
     * Expects, to the right of the command, a Function node, then an optional Word_Desc followed
     * by a StringToken, then a non-empty OpenCurlyResult block. The body is cut from the block
     * node's string using its start position and length. It is registered through the
     * ProgPackageManager singleton under the current package. The command's value becomes 1.
     */
    private void functionDef(Token commandToken) throws EvalException {
	Token arg;
	Token descToken = null;
	final Token funcToken;
	Token codeToken;

	if (commandToken==null) return;
    
	arg = commandToken.right();
	if (arg==null || arg.nodeType()!=SAJOperator.Function) {
	    throw new EvalException(arg, EvalException.errorInSyntax);
	}
	funcToken = arg;
	arg = arg.right();
	if (arg==null) {
	    throw new EvalException(arg, EvalException.errorInSyntax);	    
	}
	// arg points to the description marker or to the code block.
	if (arg.nodeType()==SAJOperator.Word_Desc) {
	    descToken = arg.right();
	    if (descToken==null || descToken.nodeType()!=SAJOperator.StringToken) {
		throw new EvalException(arg, EvalException.errorInSyntax);
	    }
	    arg = descToken.right();
	    if (arg==null || arg.nodeType()!=SAJOperator.OpenCurlyResult) {
		throw new EvalException(descToken, EvalException.errorInSyntax);
	    }
	    codeToken = arg;
	} else {
	    if (arg.nodeType()==SAJOperator.OpenCurlyResult) {
		codeToken = arg;
	    } else {
		throw new EvalException(arg, EvalException.errorInSyntax);
	    }
	}
	if (codeToken.left()==null) {
	    throw new EvalException(codeToken.right(), EvalException.errorInSyntax);
	}
	int st = codeToken.startPosition();
	int le = codeToken.length();
	String body = codeToken.getVarName();
	if (body==null) {
	    throw new EvalException(codeToken.right(), EvalException.errorInSyntax);
	}
	// Takes the block's text from the node's string, starting at startPosition and running for
	// length characters.
	body = body.substring(st, st+le);
	ProgPackageManager manager = ProgPackageManager.getInstance();
	manager.functionDefine(funcToken, descToken, body, _currentPackage);
	commandToken.setRealAndLong(1);
    }
  
    /**
     * Works through the declaration list to the right of the command. The command takes the value
     * of the last declaration processed.
     */
    private void dimension(Token commandToken) throws EvalException {
	if (commandToken!=null) {
	    Token arg = commandToken.right();
	    arg = dimensionRecursive(arg);
	    commandToken.setNumber(arg);
	}
    }

    /**
     * Walks the sibling chain, skipping type 2 nodes. Type 66 nodes recurse into their children.
     * Type 90, which eval treats as '=', declares and initialises a variable, and any other node
     * must be a variable to allocate. Returns the last node handled, or the value returned from a
     * recursion.
     */
    private Token dimensionRecursive(Token arg) throws EvalException {
	Token returnval = arg;
	if (arg==null) {
	    returnval = null;
	} 
	else {
	    while (arg != null) {
		final int type = arg.nodeType();
		
		if (type==2) {
		    arg = arg.right();
		    continue;
		}
		returnval = arg;
		if (type==66) {
		    returnval = dimensionRecursive(arg.left());
		} else if (type == 90) {
		    // The '=' node must have exactly two children: a target and a value.
		    if (arg.left() == null || arg.left().right()==null || arg.left().right().right()!=null) {
			throw new EvalException(arg, EvalException.errorIllegalVariableName);
		    }
		    
		    final Token rightArg = arg.left().right();
		    final int rightType = rightArg.nodeType();
		    final Token leftArg = arg.left();
		    final int leftType = leftArg.nodeType();
		    // The value is evaluated and also stored on the '=' node. That node becomes the result
		    // for the command's value.
		    eval(rightArg);
		    arg.setNumber(rightArg);
		    returnval = arg;
		    if (SAJOperator.isVariableType(leftType)) {						
			assignVariableInDimContext(leftArg, arg);
		    } else  {
			throw new EvalException(arg, EvalException.errorIllegalVariableName);
		    }
		} else {
		    if (SAJOperator.isVariableType(type)) {
			allocVariableInDimContext(arg);
		    } else {
			throw new EvalException(arg, EvalException.errorIllegalVariableName);
		    }
		}
		arg = arg.right();
	    }
	}
	return returnval;
    }
    
    /**
     * Applies the same one-letter name rule as variable reads. Storage is allocated first, for
     * example sized from an index, and then the source is copied in with
     * setNumberWithoutArrayRealloc so that allocation is kept.
     */
    private void assignVariableInDimContext(Token varToken, MathValue source) throws EvalException {
	String varname = varToken.getVarName();
	if (varname==null || varname.length()!=1) throw new EvalException(varToken, EvalException.errorVariableNotAllowedInLite);
	char chl = varname.charAt(0);
	if (chl > 'c' && chl != 'k')
	    throw new EvalException(varToken, EvalException.errorVariableNotAllowedInLite);

	MathValue num = allocVariableInDimContext(varToken);

	num.setNumberWithoutArrayRealloc(source);		
    }

    /**
     * An indexed declaration sizes the variable from its brackets through indexEvalDimContext. An
     * unindexed declaration resets an existing array to the scalar 0 and leaves other values
     * unchanged. MathException codes are kept in the EvalException.
     */
    private MathValue allocVariableInDimContext(Token varToken) throws EvalException {
	MathValue num = getVariableTable().lookupIgnoringArrayIndex(varToken, true);
	
	try {
	    if (varToken.isArrayIndexPresent()) {		
		int[] sizes = indexEvalDimContext(varToken.left());
		num.setUpAsArrayType(sizes);
	    } else {
		if (num.isArrayType()) {
		    // zero it.
		    num.setRealAndLong(0);
		}
	    }
	    return num;
	} catch (MathException e) {
	    int err = e.errorCode();
	    throw new EvalException(varToken, err);
	}
    }

    /*
     * ===========================================================Actual IO Commands
     * ===========================================================
     */

    /*
     * Prints each argument; the values of a list are printed one per line.
     * The command takes the value of the last argument.
     */
    private void print(Token tn) throws EvalException {
	// At least one argument is required, and commas are skipped. Each argument is evaluated, then
	// its value and every linked list value are printed, with a newline between values but none
	// after the last. Arrays go to printArray and string arguments are printed quoted. The command
	// keeps a shallow copy of the last argument, including its list.
	Token arg;
	final IOManager systemIOManager = getIOManager();
	Token returnval;

	arg = tn.right();
	if (arg == null) {
	    throw new EvalException(tn, EvalException.errorInSyntax);
	}
	returnval = arg;
	while (arg != null) {
	    MathValue ptr;
	    
	    if (arg.nodeType() == SAJOperator.Comma) {
		arg = arg.right();
		continue;
	    }
	    eval(arg);
	    returnval = arg;
	    ptr = arg;
	    while (ptr!=null) {
		if (ptr.isArrayType()) printArray(ptr);
		else if (arg.isStringType()) {
		    systemIOManager.printQuatedText(ptr.toString());
		} else {
		    systemIOManager.printText(ptr.toString());
		}
		ptr = ptr._nextListObj;
		if (ptr!=null) {
		    systemIOManager.printNewLine();
		}
	    }
	    arg = arg.right();
	}
	tn.setNumberWithListShallowCopy(returnval);
    }

    private void println(Token tn) throws EvalException {
	// The single newline follows everything print wrote, including any array output.
	print(tn);
	getIOManager().printNewLine();
    }

    /**
     * @param tn
     * @throws EvalException
     */
    private void printArray(MathValue tn) throws EvalException {
	// Layout is chosen by the dimension in slot 3. One-dimensional arrays print on one line.
	// Two-dimensional arrays print row-major, one row per line. Otherwise three nested loops print
	// each row on its own line, with an extra newline after each plane. With sizes [2,3,4],
	// element (1,2,3) is read at 3*4*1 + 4*2 + 3 = 23, the last of 24 values.
	MathValue[] arrays;
	int dimension;
	int[] sizeIndex;
	
	sizeIndex = tn.getArrayIndexes();
	dimension =	sizeIndex[3];
	arrays = tn._arrayObj;
	IOManager systemIOManager = getIOManager();

	if (dimension==1) {
	    for (int i = 0; i < sizeIndex[0]; i++) {
		systemIOManager.printText(arrays[i].toString());
	    }
	    systemIOManager.printNewLine();
	}
	else if (dimension==2) {
	    for (int i = 0; i < sizeIndex[0]; i++) {
		for (int j = 0; j < sizeIndex[1]; j++) {
		    systemIOManager.printText(arrays[sizeIndex[1]*i+j].toString());
		}
		systemIOManager.printNewLine();
	    }
	}
	else {
	    for (int i = 0; i < sizeIndex[0]; i++) {
		for (int j = 0; j < sizeIndex[1]; j++) {
		    for (int k = 0; k < sizeIndex[2]; k++) {
			systemIOManager.printText(arrays[sizeIndex[1]*sizeIndex[2]*i+sizeIndex[2]*j+k].toString());
		    }
		    systemIOManager.printNewLine();
		}
		systemIOManager.printNewLine();
	    }
	}
    }

    /*
     * =================================================================
     * Serialization: the transient variable table is written explicitly.
     * =================================================================
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
	final boolean delayEvalCurly = true;
	// Writes the non-transient instance fields, including the parent link and package, so the
	// whole parent chain is serialized along with this environment. The static last answer is not
	// written, as Java never serializes static fields.
	oos.defaultWriteObject();
	oos.writeObject(_variableTable);
	oos.writeBoolean(delayEvalCurly);
    }

    /**
     * Restores the variable table after the default fields. The control stack stays null until
     * getControlStack recreates it.
     */
    private void readObject(ObjectInputStream ois) throws IOException,
	    ClassNotFoundException {
	ois.defaultReadObject();
	_variableTable = (VarTable) ois.readObject();
    }
}
