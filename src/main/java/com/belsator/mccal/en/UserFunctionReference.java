package com.belsator.mccal.en;

import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.fv.ProgPackage;
import com.belsator.mccal.fv.ProgPackageManager;
import com.belsator.mccal.mmd.SAJDraw;

/**
 *
 * The Class designed to hold the "display name" of a userfunction in case
 * of new function definition. Usual user's function definition
 * strongly depends upon UserFunction class, but new function definition
 * needs to use UserFunctionReference while the UserFunction object to be
 * defined cannot yet be build.
 *
 */
public class UserFunctionReference {
    public static final String TAG="UserFuncRef";
    public static final boolean DEBUG_FUNCTION_REFERENCE = true;
    public static final char FUNCCHAR = '#';
    public static final char DOTCHAR = '.';
    public static final char PARENCHAR = '(';
    public static final char ENDOFPAREN = ')';

    private String mFuncName;
    private String mPackageName;

    /**
     * Default constructor
     */
    private UserFunctionReference() {
        mFuncName=null;
        mPackageName=null;
    }

    /**
     * Simple constructor for subclass to use.
     * @param funcRef The String having the function's name
     * @param start Start of funcHeader[]. Usually this is zero.
     */
    public UserFunctionReference(String funcRef, int start) {
        this();
        scanSource(funcRef,start);
    }
    
    /**
     * Scan the program code to build a UserFunctionReference.
     * The text may be either;<br>
     * #<Pkg>.<Fname><EOL><br>
     * This is intended to be used in occasions where user's function definition
     * text is to be digested. 
     * @param funcHeader The String to be scanned 
     * @param start The position to start scanning
     */
    public void scanSource(String funcHeader, int start)
    {
        StringBuffer sb = new StringBuffer();
        mFuncName= null;
        // mFuncName is cleared first, so a null or out-of-range start leaves it null. mPackageName
        // keeps any earlier value.
        if(funcHeader==null) return;
        int len = funcHeader.length();
        if((start <0)||(start >= len)) return;

        // check header mark(#)
        char ch = funcHeader.charAt(start);
        if(ch==FUNCCHAR) {
            start++;
            // A leading '#' is optional and is skipped when present. This read is unused because
            // the loop reads again at i.
            if(start < len) ch = funcHeader.charAt(start);
        }
        int i = start;

        while(i<len) {
            ch = funcHeader.charAt(i);
            // Each '.' moves the text gathered so far into the package name. With "A.B.c", the
            // package is "B", and the "A" is lost.
            if(ch=='.') {
                mPackageName = sb.toString();
                sb.setLength(0);
            }
            else if(Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            }
            else
                break;
            i++;
        }
        mFuncName =sb.toString();
        return ;
    }

    /**
     * Answer a String representing this object.
     */
    @Override
    public String toString() {
        return getFullName();
    }


    /**
     * Answer the SAJFunction object this reference is pointing to.
     * When no package part is specified, the system function table is
     * searched first.
     * In case the parentPackage is non-null, it is consulted for simple names;
     * otherwise the "Usr" package is used.
     * @param parent The ProgPackage object to be searched first for 
     * user-defined functions.
     * @return The SAJFunction object having the requested name, or
     * {@code null} when it is not found.
     */
    public SAJFunction getFunctionObj(ProgPackage parent)
    {
        SAJFunction uf=null;
        ProgPackageManager manager = ProgPackageManager.getInstance();

        // first, find if it is a system function.
        if(mFuncName == null) return uf;
        // System functions take priority only for unqualified names. A qualified name never
        // resolves to a system function, even when the package is missing.
        if(mPackageName == null) {
            SAJFunctionTable systemFuncTable = SAJFunctionTable.getInstance();
            uf = systemFuncTable.lookup(mFuncName);
            if(uf!=null) return uf;
        }

        // second, find if it is in user packages.
        if( (mPackageName!=null) && (mPackageName.length()!=0) ) {
            // look it up in the named package
            uf = ProgPackageManager.lookupFunction(mPackageName, mFuncName);
        }
        else
        {
            // in case of simple names.
            ProgPackage pkg;
            if(parent!=null) pkg =parent;
            else pkg=manager.lookupPackage("Usr");
            if(pkg!=null) uf = pkg.lookup(mFuncName);
        }
        return uf;
    }

    /**
     * Answer the full name of the function. <br>
     * No '#' is included.<br>
     * For example, when the package name is "Usr" and the function name is "power"
     * the return value will be "Usr.power". <br>
     * Caution: Here is a big caution in use of uppercase and lowercase
     * of the first letter. Beware, 'A' and 'a' are different characters.
     * @return the full name including the category and the function name.
     *  The categoroy or function name might be {@code null}
     */
    public String getFullName() {
        StringBuffer sb = new StringBuffer();
        if(mPackageName!=null) {
            sb.append(mPackageName);
            sb.append(DOTCHAR);
        }
        // A null function name is appended as the text "null".
        sb.append(mFuncName);
        return sb.toString();
    }
    
    /**
     * Answer the function name part of the full name of a function
     * this object refers to.
     * @return the function name which may be {@code null}
     */
    public String getFunctionName() {
        return mFuncName;
    }

    /**
     * Set the function name part of the full name of a function
     * this object refers to.
     * @param functionname The new function name to be set.
     */
    public void setFunctionName(String functionname) {
        mFuncName = functionname;
    }
    
    /**
     * Answer the package name part of the full name of a function
     * this object refers to.
     * @return the package name which may be {@code null}
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Set the package name part of the full name of a function
     * this object refers to.
     * @param pkgname The new package name to be set.
     */
    public void setPackageName(String pkgname) {
        mPackageName = pkgname;
    }
    
    /**
     * Answer the package name part of the full name of a function
     * this object refers to, optionally adding a '#' character on its head.
     * @param sharpFlag When set to {@code true}, a '#' character is added to
     * the head of the department name.
     * @return the package name which is refferred to.
     * The categoroy name can be null in some cases.
     */
    public String getPackageName(boolean sharpFlag) {
        if(!sharpFlag)
            return mPackageName;
        else {
            StringBuffer sb = new StringBuffer();
            sb.append('#');
            // With no package, the result is "#." so that the drawn label keeps its shape.
            if(mPackageName==null) sb.append('.');
            else {
                sb.append(mPackageName);
                sb.append('.');
            }
            return sb.toString();
        }
    }

    /**
     * Draw this function but how to do it is defined in another object.
     * This is a method exposed to other objects for use in order to
     * reduce code duplication.
     * @param tn The token node having the proper function info.
     * @param level The display level.
     * @param centerX The display coordinate X of center of the UserFunction
     * @param centerY The display coordinate Y of center of the UserFunction
     * @throws EvalException 
     */
    public void onDrawUserFunction(Token tn, int level,
        float centerX, float centerY)
            throws EvalException
    {
        
        Token arg = tn.left();

        String pk = getPackageName();
        // This builds the same label as getPackageName(true); the layout matches the static
        // UserFunction.onDrawUserFunction.
        if(pk==null) pk="#.";
        else pk = "#"+pk+".";
        String fn = getFunctionName();
        float x1 = SAJDraw.measureNormalTextAt(pk, level+2);
        float x2 = SAJDraw.measureNormalTextAt(fn, level+2);
        if(x1 < x2) x1 = x2;
        float y = SAJDraw.characterHeight(level+2);

        // define where the left end is.
        float thisWidth = tn.getWidth();
        float startPos = centerX - thisWidth * 0.5f;
        SAJDraw.drawNormalStringAtBase(pk, level+2, startPos, centerY);
        float startY = centerY+y;
        SAJDraw.drawNormalStringAtBase(fn, level+2, startPos,startY);

        SAJDraw.drawToken(arg, level, centerX +x1*0.5f,centerY);
    }

}
