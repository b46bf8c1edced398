/*
 * Evaluates and combines polynomials stored as one-dimensional MathValue arrays, where element 0
 * is the highest-order coefficient and the last element is the constant term. It also measures and
 * draws a chain of coefficient tokens as a written polynomial in x. The arithmetic entry points
 * choose a path by the array dimension of each operand, leave the result in the left MathValue,
 * and rethrow any MathException as an EvalException with the same error code. The layout pair must
 * run in order: onMeasureBoxBracketForPolynomial stores sizes on the bracket and its terms, and
 * onDrawBoxBracketForPolynomials reads those sizes to place each piece.
 */
package com.belsator.mccal.csv;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.BaseToken;
import com.belsator.mccal.ep.ArrayHelper;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccal.mmd.SAJDraw;

import java.util.ArrayList;

public class PolynomialUtils {

    // class constants/////////////////////////////////////////////////////////
    public static final int CheckMakeList_DoNothing  = 0;
    /**
     * Check levels for makeList. Any value other than these three makes makeList throw at the
     * first non-comma token it reaches.
     */
    public static final int CheckMakeList_VectorNumber  = 1;
    public static final int CheckMakeList_TokenType  = 2;
    private static final String VARIABLE_A = "A";
    private static final String DIFFERENTIAL_Dx = "dx";
    private static final String DIFFERENTIAL_D = "d";
    /**
     * Layout padding. A bracket's measured width starts at twice this value, drawing starts this
     * far in from the left edge, and widthDerived and heightDerived each add it once.
     */
    public static final float margin = 4.0f;     /* a margin = 4.0(f) */

    /**
     * Evaluates the polynomial whose coefficients are in ptrCoeff at ptrVal and writes the result
     * into target. An array argument is evaluated element by element, so target ends up with the
     * same shape as ptrVal. A scalar argument gives a scalar result.
     */
    public static void polyValue( MathValue target,  MathValue ptrCoeff,  MathValue ptrVal) throws EvalException{

        ArrayHelper ahelp = new ArrayHelper(ptrCoeff);

        if( ptrVal.isArrayType() ){
            //if the second value is array type
            int[] ardim = ptrVal.getArrayIndexes();

            try{
                // Shapes target like ptrVal so that auxTbl[n] and argTbl[n] below refer to
                // matching positions; a shaping failure becomes an EvalException with the same
                // code.
                target.setUpAsArrayType( ardim );
            }catch(MathException me){
                throw new EvalException( me.errorCode() );
            }

            MathValue[] auxTbl = target.getArrayObj();
            MathValue[] argTbl = ptrVal.getArrayObj();
            try{
                for(int n=0;n<auxTbl.length;n++){
                    // Each result element is computed on its own, so the first failing element
                    // stops the loop and the error code is passed on.
                    polyValueSingle( auxTbl[n] , ahelp,  argTbl[n] );
                }
            }catch(MathException me){
                throw new EvalException( me.errorCode() );
            }
        }else{
            //if the second value is not array type
            try{
                polyValueSingle( target , ahelp, ptrVal );
            }catch(MathException me){
                throw new EvalException( me.errorCode() );
            }
        }
    }
    /**
     * Computes one value by Horner's scheme. The accumulator starts at coefficient 0 and, for each
     * later coefficient, is multiplied by the argument and then has that coefficient added.
     * Example: coefficients [2,3,4] at x=5 give 2, then 2*5+3=13, then 13*5+4=69, which is
     * 2x²+3x+4.
     */
    private static void polyValueSingle( MathValue arrayToken , ArrayHelper an_coeffs, MathValue ptrSingleVal ) throws EvalException, MathException
    {
        int len = an_coeffs.numElements();
        // A single coefficient is a constant polynomial, so the argument is not used at all.
        if(len == 1){
            arrayToken.setNumber( an_coeffs.getElementAt(0) );
        }else if( len == 0){
            // An empty coefficient list has no value and is reported as an index-out-of-range
            // error.
            throw new MathException( MathException.errorArrayIndexOutOfRange );
        }else{
            // Horner's scheme, highest order coefficient first
            arrayToken.setNumber( an_coeffs.getElementAt(0) );
            for(int i=1;i < len;i++){
                // The result object is also the running accumulator, multiplied in place before
                // each coefficient is added.
                arrayToken.multiplyTwoArgs( arrayToken, ptrSingleVal );
                arrayToken.add( an_coeffs.getElementAt(i) ) ;
            }
        }
    }


    
    // onMeasureBoxBracketForPolynomial
    public static void onMeasureBoxBracketForPolynomial(
        Token tokenBoxBracket, int alevel) throws EvalException {
        
        // Works out the bracket's width and height for drawing its left-child chain as a
        // polynomial. It must agree term by term with onDrawBoxBracketForPolynomials, which draws
        // from these stored sizes. The two widths are measured at the normal paint for alevel from
        // operator strings 74 and 75.
        float widthPlus = SAJDraw.paintNormalAt(alevel).measureText(SAJOperator.operatorString[74]);
        float widthMinus = SAJDraw.paintNormalAt(alevel).measureText(SAJOperator.operatorString[75]);

        // A missing bracket or an empty coefficient chain is treated as a syntax error before
        // anything is stored.
        if(  (tokenBoxBracket==null) || (tokenBoxBracket.left()==null) )
            throw new EvalException(tokenBoxBracket, EvalException.errorInSyntax);

        // Exponent digits are measured two levels up from the base level, capped at 6.
        int alevel2 = alevel + 2;
        if(alevel2>=7) alevel2 = 6;
        // Width starts with a margin on each side; height starts at one character of the base
        // level and only grows.
        float fWidth = 2 * margin;
        float fHeight = SAJDraw.characterHeight(alevel);
        float fTempWidth;
        Token ptrCur = tokenBoxBracket.left();
        ArrayList<Token> termArrayList = new ArrayList<>();

        int n, motherTokenCode;

        // Gathers the terms from the right-linked chain and drops comma nodes, so that the list
        // size gives the number of coefficients and therefore the degree.
        while(ptrCur != null){
            if(  ptrCur.nodeType() != SAJOperator.Comma ){
                termArrayList.add( ptrCur );
            }

            ptrCur = ptrCur.right();
        }

        int w_size = termArrayList.size();

        for(int m=0; m<w_size; m++){

            ptrCur = termArrayList.get( m );
            motherTokenCode = ptrCur.nodeType();

            SAJDraw.measureToken( ptrCur, alevel);

            // n is the power of x for this term: with 3 terms, m=0 gives x², m=1 gives x, and m=2
            // gives the constant.
            n = w_size - m -1;
            Token tempAt;
            BaseToken numberAt = null;

            // For node type 51, a separator width is added before every positive term except the
            // first. A zero coefficient adds no token width and, through numberAt, no x width
            // below.
            if( motherTokenCode==51){
                numberAt = ptrCur.getImaginaryNumber(); //it might be integer too

                if( (m!=0) && (numberAt.isPositive() ) ){  //integer (positive)
                    fWidth += widthPlus;
                }

                if( ! numberAt.isZero() ){
                    // A coefficient of exactly 1.0 is not written unless it is the constant term,
                    // leaving only x and its exponent. The draw pass uses the same test, since n
                    // != 0 there matches m != w_size-1 here.
                    if( (numberAt.getDoubleVal() == 1.0 ) && (m != (w_size - 1) ) ){
                        // don't add the width
                    }else{
                        fWidth += ptrCur.getWidth();
                    }
                }

            }else if( (motherTokenCode==74) || (motherTokenCode==75) ){
                // For node types 74 and 75, the token is wrapped between operator strings 7 and 4
                // and preceded by the widthPlus separator, which matches the four pieces the draw
                // pass outputs.
                SAJDraw.measureToken( ptrCur, alevel );

                fWidth += widthPlus;
                fWidth += SAJDraw.measureNormalTextAt(
                    SAJOperator.operatorString[7], alevel );

                fWidth += ptrCur.getWidth();

                fWidth += SAJDraw.measureNormalTextAt(
                    SAJOperator.operatorString[4], alevel );


                if( fHeight < ptrCur.getHeight() ) fHeight = ptrCur.getHeight();

            }else if ( motherTokenCode==63 ){

                // For node type 63 with an integer constant on the left, a value of 1.0 that is
                // not the constant term is measured as the widthMinus string alone; any other case
                // uses the whole token width.
                if( ptrCur.left().nodeType() == SAJOperator.ConstantInt ){

                    tempAt = ptrCur.left();
                    numberAt=tempAt.getImaginaryNumber(); //may be given as integer

                    if( (numberAt.getDoubleVal() == 1.0) && (m != (w_size - 1)) ){
                        fWidth += widthMinus;
                    }else if(numberAt.isPositive() ){
                        fWidth += ptrCur.getWidth();
                    }else{
                        // Clearing numberAt makes sure the x and exponent below are counted for
                        // this term.
                        numberAt = null;
                        fWidth += ptrCur.getWidth();
                    }
                }else{
                    fWidth += ptrCur.getWidth();
                }

                if(fHeight < ptrCur.getHeight() ) fHeight = ptrCur.getHeight();

            }else{
                if( m!= 0 ){
                    fWidth += widthPlus;
                }
                fWidth += ptrCur.getWidth();


                if( fHeight < ptrCur.getHeight() ) fHeight = ptrCur.getHeight();

            }

            // The x (and, for n > 1, the exponent digits) are measured only when the coefficient
            // is not a known zero. A null numberAt means the term's kind does not allow that test,
            // so x is always counted.
            if( n == 1 ){  //--> degree =1
                if( (numberAt == null) || !numberAt.isZero() ){
                    fWidth += SAJDraw.paintItalicAt( alevel ).measureText( "x" );
                }
            }else if( n > 1 ){
                if( (numberAt == null) || !numberAt.isZero() ){
                    fWidth += SAJDraw.paintItalicAt( alevel ).measureText( "x" );
                    fWidth += SAJDraw.paintItalicAt( alevel2 ).measureText( Integer.toString(n) );
                }
                // A term with an exponent needs half a base character plus one exponent-level
                // character of height, so the bracket grows to fit the raised digits.
                fTempWidth = SAJDraw.characterHeight( alevel ) * (float)0.5 +
                    SAJDraw.characterHeight( alevel2 );
                if( fHeight < fTempWidth )
                    fHeight = fTempWidth;
            }
        }
        // These stored sizes are what the draw pass uses to centre the bracket and to position its
        // first term.
        tokenBoxBracket.setWidth( fWidth );
        tokenBoxBracket.setHeight( fHeight);
    }


    /**
     * Collects the tokens of a right-linked chain into a list, skipping commas and checking each
     * kept token against nCheckLevel. A null start, or a chain of only commas, gives an empty list
     * at any level.
     */
    public static ArrayList<Token> makeList( Token ptrArg, int nCheckLevel) throws EvalException
    {
        Token ptrCur;
        ArrayList<Token> arrayList = new ArrayList<>();
        ptrCur = ptrArg;

        while( ptrCur != null){
            if( ptrCur.nodeType() == SAJOperator.Comma){
                ptrCur = ptrCur.right();
                continue;
            }

           // The vector check accepts scalars only when they are real or complex, accepts
           // one-dimensional arrays, and rejects anything with two or more dimensions.
           if( nCheckLevel == PolynomialUtils.CheckMakeList_VectorNumber){
                int nDimension = ptrCur.getArrayDimension();
                if( nDimension==0){
                    if( !ptrCur.isComplexType() && !ptrCur.isRealType()){
                        throw new EvalException(ptrCur, EvalException.errorUnsupportedCombination);
                    }

                }else if( nDimension > 1){
                    throw new EvalException(ptrCur, EvalException.errorUnsupportedCombination);
                }

           }else if( (nCheckLevel == PolynomialUtils.CheckMakeList_TokenType )){
                // The token-type check rejects OpenCurlyResult nodes and any token that reports it
                // cannot be evaluated.
                if((ptrCur.nodeType() == SAJOperator.OpenCurlyResult)
                    || ( ptrCur.isEvaluable() == false) ){
                    throw new EvalException(ptrCur, EvalException.errorUnsupportedCombination);
                }

            }else if( nCheckLevel != PolynomialUtils.CheckMakeList_DoNothing){
                // An unknown check level is not ignored; it fails at the first non-comma token.
                throw new EvalException(ptrCur, EvalException.errorUnsupportedCombination);
            }

            arrayList.add( ptrCur );

            ptrCur = ptrCur.right();

        }

        return arrayList;
    }


    /**
     * Draws the bracket's polynomial centred at newCenterX, using the widths set by
     * onMeasureBoxBracketForPolynomial, so that method must already have run for this bracket.
     * Each term is drawn from left to right with fCurX advancing by the same amounts the measure
     * pass added up, and the bracket outline is drawn last.
     */
    public static void onDrawBoxBracketForPolynomials(
        Token tokenBoxBracket, int alevel, float newCenterX, float fY)
        throws EvalException {

        int alevel2 = alevel + 2;
        if(alevel2>=7) alevel2 = 6;
        int motherTokenCode;
        int n;
        float fWidth = tokenBoxBracket.getWidth();
        float fHeight = tokenBoxBracket.getHeight();

        // The left edge is found from the stored total width, and the first term starts one margin
        // inside it.
        float fCurX = newCenterX - fWidth*0.5f + margin;
        float fCurY = fY + SAJDraw.characterHeight(alevel)*0.5f;
        // The text baseline sits half a character below fY. Exponent digits use a baseline 0.3 of
        // a character higher.
        float fCurYIndex = fCurY - SAJDraw.characterHeight(alevel)*0.3f;
        float fWidthPlus = SAJDraw.paintNormalAt(alevel).measureText( SAJOperator.operatorString[74]);
        float fWidthMinus = SAJDraw.paintNormalAt(alevel).measureText( SAJOperator.operatorString[75]);
        Token ptrCur = tokenBoxBracket.left();

        // The first pass counts the terms, skipping node type 2, so that the second pass knows the
        // degree of the leading term.
        int nTerm = 0;
        while(ptrCur != null){
            motherTokenCode = ptrCur.nodeType();
            if( motherTokenCode !=2){
                nTerm++;
            }

            ptrCur = ptrCur.right();
        }

       ptrCur = tokenBoxBracket.left();
        // n is the power of x for the current term and counts down to 0 at the constant term.
        n = nTerm -1;
        float fCurrentTokenWidth;
        BaseToken numberAt;


        while( ptrCur != null){

            motherTokenCode = ptrCur.nodeType();
            if( motherTokenCode == 2){
                ptrCur = ptrCur.right();
                continue;
            }

            fCurrentTokenWidth = ptrCur.getWidth();
            // numberAt is reset for each term, so only node type 51 can suppress the x and
            // exponent because of a zero coefficient.
            numberAt = null;

            if( motherTokenCode==51){
                numberAt = ptrCur.getImaginaryNumber();

                // n equals nTerm-1 only for the first drawn term, so the first positive
                // coefficient gets no leading separator.
                if( (n != nTerm-1) && numberAt.isPositive() ){  //integer (positive)
                    SAJDraw.drawNormalStringAtBase(SAJOperator.operatorString[74], alevel, fCurX, fCurY);
                    fCurX += fWidthPlus;
                }

                if( ! numberAt.isZero() ){
                    // A coefficient of -1 is drawn as the token, which carries its own sign.
                    if( numberAt.getDoubleVal() == -1.0){

                        SAJDraw.drawToken( ptrCur, alevel, fCurX + fCurrentTokenWidth*0.5f, fY);
                        fCurX += fCurrentTokenWidth;

                    }else if((numberAt.getDoubleVal() == 1.0) &&( n != 0)){
                        //do nothing
                    }else{
                        // Any other nonzero value, and 1.0 as the constant term, is drawn as its
                        // token centred in its measured width. A zero coefficient draws nothing
                        // here and also suppresses the x below.
                        SAJDraw.drawToken(ptrCur, alevel, fCurX + fCurrentTokenWidth*0.5f,  fY);
                        fCurX += fCurrentTokenWidth;
                    }
                }

            }else if( (motherTokenCode==74) || (motherTokenCode==75) ){
                // Draws operator string 74, then 7, then the token, then 4, advancing by each
                // piece's width in the same order the measure pass summed them.
                SAJDraw.drawNormalStringAtBase(SAJOperator.operatorString[74], alevel, fCurX, fCurY);
                fCurX += fWidthPlus;

                SAJDraw.drawNormalStringAtBase(SAJOperator.operatorString[7],
                    alevel, fCurX, fCurY);
                fCurX += SAJDraw.measureNormalTextAt(
                    SAJOperator.operatorString[7], alevel);

                SAJDraw.drawToken(ptrCur, alevel, fCurX + fCurrentTokenWidth*0.5f, fY);
                fCurX += fCurrentTokenWidth;

                SAJDraw.drawNormalStringAtBase(SAJOperator.operatorString[4],
                    alevel, fCurX, fCurY);
                fCurX += SAJDraw.measureNormalTextAt(
                    SAJOperator.operatorString[4], alevel);

            }else if ( motherTokenCode==63 ){
                // A type-63 term with an integer 1.0 on its left that is not the constant term is
                // drawn as operator string 75 only; the x and exponent follow from the code below.
                if( (ptrCur.left().nodeType() == SAJOperator.ConstantInt)
                    && (ptrCur.left().getImaginaryNumber().getDoubleVal() == 1.0) && (n != 0) ){
                    SAJDraw.drawNormalStringAtBase(SAJOperator.operatorString[75],
                        alevel, fCurX, fCurY);
                    fCurX += fWidthMinus;
                }else{//use item with exponent
                    SAJDraw.drawToken(ptrCur, alevel, fCurX + fCurrentTokenWidth*0.5f, fY);
                    fCurX += fCurrentTokenWidth;
                }
            }else{//element without change of sign
                // Terms of any other kind get a separator except the first, then the token itself.
                if( n != nTerm-1 ){
                    SAJDraw.drawNormalStringAtBase(SAJOperator.operatorString[74],
                        alevel, fCurX, fCurY);
                    fCurX += fWidthPlus;
                }

                SAJDraw.drawToken(ptrCur, alevel, fCurX + fCurrentTokenWidth*0.5f, fY);
                fCurX += fCurrentTokenWidth;
            }
            // n == 1 draws a bare x. n >= 2 adds the exponent at the raised baseline and at the
            // smaller level alevel2.
            if( n == 1 ){
                if( (numberAt == null) || !numberAt.isZero() ){
                    SAJDraw.drawPolynomialItalicStringAtBase("x", alevel, fCurX, fCurY);
                    fCurX += SAJDraw.measureItalicTextAt("x", alevel);
                }
            }else if( n >= 2 ){
                if( (numberAt == null) || !numberAt.isZero() ){
                    SAJDraw.drawPolynomialItalicStringAtBase("x", alevel, fCurX, fCurY);
                    fCurX += SAJDraw.measureItalicTextAt("x", alevel);

                    SAJDraw.drawPolynomialItalicStringAtBase( Integer.toString( n ), alevel2, fCurX, fCurYIndex);
                    fCurX += SAJDraw.measureItalicTextAt( Integer.toString( n ), alevel2);
                }
            }
            // Only non-type-2 tokens reach this point, so n drops once per counted term and
            // reaches 0 at the last one.
            n--;
            ptrCur = ptrCur.right();
        }

        SAJDraw.drawRectangleAroundToken(tokenBoxBracket, newCenterX, fY, 2, -1358954496);

    }


// multiplication of the polynomials
    public static void multiplyPolynomials(MathValue ptrLeft, Token ptrRight)
        throws EvalException
    {
        // Multiplies ptrRight into ptrLeft, choosing the path by dimension. Two polynomials are
        // convolved. A polynomial times a scalar scales every non-null coefficient in place. A
        // scalar times a polynomial works on a copy of the right side that is swapped into the
        // left. Two scalars give a plain product.
        int dimL,dimR;

        dimL = ptrLeft.getArrayDimension();
        dimR = ptrRight.getArrayDimension();

        try{
            if(dimL==1){
                if(dimR==1){
                    // Both operands are one-dimensional coefficient arrays, so the full polynomial
                    // product is built.
                    multiplyTwoPolynomials(ptrLeft,ptrRight);
                }else if(dimR==0){
                    //polynomial coefficient is multiplied by complex number (dim=0)
                    MathValue[] auxTbl = ptrLeft.getArrayObj();
                    int len = auxTbl.length;

                    // Scaling every coefficient by the same scalar scales the whole polynomial;
                    // null elements are left as they are.
                    for(int n=0;n<len;n++){
                        if( auxTbl[n] != null){
                            auxTbl[n].multiplyTwoArgs(auxTbl[n] , ptrRight);
                        }
                    }
                }else{
                    throw new EvalException(EvalException.errorNoSupportForThisArgument);
                }

            }else if(dimL==0){
                if(dimR==0){
                    ptrLeft.multiplyTwoArgs(ptrLeft,ptrRight);
                }else if(dimR==1){
                    //work on a copy of the right side, then swap it into the left side
                    MathValue sw = new MathValue();
                    // The right side is copied into sw and scaled there, so the right-hand token
                    // is not changed. The swap then makes the left side a polynomial.
                    sw.setNumber( ptrRight );

                    MathValue []tbl = sw.getArrayObj();
                    int len = tbl.length;

                    for(int n=0;n<len;n++){
                        if( tbl[n] != null){
                            tbl[n].multiplyTwoArgs(tbl[n] , ptrLeft);
                        }
                    }
                    //swap results
                    ptrLeft.swapNumber( sw );
                }
            }
        }catch(MathException xxx){
            // Errors from any of the value operations are rethrown with the same error code and
            // without a token.
            throw new EvalException( xxx.errorCode() );
        }
    }

    /**
     * Replaces ptrLeft with the product of the two coefficient arrays. Coefficient n of the result
     * is the sum of tblL[i]*tblR[n-i] over every valid i. Example: [1,2] times [1,3], which is
     * (x+2)(x+3), gives n=0: 1; n=1: 2*1+1*3=5; n=2: 2*3=6, so the result is [1,5,6].
     */
    private static void multiplyTwoPolynomials( MathValue ptrLeft, Token ptrRight)
            throws EvalException
    {
        int[] ardimL = ptrLeft.getArrayIndexes();
        int orderL = ardimL[0];

        int[] ardimR = ptrRight.getArrayIndexes();
        int orderR = ardimR[0];

        // Lengths, not degrees, are stored in index 0, so lengths 2 and 2 give a product of length
        // 3.
        int orderProd = orderL + orderR -1;

        // The left side's index array is reused as the shape of the result: length in slot 0, with
        // slots 1 and 2 cleared.
        ardimL[0] = orderProd;
        ardimL[1] = ardimL[2] = 0;


        MathValue[] sidecopyTbl  = new MathValue[orderProd];

        MathValue[] tblL = ptrLeft.getArrayObj();
        MathValue[] tblR = ptrRight.getArrayObj();

        MathValue tempToken1  = new MathValue();
        tempToken1.setRealAndLong(0L);

        int start, end;

        for( int n = 0; n < orderProd; n++){
            try{
                sidecopyTbl[n] = new MathValue();
                sidecopyTbl[n].setRealAndLong(0L);

                // i runs from min(n, orderL-1) down to max(0, n-orderR+1), which keeps both
                // tblL[i] and tblR[n-i] inside their arrays.
                start = n;
                if( start >= orderL)
                    start = orderL-1;

                end = 0;
                if( n >= orderR)
                    end = n-orderR+1;

                for(int i=start; i >= end;i--){
                    // tempToken1 is a scratch value that is reused for every product before being
                    // added into the result coefficient.
                    tempToken1.multiplyTwoArgs(tblL[i], tblR[n-i]);
                    sidecopyTbl[n].add(tempToken1);
                }
            }catch(MathException xxx){
                throw new EvalException(ptrRight, xxx.errorCode() );
            }
        }

        //after calculation we replace the elements of the left side
        ptrLeft.setAsArrayType(ardimL, sidecopyTbl);
    }

    /**
     * Adds ptrRight to ptrLeft, choosing the path by dimension. A scalar added to a polynomial
     * changes only the last coefficient, the constant term, whichever side the scalar is on.
     */
    public static void addPolynomials(MathValue ptrLeft, Token ptrRight)
    throws EvalException
    {
        int dimL = ptrLeft.getArrayDimension();
        int dimR = ptrRight.getArrayDimension();

        try{
            if(dimL==1){

                if(dimR==1){
                    addTwoPolynomials(ptrLeft,ptrRight);

                }else if(dimR==0){
                    //polynomial coefficient - complex
                    //the last coefficient should be added to this value

                    MathValue[] tblAux = ptrLeft.getArrayObj();
                    int len = tblAux.length;

                    // Example: [1,2] plus 5 becomes [1,7], that is x+2+5.
                    tblAux[len-1].add(ptrRight);
                }else{ //dimR>1
                    throw new EvalException(EvalException.errorNoSupportForThisArgument);
                }
            }else if( dimL==0){
                if(dimR==0){
                    ptrLeft.add(ptrRight);
                }else if(dimR==1){
                    MathValue sw = new MathValue();
                        // The right polynomial is copied so that its token is not changed; the
                        // scalar is added to the copy's constant term, and the copy is swapped
                        // into the left side.
                        sw.setNumber( ptrRight );

                    // the number is added to the last coefficient of the copy,
                    // finally we swap each structure
                    MathValue []tblAux = sw.getArrayObj();
                    int len = tblAux.length;

                    tblAux[len-1].add( ptrLeft );

                    ptrLeft.swapNumber( sw );

                }
            }
        }catch( MathException xxx){
            throw new EvalException( xxx.errorCode() );
        }
    }
    /**
     * Adds two coefficient arrays with their constant terms aligned, so arrays of different
     * lengths line up from the end.
     */
    private static void addTwoPolynomials(MathValue ptrLeft, Token ptrRight)
        throws EvalException
    {
        int[] ardimL = ptrLeft.getArrayIndexes();
        int orderL = ardimL[0];

        int[] ardimR = ptrRight.getArrayIndexes();
        int orderR = ardimR[0];

        MathValue tblL[], tblR[];

        /*prepare buffer for MathValue objects */
        tblL = ptrLeft.getArrayObj();
        tblR = ptrRight.getArrayObj();


        // When the left is at least as long, the right is added into it in place from the last
        // element backwards. Example: [1,2,3] plus [4,5] gives L[2]=3+5=8 and L[1]=2+4=6, which is
        // [1,6,8].
        if( orderL >= orderR ){  /* polynomial X + polynomial Y --> variable count is longer on X */
            int shortLen, longLen;

            shortLen = orderR;  longLen = orderL;

            int n=1;
            while( n <= shortLen){
                 try{
                    tblL[longLen - n ].add( tblR[shortLen - n] );
                    n++;
                }catch(MathException xxx){
                    throw new EvalException( xxx.errorCode() );
                }
            }
        }else{  /* polynomial X + polynomial Y --> variable count is longer on Y*/
            int shortLen, longLen;
            longLen = orderR;
            shortLen = orderL;

            // When the right is longer, a new table of the right's length is built: leading slots
            // are new zeros and the rest are the left's own element objects, which the additions
            // change in place. Example: [4,5] plus [1,2,3] gives [0+1, 4+2, 5+3], which is
            // [1,6,8].
            MathValue []sidecopyTbl  = new MathValue[longLen];

            // the left side is padded with leading zeros up to the length of the right side
            int n=0;
            while( n < longLen){
                try{
                    if( (n < longLen - shortLen)){
                        sidecopyTbl[n]  = new MathValue();
                        sidecopyTbl[n].setRealAndLong(0L);
                    }else{
                        sidecopyTbl[n]  = tblL[n - (longLen-shortLen)];
                    }

                    sidecopyTbl [n].add(  tblR[n] );
                    n++;
                }catch(MathException xxx){
                    throw new EvalException( xxx.errorCode() );
                }
            }

            //after calculation then we should change the elements
            ptrLeft.setAsArrayType( ardimR, sidecopyTbl);

        }
    }
    /**
     * Subtracts ptrRight from ptrLeft, choosing the path by dimension. A scalar on either side
     * affects only the constant term, and a scalar minus a polynomial is built in a separate value
     * that is then swapped into the left.
     */
    public static void subtractPolynomials(MathValue ptrLeft, Token ptrRight)
    throws EvalException
    {
        int dimL = ptrLeft.getArrayDimension();
        int dimR = ptrRight.getArrayDimension();

        try{
            if(dimL==1){

                if(dimR==1){
                    subtractTwoPolynomials(ptrLeft,ptrRight);

                }else if(dimR==0){
                    //polynomial coefficient - complex
                    //the value is subtracted from the last coefficient

                    MathValue tblAux[] = ptrLeft.getArrayObj();
                    int len = tblAux.length;
                    // Example: [1,2] minus 5 becomes [1,-3].
                    tblAux[len-1].subtract(ptrRight);

                }else{ //dimR>1
                    throw new EvalException(EvalException.errorNoSupportForThisArgument);
                }
            }else if( dimL==0){

                if(dimR==0){

                    ptrLeft.subtract(ptrRight);

                }else if(dimR==1){

                    //We should know the right side structure at first
                    //then creat additional A`, then subtract the left side.
                    //finally we swap each structure

                    MathValue sw = new MathValue();

                    // sw is given the same shape as the right polynomial, so the subtraction below
                    // takes the equal-length, in-place path.
                    int []asize = ptrRight.getArrayIndexes();
                    sw.setUpAsArrayType( asize );
                    // Each coefficient of the right side is subtracted from sw's matching element.
                    subtractTwoPolynomials( sw, ptrRight );

                    // the left side number is added to the negated right side (sw)
                    MathValue []tblAux = sw.getArrayObj();

                    int len = tblAux.length;
                    // The scalar goes into the constant term, giving the scalar minus the
                    // polynomial; the swap then leaves this result in ptrLeft.
                    tblAux[len-1].add( ptrLeft );

                    ptrLeft.swapNumber( sw );
                }
            }
        }catch( MathException xxx){
            throw new EvalException( xxx.errorCode() );
        }
    }
    /**
     * Subtracts two coefficient arrays with their constant terms aligned, in the same two ways as
     * addTwoPolynomials: in place when the left is at least as long, and otherwise into a
     * zero-padded table of the right's length.
     */
    private static void subtractTwoPolynomials(MathValue ptrLeft,Token ptrRight)
        throws EvalException
    {
        int[] ardimL = ptrLeft.getArrayIndexes();
        int orderL = ardimL[0];

        int[] ardimR = ptrRight.getArrayIndexes();
        int orderR = ardimR[0];

        MathValue tblL[], tblR[];

        /*prepare buffer for MathValue objects */
        tblL = ptrLeft.getArrayObj();
        tblR = ptrRight.getArrayObj();


        if( orderL >= orderR ){  /* polynomial X - polynomial Y --> variable count is longer on X */
            int shortLen, longLen;

            shortLen = orderR;  longLen = orderL;

            int n=1;
            while( n <= shortLen){
                 try{
                    // Example: [5,6,7] minus [1,2] gives [5, 6-1, 7-2], which is [5,5,5].
                    tblL[longLen - n ].subtract( tblR[shortLen - n] );
                    n++;
                }catch(MathException xxx){
                    throw new EvalException( xxx.errorCode() );
                }
            }
        }else{  /* polynomial X - polynomial Y --> variable count is longer on Y*/
            int shortLen, longLen;
            longLen = orderR;
            shortLen = orderL;

            MathValue []sidecopyTbl  = new MathValue[longLen];

            // the left side is padded with leading zeros up to the length of the right side
            int n=0;
            while( n < longLen){
                try{
                    if( (n < longLen - shortLen)){
                        sidecopyTbl[n]  = new MathValue();
                        sidecopyTbl[n].setRealAndLong(0L);
                    }else{
                        // These slots are the left's existing element objects, so the subtraction
                        // changes them in place. Example: [4,5] minus [1,2,3] gives [-1,2,2].
                        sidecopyTbl[n]  = tblL[n - (longLen-shortLen)];
                    }

                    sidecopyTbl [n].subtract( tblR[n] );
                    n++;
                }catch(MathException xxx){
                    throw new EvalException( xxx.errorCode() );
                }
            }

            //after calculation then we should change the elements
            ptrLeft.setAsArrayType( ardimR, sidecopyTbl);

        }
    }
    /**
     * Width of the DIFFERENTIAL_Dx text at this level plus one margin; drawDDx removes that margin
     * again when it centres the text.
     */
    public static float  widthDerived(int  alevel)
    {
        float fResult = SAJDraw.measureItalicTextAt( DIFFERENTIAL_Dx, alevel ) + margin;
        return (fResult);
    }
    /**
     * Height of one character at this level plus one margin; drawDDx uses 0.85 of it to place the
     * lower baseline.
     */
    public static float heightDerived(int alevel)
    {
        float fResult;
        fResult = SAJDraw.characterHeight(alevel) + margin;
        return (fResult);
    }
    /**
     * Draws a stacked fraction centred on newCenterX: DIFFERENTIAL_Dx below fY, a line at fY, and
     * DIFFERENTIAL_D with its baseline at fY.
     */
    public  static void drawDDx(float newCenterX, float fY, int alevel)
    {
        // The left edge is half the text width left of centre, because the margin inside
        // widthDerived is subtracted first.
        float fCurX = newCenterX - (PolynomialUtils.widthDerived(alevel) - margin)*0.5f;
        float fCurY = fY + PolynomialUtils.heightDerived(alevel)*0.85f;

        SAJDraw.drawPolynomialItalicStringAtBase(DIFFERENTIAL_Dx, alevel, fCurX, fCurY);

        //line
        float fEffectiveWidth = 2*newCenterX - fCurX;
        // The end point mirrors fCurX about newCenterX, so the line spans exactly the lower text:
        // from c-w/2 to c+w/2.
        SAJDraw.drawLineForPolynomial(fCurX, fY,
            fEffectiveWidth, fY, 2);

        // DIFFERENTIAL_D is centred on its own width, separately from the lower text.
        fCurX = newCenterX - SAJDraw.measureItalicTextAt(DIFFERENTIAL_D, alevel)*0.5f ;
        fCurY = fY;
        SAJDraw.drawPolynomialItalicStringAtBase(DIFFERENTIAL_D, alevel, fCurX, fCurY);
    }


        /**
         * Divides ptrRight into ptrLeft. Both operands first pass through
         * setAfterRemovingZeroAtHighestPolynomial, so the dimensions and lengths used below are
         * the ones after that call. A scalar divisor divides only the constant term, and a scalar
         * divided by a polynomial is rejected.
         */
        public static void dividePolynomials(MathValue ptrLeft, Token ptrRight)
        throws EvalException
    {
        //divide polynomial by polynomial
        ptrLeft.setAfterRemovingZeroAtHighestPolynomial( ptrLeft );
        ptrRight.setAfterRemovingZeroAtHighestPolynomial( ptrRight );

        int dimL = ptrLeft.getArrayDimension();
        int dimR = ptrRight.getArrayDimension();

        try{
            if(dimL==1){

                if(dimR==1){
                    // Polynomial long division. The result replaces ptrLeft.
                    divideTwoPolynomials(ptrLeft,ptrRight);

                }else if(dimR==0){

                    //polynomial coefficient - complex
                    //the last coefficient is divided by this value

                    MathValue[]tblAux  = ptrLeft.getArrayObj();
                    int len = tblAux.length;
                    // Example: [2,4] divided by 2 becomes [2,2]; only the last coefficient
                    // changes.
                    tblAux[len-1].divide( ptrRight);

                }else{ //dimR>1

                    throw new EvalException(EvalException.errorNoSupportForThisArgument);

                }
            }else if( dimL==0){

                if(dimR==0){

                    ptrLeft.divide(ptrRight);

                }else if(dimR==1){

                    /* a number cannot be divided by a polynomial --> error*/

                    throw new EvalException(EvalException.errorUnsupportedCombination);

                }
            }
        }catch( MathException xxx){
            throw new EvalException( xxx.errorCode() );
        }
    }
    /**
     * Long division of coefficient arrays, highest order first. The left must be at least as long
     * as the right. For each quotient slot n with a nonzero tblL[n], q[n]=tblL[n]/tblR[0], and
     * q[n]*tblR[m] is subtracted from tblL[n+m]. Example: [1,5,6]/[1,2] gives q0=1, L1=5-2=3, then
     * q1=3, L2=6-6=0, so the quotient is [1,3]. The remainder taken from the reduced left is
     * appended after the quotient, and that list is swapped into ptrLeft.
     */
    private static void divideTwoPolynomials(MathValue ptrLeft, Token ptrRight)
        throws EvalException
    {
        int[] ardimL  = ptrLeft.getArrayIndexes();
        int lorder = ardimL[0];

        int[] ardimR = ptrRight.getArrayIndexes();
        int rorder = ardimR[0];

        //confirm lorder >= rorder
        if(lorder < rorder){
            // A shorter dividend has degree below the divisor and is rejected rather than giving a
            // zero quotient.
            throw new EvalException( EvalException.errorUnsupportedCombination );
        }

        MathValue tblL[], tblR[];

        /*prepare buffer for MathValue objects */
        tblL = ptrLeft.getArrayObj();
        tblR = ptrRight.getArrayObj();

        /*start dividing the polynomials element by element */

        MathValue remainder = new MathValue();
        MathValue tmp;
        MathValue quatient = new MathValue();
        MathValue quatTbl[];
        int quatLen;

        // A divisor of length 1 is a constant and takes the simpler branch, with no remainder
        // appended.
        if( rorder != 1)
        {

            try{
                tmp = new MathValue();

                if( lorder > rorder ){
                    // The quotient length is lorder-rorder+1; for example, 3 and 2 give 2
                    // coefficients. Both branches compute the same value.
                    quatLen = lorder - rorder +1;
                    ardimL[0] = quatLen;
                    quatient.setUpAsArrayType( ardimL );

                    quatTbl = quatient.getArrayObj();

                }else{  // lorder == rorder

                    quatLen = lorder - rorder + 1;
                    ardimL[0] = quatLen;
                    quatient.setUpAsArrayType( ardimL );

                    quatTbl = quatient.getArrayObj();
                }

                /*(1)get left side */
                for( int n=0; n < quatLen;n++){
                    // A zero leading coefficient at this step contributes no subtraction, so the
                    // matching quotient slot is left as set up.
                    if( tblL[n].isZero() == false ){
                        //(a)take the quotient of the lca and rca
                        //look upon the lca of tblL[n]
                        quatTbl[n].setNumber( tblL[n] );
                        quatTbl[ n ].divide( tblR[0] );

                        //(b)subtract the quotient from leftside table
                        tblL[n].setRealAndLong(0L);
                        // tblL[n] is set to zero directly instead of being subtracted, and only
                        // positions n+1 to n+rorder-1 are reduced.
                        for(int m=1; m < rorder ;m++){
                            tmp.setNumber( quatTbl[n] );
                            tmp.multiplyTwoArgs( tmp, tblR[m] );

                            tblL[n+m].subtract( tmp );
                        }
                    }
                }

                // The polynomial should be tested whether head num.==0 or not
                // take out the last num. as remainder
                remainder.setAfterRemovingZeroAtHighestPolynomial(ptrLeft);
                // append polynomial remainder
                quatient.appendNumberAtListEnd( remainder );

                // swap
                ptrLeft.swapNumber( quatient );

            } catch( MathException xxx){
                throw new EvalException( xxx.errorCode() );
            }
        }else{ /* rorder == 1 --> rt is just one number*/
            try{
                // Each coefficient is divided in place by the single divisor coefficient, so
                // [2,4,6]/[2] becomes [1,2,3].
                for(int n=0;n<lorder;n++){

                    tblL[n].divide( tblR[0] );
                }
            }catch( MathException xxx){
                throw new EvalException( xxx.errorCode() );
            }
        }
    }
    /**
     * Turns a value chain linked through getNextListObj into a one-dimensional array value whose
     * elements are the chain's nodes. A null input or a one-element chain is returned as it is.
     */
    public static MathValue listToArray( MathValue ptrSS) throws EvalException
    {
        MathValue ptrResult =ptrSS;
        int nLength, n;

        if( ptrSS != null ){

            // countOfNumberInList gives the chain length, which becomes both the table size and
            // the array's first index.
            if( (nLength = ptrSS.countOfNumberInList() ) != 1 ){

                MathValue ptrAuxSS=ptrSS;

                MathValue nTbl[] = new MathValue[nLength];

                for(n=0;n<nLength;n++){
                    nTbl[n]=ptrAuxSS;
                    ptrAuxSS = ptrAuxSS.getNextListObj();
                    // Each node is cut off from its successor after the successor has been read,
                    // so every array element stands alone.
                    nTbl[n].setNextListObj( null );
                }

                MathValue arrAn = new MathValue();
                int[] asize = new int[4000];
                asize[0] = nLength;
                asize[2] = 0;
                asize[1] = 0;
                asize[3] = 1;
                // Slot 0 holds the element count, slots 1 and 2 are zero and slot 3 is set to 1
                // before the array is built from nTbl.
                arrAn.setAsArrayType( asize, nTbl);

                ptrResult = arrAn;
            }

        }
        return ptrResult;
    }

}
