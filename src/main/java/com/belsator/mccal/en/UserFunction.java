package com.belsator.mccal.en;

import android.util.Log;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.ep.SAJProgram;
import com.belsator.mccal.fv.ProgPackage;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccal.mmd.SAJDraw;
import com.belsator.mccal.progController.ControllerBase;

import java.util.ArrayList;
import java.util.Stack;

/**
 *
 * The Class of function that is defined by user's input.
 *
 */
public class UserFunction extends SAJFunctionWithArgs {
    private static final String TAG="UserFunc";
    public static final boolean DEBUG_FUNCTION_DEF = true;
    public static final char FUNCCHAR = UserFunctionReference.FUNCCHAR;
    public static final char DOTCHAR = UserFunctionReference.DOTCHAR;
    public static final char PARENCHAR = UserFunctionReference.PARENCHAR;
    public static final char ENDOFPAREN = UserFunctionReference.ENDOFPAREN;
    /**
     * The Package to which this function belongs to.
     */
    protected ProgPackage _parentPackage = null;

    /**
     * The raw text code body. This own uncompiled text should be displayed
     * as the source listing.
     */
    protected String _funcBody = null;
    /**
     * The Holder of this function's various names.
     */
    protected FunctionNamesHolder _names;

    /**
     * For internal use only.
     */
    private UserFunction() {
        super();
    }

    /**
     * Construct object with all ingredient items.
     * @param funcHeader The string holding the function's name
     * @param start Start of funcHeader[]. Usually this is zero.
     */
    public UserFunction(String funcHeader, int start) {
        this();
        try {
            _names = new FunctionNamesHolder(funcHeader, start);
        }
        catch(EvalException z) {
            _names = new FunctionNamesHolder();
        }
    }

    /**
     * Construct object with all ingredient items.
     * @param funcName The String of this function's name. May be 
     *  {@code null}
     * @param args The String of the formal arguments this function takes. 
     *  May be {@code null}
     * @param desc The String of this function's description. May be 
     *  {@code  null}
     * @param parent The ProgPackage this function belongs to. May be 
     *  {@code  null}
     * @param codeBody The String of this function's source code. May be 
     *  {@code null}
     */
    public UserFunction(String funcName, String args, String desc,
                        ProgPackage parent, String codeBody) {
        this();
        _parentPackage =parent;
        _funcBody = codeBody;
        _names = new FunctionNamesHolder(funcName,args,desc,parent);
    }

    /**
     * Copy constructor.
     * @param src The source UserFunction to be copied from.
     */
    public UserFunction(UserFunction src) {
        this();
        _parentPackage = src._parentPackage;
        _funcBody = src._funcBody;
        _names = new FunctionNamesHolder(
            src.getKeyName(),
            src.getArgList(),
            src.getDescription(),
            src.getParentPackage());
    }

    /**
     * Answer a String representing this object.
     */
    public String toString() {
        String s;

        // With no package, the holder builds the name. Otherwise the form is "#Pkg.Name", and the
        // buffer is sized for both names plus the two marks.
        if(_parentPackage==null) s =  _names.createFullFunctionName();
        else
        {
            String pkgname=_parentPackage.getName();
            String funcname = getKeyName();
            StringBuffer sb = new StringBuffer(pkgname.length()+funcname.length()+2);
            sb.append(FUNCCHAR);
            sb.append(pkgname);
            sb.append(DOTCHAR);
            sb.append(funcname);
            s = sb.toString();
        }
        return s;
    }
    
    /**
     * Create Full Function Name With args. For example, "#Usr.Power(a,bc,d)"
     * @return the The String of full name of this function with arguments.
     */
    public String createFullFunctionNameWithArg() {
        StringBuffer sb =new StringBuffer();
        sb.append(this.toString());

        String arg =getArgList();
        if(arg==null) return sb.toString();

        int len = arg.length();
        sb.append('(');
        // The argument list is stored with commas removed, one letter per argument, so the commas
        // are put back here: "abcd" becomes "(a,b,c,d)". A list that still holds commas skips
        // them, yet uses the original index to decide on a separator.
        for(int i=0;i<len;i++) {
            char ch = arg.charAt(i);
            if(ch==',') continue;
            if(i>=1) sb.append(',');
            sb.append(ch);
        }
        sb.append(')');
        return sb.toString();
    }
    
    /**
     * Create Simple Function Name With args. For example, "Power(a,bc,d)"
     * @return the The String of simple name of this function with arguments.
     */
    public String createFunctionNameWithArg() {
        StringBuffer sb =new StringBuffer();
        sb.append(this.getKeyName());

        String arg =getArgList();
        if(arg==null) return sb.toString();

        int len = arg.length();
        sb.append('(');
        // The argument string holds one letter per argument, so "xyz" prints as "Power(x,y,z)". An
        // empty argument string still yields "()".
        for(int i=0;i<len;i++) {
            char ch = arg.charAt(i);
            if(ch==',') continue;
            if(i>=1) sb.append(',');
            sb.append(ch);
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Answer a full qualified function name as is invoked in the program
     * codes with extra marks.
     * For example, "#Usr.Power(■,■,■)" will be returned.
     * @return The String of full qualified function name.
     */
     public String createFullFunctionNameWithBox() {
         String s;
         if(_parentPackage==null) 
            s= _names.createFullFunctionNameWithBox();
         else {
             StringBuffer sb = new StringBuffer();
             sb.append('#');
             sb.append(_parentPackage.getName());
             sb.append('.');
             sb.append(_names.getFunctionName());
             sb.append('(');
             String funcArgs = _names.getArgs();
             if(funcArgs!=null) {
                 int len = funcArgs.length();
                 // One box is drawn per character of the argument string, so it is only right when
                 // that string holds single-letter names with no commas.
                 for(int i=0;i<len;i++) {
                     if(i!=0) sb.append(',');
                     sb.append("\u25a0");
                 }
             }
             sb.append(')');
             s = sb.toString();
         }
        return s;
    }


    /**
     * Extract the arguments string placed in the argument-list part of
     * this function definition. This could be called before a UserFunction
     * is constructed so that it can be a static method.
     * @param funcHeader The String to be scanned.
     * @return the The String of extracted arguments. May be null.
     */
    public static String extractArgs(String funcHeader) {
        String s = null;

        int posOpenParen = funcHeader.indexOf("(");
        int posCloseParen = funcHeader.indexOf(")");
        StringBuffer sb = new StringBuffer();
        // Without both parentheses in order, or with the closing one anywhere but at the very end,
        // null is returned, which callers read as "no argument list".
        if(posOpenParen<0 || posOpenParen>=posCloseParen) return s;
        if(posCloseParen!=funcHeader.length()-1) return s;

        // there seems to be arguments.
        for(int i=posOpenParen+1;i<posCloseParen;i++) {
            char ch = funcHeader.charAt(i);
            if(ch==',') continue;
            // Every argument must be one lowercase letter; commas are skipped, so "(a,bc,d)"
            // yields "abcd". Any other character, a space included, makes the whole result null.
            if(!Character.isLetter(ch) || !Character.isLowerCase(ch)) return s;
            sb.append(ch);
        }
        s = sb.toString();
        return s;
    }

    /**
     * Prepare all the data structure for function processing. <br>
     * The code text is broken up into lines and each line is
     * pre-compiled.
     * @return be ArrayList composed of pre-compiled codes.
     * @throws EvalException 
     */
    private ArrayList<SAJExpression> setUpFunction() throws EvalException {
        String progBody = getFuncBody();
        int len = progBody.length();
        ArrayList<SAJExpression> _progLines =new ArrayList<SAJExpression>();
        int i,j;
        // j is set to the end-of-line position, so i = j+1 steps over the newline. A body with no
        // trailing newline still ends here, because findEndOfLine stops at len.
        for(i=0;i<len;i=j+1) {
            int posEndOfLine = Utils.findEndOfLine(progBody, i, len);
            // text of one statement/line.
            String line = progBody.substring(i, posEndOfLine);
            line = Utils.removeComment(line);
            // Each source line becomes its own expression. A compile error is tagged with that
            // line's text before it is rethrown, so the error report can show the offending
            // statement.
            SAJExpression exp = new SAJExpression(line,false);
            try {
                exp.compileProgramWithExceptionThrowing(0, line.length());
            }
            catch(EvalException e) {
                // Prepare ErrorDescriptor object.
                e.setSourceString(line);
                
                // Cause that exception
                throw e;
            }
            _progLines.add(exp);
            j=posEndOfLine;
        }
        // Pairing must run after all lines are compiled, because a closing control on a later line
        // has to find its opener on the stack.
        makePairing(_progLines);
        return _progLines;
    }

    /**
     * Establish parent-child relationship between the nodes of such equations
     * as If-then-end or while-do-end.
     * @param _progLines List of Expression objects, one for a line
     * 
     * @throws EvalException  if any error is encountered
     */
    private void makePairing(ArrayList<SAJExpression> _progLines) throws EvalException {
        //
        // -- Establish pairing in this program.
        //
        int numLines= _progLines.size();
        ControllerBase controller;
        Stack<ControllerBase> _controlStack= new Stack<ControllerBase>();
        for(int i=0;i<numLines;i++) {
            SAJExpression exp = _progLines.get(i);
            // Line trees may have been cleared earlier, for example by a previous pairing run, so
            // a line is recompiled when its root is missing.
            if(exp.getRootNode()==null) {
                exp.compileProgramWithExceptionThrowing();
            }
            Token top = exp.getRootNode();
            if(top.isControlToken()) {
                controller= ControllerBase.getControllerInstance(top);
                top.setController(controller);
                controller.setLineNumber(i);
            }
            else {
                // Lines that are not control statements give up their tree, and only the
                // controllers stay attached for jump targets.
                exp.clearTree();
                continue;
            }

            // A control that both closes and opens a block, such as a middle branch, pops its
            // opener and links that opener forward to this line. It is then pushed itself, so the
            // next closer pairs with it.
            if(controller.isOpeningControl()) {
                if(controller.isClosingControl()) {
                    if(_controlStack.empty())
                        throw new EvalException(top,EvalException.errorInSyntax,exp.sourceString());
                    ControllerBase stacktop = _controlStack.pop();
                    if( (stacktop==null) || !stacktop.isMatchingController(controller) ) {
                        throw new EvalException(top,EvalException.errorInSyntax,exp.sourceString());
                    }
                    else {
                        stacktop.setNextLineNumber(i);
                        stacktop.setPaired(controller);
                    }
                }
                _controlStack.push(controller);
            }
            else if(controller.isClosingControl()) {
                if(_controlStack.empty())
                    throw new EvalException(top,EvalException.errorInSyntax,exp.sourceString());
                ControllerBase stacktop = _controlStack.peek();
                if( (stacktop!=null) & stacktop.isMatchingController(controller) ) {
                    stacktop.setNextLineNumber(i);
                    controller.setNextLineNumber(stacktop.getLineNumber());
                    stacktop.setPaired(controller);
                    controller.setPaired(stacktop);
                    _controlStack.pop();
                }
            }
        }

        // Unclosed controls remain on the stack.
        if(_controlStack.size()!=0) {
            SAJExpression exp = _progLines.get(_progLines.size()-1);
            Token x = exp.getRootNode();
            throw new EvalException(x,EvalException.errorInSyntax);
        }

    }


    /**
     * Answer the name of this function, e.g., "Power"
     * @return The String of simple name of this function.
     */
    public String getKeyName() {
        return _names.getFunctionName();
    }


    /**
     * Answer the name of this function, e.g., "Power(x,y,z)"
     * @return The String of simple name of this function with its args.
     */
    public String getKeyWithArgName() {
        return  _names.createKeyFunctionNameWithArg();
    }
    
    /**
     * Answer the package this function belongs to.
     * @return the ProgPackage this function belongs to.
    */
    public ProgPackage getParentPackage() {
        return _parentPackage;
    }

    /**
     * Answer the name of the package this function belongs to.
     * For example, in case of "Math.sin(x)",
     * "Math" will be returned.
     * @return The name of the package this function belongs to.
     */
    public String getParentPackageName() {
        // A package must be set; with no parent package this throws a NullPointerException.
        return _parentPackage.getName();
    }


    /**
     * Answer the description for this function.
     * @return The String of description of this function. Never be null.
     */
    public String getDescription() {
        String desc = _names.getDescription();
        if(desc==null) desc="";
        return desc;
    }


    /**
     * Answer a String representing the list of this function's arguments.
     * When the function does not take any arguments, a vacant String will
     * be returned.
     * 
     * @return The String representing the list of arguments this function takes
     * This is never {@code null}.
     */
    public String getArgList() {
        String args = _names.getArgs();
        if(args==null) args="";
        return args;
    }

    /**
     * Answer the raw program code.
     * 
     * @return The String of the program code for this function. If the
     * program code is currently set to be missing, a vacant String
     * will be returned.
     */
    public String getFuncBody() {
        return _funcBody==null? "" : _funcBody;
    }

    /**
     * Answer the pre-compiled program code which is internalized form of
     * the text-format source code.
     * @return List of SAJExpression objects representing pre-compiled source
     * codes.
     * @throws EvalException 
     */
    public ArrayList<SAJExpression> getCompiledCode() throws EvalException {
        return setUpFunction();
    }

    public void surrenderMemoryForCompiled() {
    }

    /**
     * Use the given FunctionNamesHolder object as this function's one from
     * now on.
     * @param fnh The new FunctionNamesHolder to be used with.
     */
    public void setNewFunctionByNamesFolder(FunctionNamesHolder fnh) {
        _names =fnh;
    }


    /**
     * Allocate _names if it is null.
     */
    private void allocNamesIfNecessary() {
        if(_names== null) _names = new FunctionNamesHolder();
    }

    /**
     * Set the function name for this function.
     * Updating the package is performed if any change is actually made.
     * @param name The new name of this function.
     */
    public void setFuncNameSimply(String name) {
        allocNamesIfNecessary();
        if((name!=null) && !name.equals(_names.getFunctionName()))
        {
            _names.setFunctionName(name);
            if(_parentPackage!=null)
                _parentPackage.setAsNeedUpdate();
        }
    }
    /**
     * Given the text in the edit field, determine what is the proper name
     * for this function. The text held in _names is parsed and set.
     * Call it before saving the text in this object.
     * @param text
     */
    public void setFuncNameAndArgsParsing(String text, int start) {
         allocNamesIfNecessary();
        _names.setNamesAndArgs(text,start);
    }

    /**
     * Set the name of the package this function belongs to.
     */
    public void setParentPackage(ProgPackage pkg) {
        _parentPackage = pkg;
    }

    /**
     * Set the description for this function. When the newly set description
     * is different from the current one, updating the package is performed.
     * @param desc The new description to be set to this function.
     */
    public void setDescription(String desc) {
        allocNamesIfNecessary();
        if((desc!=null) && !desc.equals(_names.getDescription()))
        {
            _names.setDescription(desc);
            if(_parentPackage!=null)
                _parentPackage.setAsNeedUpdate();
        }
    }


    /**
     * Set the list of arguments this function needs.
     * @param args The new argument list to be set to this function.
     */
    public void setArgList(String args) {
        allocNamesIfNecessary();
        if((args!=null) && !args.equals(_names.getArgs()))
        {
            _names.setArgs(args);
            // Unlike the name and description setters, this goes through setAsNeedUpdate; the
            // effect is the same null-guarded package update.
            this.setAsNeedUpdate();
        }
    }

    /**
     * Set the raw program code for this function.
     * @param body The new program body to be set to this function.
     */
    public void setFuncBody(String body) {
        _funcBody = body;
        this.setAsNeedUpdate();
    }

    /**
     * Mark as needing package updating for further save
     */
    public void setAsNeedUpdate() {
        if(_parentPackage!=null)
            _parentPackage.setAsNeedUpdate();
    }


    /**
     * Given SAJFormula[], scan the program code to build a UserFunction.
     * The text should be in the format;<br>
     * <Pkg>.<Fname>[(Farg1,Farg2, ...)]<EOL>
     * @param text The String to be scanned 
     * @param start The position to start scanning
     * @return The newly built UserFunction object
     * @throws EvalException 
     */
    public static UserFunction buildFunction(String text, int start, int lengthHeader)
        throws EvalException
    {
        UserFunction function = new UserFunction();

        int lenstr = text.length();
        int sharpPos=0;
        int dotPos=0;
        int parenPos=0;
        int dotNum=0;
        int i;
        // The header may be preceded by other text; scanning starts at start and looks for the
        // first '#'. With no '#', error 8 is raised.
        for(i=start;i<lenstr;i++) {
            char ch = text.charAt(i);
            if(ch==FUNCCHAR) {
                sharpPos=i;
                break;
            }
        }

        if(i>=lenstr)
            throw new EvalException(text,start, text.length(), EvalException.errorFunctionName);

        // now at "#"
        dotPos=i;
        parenPos=i;
        // The name part ends at '(' or at any delimiter. parenPos is set to 0 in the delimiter
        // case, which means "no argument list". More than one dot, or reaching the end of the
        // text, is an error.
        while(++i<lenstr) {
            char ch = text.charAt(i);
            if(ch==DOTCHAR) {
                dotPos=i;
                dotNum++;
            }
            if(ch==PARENCHAR) {
                parenPos=i;
                break;
            }
            if(SAJOperator.isDelimiter(ch)) {
                parenPos=0;
                break;
            }
        }

        // Check whether there is '.' there.
        if((i>=lenstr) || (dotNum>1))
            throw new EvalException(text,start, text.length(), EvalException.errorFunctionName);

        
        String temp;
        if(dotNum<=0) {
            temp=null;
        }
        else {
            temp = text.substring(sharpPos+1,dotPos);
            Log.i(TAG, "Category: "+temp);
        }

        // The package part is attached only when that package already exists. An unknown package
        // name leaves the function without a parent rather than failing.
        if(temp!=null) {
            
            ProgPackageManager manager = ProgPackageManager.getInstance();
            if( manager.contains(temp) ) {
                function.setParentPackage(manager.lookupPackage(temp));
            }
        }
        
        temp=text.substring(dotPos+1,i);
        // The name text may include the argument part when '(' was found, because i stops at '(';
        // setNamesAndArgs parses both.
        function.setFuncNameAndArgsParsing(temp,0);
        Log.i(TAG, "Name: "+temp);

        // at this point, i holds the end of function name.
        // now check the argument list part.
        if(parenPos>0) {
            // possibility for argument list
            i=function.scanArgList(text,i);
            // scanArgList returns -1 on a bad argument list. The text between the parentheses is
            // then stored through setArgList.
            if(i<0) throw new EvalException(text,start, text.length(), EvalException.errorFunctionName);
            temp=text.substring(parenPos+1,i);
            function.setArgList(temp);
        }
        else function.setArgList(null);

        //
        // Go to the next line for the first line of the body
        //
         i = findEndOfLine(text,i);
         int startOfBody=i+1;
         
        //
        // Next, scan till "End" shows up.
        //
         i = startOfBody;
         // The body runs from the line after the header up to, but not including, the first line
         // that starts with "End Function". If no such line exists, the body stays unset, and
         // evalFunction later fails with error 8.
         while(i<lenstr) {
             if(isEndOfFunction(text,i)) break;
             i=findEndOfLine(text,i);
             i++;
         }
         if(i<lenstr) {
             String body = text.substring(startOfBody, i);
             function.setFuncBody(body);
         }
         return function;
    }

    /**
     * Scan the list of function's formal arguments.
     * @param text The String to be scanned
     * @param start The position to start scanning
     * @return end of the argument-list part, or {@code -1} in case of error.
     *
     */
    protected int scanArgList(String text, int start) {
        int i=start+1;
        int numParen=1;
        char ch = i<text.length()? text.charAt(i) : 0;
        // start is at '(', so scanning begins just after it and runs until ')'. Running out of
        // text yields -1.
        while((ch!=ENDOFPAREN)&&(numParen!=0)) {
            if(Character.isLetter(ch)) {
                if(Character.isLowerCase(ch)) {
                    i++; 
                }
                else
                {
                    return -1;
                }
            }
            else if( (ch==',') || (ch==' ') || (ch==ENDOFPAREN) ) {
                i++;
            }
            else {
                return -1;
            }
            ch = i<text.length()? text.charAt(i) : 0;
        }
        if(ch!=ENDOFPAREN) i=-1;
        return i;
    }

    /**
     * Take necessary actions in order to get actual arguments attached to
     * this function call. The idea is as follows;
     * 1. Set a new variable table that refers
     * to the parents', and install this object's formal parameters
     * with the value of actual arguments.
     * @param localEnv The current Evaluator object to be used and modified
     * @param funcToken The current Token
     * @return the number of arguments passed in the caller context and already 
     * installed in the local-variable frame of the Evaluator by the processing.
     * @throws EvalException 
     */
    private int processArgs(Evaluator localEnv, Token funcToken)
        throws EvalException
    {
        String funcArgs = _names.getArgs();
        Token arg = funcToken.left(); // should be a virtual node
        // The function node's left child is a wrapper node; the actual arguments hang from its
        // left.
        if((arg==null) && (numArgs()>0) ) throw new EvalException(funcToken,EvalException.errorFuncArgs);
        if(arg!=null) arg= arg.left();

        int numarg=0;
        if(funcArgs!=null) {
            int len = funcArgs.length();
            for(int i=0;i<len;i++) {
                char argChar = funcArgs.charAt(i);
                if(argChar==',') continue;
                // Formal names must be ASCII characters; anything above '~' is rejected.
                if(argChar>'~') throw new EvalException(EvalException.errorFuncArgs);

                if(arg==null) throw new EvalException(arg,EvalException.errorFuncArgs);
                numarg++;
                MathValue argValue = new MathValue();
                argValue.setNumber(arg);
                // Each formal letter is bound in the new local frame to the value of the matching
                // actual argument, in order.
                localEnv.getVariableTable().installLocal(Character.toString(argChar),argValue);
                // advance one token continuing to the next actual argument
                arg = arg.right();
                // The arguments are linked through right pointers with separator nodes (node type
                // 2) between them, so a separator is skipped to reach the next value.
                if((arg!=null) && (arg.nodeType()==SAJOperator.Comma)) {
                    arg = arg.right();
                }
            }
            // Actual arguments left over after all formals are used are an error. Too few is
            // caught inside the loop.
            if(arg!=null) throw new EvalException(arg,EvalException.errorFuncArgs);
        }
        return numarg;
    }

    /**
     * Find the end of the line that contains the given position.
     * @param text The String to be scanned.
     * @param start The position to start scanning.
     * @return The position of the next '\n', or the length of the text
     * when there is none.
     */
    protected static int findEndOfLine(String text,int start) {
        int i=start;
        int strlen = text.length();
        while(i<strlen) {
            char ch = text.charAt(i);
            if(ch=='\n') break;
            i++;
        }
        return i;
    }


    /**
     * returns true only if the word begins from the specified position is
     * "End", followed by "Function" after spaces.
     * @param text String to be scanned
     * @param start Start position from which scanning is to be done.
     * @return True when the words at the position of start are regarded to 
     * be "End Function".
     */
    protected static boolean isEndOfFunction(String text, int start) {
        int strlen = text.length();
        int i=start;
        while( (i<strlen) && Character.isWhitespace(text.charAt(i)) )
            i++;
        if(i>=strlen) return false;

        // at the first non-space char of a line.
        int startOfEnd=i;
        if( SAJOperator.strNcomp(text,startOfEnd,3,"End") )
        {
            // at this point the 1st word has succeeded
            i = startOfEnd+3;
            while( (i<strlen) && Character.isWhitespace(text.charAt(i)) )
                i++;
            if(i>=strlen) return false;
            if(SAJOperator.strNcomp(text,i,8,"Function")) return true;
        }
        return false;
    }

	/**
	 * Evaluate this user-function given a list of actual arguments in the
	 * environment.
	 * @param env The Evaluator of the program being evaluated.
	 * @param funcToken The token holding this function.
	 * @throws EvalException upon any error related to math evaluation.
	 */
    public void evalFunction(Evaluator env, Token funcToken)
        throws EvalException
    {
        // A child environment keeps the formal parameters local, so they do not overwrite the
        // caller's variables.
        Evaluator myEvalEnv = new Evaluator(env);
        myEvalEnv.setCurrentPackage(_parentPackage);
        SAJProgram _programController = new SAJProgram(this);

        if(_funcBody==null)
            throw new EvalException(funcToken,EvalException.errorFunctionName);

        processArgs(myEvalEnv,funcToken);
        MathValue returnedVal=_programController.goUsing(myEvalEnv);        
        // The returned value replaces the call token's number, so the caller sees the result in
        // place of the call.
        funcToken.swapNumber(returnedVal);
    }

 	/**
	 * Answer the number of arguments programmed buy this function.
     * If it does not require any arguments, answer 0.
	 */
    @Override
    public int numArgs() {

        String ar =_names.getArgs();
        // This counts characters, so it equals the number of arguments only when the list is
        // stored without commas.
        return ar==null? 0:ar.length();
    }

	/**
	 * Calculate the coordinate info to draw this function with the specified
     * arguments in the specified token.
	 * @param tn The token for which evaluation is to be done
	 * @param level The display level.
	 * @throws EvalException 
	 */
    public void onMeasureFunc(Token tn, int level) throws EvalException
    {
        float x,y;

        Token leftToken = tn.left();
        if(leftToken==null) throw new EvalException(tn.left(), EvalException.errorNoArg);
        SAJDraw.measureToken(leftToken, level);
        
        
        StringBuffer sb =new StringBuffer();
        sb.append('#');
        sb.append(_parentPackage==null? "" : this.getParentPackageName());
        sb.append('.');

        // get the width of full name part in upper half.
        float x_up = SAJDraw.measureNormalTextAt(sb.toString(),level+2);

        // get the width of function name part in lower half.
        float x_down = SAJDraw.measureNormalTextAt(getKeyName(),level+2);

        // The package line and the name line are stacked, so the label is as wide as the wider of
        // the two and at least one small-text line tall.
        if(x_up < x_down) x_up = x_down;
        float y_name = SAJDraw.characterHeight(level+2);

        x = x_up+leftToken.getWidth();
        y = leftToken.getHeight();
        if(y < y_name) y = y_name;

        tn.setWidth(x);
        tn.setHeight(y);
    }

    /**
     * This static method is exposed to other objects for use in order to
     * reduce code duplication.
     * @param ufr The UserFunctionReference this method refers to.
     * @param tn The token having the function. The value of the function
     *  resides in its left child.
     * @param level The display level.
     * @param centerX The display coordinate X of center of the UserFunction
     * @param centerY The display coordinate Y of center of the UserFunction
     * @throws EvalException 
     */
    public static void onDrawUserFunction(UserFunctionReference ufr,
        Token tn, int level, float centerX, float centerY)
            throws EvalException
    {
        
        Token arg = tn.left();

        String pk = ufr.getPackageName(true);
        String fn = ufr.getFunctionName();
        float x1 = SAJDraw.measureNormalTextAt(pk, level+2);
        float x2 = SAJDraw.measureNormalTextAt(fn, level+2);
        if(x1 < x2) x1 = x2;
        float y = SAJDraw.characterHeight(level+2);

        // define where the left end is.
        float thisWidth = tn.getWidth();
        // The drawing starts at the left edge of the measured width. The package line sits at
        // centerY with the name one line below it, and the argument is drawn to the right of the
        // wider label.
        float startPos = centerX - thisWidth * 0.5f;
        SAJDraw.drawNormalStringAtBase(pk, level+2, startPos, centerY);
        float startY = centerY+y;
        SAJDraw.drawNormalStringAtBase(fn, level+2, startPos,startY);

        SAJDraw.drawToken(arg, level, centerX +x1*0.5f,centerY);
    }

    /**
     * Draw this function with the specified
     * arguments in the specified token.
     * @param tn The token node having the proper function info.
     * @param level The display level.
     * @param centerX The display coordinate X of center of the UserFunction
     * @param centerY The display coordinate Y of center of the UserFunction
     * @throws EvalException 
     */
    @Override
    public void onDrawFunc(Token tn, int level,
        float centerX, float centerY)
            throws EvalException
    {
        // get the function reference of this function
        
        UserFunctionReference ufr = tn.getFuncName();
        onDrawUserFunction(ufr, tn, level, centerX, centerY);
    }
    
    /**
     * Whether this is a user-defined function or not.
     * Always true for UserFunction objects.
     * @return true when this is a user-defined function.
     */
    @Override
    public boolean isUserDefined(){ return true;}
}
