/*
 * Compiles a source string, or a start/end range of it, into a tree of Token nodes in two phases.
 * tokenize scans characters left to right and appends one Token per lexeme to a chain whose head
 * is a new top-expression node, tracking the tail in _endNode. parse then runs a fixed sequence of
 * passes that rewrite the chain's links in place: bracket pairs fold their contents onto left
 * links, and function and array nodes adopt the bracket results that follow them. Postfix, unary,
 * binary and colon operators are then lifted into operator nodes level by level. _topNode caches
 * the result, so the compile variants that check it skip work while a tree is held, and
 * getRootNode compiles lazily from the stored range. Errors surface as EvalException, or the
 * private compile catches them and keeps the code in errorCode.
 */
package com.belsator.mccal.ep;

import android.util.Log;

import com.belsator.mccal.en.UserFunctionReference;

import java.util.ArrayList;

/**
 * Turns a source range into a token chain and then into a tree of Token nodes. Right links chain
 * siblings, left links hold sub-expressions, and each node's parent link points to the node that
 * links to it.
 */
@SuppressWarnings("Duplicates")
public class SAJExpression {
    public static final boolean DEBUG_MULTILINE_PROGRAM = true;
    public static final boolean DEBUG_OPERATOR_CODE = false;
    /**
     * Level numbers for the level argument of parseParenthesis; parse passes the matching literals
     * 3, 2 and 1 directly.
     */
    public static final int LEVEL_PARSE_BOXBRACKET = 3;
    public static final int LEVEL_PARSE_CURLY = 2;
    public static final int LEVEL_PARSE_PARENTHESIS = 1;
    /**
     * Log tag used by breakUp.
     */
    public static final String TAG = "SAJExpression";
    /**
     * Whole source text; every token position is an absolute offset into it, not an offset into
     * the compiled range.
     */
    protected String _sourceString;
    /**
     * Root of the compiled tree, or null when nothing is compiled; while it is non-null, compile
     * and compileWithExceptionThrowing return without rebuilding.
     */
    protected Token _topNode;
    /**
     * Set only by the private compile: 0 on success, otherwise the code carried by the caught
     * EvalException.
     */
    protected int errorCode;
    /**
     * Range kept so getRootNode can recompile lazily with the same bounds.
     */
    private int _startPointOfCompile;
    private int _endPointOfCompile;
    /**
     * Tail of the token chain while tokenize runs; appendTokenList links after it, and tokenize
     * sets it back to null when scanning ends.
     */
    private Token _endNode;

    /**
     * Only stores the bounds and does not compile, so they take effect on the next lazy compile in
     * getRootNode once no tree is held.
     */
    public void setRange(int st, int en) {
        _startPointOfCompile = st;
        _endPointOfCompile = en;
    }

    /**
     * Keeps the link rule of the chain: tn becomes the right sibling of the current tail and its
     * parent is that tail. Requires _endNode to be set, which tokenize does before appending
     * anything.
     */
    private void appendTokenList(Token tn) {
        // テーブルにトークンを追加する関数
        _endNode.setRightLink(tn);
        tn.setParentLink(_endNode);
        _endNode = tn;    // 最後のノードの記憶
    }

    /**
     * Replaces the source, releases any old tree and compiles the whole string; syntax errors are
     * not thrown but stored in errorCode, with _topNode left null.
     */
    public void compile(String source) {
        _sourceString = source;
        clearTree();
        compile(0, source.length());
    }

    /**
     * Clearing first matters, because compileWithExceptionThrowing skips all work while _topNode
     * is non-null and would otherwise keep the tree of the old source.
     */
    public void compileWithException(String source, int startp, int endp) throws EvalException {
        _sourceString = source;
        clearTree();
        compileWithExceptionThrowing(startp, endp);
    }

    // Compile and exception throwing if syntax error occurs
    public void compileWithExceptionThrowing() throws EvalException {
        // Compiles the full length of the stored source.
        compileWithExceptionThrowing(0, _sourceString.length());
    }

    // Compile and exception throwing if syntax error occurs
    public void compileWithExceptionThrowing(int startp, int endp) throws EvalException {
        // A null source clears the tree and reports an empty expression.
        if (_sourceString == null) {    // no source code given
            clearTree();
            throw new EvalException(EvalException.errorEmptyExpression);
        }
        if (_topNode == null) {    // needs compile only if not compiled yet.
            _startPointOfCompile = startp;
            _endPointOfCompile = endp;
            // tokenize also stores the chain head in _topNode; parse then reshapes that chain in
            // place and returns the same head.
            _topNode = tokenize(startp, endp); // make token list
            _topNode = parse(_topNode);  // make parse tree
        }
    }

    public void compileProgramWithExceptionThrowing() throws EvalException {
        // Program variant over the whole stored source.
        compileProgramWithExceptionThrowing(0, _sourceString.length());
    }

    // Compile and exception throwing if syntax error occurs
    public void compileProgramWithExceptionThrowing(int startp, int endp) throws EvalException {
        if (_sourceString == null) {    // no source code given
            clearTree();
            throw new EvalException(EvalException.errorEmptyExpression);
        }
        // Unlike compileWithExceptionThrowing, this always rebuilds, even when _topNode is already
        // set.
        _startPointOfCompile = startp;
        _endPointOfCompile = endp;
        _topNode = tokenize(startp, endp); // make token list
        // When the first token after the head is a control token, parseControlNode replaces the
        // top-expression head with it, so parse works on a chain rooted at that control token.
        _topNode = parseControlNode(_topNode);
        _topNode = parse(_topNode);  // make parse tree
    }

    /**
     * Non-throwing compile used by the constructors and getRootNode: a held tree returns at once;
     * otherwise errorCode is reset, and on failure _topNode ends null with the error code kept.
     */
    private void compile(int startp, int endp) {  // Compile and keep error code only if syntax error occurs
        if (_topNode != null) {
            return;
        }
        errorCode = 0;
        try {
            _startPointOfCompile = startp;
            _endPointOfCompile = endp;
            _topNode = tokenize(startp, endp); // make token list
            _topNode = parse(_topNode);  // make parse tree
        } catch (EvalException e) {
            errorCode = e.errorCode();
            // tokenize assigns _topNode before parse runs, so a partial chain or tree can exist
            // here and is released rather than left behind.
            if (_topNode != null) {
                Token.releaseTreeRootWithDebug(_topNode);  // if syntax error occurs, release current tree
                _topNode = null;
            }
        }
    }

    /**
     * Compiles at once over the whole source; a null root or a non-zero errorCode signals failure.
     */
    public SAJExpression(String source) {
        _sourceString = source;
        _topNode = null;
        errorCode = 0;
        compile(0, source.length());
    }

    /**
     * Compiles at once over the given range only; token positions are still offsets into the full
     * source.
     */
    public SAJExpression(String source, int startp, int endp) {
        _sourceString = source;
        _topNode = null;
        errorCode = 0;
        compile(startp, endp);
    }

    /**
     * With compileFlag false nothing is built now; getRootNode later compiles over the range held
     * in _startPointOfCompile and _endPointOfCompile, which setRange sets.
     */
    public SAJExpression(String source, boolean compileFlag) {
        _sourceString = source;
        _topNode = null;
        errorCode = 0;
        _endNode = null;
        if (compileFlag) {
            compile(0, source.length());
        }
    }

    /**
     * Empty instance with no source; setSourceString or compileWithException must supply one
     * before compiling.
     */
    public SAJExpression() {
        _sourceString = null;
        _topNode = null;
        errorCode = 0;
        _endNode = null;
    }

    /**
     * Releases the tree and forgets the source, so getRootNode then returns null without
     * compiling.
     */
    public void clear() {
        clearTree();
        _sourceString = null;
        _endNode = null;
    }

    /**
     * Releases the tree through Token.releaseTree but keeps the source, so the next getRootNode
     * compiles again.
     */
    public void clearTree() {
        Token.releaseTree(_topNode);
        _topNode = null;
        _endNode = null;
    }


    public Token getRootNode() {
        // Lazy compile over the stored range; on a syntax error the result is null and errorCode
        // holds the reason.
        if (_topNode == null && _sourceString != null) {  //自己がsourceStringの場合
            compile(_startPointOfCompile, _endPointOfCompile);
        }
        return _topNode;
    }

    public String sourceString() {
        return _sourceString;
    }

    /**
     * Does not touch a held tree, so a tree built from the old source still short-circuits compile
     * until clearTree runs.
     */
    public void setSourceString(String str) {
        _sourceString = str;
    }

    /**
     * Forgets the tree without releasing it, leaving the nodes to whoever took them from
     * getRootNode; clearTree afterwards no longer reaches them.
     */
    public void surrenderTopNode() {
        _topNode = null;
        _endNode = null;
    }

    //テーブルを作成する関数
    public Token tokenize(int start, int endp) throws EvalException {
        int i = start;
        char c;
        int st;
        int en;
        int _len = _sourceString.length();

        // Clamping the scan end keeps an endp beyond the text from reading past it; the head still
        // records the endp as given.
        if (endp < _len) {
            _len = endp;
        }

        Token topNode = Token.newInstance();
        topNode.setAsTopExpression(_sourceString, start, endp);
        // _topNode is set before scanning so the private compile can release a partly built chain
        // when a token fails.
        _topNode = topNode;
        _endNode = topNode; // keep end node of current table
        while (i < _len) {
            c = _sourceString.charAt(i);
            if (SAJOperator.isWhite(c)) {
                i++;
                continue;
            }

            if (SAJOperator.isDelimiter(c)) {
                st = i;
                if (SAJOperator.isEscapeForFunction(c)) {
                    i = makeTokenFunction(i, endp);
                    continue;
                }
                // '@' is tested inside the delimiter branch, so it starts a global name only if
                // isDelimiter accepts it.
                if (c == '@') {
                    i = makeTokenGlobalVar(st, endp);
                    continue;
                }
                if (c == '"') {
                    // makeTokenString returns the index of the closing quote, so i++ steps past
                    // it: for "ab" at 0 it returns 3 and scanning resumes at 4.
                    i = makeTokenString(st, endp);
                    i++;
                    continue;
                }
                if (SAJOperator.canBeMultiByteOperator(c)) {
                    int code;
                    // A negative code means the two characters form no known operator, and the
                    // character falls through to the single-character path.
                    code = SAJOperator.multiByteOperator(_sourceString, i);
                    if (code >= 0) {
                        i = makeTokenMultiCharacterOperators(st, code);
                        continue;
                    }
                }
                // A delimiter '.' skips operator handling and is read below as the start of a
                // number such as .5.
                if (c != '.') {
                    i = makeTokenSingleCharacterOperators(st, c);
                    continue;
                }
            }

            st = i;
            if (Character.isDigit(c)) {
                i = findEndOfDigitsAndMakeToken(st, endp);
                continue;
            }
            if (c == '.') {
                i = findEndOfDigitsAndMakeToken(st, endp);
                continue;
            }

            // The word runs up to the next delimiter; scanning resumes at that delimiter-based
            // end, not at the end value makeTokenUpperCase returns.
            if (Character.isUpperCase(c)) {	//関数か予約語
                en = findEndOfCapitalizedWord(i, endp);
                makeTokenUpperCase(st, en);
                i = en;
                continue;
            }
            // Each lowercase letter is a token of its own, so xy yields two tokens; 'i' becomes
            // type 53 with no var name, any other letter type 49 carrying that letter as its var
            // name.
            if (Character.isLowerCase(c)) {
                en = st + 1;
                if (c == 'i') {
                    saveAsToken(st, st + 1, 53);
                } else {
                    Token tk = saveAsToken(st, st + 1, 49);
                    tk.setVarName(_sourceString.substring(st, en));
                }
                i = en;
                continue;
            }
            // '■' becomes a one-character token of type 54.
            if (c == '■') {
                en = st + 1;
                saveAsToken(st, st + 1, 54);
                i = en;
                continue;
            }

            throw new EvalException(EvalException.errorUnknownToken);
        }

        // _endNode is only meaningful while this scan runs.
        _endNode = null;
        return topNode;
    }

    /**
     * Splits one compiled expression at NewLine nodes into a list of expressions sharing one
     * source string. A first pass collapses each run of consecutive NewLine nodes into one; a
     * second pass turns each remaining NewLine node into the head of a new SAJExpression, cutting
     * the chain in front of it. The first list entry is exp itself, whose chain now ends before
     * the first break.
     */
    static private ArrayList<SAJExpression> breakUp(SAJExpression exp) {
        ArrayList<SAJExpression> list = new ArrayList<>();
        list.add(exp);
        Token topNode = exp.getRootNode();
        Token ptr = topNode;
        while (ptr != null) {
            if (!(ptr.nodeType() == SAJOperator.NewLine)) {
                ptr = ptr.right();
                continue;
            }
            Token r = ptr.right();
            // Removing r relinks ptr to r's right neighbour, so the loop re-checks ptr without
            // advancing and removes any number of repeated NewLine nodes.
            if (r != null && r.nodeType() == SAJOperator.NewLine) {
                exp.removeNodeFromLinearList(r);
                continue;
            }
            ptr = ptr.right();
        }

        ptr = topNode;
        SAJExpression next = exp;
        while (ptr != null) {
            if (ptr.nodeType() == SAJOperator.NewLine) {
                // The new expression shares the source but has no range stored; its _topNode is
                // assigned directly below.
                String s = next.sourceString();
                next = new SAJExpression();
                next.setSourceString(s);
                // The NewLine node itself is reused as the new head, retyped to 94.
                ptr.setNodeType(94);
                int d = topNode.startPosition() - ptr.startPosition();
                int l = topNode.length();
                topNode.setLengthOfToken(d);
                // The new head starts one character after the newline it replaces.
                ptr.setStartPos(ptr.startPosition() + 1);
                ptr.setLengthOfToken(l - d - 1);
                // Logs the start and text of the segment held by the previous head under TAG.
                Log.i(TAG, "s: " + topNode.startPosition() + " " + next.sourceString().substring(topNode.startPosition(), topNode.startPosition() + topNode.length()));
                next._topNode = ptr;
                list.add(next);
                // Cutting the link from the preceding node ends the previous expression's chain
                // there.
                if (ptr.parent() != null) {
                    ptr.parent().setRightLink(null);
                }
                // Later breaks adjust positions relative to this new head.
                topNode = ptr;
            }
            ptr = ptr.right();
        }
        return list;
    }

    /**
     * Walks the chain counting nesting by node type, throwing errorInSyntax if a count drops below
     * zero.
     */
    private void removeNewLineNodeInCodeBlocks() throws EvalException {
        Token ptr = _topNode;
        int insideOfCodeBlock = 0;
        int insideOfArrayBrackets = 0;

        while (ptr != null) {
            int t = ptr.nodeType();
            if (t == 6) {
                insideOfCodeBlock++;
            } else if (t == 8) {
                insideOfArrayBrackets++;
            } else if (t == 3) {
                insideOfCodeBlock--;
            } else if (t == 8) {
                insideOfArrayBrackets--;
            }
            if (insideOfCodeBlock < 0 || insideOfArrayBrackets < 0) {
                throw new EvalException(EvalException.errorInSyntax);
            }

            // Type 92 nodes are removed from the chain only while a nesting count is positive.
            if (t == 92) {
                if (insideOfCodeBlock > 0 || insideOfArrayBrackets > 0) {
                    removeNodeFromLinearList(ptr);
                }
            }
        }

        // Nesting left open at the end of the chain throws errorUnmatchedParenthesis.
        if (insideOfCodeBlock != 0 || insideOfArrayBrackets != 0) {
            throw new EvalException(EvalException.errorUnmatchedParenthesis);
        }
    }

    /**
     * Unlinks a node from a right-linked chain by joining its parent to its right neighbour, then
     * releases it. Requires the node to have a parent that reaches it through the right link, as
     * in a fresh token chain.
     */
    private void removeNodeFromLinearList(Token node) {
        if (node != null) {
            Token parent = node.parent();
            Token next = node.right();
            parent.setRightLink(next);
            if (next != null) {
                next.setParentLink(parent);
            }

            Token.release(node);
        }
    }

    /**
     * Appends a bare token of the given type covering st to en and returns it, so the caller can
     * add a var name.
     */
    private Token saveAsToken(int st, int en, int code) throws EvalException {
        Token tempNode = Token.newInstance();
        tempNode.setNodeType(code);
        tempNode.setStartPos(st);
        tempNode.setLengthOfToken(en - st);
        appendTokenList(tempNode);
        return tempNode;
    }

    // テーブルに数値を追加する関数
    private Token makeTokenConstant(int st, int en) throws EvalException {
        Token tempNode = Token.newInstance();
        tempNode.setNodeType(51);
        tempNode.setStartPos(st);
        tempNode.setLengthOfToken(en - st);
        tempNode.obj = _sourceString.substring(st, en);
        appendTokenList(tempNode);
        return tempNode;
    }

    // テーブルに演算子を追加する関数
    private int makeTokenSingleCharacterOperators(int st, char ch) throws EvalException {
        int lastOp;
        int opcode = SAJOperator.opCodeForChar(ch);
        // For characters isPostAssignChar accepts, a type 1 token is inserted first unless the
        // previous token is already type 1, 94 or 3. The head node set up by tokenize means
        // _endNode is never null here.
        if (SAJOperator.isPostAssignChar(ch)) {
            lastOp = _endNode.nodeType();
            if (lastOp != 1 &&
                    lastOp != 94 &&
                    lastOp != 3) {
                Token tempNode = Token.newInstance();
                tempNode.setNodeType(1);
                tempNode.setStartPos(st);
                tempNode.setLengthOfToken(1);
                appendTokenList(tempNode);
            }
        }

        Token tempNode = Token.newInstance();
        tempNode.setNodeType(opcode);
        tempNode.setStartPos(st);
        tempNode.setLengthOfToken(1);
        appendTokenList(tempNode);
        return st + 1;
    }

    /**
     * Every multi-character operator is taken to be exactly two characters long; the code comes
     * from SAJOperator.multiByteOperator.
     */
    private int makeTokenMultiCharacterOperators(int st, int operatorCode) throws EvalException {
        Token tn = Token.newInstance();
        tn.setNodeType(operatorCode);
        tn.setStartPos(st);
        tn.setLengthOfToken(2);
        appendTokenList(tn);
        return st + 2;
    }

    // テーブルにfunction型を追加する関数
    private int makeTokenFunction(int st, int endPointOfCompile) throws EvalException {
        int en;

        en = findEndOfFuncName(st, endPointOfCompile);
        if (en < 0) {
            throw new EvalException(EvalException.errorFunctionName);
        }

        Token tn = Token.newInstance();
        tn.nodetype = 46;
        tn.setStartPos(st + 1);
        int len = en - st - 1;
        if (len <= 0) {
            Token.release(tn);
            throw new EvalException(EvalException.errorFunctionName);
        }
        tn.setLengthOfToken(len);
        UserFunctionReference ufr = new UserFunctionReference(this._sourceString, st + 1);
        tn.setFuncName(ufr);
        appendTokenList(tn);
        return en;
    }

    // テーブルにGlobal Variableを追加する関数 @abc
    private int makeTokenGlobalVar(int st, int endPointOfCompile) throws EvalException {
        int en;

        en = findEndOfLongVar(st, endPointOfCompile);
        if (en < 0) {
            throw new EvalException(EvalException.errorUnknownToken);
        }

        Token tn = Token.newInstance();
        tn.nodetype = 50;
        tn.setStartPos(st + 1);
        int len = en - st - 1;
        if (len <= 0) {
            Token.release(tn);
            throw new EvalException(EvalException.errorUnknownToken);
        }
        tn.setLengthOfToken(len);

        String fname = _sourceString.substring(st + 1, en);
        tn.setVarName(fname);
        appendTokenList(tn);

        return en;
    }

    // end of a long variable name  @abcd
    private int findEndOfLongVar(int st, int en) {
        int i;
        char c;
        int _len = _sourceString.length();

        if (en < _len) {
            _len = en;
        }

        i = st;
        if (i < _len) {    // escape for long var..
            if (SAJOperator.isEscapeForLongVariable(_sourceString.charAt(st))) {
                i++;
            }
        }

        while (i < _len) {
            c = _sourceString.charAt(i);
            if (SAJOperator.isDelimiter(c)) {
                break;
            }
            if (!Character.isLetterOrDigit(c)) {
                break;
            }
            i++;
        }

        return i;
    }

    // テーブルに変数を追加する関数
    private int makeTokenUpperCase(int st, int endPointOfCompile) throws EvalException {
        int en;
        en = findEndOfFuncName( st, endPointOfCompile);
        if (en < 0) {
            throw new EvalException(EvalException.errorFunctionName);
        }

        Token tn;
        int len = en - st;
        if( len <= 0) {
            throw new EvalException(EvalException.errorFunctionName);
        }
        if( len == 1) {
            tn = Token.newInstance();
            tn.setStartPos(st);
            tn.setLengthOfToken(len);
            tn.setVarName(_sourceString.substring(st, en));
            tn.setNodeType(49);
        } else {
            tn = Token.newInstance();
            tn.setStartPos(st);
            tn.setLengthOfToken(len);
            // The cast keeps only the low 16 bits of the code, sign-extended back to int.
            int type = (short) SAJOperator.word2code(_sourceString, st, len);
            if (type == 103) {
                throw new EvalException(tn, EvalException.errorUnknownToken);
            }
            tn.setVarName(_sourceString.substring(st, en));
            tn.setNodeType(type);
        }

        if( tn == null) {
            throw new EvalException(tn, EvalException.errorUnknownToken);
        }

        appendTokenList( tn );
        return en;
    }

    // funcNameの終わりを返す関数
    private int findEndOfFuncName(int st, int en) {
        int i;
        int _len;
        char c;

        _len = _sourceString.length();
        if (en < _len) {
            _len = en;
        }

        i = st;
        if (i < _len) {
            if (SAJOperator.isEscapeForFunction(_sourceString.charAt(st))) {
                i++;
            }
        }

        while (i < _len) {
            c = _sourceString.charAt(i);
            if (c != '.') {        // this is for arg1.m2d
                if (!Character.isLetterOrDigit(c)) {
                    break;
                }
            }
            i++;
        }

        return i;
    }

    // テーブルにstring型を追加する関数
    private int makeTokenString(int st, int endPointOfCompile) throws EvalException {
        int en;

        en = findEndOfString(st, endPointOfCompile);
        if (en < 0) {
            throw new EvalException(EvalException.errorInString);
        }

        Token tn = Token.newInstance();
        tn.nodetype = 45;
        tn.setStartPos(st + 1);
        int len = en - st - 1;
        if (len <= 0) {
            Token.release(tn);
            throw new EvalException(EvalException.errorFunctionName);
        }
        tn.setLengthOfToken(len);
        if (tn.setString(_sourceString, st + 1, en) == null) {
            throw new EvalException(EvalException.errorInString);
        }
        appendTokenList(tn);

        return en;
    }

    // Stringの終わりを返す関数
    private int findEndOfString(int st, int en) {
        int pos;
        char c;
        int _len = _sourceString.length();

        if (en < _len) {
            _len = en;
        }

        pos = st;
        c = _sourceString.charAt(st);

        // st normally points at the opening quote, which is skipped.
        if (c == '"') {
            pos++;
        }
        while (pos < _len) {
            c = _sourceString.charAt(pos);
            if (c == '\\') {
                // A backslash in the last position leaves nothing to escape and returns -1.
                if (++pos >= _len) {
                    return -1;
                }
            } else if (c == '"') {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    // テーブルに数値を追加する関数
    private int findEndOfDigitsAndMakeToken(int st, int endPointOfScanning) throws EvalException {
        int i = st;
        int lenstr = _sourceString.length();
        char ch;
        int p = -1;
        int pointCount;
        int degreeCount;
        int digitCount;
        boolean CCFlag;
        boolean kakkoFlag;
        StringBuffer sb;
        char d;
        int k;
        String s;

        if (endPointOfScanning < lenstr) {
            lenstr = endPointOfScanning;
        }

        // A start at or past the clamped end, or below zero, cannot begin a number.
        if (i >= lenstr) {
            throw new EvalException(EvalException.errorNumberFormatDecoding);
        }
        if (i < 0) {
            throw new EvalException(EvalException.errorNumberFormatDecoding);
        }

        ch = _sourceString.charAt(i);

        if (ch == '0') {
            if (i + 1 < lenstr) {
                boolean exponentEncountered;
                int dotEncountered = 0;

                i++;
                ch = _sourceString.charAt(i);

                // Hex accepts hex digits, one '.', and one 'p' exponent with an optional sign and
                // decimal digits; the first character outside that pattern ends the literal, and
                // parseHexStringToReal converts the whole span including the 0x prefix.
                if ((ch == 'x') || (ch == 'X')) {//16
                    exponentEncountered = false;
                    i++;

                    for (; i < lenstr; i++) {
                        ch = _sourceString.charAt(i);
                        if (ch == 'p') {
                            if (exponentEncountered) {
                                break;
                            }
                            exponentEncountered = true;
                            // A 'p' in the last position throws errorNumberFormatDecoding.
                            if( i+1 >= lenstr) {
                                throw new EvalException(EvalException.errorNumberFormatDecoding);
                            }
                            ch = _sourceString.charAt(i+1);
                            // A sign right after 'p' is consumed by advancing one extra place.
                            if (ch == '-' || ch == '+') {
                                i++;
                            }
                            continue;
                        }
                        if (ch == '.') {
                            if ((dotEncountered > 0) || exponentEncountered) {
                                break;
                            }
                            dotEncountered++;
                            continue;
                        }

                        // Before the exponent only hex digits continue the literal; after it only
                        // decimal digits do.
                        if (exponentEncountered) {
                            if (!Character.isDigit(ch)) {
                                break;
                            }
                        } else {
                            p = BaseToken.numCodeForHexaDec(ch);
                            if (p < 0) {
                                break;
                            }
                        }
                    }
                    Token newToken = makeTokenConstant(st, i);
                    BaseToken retval = newToken.getImaginaryNumber();
                    try {
                        retval.parseHexStringToReal(_sourceString, st, i);
                    } catch (MathException e) {		//16進数の解析異常
                        throw (new EvalException(EvalException.errorNumberFormatDecoding));
                    }
                    return i;
                } else if ((ch == 'b') || (ch == 'B')) {    //2進数の場合
                    int numDigits = 0;
                    long val = 0;
                    double vald = 0.0;

                    i++;
                    while (i < lenstr) {
                        p = BaseToken.numCodeForHexaDec(_sourceString.charAt(i));
                        if (p < 0 || p > 1) {
                            break;
                        }
                        i++;
                        numDigits++;
                        if (numDigits == 64) {
                            vald = val;
                            vald *= 2.0;
                            continue;
                        }
                        if (numDigits > 64) {
                            vald *= 2.0;
                            continue;
                        }
                        val = 2L * val + p;
                    }

                    Token newToken = makeTokenConstant(st, i);
                    BaseToken retval = newToken.getImaginaryNumber();
                    if (numDigits < 64) {
                        retval.setLong(val);
                    } else {
                        retval.setDouble(vald);
                    }
                    return i;
                } else if ((Character.isDigit(ch))) {//8
                    long val = 0;
                    double vald = 0.0;
                    int numDigits = 0;

                    while (i < lenstr) {
                        p = BaseToken.numCodeForHexaDec(_sourceString.charAt(i));
                        if (p < 0 || p > 7) {
                            break;
                        }
                        i++;
                        numDigits++;
                        if (numDigits == 22) {
                            vald = val;
                            vald *= 8.0;
                            continue;
                        }
                        if (numDigits > 22) {
                            vald *= 8.0;
                            continue;
                        }
                        val = 8L * val + p;
                    }

                    Token newToken = makeTokenConstant(st, i);
                    BaseToken retval = newToken.getImaginaryNumber();
                    if (numDigits < 22) {
                        retval.setLong(val);
                    } else {
                        retval.setDouble(vald);
                    }
                    return i;
                } else {
                    // Any other character after the leading 0 steps back so the decimal scanner
                    // reads the 0 itself, as in 0.5.
                    i--;
                }
            }
        }

        digitCount = 0;
        pointCount = 0;
        degreeCount = 0;
        CCFlag = false;
        kakkoFlag = false;

        // Labelled block so the parenthesised exponent can leave both loops at once.
        cyclic:
        {
            for (; ; ) {
                if (i >= lenstr) {
                    break cyclic;
                }
                ch = _sourceString.charAt(i);

                // A second '.' throws at once; a '.' at the very end reaches the final break with
                // the point counted.
                if (ch == '.') {
                    if (pointCount > 0) {
                        throw new EvalException(EvalException.errorNumberFormatDecoding);
                    }
                    pointCount++;
                    i++;
                    if (i < lenstr) {
                        continue;
                    }
                } else if (ch == 'E' || ch == 'e') {
                    if (CCFlag || degreeCount > 0) {
                        throw new EvalException(EvalException.errorNumberFormatDecoding);
                    }
                    CCFlag = true;
                    i++;
                    if (i >= lenstr) {
                        throw new EvalException(EvalException.errorNumberFormatDecoding);
                    }
                    ch = _sourceString.charAt(i);
                    if (ch == '(') {
                        kakkoFlag = true;
                        while (true) {
                            i++;
                            if (i >= lenstr) {
                                throw new EvalException(EvalException.errorNumberFormatDecoding);
                            }
                            ch = _sourceString.charAt(i);
                            if (ch == ')') {
                                i++;
                                break cyclic;
                            }
                            if (Character.isDigit(ch)) {
                                continue;
                            }
                            if (ch == '+' || ch == '-') {
                                continue;
                            }
                            throw new EvalException(EvalException.errorNumberFormatDecoding);
                        }
                    }

                    if (ch == '-' || ch == '+') {
                        i++;
                        if (i >= lenstr) {
                            throw new EvalException(EvalException.errorNumberFormatDecoding);
                        }
                        ch = _sourceString.charAt(i);
                    }
                    // Exponent digits are read to the first non-digit, after which the final break
                    // ends the literal.
                    while (true) {
                        if (!Character.isDigit(ch)) {
                            break;
                        }
                        i++;
                        if (i >= lenstr) {
                            break;
                        }
                        ch = _sourceString.charAt(i);
                    }
                } else if (ch == '°') {
                    i++;
                    degreeCount++;
                    if (degreeCount >= 4) {
                        throw new EvalException(EvalException.errorNumberFormatDecoding);
                    }
                    continue;
                } else {
                    // Any other non-digit ends the literal at the break below.
                    if (Character.isDigit(ch)) {
                        digitCount++;
                        i++;
                        if (i < lenstr) {
                            continue;
                        }
                    }
                }
                break;
            }
        }

        // The token is appended before its value is checked, so a later throw leaves it in the
        // chain for the caller's release of the tree.
        Token newToken = makeTokenConstant(st, i);
        BaseToken retval = newToken.getImaginaryNumber();
        // With degree signs the value comes from parseDMS, which returns the new end index and
        // writes text into sb2 that becomes the token's var name; an exponent together with degree
        // signs throws.
        if (degreeCount > 0) {
            if ((degreeCount > 3) || CCFlag) {
                throw new EvalException(EvalException.errorNumberFormatDecoding);
            }
            try {
                StringBuffer sb2 = new StringBuffer();
                i = retval.parseDMS(_sourceString, st, i - st, sb2);
                newToken.setVarName(sb2.toString());
            } catch (MathException e) {
                throw new EvalException(EvalException.errorNumberFormatDecoding);
            }
        } else if (digitCount == 0 || pointCount >= 2) {
            throw new EvalException(EvalException.errorNumberFormatDecoding);
        } else if (pointCount == 0 && !kakkoFlag) {	//数でピリオドなし 1234
            if (digitCount > 0 && !CCFlag) {
                try {
                    retval.parseLong(_sourceString, st, i - st);
                } catch (MathException e) {
                    throw ( new EvalException(EvalException.errorNumberFormatDecoding));
                }
            } else if (digitCount > 0 && CCFlag) {	//指数表現
                try {
                    retval.parseDouble(_sourceString, st, i - st);
                } catch (MathException e) {	//指数表現異常
                    throw ( new EvalException(EvalException.errorNumberFormatDecoding));
                }
            } else {
                throw new EvalException(EvalException.errorNumberFormatDecoding);
            }
        } else {		//123.45
            try {
                if (kakkoFlag) {//指数表現
                    sb = new StringBuffer(i - st);
                    for (k = st; k < i; k++) {
                        d = _sourceString.charAt(k);
                        if (d == '(' || d == ')') {
                            continue;
                        }
                        sb.append(d);
                    }
                    s = sb.toString();
                    retval.parseDouble(s, 0, s.length());
                } else {//123.45
                    retval.parseDouble(_sourceString, st, i - st);
                }
            } catch (MathException e) {	//浮動小数点形式
                throw ( new EvalException(EvalException.errorNumberFormatDecoding));
            }
        }
        return i;
    }

    // 大文字の終わりを返す関数
    private int findEndOfCapitalizedWord(int st, int en) {
        // Capitalized words such as Alpha, Gamma...
        int i = st;
        int _len = _sourceString.length();

        char c;
        if (en < _len) {
            _len = en;
        }
        for (; i < _len; i++) {
            c = _sourceString.charAt(i);
            if (SAJOperator.isDelimiter(c)) {
                break;
            }
        }
        return i;
    }

    /**
     * When the first token after a parentless top-expression head is a control token, that token
     * takes over the head's start, length and obj, the head is released, and the control token
     * becomes the root. Otherwise top comes back unchanged.
     */
    private Token parseControlNode(Token top) {
        Token rightToken = top.right();
        if (rightToken != null) {
            if (rightToken.isControlToken()) {
                if (top.nodeType() == SAJOperator.TopExpression) {
                    if (top.parent() == null) {
                        _topNode = rightToken;
                        _topNode.setStartPos(top.startPosition());
                        _topNode.setLengthOfToken(top.length());
                        // obj moves rather than being shared: the head's reference is cleared
                        // before the head is released.
                        rightToken.obj = top.obj;
                        top.obj = null;
                        rightToken.setParentLink(null);
                        Token.release(top);
                        top = rightToken;
                    }
                }
            }
        }
        return top;
    }

    // expression treeを作る関数
    private Token parse(Token topNode) throws EvalException {
        Token retToken;
        retToken = parseParenthesis(topNode, 2); // for { }
        if (retToken != null) {
            throw new EvalException(retToken);
        }

        parseSemiColon(topNode);
        retToken = parseParenthesis(topNode, 1); // for ( )

        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseParenthesis(topNode, 3); // for [ ]
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = linkFuncArgs(topNode);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = linkArrayIndex(topNode);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseFactorial(topNode);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseMatrixTranspose(topNode); // transpose of matrix
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseBinaryOperator(topNode, 3);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseUnaryOperator(topNode);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        findHiddenMultiply(topNode);
        retToken = parseBinaryOperator(topNode, 5);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseBinaryOperator(topNode, 6);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseBinaryOperator(topNode, 7);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseBinaryOperator(topNode, 8);
        if (retToken != null) {
            throw new EvalException(retToken);
        }
        retToken = parseColonOperator(topNode);
        if (retToken != null) {
            throw new EvalException(retToken);
        }

        // Levels 10 through 14 are folded in ascending order.
        for (int ll = 10; ll <= 14; ll++) {
            retToken = parseBinaryOperator(topNode, ll);
            if (retToken != null) {
                throw new EvalException(retToken);
            }
        }

        retToken = parseBinaryOperator(topNode, 15);
        if (retToken != null) {
            throw new EvalException(retToken);
        }

        return topNode;
    }


    /**
     * Moves the chain from startnode's right neighbour through endnode onto startnode's left link,
     * and reattaches whatever followed endnode as startnode's right. With removeFlag and a
     * closing-bracket endnode, that closer is cut off and released, so only the bracket's contents
     * remain below. Example: for ( a + b ) x with startnode '(', the result is '(' with left chain
     * a + b and right neighbour x. Throws errorFatalLink if endnode is not reachable to the right.
     */
    private static int moveToLeftLink(Token startnode, Token endnode, boolean removeFlag) throws EvalException {
        if (startnode == endnode) {
            return 0;
        }

        Token nextToLast = null;
        Token ptr;
        // nextToLast ends as the node just before endnode, which is where a closing bracket gets
        // cut off.
        for (ptr = startnode; ptr != null; ptr = ptr.right()) {
            if (ptr == endnode) {
                break;
            }
            nextToLast = ptr;
        }
        if (ptr == null) {						// endnode not found
            throw new EvalException(startnode, EvalException.errorFatalLink);
        }

        // The former right neighbour keeps startnode as its parent, now reached through the left
        // link.
        startnode.setLeftLink(startnode.right());
        startnode.setRightLink(endnode.right());
        if (endnode.right() != null) {
            endnode.right().setParentLink(startnode);
        }
        endnode.setRightLink(null);

        if (removeFlag) {
            if (endnode.nodeType() == SAJOperator.ClosePar
            || endnode.nodeType() == SAJOperator.CloseCurly
            || endnode.nodeType() == SAJOperator.CloseBoxBracket) {
                // Empty brackets: the closer was the only node moved, so the left link is cleared.
                if (nextToLast == startnode) {
                    startnode.setLeftLink(null);
                } else {
                    nextToLast.setRightLink(null);
                }

                Token.release(endnode);
            }
        }

        return 0;
    }

    private static int moveToLeftLink(Token startnode, Token endnode) throws EvalException {
        return moveToLeftLink(startnode, endnode, false);
    }

    // Parse expression inside parenthesis
    private Token parseParenthesis(Token tn, int level) throws EvalException {
        Token retToken;
        for (Token ptr = tn; ptr != null; ptr = ptr.left()) {
            retToken = parseParenthesisToRight(true, ptr, level);
            if (retToken != null) {
                return retToken;
            }
        }

        return null;
    }

    /**
     * Matches open and close tokens of one bracket kind along a chain. A nested opener triggers a
     * recursive call with topFlag false, which folds the inner pair and returns, after which the
     * outer scan continues past the folded node. Each matched pair becomes the opener node holding
     * its contents on its left link. For level 2 the opener's start and length are narrowed to the
     * text between the braces, and the whole source is stored as its var name: for {ab} at 0 the
     * result is start 1, length 2.
     */
    private Token parseParenthesisToRight(boolean topFlag, Token tn, int level) throws EvalException {
        Token openParNode = null, token;
        int typeOpenKakko;
        int typeCloseKakko;

        token = tn;

        switch (level) {
            case 1:
                typeOpenKakko = 7;
                typeCloseKakko = 4;
                break;
            case 2:
                typeOpenKakko = 6;
                typeCloseKakko = 3;
                break;
            case 3:
                typeOpenKakko = 8;
                typeCloseKakko = 5;
                break;
            default:
                // Only levels 1 to 3 are valid.
                throw new EvalException(tn, EvalException.errorCannotEvaluate);
        }

        for (; token != null; token = token.right()) {
            // Chains that already hang on left links are scanned too.
            if( token.left() != null) {
                parseParenthesisToRight(true, token.left(), level);
            }
            if (token.nodeType() == typeOpenKakko) {
                if (openParNode != null) {
                    parseParenthesisToRight(false, token, level);
                } else {
                    openParNode = token;
                }
            } else if (token.nodeType() == typeCloseKakko) {
                // A closer with no opener before it in this chain throws errorLonelyClosePar.
                if (openParNode == null) {
                    throw new EvalException(token, EvalException.errorLonelyClosePar);
                }

                if (level == 2) {
                    int st = openParNode.startPosition() + 1;
                    int en = token.startPosition() + token.length() - 1;
                    openParNode.setStartPos(st);
                    openParNode.setLengthOfToken(en - st);
                    openParNode.setVarName(_sourceString);
                }

                moveToLeftLink(openParNode, token, true);
                // changeToBracketResult retypes the opener so later passes treat the whole bracket
                // as one result node.
                openParNode.changeToBracketResult();
                if (!topFlag) {
                    return null;
                }
                else {
                    // After a top-level match, scanning resumes just past the folded node.
                    token = openParNode;
                    openParNode = null;
                }
            }
        }
        // An opener still unmatched when the chain ends throws errorLonelyOpenPar, including
        // inside a nested call.
        if (openParNode != null) {
            throw new EvalException(openParNode, EvalException.errorLonelyOpenPar);
        }

        return null;
    }

    /**
     * Each Function node directly followed by an OpenParResult adopts it as its left link, so the
     * bracketed arguments hang under the function; a Function without such a neighbour is left
     * alone. Recurses into every left chain.
     */
    private Token linkFuncArgs(Token tn) throws EvalException {
        Token temp = tn;
        Token retToken;

        while (temp != null) {
            if (temp.nodeType() == SAJOperator.Function) {
                if (temp.right() != null) {
                    if (temp.right().nodeType() == SAJOperator.OpenParResult) {
                        moveToLeftLink(temp, temp.right());
                    }
                }
            }
            if (temp.left() != null) {
                retToken = linkFuncArgs(temp.left());
                if (retToken != null) {
                    return retToken;
                }
            }
            temp = temp.right();
        }

        return null;
    }

    /**
     * A type 49 or 50 node followed by one or more consecutive OpenBoxBracketResult nodes takes
     * all of them onto its left link, each retyped to 44, and is flagged with
     * setHasArrayIndex(true); other type 49 or 50 nodes are flagged false. Example: a[1][2] puts
     * both bracket results, in order, on a's left chain.
     */
    private Token linkArrayIndex( Token tn) throws EvalException {
        Token ptr = tn;
        while( ptr != null ) {
            int ptrtype = ptr.nodeType();
            if( ptrtype == 49
                    || ptrtype == 50) {
                if( ptr.right() != null && ptr.right().nodeType() == SAJOperator.OpenBoxBracketResult) {
                    Token indexEnd = ptr.right();
                    // Type 44 is what parseColonOperator checks to leave index contents unfolded.
                    indexEnd.setNodeType( 44 );
                    while( indexEnd.right() != null) {
                        if( indexEnd.right().nodeType() == SAJOperator.OpenBoxBracketResult) {
                            indexEnd = indexEnd.right();
                            indexEnd.setNodeType( 44);
                        } else {
                            break;
                        }
                    }
                    moveToLeftLink(ptr, indexEnd);
                    ptr.setHasArrayIndex(true);
                } else {
                    ptr.setHasArrayIndex(false);
                }
            }
            if( ptr.left() != null ) {
                linkArrayIndex(ptr.left());
            }
            ptr = ptr.right();
        }
        return null;
    }


    /**
     * Works depth first: left chains first, then along the chain. A Factorial node must be the
     * right neighbour of a node typed 45 to 57; that node moves onto the factorial's left link and
     * the factorial takes its place in the chain as a result node. Example: n ! + 1 becomes !
     * holding n on its left, followed by + 1.
     */
    private Token parseFactorial(Token tn) throws EvalException {
        Token temp = tn;
        Token retToken;
        while (temp != null) {
            if (temp != null) {
                if (temp.left() != null) {
                    retToken = parseFactorial(temp.left());
                    if (retToken != null) {
                        return retToken;
                    }
                }
            }
            if (temp.nodeType() == SAJOperator.Factorial) {
                // A factorial at the start of a chain hangs from its parent's left link and has no
                // operand before it.
                if (temp.parent().right() != temp) {
                    throw new EvalException(temp, EvalException.errorNoArgPre);
                }
                int t = temp.parent().nodeType();
                if (t < 45 || t > 57) {
                    throw new EvalException(temp, EvalException.errorWrongItemBeforeFactorial);
                }
                temp.changeToResult();
                Token temp1 = temp.parent();
                Token temp2 = temp1.parent();
                if (temp2.right() == temp1) {
                    temp2.setRightLink(temp);
                } else if (temp2.left() == temp1) {
                    temp2.setLeftLink(temp);
                } else {
                    throw new EvalException(temp, EvalException.errorNoArgPre);
                }

                temp.setParentLink(temp2);
                temp.setLeftLink(temp1);
                temp1.setParentLink(temp);
                temp1.setRightLink(null);
            }

            temp = temp.right();
        }

        return null;
    }

    /**
     * Same rewrite as parseFactorial, for node types 10 and 11, with an accepted operand type
     * range of 45 to 59.
     */
    private Token parseMatrixTranspose(Token tn) throws EvalException {
        Token temp = tn;
        int type;
        Token retToken;

        while (temp != null) {
            if (temp != null) {
                if (temp.left() != null) {
                    retToken = parseMatrixTranspose(temp.left());
                    if (retToken != null) {
                        return retToken;
                    }
                }
            }

            type = temp.nodeType();

            if (type == 10 || type == 11) {
                if (temp.parent().right() != temp) {
                    throw new EvalException(temp, EvalException.errorNoArgPre);
                }
                int t = temp.parent().nodeType();
                if (t < 45 || t > 59) {
                    throw new EvalException(temp, EvalException.errorWrongItemBeforeFactorial);
                }
                temp.changeToResult();

                Token temp1 = temp.parent();
                Token temp2 = temp1.parent();
                if (temp2.right() == temp1) {
                    temp2.setRightLink(temp);
                } else if (temp2.left() == temp1) {
                    temp2.setLeftLink(temp);
                } else {
                    throw new EvalException(temp, EvalException.errorNoArgPre);
                }

                temp.setParentLink(temp2);
                temp.setLeftLink(temp1);
                temp1.setParentLink(temp);
                temp1.setRightLink(null);
            }

            temp = temp.right();
        }

        return null;
    }

    /**
     * Scans one chain, grouping each run of possibly-unary tokens. operatorFlag tells whether the
     * previous token allows a unary to follow; it starts true, so a leading sign counts. When
     * allowed and the token after the run can follow a unary, the run's first token becomes unary
     * and the rest of the run plus that operand move onto its left link. Example: - - x becomes a
     * unary node over - x, which the recursive pass then folds as well.
     */
    private Token parseUnaryOperator(Token tn) throws EvalException {
        Token ptr;
        Token unaryCandidate;
        Token rememberRootHolder;
        Token potentialUnary1;
        boolean isRootRight;
        boolean operatorFlag;
        Token retToken;

        if (tn == null) {
            return null;
        }
        ptr = tn;

        // The holder of this chain and the link that leads down from it are remembered, so the
        // recursive pass starts from whatever node that link now holds.
        rememberRootHolder = tn.parent();
        if (rememberRootHolder == null) {
            isRootRight = true;
        } else {
            isRootRight = rememberRootHolder.left() != tn;
        }

        operatorFlag = true;
        while (ptr != null) {
            if (ptr.isPossiblyUnaryToken()) {
                unaryCandidate = ptr;
                while (ptr.right() != null) {
                    if (!ptr.right().isPossiblyUnaryToken()) {
                        break;
                    }
                    ptr = ptr.right();
                }
                // A run of candidates at the end of a chain has no operand and throws errorNoArg.
                if (ptr.right() == null) {
                    throw new EvalException(ptr, EvalException.errorNoArg);
                }
                if (operatorFlag && ptr.right().canBeAfterUnary()) {
                    unaryCandidate.changeToUnary();
                    moveToLeftLink(unaryCandidate, ptr.right());
                    operatorFlag = false;
                    ptr = unaryCandidate;
                } else {
                    // The run stays as it is; scanning restarts after its first token, with
                    // operatorFlag taken from the run's last token.
                    operatorFlag = ptr.canBeBeforeUnary();
                    ptr = unaryCandidate;
                }
            } else {
                operatorFlag = ptr.canBeBeforeUnary();
            }
            ptr = ptr.right();
        }

        if (rememberRootHolder == null) {
            ptr = tn;
        } else {
            if (isRootRight) {
                ptr = rememberRootHolder.right();
            } else {
                ptr = rememberRootHolder.left();
            }
        }

        // Second pass: every left chain of the rewritten chain is processed the same way.
        while (ptr != null) {
            potentialUnary1 = ptr.left();
            if (potentialUnary1 != null) {
                retToken = parseUnaryOperator(potentialUnary1);
                if (retToken != null) {
                    return retToken;
                }
            }
            ptr = ptr.right();
        }
        return null;
    }

    /**
     * Folds every operator of one precedence level, left to right. For a op b the operator takes
     * a's place in the chain, a becomes its left child and b is chained after a, so both operands
     * hang under the operator. Chained operators of one level nest to the left: in a - b - c the
     * first '-' becomes the left operand of the second. Then recurses into each left chain.
     */
    private Token parseBinaryOperator(Token tn, int level) throws EvalException {
        Token ptr, tnext, temp, temp1;
        Token rememberRootHolder;
        Token potentialHold2;
        boolean itemFlag;
        boolean isRootRight;
        Token retToken;

        ptr = tn;
        rememberRootHolder = tn.parent();
        // The holder and link direction are remembered because the folding may replace the chain's
        // first node.
        isRootRight = rememberRootHolder == null || rememberRootHolder.left() != tn;
        itemFlag = false;

        while (ptr != null) {
            if (ptr.isBinaryOpPreOf(level)) {
                if (ptr.right() == null) {
                    throw new EvalException(ptr, EvalException.errorNoArg);
                }
                // At level 3 a type 26 or 27 token right after the operator is first made unary
                // over the possibly-unary run and operand after it, so that group counts as the
                // single right operand.
                if (level == 3) {
                    int typ = ptr.right().nodeType();
                    if((typ == 26)
                            || (typ == 27)) {
                        temp1 = ptr.right();
                        Token ptr2 = temp1.right();
                        while (ptr2 != null) {
                            if (!ptr2.isPossiblyUnaryToken()) {
                                break;
                            }
                            ptr2 = ptr2.right();
                        }
                        if (ptr2 == null) {
                            throw new EvalException(ptr, EvalException.errorNoArg);
                        }
                        if (ptr2.canBeAfterUnary() == false) {
                            throw new EvalException(ptr, EvalException.errorNoArg);
                        }
                        temp1.changeToUnary();
                        moveToLeftLink(temp1, ptr2);
                    }
                }
                // The operator needs an evaluable item before it and an evaluable node after it;
                // otherwise errorNoArg.
                if ((itemFlag == false)					// op b
                        || (ptr.right().isEvaluable() == false)) {    // a op &
                    throw new EvalException(ptr, EvalException.errorNoArg);
                }

                ptr.changeToResult();

                // The operator replaces its left operand in the holder's right or left link, so
                // both the operand and its holder must exist.
                temp = ptr.parent();
                if (temp == null) {
                    throw new EvalException(ptr, EvalException.errorNoArgPre);
                }
                temp1 = temp.parent();
                tnext = ptr.right();

                if ((temp1 == null) || (temp == null) || (tnext == null)) {
                    throw new EvalException(ptr, EvalException.errorNoArgPre);
                }
                Token temp2 = tnext.right();
                if (temp1.right() == temp) {            // set rightLink of temp1
                    temp1.setRightLink(ptr);
                } else if (temp1.left() == temp) {        // set leftLink of temp1
                    temp1.setLeftLink(ptr);
                } else {
                    throw new EvalException(ptr, EvalException.errorNoArgPre);
                }

                ptr.setLeftLink(temp);    // make operator node, "+"
                ptr.setParentLink(temp1);
                temp.setParentLink(ptr);

                // Levels other than 15 take exactly one node as the right operand.
                if (level != 15) {
                    temp.setRightLink(tnext);
                    ptr.setRightLink(temp2);    // if target node is last node, temp2.parent is updated unluckily by upper layer
                    if (temp2 != null) {
                        temp2.setParentLink(ptr);
                    }
                    tnext.setRightLink(null);
                    tnext.setParentLink(temp);
                } else {
                    temp.setRightLink(tnext);
                    ptr.setRightLink(null);
                    tnext.setParentLink(temp);
                    Token endOfAssignment = temp2;
                    while (endOfAssignment != null) {
                        if (endOfAssignment.isControlToken()
                                || endOfAssignment.nodeType() == SAJOperator.Comma) {
                            break;
                        }
                        endOfAssignment = endOfAssignment.right();
                    }
                    if (endOfAssignment != null) {
                        ptr.setRightLink(endOfAssignment);
                        // The node before the stop node is cut from it, ending the right side
                        // there.
                        endOfAssignment.parent().setRightLink(null);
                        endOfAssignment.setParentLink(ptr);
                    }
                    tnext.setParentLink(temp);
                    if (checkAssignArgs(ptr) == false) {
                        throw new EvalException(ptr, EvalException.errorBadAssinment);
                    }
                }
                // The folded operator counts as an item, so the next operator of this level can
                // use it as its left operand.
                itemFlag = true;
            } else {
                itemFlag = ptr.isEvaluable();
            }

            ptr = ptr.right();
        }

        if (rememberRootHolder == null) {
            ptr = tn;
        } else {
            if (isRootRight) {
                ptr = rememberRootHolder.right();
            } else {
                ptr = rememberRootHolder.left();
            }
        }

        while (ptr != null) {
            potentialHold2 = ptr.left();
            if (potentialHold2 != null) {
                retToken = parseBinaryOperator(potentialHold2, level);
                if (retToken != null) {
                    return retToken;
                }
            }
            ptr = ptr.right();
        }
        return null;
    }

    /**
     * Applies the same fold as binary levels below 15 to Colon_Operator_Pre nodes: the colon takes
     * its left item's place, with the left and right operands chained under it. The recursive pass
     * skips chains under type 56 and type 44 nodes, so colons inside those stay unfolded.
     */
    private Token parseColonOperator(Token tn) throws EvalException {
        Token ptr, temp1;
        Token rememberRootHolder;
        Token potentialHold2;
        boolean itemFlag, isRootRight;
        Token retToken;

        ptr = tn;
        rememberRootHolder = tn.parent();
        isRootRight = rememberRootHolder == null || rememberRootHolder.left() != tn;

        itemFlag = false;
        while (ptr != null) {
            if (ptr.nodeType() == SAJOperator.Colon_Operator_Pre) {
                if (ptr.right() == null) {                    // count 1:100
                    throw new EvalException(ptr, EvalException.errorNoArg);
                }

                if ((itemFlag == false) || (ptr.right().isEvaluable() == false)) {		// a ? b : &
                    throw new EvalException(ptr, EvalException.errorNoArg);
                }

                ptr.changeToResult();

                Token temp = ptr.parent();        // temp <- colon
                if (temp == null) {
                    throw new EvalException(ptr, EvalException.errorNoArgPre);
                }
                temp1 = temp.parent();
                Token tnext = ptr.right();        // tnext <- rightside of colon

                if ((temp1 == null) || (temp == null) || (tnext == null)) {
                    throw new EvalException(ptr, EvalException.errorNoArgPre);
                }
                Token temp2 = tnext.right();
                if (temp1.right() == temp) {            // set rightLink of temp
                    temp1.setRightLink(ptr);
                } else if (temp1.left() == temp) {        // set leftLink of temp
                    temp1.setLeftLink(ptr);
                } else {
                    throw new EvalException(ptr, EvalException.errorNoArgPre);
                }

                ptr.setLeftLink(temp);    // make operator node, ":"
                ptr.setParentLink(temp1);
                temp.setParentLink(ptr);

                temp.setRightLink(tnext);
                ptr.setRightLink(temp2);

                if (temp2 != null) {
                    temp2.setParentLink(ptr);
                }
                tnext.setRightLink(null);
                tnext.setParentLink(temp);

                itemFlag = true;
            } else {
                itemFlag = ptr.isEvaluable();
            }

            ptr = ptr.right();
        }

        if (rememberRootHolder == null) {
            ptr = tn;
        } else {
            if (isRootRight) {
                ptr = rememberRootHolder.right();
            } else {
                ptr = rememberRootHolder.left();
            }
        }

        while (ptr != null) {
            int t = ptr.nodeType();
            potentialHold2 = ptr.left();
            if( potentialHold2 != null) {
                if( t != 56) {
                    if( t != 44) {
                        retToken = parseColonOperator(potentialHold2);
                        if (retToken != null) {
                            return retToken;
                        }
                    }
                }
            }
            ptr = ptr.right();
        }

        return null;
    }


    //(1-y)x=1-y のような式でx*y と省略＊を判定するぞ
    private void findHiddenMultiply( Token tn) {
        Token tnext, n;
        int nodetype, nexttype;
        while (tn != null) {
            nodetype = tn.nodeType();
            if (SAJOperator.isOperandOfHidden(nodetype)) {
                tnext = tn.right();
                if (tnext != null) {
                    nexttype = tnext.nodeType();
                    if (SAJOperator.isOperandOfHidden(nexttype)) {
                        int parentNode = tn.parent().nodeType();
                        if ((parentNode != 60)
                                && (parentNode != 61)) {
                            n = Token.newInstance();
                            n.setNodeType(18);
                            n.setStartPos(tnext.startPosition());
                            tn.setRightLink(n);
                            n.setRightLink(tnext);

                            tnext.setParentLink(n);
                            n.setParentLink(tn);
                        }
                    }
                }
            }
            if (tn.left() != null) {
                findHiddenMultiply(tn.left());
            }
            tn = tn.right();
        }
    }

    /**
     * Restructures a chain at type 1 nodes: each is cut from its left neighbour and hung on the
     * previous segment head's left link, so statements form a ladder of left links whose heads
     * each keep their own right chain; a SemiColon head is retyped 94. Each type 93 node gets a
     * new type 94 head over its left chain, plus a type 1 node after it unless the next node is
     * type 1, 2 or 4, and its block is then processed recursively.
     */
    private Token parseSemiColon( Token tn) throws EvalException {
        int ntype;
        Token retToken;
        Token ptr = tn;
        Token st = tn;

        while (ptr != null) {
            ntype = ptr.nodeType();
            if (ntype == 1) {
                ptr.parent().setRightLink(null);
                ptr.setParentLink(st);
                st.setLeftLink(ptr);
                if (ptr.nodeType() == SAJOperator.SemiColon) {
                    ptr.setNodeType( 94);
                }
                st = ptr;
            }
            if (ntype == 93) {
                // The new 94 node takes over the old left chain as its right chain, so the block's
                // contents follow a segment head just like the top level.
                Token tk = Token.newInstance();
                tk.setStartPos(ptr.startPosition());
                tk.setLengthOfToken(ptr.length());
                tk.setNodeType(94);
                Token lt = ptr.left();
                ptr.setLeftLink(tk);
                tk.setParentLink(ptr);
                tk.setRightLink(lt);
                if (lt != null) {
                    lt.setParentLink(tk);
                }
                if (ptr.right() != null) {
                    int ntype2 = ptr.right().nodeType();
                    if (ntype2 != 1
                            && ntype2 != 2
                            && ntype2 != 4) {
                        tk = Token.newInstance();
                        Token right = ptr.right();
                        tk.setStartPos(right.startPosition());
                        tk.setLengthOfToken(right.length());
                        tk.setNodeType(1);
                        ptr.setRightLink(tk);
                        tk.setParentLink(ptr);
                        tk.setRightLink(right);
                        right.setParentLink(tk);
                    }
                }
                retToken = parseSemiColon(ptr.left());
                if (retToken != null) {
                    return retToken;
                }
            }

            ptr = ptr.right();
        }
        // A last segment head with nothing after it is detached from its holder's left link and
        // released, so a trailing separator leaves no empty statement.
        if (st.right() == null) {
            if (st.parent() != null) {
                st.parent().setLeftLink(null);
                Token.release(st);
            }
        }

        return null;
    }

    /**
     * Accepts an AssignEvaluable node only when its holder is a command control token, one of the
     * listed types, or itself fit for the left of an assignment, and its first left child is fit
     * for the left of an assignment; every other case, including a missing left child, returns
     * false.
     */
    private boolean checkAssignArgs( Token tn) {
        int nodeType;
        Token ptr;
        boolean retVal = false;
        if (tn.nodeType() == SAJOperator.AssignEvaluable) {
            ptr = tn.parent();
            if (ptr != null) {
                nodeType = ptr.nodeType();
                if (ptr.isCommandControlToken()
                        || nodeType == 94
                        || nodeType == 55
                        || nodeType == 93
                        || nodeType == 56
                        || nodeType == 2
                        || nodeType == 98
                        || canBeLeftSideOfAssignment(nodeType)) {
                    if (tn.left() == null) {
                        return retVal;
                    }
                    nodeType = tn.left().nodeType();
                    if (canBeLeftSideOfAssignment(nodeType)) {
                        retVal = true;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * True for SAJOperator variable types and for type 56.
     */
    private boolean canBeLeftSideOfAssignment(int type) {
        return SAJOperator.isVariableType(type) || type == 56;
    }

    //　繰り返しによる木構造の表示
    public void describeTree(Token tn, int depth) {
        Token ptr = tn.right();
        if (ptr != null) {
            describeTree(ptr, depth + 1);
            if (tn != ptr.parent()) {
                System.out.println("link error!!!  nodetype = " + (ptr.nodeType()));
            }
        }
        for (int i = 0; i < depth; i++) {
            System.out.print("___");
        }
        tn.describe(_sourceString);
        ptr = tn.left();
        if (ptr != null) {
            describeTree(ptr, depth + 1);
            if (tn != ptr.parent()) {
                System.out.println("link error!!!  nodetype = " + (ptr.nodeType()));
            }
        }
    }

    // 木構造のdescribe
    public static void describeTree(Token tn, int depth, String source) {
        Token ptr = tn.right();
        if (ptr != null) {
            describeTree(ptr, depth+1, source);
            if (tn != ptr.parent()) {
                System.out.println("link error!!!  nodetype = " + (ptr.nodeType()));
            }
        }
        for (int i = 0; i < depth; i++) {
            System.out.print("   ");
        }
        tn.describe(source);
        ptr = tn.left();
        if (ptr != null) {
            describeTree(ptr, depth+1, source);
            if (tn != ptr.parent()) {
                System.out.println("link error!!!  nodetype = " + (ptr.nodeType()));
            }
        }
    }

    /**
     * Debug walk in the same order that also counts the parent links from each node up to the root
     * and prints an error when the count differs from depth. Right siblings are visited at depth +
     * 1 and each sibling's parent is the node before it, so in a consistent tree the count equals
     * depth.
     */
    public void checkParentLink(Token tn, int depth) {
        Token ptr = tn.right();
        int parentCount;
        if (ptr != null) {
            checkParentLink(ptr, depth + 1);
        }
        for (int i = 0; i < depth; i++) {
            System.out.print("   ");
        }
        System.out.println(tn.description(_sourceString) + "          " + depth);

        ptr = tn;
        parentCount = 0;
        while (true) {
            ptr = ptr.parent();
            if (ptr == null) {
                break;
            }
            parentCount++;
        }
        if (parentCount != depth) {
            System.out.println("!!!!!!!ParentLink error  i = " + parentCount + "   depth= " + depth);
        }

        ptr = tn.left();
        if (ptr != null) {
            checkParentLink(ptr, depth + 1);
        }
    }

}
