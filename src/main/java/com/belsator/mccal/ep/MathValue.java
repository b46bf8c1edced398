/*
 * Holds one calculator value whose kind is chosen by extraType: a real number in the inherited
 * long and double fields, a complex number whose imaginary part sits in _secondNum, a string, a
 * GPS pair, or an array of up to three dimensions. For an array, the sizes are packed into the
 * inherited longVal and doubleVal and the elements live in _arrayObj in row-major order. Values
 * can be chained through _nextListObj into a singly linked list that prints as comma-separated
 * text. The arithmetic methods dispatch on the kinds of both operands, work in place on this
 * object, and use the real-number routines of BaseToken for each part. The same state moves
 * through Android parcels, Java serialization and an XML pull parser and serializer, and each
 * writer must keep the field order its reader expects.
 */
package com.belsator.mccal.ep;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belsator.mccal.coder.ArrayScanner;
import com.belsator.mccal.csv.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each kind constant below is compared with == against extraType, so a value is exactly one kind
 * at a time, and anything above EXTRA_TYPE_MAX counts as a command result.
 */
public class MathValue extends BaseToken implements Parcelable, Serializable {
    public static final int TOP_NUM_LEVEL = 0;
    public static final int DIMENSION_LEVEL = 0;
    public static final int INDEX_LEVEL = 0;
    public static final int TYPE_LEVEL = 0;
    /**
     * Kind of a value built by the no-argument constructor; clear() and the numeric setters move
     * it to REAL_TYPE, and XML writes only the type tag for it.
     */
    protected static final short UNUSED_EXTRA_TYPE = 0;
    protected static final short REAL_TYPE = 1;
    protected static final short COMPLEX_TYPE = 2;
    protected static final short GPS_DATA_TYPE = 4;
    protected static final short GPS_MICRODEG_TYPE = 8;
    protected static final short STRING_TYPE = 16;
    protected static final short ARRAY_TYPE = 32;
    /**
     * Upper bound of the ordinary kinds; isCommandResultType treats any larger extraType as a
     * command result.
     */
    protected static final short EXTRA_TYPE_MAX = 32;
    public static final int VERSION_LEVEL = 0;
    /**
     * While true, every parcel write and read logs the kind, long value and string through
     * android.util.Log.
     */
    public static final boolean DEBUG_PARCEL = true;
    /**
     * Returned in place of text for kinds that have none, such as the size text of a non-array or
     * the hex form of an array.
     */
    private static final String zeroString = "";
    private static final String Imaginal = "i";
    /**
     * Written as the "ver" attribute of the XML "arr" tag; readFromXML only logs a mismatch and
     * keeps parsing.
     */
    public static final int CURRENT_ARRAY_FORMAT_VERSION = 0;
    private static final long serialVersionUID = 2;
    /**
     * Lets Android rebuild a value from a parcel, and lets readFromParcel rebuild the element
     * array through createTypedArray.
     */
    public static final Parcelable.Creator<MathValue> CREATOR = new Parcelable.Creator<MathValue>() {
        @Override
        public MathValue createFromParcel(Parcel in) {
            return new MathValue(in);
        }

        @Override
        public MathValue[] newArray(int size) {
            return new MathValue[size];
        }
    };
    /**
     * Selects which of the fields below carry meaning; it is transient because writeObject and
     * readObject write it by hand.
     */
    protected transient short extraType;
    /**
     * Imaginary part for complex values, and the second coordinate printed as Longitude for GPS
     * values. Several methods create it lazily when it is null, and clear() zeroes it instead of
     * dropping it.
     */
    protected transient BaseToken _secondNum;
    /**
     * Elements of an array value in row-major order: for sizes [a][b][c], element (x,y,z) sits at
     * b*c*x + c*y + z. Its length should equal the product of the sizes packed in longVal and
     * doubleVal, which resolveArrayElement checks.
     */
    protected transient MathValue[] _arrayObj;
    /**
     * Text of a string value; null is allowed and is written as an empty string in XML.
     */
    protected transient String _stringObj;
    /**
     * Next value of a list; it is not transient, so default Java serialization carries the whole
     * chain.
     */
    protected MathValue _nextListObj;

    /**
     * Leaves the value as UNUSED_EXTRA_TYPE, which isZero reports as not zero and XML writes as a
     * bare type tag.
     */
    public MathValue() {
        extraType = UNUSED_EXTRA_TYPE;
        _secondNum = null;
        _arrayObj = null;
        _stringObj = null;
        _nextListObj = null;
    }

    /**
     * Resets to a real value. The base number is cleared, and the imaginary object is kept but
     * cleared so later complex setters can reuse it. The array, string and list links are dropped.
     */
    @Override
    public void clear() {
        super.clear();
        if (_secondNum != null) {
            _secondNum.clear();
        }
        extraType = REAL_TYPE;
        _arrayObj = null;
        _stringObj = null;
        _nextListObj = null;
    }

    /**
     * Deep copy that follows the whole list, so the new value shares no list node with num.
     */
    public MathValue(MathValue num) {
        setNumberListDeepCopy(num);
    }

    public MathValue(long l) {
        setRealAndLong(l);
    }

    /**
     * Walks to the last node and links num there, so the cost grows with the list length; num is
     * linked as it is, together with any tail it already has.
     */
    public void appendNumberAtListEnd(MathValue num) {
        if (num != null) {
            MathValue ptr = this;
            while (ptr._nextListObj != null) {
                ptr = ptr._nextListObj;
            }
            ptr._nextListObj = num;
        }
    }

    /**
     * Replaces the link of this node only; the previous tail is no longer reachable from here.
     */
    public void setNextListObj(MathValue item) {
        _nextListObj = item;
    }

    /**
     * Counts nodes starting with this one, so a single unlinked value gives 1.
     */
    public int countOfNumberInList() {
        int count = 0;
        for (MathValue ptr = this; ptr != null; ptr = ptr.getNextListObj()) {
            count++;
        }
        return count;
    }

    public MathValue getNextListObj() {
        return _nextListObj;
    }

    /**
     * Exchanges every part, list link included, so both objects keep their identity while their
     * contents trade places; swapRealNumber handles the inherited fields.
     */
    public void swapNumber(MathValue source) {
        swapRealNumber(source);
        {
            short et = extraType;
            extraType = source.extraType;
            source.extraType = et;
        }
        {
            BaseToken s = _secondNum;
            _secondNum = source._secondNum;
            source._secondNum = s;
        }
        {
            MathValue[] tempArray = _arrayObj;
            _arrayObj = source._arrayObj;
            source._arrayObj = tempArray;
        }
        {
            String str = _stringObj;
            _stringObj = source._stringObj;
            source._stringObj = str;
        }
        {
            MathValue templist = _nextListObj;
            _nextListObj = source._nextListObj;
            source._nextListObj = templist;
        }
    }

    /**
     * Copies this node with setNumber, which deep-copies array elements, then rebuilds the tail
     * node by node through recursion. A self-copy is skipped because clearing _nextListObj first
     * would make num's tail read as null and lose the chain.
     */
    public void setNumberListDeepCopy(MathValue num) {
        if (num != this) {
            setNumber(num);
            // Dropped before copying so that a shorter source list does not leave old nodes
            // attached.
            _nextListObj = null;
            if (num._nextListObj != null) {
                _nextListObj = new MathValue();
                _nextListObj.setNumberListDeepCopy(num._nextListObj);
            }
        }
    }

    /**
     * Copies scalar parts by value and copies the complex imaginary part into this object's own
     * BaseToken, but shares the array and string references with the source. The list tail is
     * taken from the source only when it has one; otherwise this object keeps its current tail. A
     * null source turns this into real 0.
     */
    public void setNumberAndListShallow(MathValue temporaryNum) {
        if (this != temporaryNum) {
            if (temporaryNum != null) {
                {
                    this.longVal = temporaryNum.longVal;
                    this.doubleVal = temporaryNum.doubleVal;
                    this.type = temporaryNum.type;
                    this.extraType = temporaryNum.extraType;
                    // The imaginary part is copied rather than shared, so later in-place complex
                    // arithmetic on either object does not reach the other.
                    if (temporaryNum.isComplexType()) {
                        if (_secondNum == null) {
                            _secondNum = new BaseToken(temporaryNum._secondNum);
                        } else {
                            _secondNum.setRealNumber(temporaryNum._secondNum);
                        }
                    } else if (extraType == ARRAY_TYPE) {
                        _arrayObj = temporaryNum._arrayObj;
                    } else if (extraType == STRING_TYPE) {
                        _stringObj = temporaryNum._stringObj;
                    }
                }
                if (temporaryNum._nextListObj != null) {
                    _nextListObj = temporaryNum._nextListObj;
                }
            } else {
                clear();
                setRealAndLong(0);
            }
        }
    }

    /**
     * Value copy that leaves the list link alone. The imaginary part goes into an owned BaseToken,
     * array elements are deep-copied through copyArrayObj, and the immutable string is shared.
     * Fields not used by the new kind are left as they were. A null source gives real 0.
     */
    public void setNumber(MathValue num) {
        if (num != this) {
            if (num != null) {
                this.longVal = num.longVal;
                this.doubleVal = num.doubleVal;
                this.type = num.type;
                this.extraType = num.extraType;
                if (num.isComplexType()) {
                    if (_secondNum == null) {
                        _secondNum = new BaseToken(num._secondNum);
                    } else {
                        _secondNum.setRealNumber(num._secondNum);
                    }
                } else if (extraType == ARRAY_TYPE) {
                    copyArrayObj(num._arrayObj);
                } else if (extraType == STRING_TYPE) {
                    _stringObj = num._stringObj;
                }
            } else {
                clear();
                setRealAndLong(0);
            }
        }
    }

    /**
     * Copies the value as setNumber does, then shares num's list tail; num must not be null here
     * because its tail is read directly.
     */
    public void setNumberWithListShallowCopy(MathValue num) {
        setNumber(num);
        this._nextListObj = num._nextListObj;
    }

    /**
     * Shares the array, imaginary and string objects with the source instead of copying them, so
     * later in-place changes to one show in both. The multiply routines use it to move a freshly
     * built result into this. The list link is kept, and a null source goes through setNumber and
     * gives real 0.
     */
    public void setNumberShallow(MathValue temporaryNum) {
        if (this != temporaryNum) {
            if (temporaryNum == null) {
                setNumber(null);
            } else {
                longVal = temporaryNum.longVal;
                doubleVal = temporaryNum.doubleVal;
                type = temporaryNum.type;
                extraType = temporaryNum.extraType;
                _arrayObj = temporaryNum._arrayObj;
                _secondNum = temporaryNum._secondNum;
                _stringObj = temporaryNum._stringObj;
            }
        }
    }

    /**
     * Writes num into this array's existing element objects instead of replacing _arrayObj, so
     * outside references to those elements stay valid. Only the overlap of both shapes is copied.
     * For this [2][3] and num [3][2] the overlap is [2][2], and element (i,j) goes from num offset
     * 2*i+j to this offset 3*i+j. A non-array num lands in element 0, and when this is not an
     * array the call is a plain setNumber.
     */
    public void setNumberWithoutArrayRealloc(MathValue num) {
        if (num == null) {
            clear();
            setRealAndLong(0);
        } else if (isArrayType()) {
            if (num.isArrayType()) {
                int i;
                int j;
                int k;
                int dt;
                int dn;
                int[] dti;
                int[] dni;
                MathValue[] dt_obj;
                MathValue[] dn_obj;
                dt = this.getArrayDimension();
                dti = this.getArrayIndexes();
                dn = num.getArrayDimension();
                dni = num.getArrayIndexes();
                dt_obj = this.getExtraObj();
                dn_obj = num.getExtraObj();
                // od holds the overlap length per index. It is taken before zero sizes become 1,
                // so a missing index still yields no iteration there.
                int[] od = new int[3];
                for (i = 0; i < 3; i++) {
                    if (dni[i] > dti[i]) {
                        od[i] = dti[i];
                    } else {
                        od[i] = dni[i];
                    }
                    // Zero sizes become 1 only for the stride products below, giving a 1-D or 2-D
                    // shape unit strides where an index is missing. These are fresh arrays from
                    // getArrayIndexes, so the stored header is not changed.
                    if (dni[i] == 0) {
                        dni[i] = 1;
                    }
                    if (dti[i] == 0) {
                        dti[i] = 1;
                    }
                }
                // The smaller dimension count decides how many nested loops run; 0 or a corrupt
                // header of -1 copies nothing.
                int oi = dn > dt ? dt : dn;
                if (oi > 0 && oi <= 3) {
                    for (i = 0; i < od[0]; i++) {
                        j = 0;
                        k = 0;
                        if (oi == 1) {
                            dt_obj[dti[2] * dti[1] * i + dti[2] * j + k].setNumber(
                                    dn_obj[dni[2] * dni[1] * i + dni[2] * j + k]);
                        } else {
                            for (j = 0; j < od[1]; j++) {
                                k = 0;
                                if (oi == 2) {
                                    dt_obj[dti[2] * dti[1] * i + dti[2] * j + k].setNumber(
                                            dn_obj[dni[2] * dni[1] * i + dni[2] * j + k]);
                                } else {
                                    for (k = 0; k < od[2]; k++) {
                                        dt_obj[dti[2] * dti[1] * i + dti[2] * j + k].setNumber(
                                                dn_obj[dni[2] * dni[1] * i + dni[2] * j + k]);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                MathValue[] elements = getExtraObj();
                if (elements != null) {
                    elements[0].setNumber(num);
                }
            }
        } else {
            setNumber(num);
        }
    }

    /**
     * Takes only the real parts of a plain BaseToken and marks the value REAL.
     */
    public MathValue(BaseToken num) {
        setNumber(num);
    }

    /**
     * Copies the three inherited fields only; the imaginary, array and string fields keep their
     * old contents, and null clears to a real value.
     */
    public void setNumber(BaseToken num) {
        if (num != null) {
            this.longVal = num.longVal;
            this.doubleVal = num.doubleVal;
            this.type = num.type;
            this.extraType = REAL_TYPE;
        } else {
            clear();
        }
    }

    /**
     * Parses len characters of str from startp into a real number. It first counts character
     * classes and then picks a path. A degree sign goes to parseDMS, and a leading "0" followed by
     * x, b or an octal digit goes to hex, binary or octal parsing. Digits without a point go to
     * parseLong, or to parseDouble with one exponent letter as in "12e3", and text with one point
     * goes to parseDouble. Any other mix raises a number-format MathException.
     */
    public void parseNumber(String str, int startp, int len) throws MathException {
        int npoint;
        int nexp;
        int nalpha;
        int ndigit;
        int ndegree;
        int nkakko;
        int endpoint;
        int i, strlen;
        char c;
        if (str == null) {
            throwMathException(this);
        }
        strlen = str.length();
        if (startp >= strlen) {
            throwMathException(this);
        }
        // A length that runs past the end is clamped: for str "123", startp 1 and len 10, len
        // becomes 2.
        if (startp + len >= strlen) {
            len = strlen - startp;
        }
        // Letters other than e and E count as alpha; signs and other symbols are not counted at
        // all.
        npoint = ndegree = nexp = nalpha = ndigit = nkakko = 0;
        endpoint = startp + len;
        for (i = startp; i < endpoint; i++) {
            c = str.charAt(i);
            if (c == '.') {
                npoint++;
            } else if ((c == 'E') || (c == 'e')) {
                nexp++;
            } else if (c == '\u00b0') {
                ndegree++;
            } else if (Character.isDigit(c)) {
                ndigit++;
            } else if ((c == '(') || (c == ')')) {
                nkakko++;
            } else if (Character.isLetter(c)) {
                nalpha++;
            }
        }
        // Up to three degree signs are accepted, with no exponent and no other letter. The DMS
        // branch does not return, so the checks below still run on the same text.
        if (ndegree > 0) {
            if ((ndegree > 3) || (nexp > 0) || (nalpha > 0)) {
                throwMathException(this);
            }
            StringBuffer sb = new StringBuffer();
            parseDMS(str, startp, len, sb);
            setExtraTypeAsReal();
        }
        // A leading zero picks the base from the next character: "0x1F" and "0X1F" are hex,
        // "0b101" is binary, "017" is octal, and "0.5" falls through to decimal parsing. Any other
        // second character is rejected.
        if ((str.charAt(startp) == '0') && (len >= 2)) {
            c = str.charAt(startp + 1);
            if ((c == 'x') || (c == 'X')) {
                parseHexString(str.substring(startp, startp + len));
                return;
            } else if ((c == 'b') || (c == 'B')) {
                parseBinaryString(str.substring(startp, startp + len));
                return;
            } else if (("01234567".indexOf(c)) >= 0) {
                parseOctalString(str.substring(startp, startp + len));
                return;
            } else if (c != '.') {
                throwMathException(this);
            }
        }
        // At least one digit or letter is needed, and at most one point.
        if (((ndigit == 0) && (nalpha == 0)) || (npoint >= 2)) {
            throwMathException(this);
        }
        if (npoint == 0) {
            if ((ndigit > 0) && (nexp == 0)) {
                parseLong(str, startp, len);
                setExtraTypeAsReal();
                return;
            } else if ((ndigit > 0) && (nexp == 1)) {
                parseDouble(str, startp, len);
                setExtraTypeAsReal();
                return;
            } else if ((nalpha > 0) && ((Character.isLetter(str.charAt(0))) || (nexp >= 2))) {
                throwMathException(this);
                return;
            } else {
                throwMathException(this);
            }
        }
        if (nexp > 1) {
            throwMathException(this);
        } else {
            // Parentheses are stripped by keeping only digits, the point, exponent letters and
            // signs, so "(2.5)" is parsed as "2.5".
            if (nkakko > 0) {
                StringBuffer sb = new StringBuffer(endpoint - startp);
                for (i = startp; i < endpoint; i++) {
                    c = str.charAt(i);
                    if ((c == '.') || (c == 'E') || (c == 'e') || (c == '-') || (c == '+') || (Character.isDigit(c))) {
                        sb.append(c);
                    }
                }
                String s = sb.toString();
                parseDouble(s, 0, s.length());
            } else {
                parseDouble(str, startp, endpoint - startp);
            }
            setExtraTypeAsReal();
        }
    }

    /**
     * Parses the whole string through the base hex routine and marks the result real.
     */
    public void parseHexString(String str) throws MathException {
        parseHexStringToReal(str);
        extraType = REAL_TYPE;
    }

    /**
     * Parses the whole string through the base octal routine and marks the result real.
     */
    public void parseOctalString(String str) throws MathException {
        parseOctStringToReal(str);
        extraType = REAL_TYPE;
    }

    /**
     * Parses the whole string through the base binary routine and marks the result real.
     */
    public void parseBinaryString(String str) throws MathException {
        parseBinaryStringToReal(str);
        extraType = REAL_TYPE;
    }

    /**
     * Every parse failure uses this one error code, with the value being parsed attached.
     */
    private static void throwMathException(MathValue num) throws MathException {
        throw new MathException(num, MathException.errorNumberFormatDecoding);
    }

    /**
     * Makes a real number from a double and drops the array and string payloads; the imaginary
     * object is kept for reuse.
     */
    public MathValue setRealAndDouble(double d) {
        setExtraType(REAL_TYPE);
        super.setDouble(d);
        _arrayObj = null;
        _stringObj = null;
        return this;
    }

    /**
     * Makes a real integer from a long and drops the array and string payloads; the imaginary
     * object is kept for reuse.
     */
    public MathValue setRealAndLong(long l) {
        setExtraType(REAL_TYPE);
        super.setLong(l);
        _arrayObj = null;
        _stringObj = null;
        return this;
    }

    /**
     * Keeps the inherited copy and then marks the value real, so a complex value loses its
     * imaginary part by its kind alone.
     */
    @Override
    public void setRealNumber(BaseToken r) {
        super.setRealNumber(r);
        setExtraType(REAL_TYPE);
        _arrayObj = null;
        _stringObj = null;
    }

    /**
     * Sets the value to 0 + 1i, reusing the imaginary object when one exists.
     */
    public MathValue setImaginaryUnit() {
        setLong(0);
        if ((isComplexType()) && (_secondNum != null)) {
            _secondNum.setLong(1);
        } else {
            if (_secondNum == null) {
                _secondNum = new BaseToken();
            }
            _secondNum.setLong(1);
        }
        setExtraType(COMPLEX_TYPE);
        _arrayObj = null;
        _stringObj = null;
        return this;
    }

    /**
     * Sets both parts from longs and marks the value complex.
     */
    public MathValue setComplex(long real, long imag) {
        setLong(real);
        if (_secondNum == null) {
            _secondNum = new BaseToken();
        }
        _secondNum.setLong(imag);
        setExtraType(COMPLEX_TYPE);
        _arrayObj = null;
        _stringObj = null;
        return this;
    }

    /**
     * The imaginary object is reused only when the value is already complex; otherwise a fresh one
     * replaces any existing object.
     */
    public MathValue setComplex(double real, double imag) {
        if ((isComplexType()) && (_secondNum != null)) {
            _secondNum.setDouble(imag);
        } else {
            _secondNum = new BaseToken();
            _secondNum.setDouble(imag);
        }
        setDouble(real);
        setExtraType(COMPLEX_TYPE);
        _arrayObj = null;
        _stringObj = null;
        return this;
    }

    /**
     * Sets only the imaginary part and marks the value complex. The real part keeps its previous
     * contents, which is how sqrt builds 0 + bi.
     */
    public MathValue setImaginary(double imag) {
        if (_secondNum == null) {
            _secondNum = new BaseToken();
        }
        _secondNum.setDouble(imag);
        setExtraType(COMPLEX_TYPE);
        _arrayObj = null;
        _stringObj = null;
        return this;
    }

    public MathValue setImaginary(long imag) {
        if (_secondNum == null) {
            _secondNum = new BaseToken();
        }
        _secondNum.setLong(imag);
        setExtraType(COMPLEX_TYPE);
        _arrayObj = null;
        _stringObj = null;
        return this;
    }

    /**
     * For a complex value, negates the imaginary part in place and keeps its long or double form.
     * For an array, does the same on every non-null element, creating a zero imaginary part where
     * one is missing, without changing any element's kind. Other kinds are returned unchanged.
     */
    public MathValue toConjugate() {
        if (isComplexType()) {
            if (_secondNum == null) {
                _secondNum = new BaseToken();
                _secondNum.setLong(0);
            }
            if (_secondNum.isIntegerType()) {
                _secondNum.longVal = -_secondNum.longVal;
            } else if (_secondNum.isDoubleType()) {
                _secondNum.doubleVal = -_secondNum.doubleVal;
            }
        } else if (isArrayType()) {
            MathValue[] tmp;
            MathValue n;
            int i, len;
            tmp = _arrayObj;
            if (tmp != null) {
                len = tmp.length;
                for (i = 0; i < len; i++) {
                    n = tmp[i];
                    if (n != null) {
                        if (n._secondNum == null) {
                            n._secondNum = new BaseToken();
                            n._secondNum.setLong(0);
                        }
                        if (n._secondNum.isIntegerType()) {
                            n._secondNum.longVal = -n._secondNum.longVal;
                        } else if (n._secondNum.isDoubleType()) {
                            n._secondNum.doubleVal = -n._secondNum.doubleVal;
                        }
                    }
                }
            }
        }
        return this;
    }

    /**
     * Stores the string as it is, null included.
     */
    public MathValue setStringObj(String str) {
        _stringObj = str;
        _arrayObj = null;
        setExtraType(STRING_TYPE);
        return this;
    }

    /**
     * Reads a string body from str between start (inclusive) and end (exclusive). A backslash
     * makes the next character literal, and an unescaped double quote ends the text early, so the
     * text ab\"c"d yields ab"c. When str is null, end is past its length, or start is not before
     * end, the value is still marked STRING with a null string and the method returns null instead
     * of this.
     */
    public MathValue setString(String str, int start, int end) {
        int i, len;
        char c;
        _stringObj = null;
        _arrayObj = null;
        setExtraType(STRING_TYPE);
        if (str != null) {
            len = str.length();
            if ((len >= end) && (start < end)) {
                if (end > start) {
                    StringBuffer sb = new StringBuffer(end - start);
                    for (i = start; i < end; i++) {
                        c = str.charAt(i);
                        if (c == '\\') {
                            i++;
                            if (i >= end) {
                                break;
                            }
                            c = str.charAt(i);
                        } else if (c == '\"') {
                            break;
                        }
                        sb.append(c);
                    }
                    _stringObj = sb.toString();
                    return this;
                } else {
                    _stringObj = "";
                    return this;
                }
            }
        }
        return null;
    }

    /**
     * Changes only the kind tag; payload fields are not adjusted.
     */
    public void setExtraType(short t) {
        extraType = t;
    }

    /**
     * Allocates a zeroed array of the given sizes and packs the header as longVal = size0*4000 +
     * dimension and doubleVal = size1 + size2*4000. Sizes are read until the first non-positive
     * entry, so {3,0,5} counts as one dimension. For {3,2,0} the result has 6 elements, longVal
     * 12002 and doubleVal 2. More than 50 elements returns 0 and leaves this unchanged. sizeIndex
     * needs three entries unless a non-positive one comes first.
     */
    public int setUpAsArrayType(int[] sizeIndex) throws MathException {
        int dimension, numElements, i;
        dimension = 0;
        numElements = 1;
        for (i = 0; (i < 3) && (sizeIndex[i] > 0); i++) {
            numElements *= sizeIndex[i];
            dimension++;
        }
        if (numElements > 50) {
            numElements = 0;
        } else {
            arrayBufferAlloc(numElements);
            setLong((sizeIndex[0] * 4000) + dimension);
            doubleVal = sizeIndex[1] + (sizeIndex[2] * 4000);
        }
        return numElements;
    }

    /**
     * Adopts objects as the element array without copying, after checking that its length matches
     * the product of the sizes. The header is packed as in setUpAsArrayType, but no 50-element
     * limit applies here.
     */
    public int setAsArrayType(int[] sizeIndex, MathValue[] objects) throws EvalException {
        int dimension, numElements, i;
        dimension = 0;
        numElements = 1;
        for (i = 0; (i < 3) && (sizeIndex[i] > 0); i++) {
            numElements *= sizeIndex[i];
            dimension++;
        }
        if (numElements != objects.length) {
            throw new EvalException(EvalException.errorArrayIndex);
        }
        setExtraType(ARRAY_TYPE);
        _stringObj = null;
        _arrayObj = objects;
        setLong((sizeIndex[0] * 4000) + dimension);
        doubleVal = sizeIndex[1] + (sizeIndex[2] * 4000);
        return numElements;
    }

    /**
     * Wraps the list elements, not copies of them, as a single row. The header says two dimensions
     * of shape [1][n], so a list of 3 values gives longVal 4002 and doubleVal 3.
     */
    public int setAsArrayType(ArrayList<MathValue> list) throws EvalException {
        int numElements = list.size();
        setExtraType(ARRAY_TYPE);
        _stringObj = null;
        _arrayObj = new MathValue[numElements];
        for (int i = 0; i < numElements; i++) {
            _arrayObj[i] = list.get(i);
        }
        setLong((1 * 4000) + 2);
        doubleVal = (0 * 4000) + numElements;
        return numElements;
    }

    /**
     * Marks the value as an array and fills every slot with a new real 0, which the matrix product
     * relies on as its starting sum.
     */
    private void arrayBufferAlloc(int numElements) {
        setExtraType(ARRAY_TYPE);
        _stringObj = null;
        _arrayObj = new MathValue[numElements];
        for (int i = 0; i < numElements; i++) {
            _arrayObj[i] = new MathValue(0);
        }
    }

    /**
     * Counts leading positive sizes, rejects more than three dimensions or more than 4000
     * elements, then lets ArrayScanner fill this value from the bracket tokens under topBracket.
     */
    public void buildArrayFromOpenBrackets(Token topBracket, int[] index) throws EvalException {
        int i, dimension, size;
        dimension = 0;
        size = 1;
        for (i = 0; i < index.length; i++) {
            if (index[i] > 0) {
                dimension++;
                size *= index[i];
            } else {
                break;
            }
        }
        if ((dimension > 3) || (size > 4000)) {
            throw new EvalException(topBracket, EvalException.errorArrayIndexOutOfRange);
        }
        ArrayScanner sc = new ArrayScanner(this, topBracket, index);
        sc.startScan();
    }

    /**
     * Decodes the dimension as longVal modulo 4000: 0 means not an array, and -1 means a header
     * whose dimension is outside 1..3.
     */
    public int getArrayDimension() {
        int dimension;
        if (!isArrayType()) {
            dimension = 0;
        } else {
            dimension = (int) (longVal % 4000);
            if ((dimension < 1) || (dimension > 3)) {
                dimension = -1;
            }
        }
        return dimension;
    }

    /**
     * Returns four ints: the sizes of the three indexes and, in slot 3, the dimension. For longVal
     * 12002 and doubleVal 2 this is {3,2,0,2}. A 1-D array leaves slots 1 and 2 at 0, and a
     * non-array gives all zeros.
     */
    public int[] getArrayIndexes() {
        int[] indexes = new int[4];
        long l;
        int dimension, i;
        if (isArrayType()) {
            for (i = 0; i < 3; i++) {
                indexes[i] = 0;
            }
            l = longVal;
            dimension = (int) (l % 4000);
            indexes[0] = (int) (l / 4000);
            if (dimension >= 2) {
                l = (long) doubleVal;
                indexes[1] = (int) (l % 4000);
                indexes[2] = (int) (l / 4000);
            }
            indexes[3] = dimension;
        }
        return indexes;
    }

    /**
     * Rewrites a header into its canonical form. A 1-D header with a second size of 1 loses that
     * size, and one whose second size times the first matches the element count becomes 2-D. A 2-D
     * header of shape [n][1] becomes 1-D [n], and a 2-D header without a second size becomes 1-D
     * sized by the element count. For example, [4][1] over 4 elements becomes 1-D [4].
     */
    public void checkArrayIntgrity() {
        long l;
        int len = 0;
        int dimension, ind0, ind1, ind2;
        if (extraType == ARRAY_TYPE) {
            if (_arrayObj != null) {
                len = _arrayObj.length;
            }
            l = longVal;
            dimension = (int) (l % 4000);
            ind0 = (int) (l / 4000);
            l = (long) doubleVal;
            ind1 = (int) (l % 4000);
            ind2 = (int) (l / 4000);
            if (dimension == 1) {
                if (ind1 == 1) {
                    ind1 = 0;
                    ind2 = 0;
                } else if ((ind1 > 1) && (len == (ind1 * ind0))) {
                    dimension = 2;
                }
            } else if (dimension == 2) {
                if ((ind1 == 1) && (ind2 == 0)) {
                    ind1 = 0;
                    dimension = 1;
                } else if ((ind1 == 0) && (len > 0)) {
                    ind0 = len;
                    dimension = 1;
                }
            }
            longVal = (ind0 * 4000) + dimension;
            doubleVal = (ind2 * 4000) + ind1;
        }
    }

    /**
     * Copies a block of a 1-D or 2-D array into a new array value. The block starts at (oriRow,
     * oriCol) and is clipped both to len1stIndex by len2ndIndex and to the source edges. For a 3x4
     * source, origin (1,2) and lengths 5 and 5, the result is 2x2, with element (i,j) taken from
     * source offset 4*(i+1)+j+2. Null is returned for non-arrays, 3-D arrays, a non-zero column on
     * a 1-D array, an origin outside the source, or an empty block.
     */
    public MathValue getSubArray(int oriRow, int oriCol, int len1stIndex, int len2ndIndex) throws MathException {
        MathValue retval;
        int srcDim, restRow, restCol;
        int[] srcSizes, sz;
        MathValue[] srcElements, targetElements;
        int i, j;
        if (getExtraType() != ARRAY_TYPE) {
            retval = null;
        } else {
            srcDim = getArrayDimension();
            if (srcDim >= 3) {
                retval = null;
            } else if ((srcDim == 1) && (oriCol != 0)) {
                retval = null;
            } else {
                srcSizes = getArrayIndexes();
                // A 1-D source is treated as one column wide, so restCol is 1 and len2ndIndex is
                // ignored.
                if (srcDim == 1) {
                    srcSizes[1] = 1;
                }
                if ((srcSizes[0] <= oriRow) || (srcSizes[1] <= oriCol)) {
                    retval = null;
                } else {
                    restRow = srcSizes[0] - oriRow;
                    if (restRow > len1stIndex) {
                        restRow = len1stIndex;
                    }
                    if (restRow == 0) {
                        retval = null;
                    } else {
                        restCol = srcSizes[1] - oriCol;
                        if ((restCol > len2ndIndex) && (srcDim != 1)) {
                            restCol = len2ndIndex;
                        }
                        if (restCol == 0) {
                            retval = null;
                        } else {
                            retval = new MathValue();
                            // The result keeps the source's dimension: a 1-D source yields a 1-D
                            // result because its second size is 0.
                            sz = new int[]{restRow, (srcDim == 1) ? 0 : restCol, 0};
                            retval.setUpAsArrayType(sz);
                            srcElements = getArrayObj();
                            targetElements = retval.getArrayObj();
                            if (srcDim == 1) {
                                for (i = 0; i < restRow; i++) {
                                    targetElements[i].setNumber(srcElements[oriRow + i]);
                                }
                            } else if (srcDim == 2) {
                                for (i = 0; i < restRow; i++) {
                                    for (j = 0; j < restCol; j++) {
                                        targetElements[(i * restCol) + j].setNumber(srcElements[(srcSizes[1] * (i + oriRow)) + j + oriCol]);
                                    }
                                }
                            } else {
                                retval = null;
                            }
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Looks up the element named by the index tokens under arrayVariable and returns the stored
     * element object itself, so callers can write through it. The header must describe 1 to 3
     * dimensions whose sizes multiply to the element count, at most 50. Each index token must be
     * an integer real within 0..size-1, and the number of indexes must equal the dimension;
     * otherwise errorArrayIndexOutOfRange is raised.
     */
    public MathValue resolveArrayElement(Token arrayVariable, boolean allocFlag) throws EvalException {
        if ((arrayVariable == null) || (!isArrayType())) {
            throw new EvalException(EvalException.errorArrayAlloc);
        }
        if (getLongVal() == 0) {
            throw new EvalException(EvalException.errorArrayIndexOutOfRange);
        }
        int i, dimension, numElements;
        numElements = 1;
        int[] indexes = new int[3];
        long l = longVal;
        dimension = (int) (l % 4000);
        indexes[0] = (int) (l / 4000);
        if ((dimension <= 0) || (indexes[0] == 0)) {
            throw new EvalException(EvalException.errorArrayIndexOutOfRange);
        }
        if (dimension >= 2) {
            l = (long) doubleVal;
            indexes[1] = (int) (l % 4000);
            indexes[2] = (int) (l / 4000);
        }
        for (i = 0; i < dimension; i++) {
            numElements *= indexes[i];
        }
        if ((numElements != _arrayObj.length) || (dimension > 3)) {
            throw new EvalException(EvalException.errorArrayIndexOutOfRange);
        }
        if (numElements > 50) {
            throw new EvalException(EvalException.errorArrayIndexOutOfRange);
        }
        i = 0;
        int[] ind = new int[3];
        // The first index is the left child of the variable token, and later ones follow right
        // links; each must itself have a left child.
        for (Token indexToken = arrayVariable.left(); indexToken != null; indexToken = indexToken.right()) {
            if (!indexToken.isRealType() || !indexToken.isIntegerType() || (indexToken.left() == null) || (i >= dimension)) {
                throw new EvalException(EvalException.errorArrayIndexOutOfRange);
            }
            ind[i] = (int) indexToken.getLongVal();
            if ((ind[i] < 0) || (ind[i] >= indexes[i])) {
                throw new EvalException(EvalException.errorArrayIndexOutOfRange);
            }
            i++;
        }
        if (i != dimension) {
            throw new EvalException(EvalException.errorArrayIndexOutOfRange);
        }
        // Row-major offset built Horner-style: for sizes [3][2] and indexes (2,1), the offset goes
        // 0*3+2 = 2, then 2*2+1 = 5.
        int offset = 0;
        for (i = 0; i < dimension; i++) {
            offset = (indexes[i] * offset) + ind[i];
        }
        if (offset >= numElements) {
            throw new EvalException(EvalException.errorArrayIndexOutOfRange);
        }
        return _arrayObj[offset];
    }

    /**
     * Decodes the three sizes without checking the kind. An invalid header gives {0,0,0}, and the
     * third size is filled only for three dimensions.
     */
    public int[] resolveIndexSize() {
        long l = longVal;
        int[] indexes = new int[3];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = 0;
        }
        int dimension = (int) (l % 4000);
        indexes[0] = (int) (l / 4000);
        if ((dimension <= 0) || (indexes[0] == 0)) {
            dimension = 0;
            indexes[0] = 0;
        }
        l = (long) doubleVal;
        if (dimension >= 2) {
            indexes[1] = (int) (l % 4000);
        }
        if (dimension >= 3) {
            indexes[2] = (int) (l / 4000);
        }
        return indexes;
    }

    /**
     * Replaces the element array by reference; the header is not updated.
     */
    public void setExtraObj(MathValue[] ob) {
        _arrayObj = ob;
    }

    public MathValue[] getArrayObj() {
        return _arrayObj;
    }

    /**
     * Bounds-checked element fetch by up to three indexes. Unused indexes are ignored for lower
     * dimensions, and any out-of-range index or a non-array gives null. For [2][3], (1,2) maps to
     * slot 3*1+2 = 5.
     */
    public MathValue getObjAtIndex(int x, int y, int z) {
        MathValue an = null;
        int dim;
        int[] ind;
        dim = getArrayDimension();
        ind = getArrayIndexes();
        if (_arrayObj != null) {
            if (dim == 1) {
                if ((x >= 0) && (x < ind[0])) {
                    an = _arrayObj[x];
                }
            } else if (dim == 2) {
                if ((x >= 0) && (x < ind[0]) && (y >= 0) && (y < ind[1])) {
                    an = _arrayObj[(ind[1] * x) + y];
                }
            } else if (dim == 3) {
                if ((x >= 0) && (x < ind[0])) {
                    if ((y >= 0) && (y < ind[1])) {
                        if ((z >= 0) && (z < ind[2])) {
                            an = _arrayObj[(ind[1] * x * ind[2]) + (ind[2] * y) + z];
                        }
                    }
                }
            }
        }
        return an;
    }

    /**
     * Builds fresh element objects and copies each value into them, so the new array shares no
     * element with ob; ob must not be null.
     */
    private void copyArrayObj(MathValue[] ob) {
        int i, length;
        length = ob.length;
        _arrayObj = new MathValue[length];
        for (i = 0; i < length; i++) {
            _arrayObj[i] = new MathValue();
            _arrayObj[i].setNumber(ob[i]);
        }
    }

    /**
     * Treats source as a 1-D coefficient list with the highest term first and writes it into this
     * without its leading zero terms. For [0,0,2,3] the two zeros are skipped, and this becomes
     * the 1-D array [2,3], whose elements are the same objects as in source. All zeros gives real
     * 0, and a single remaining term gives that term as a scalar. Nothing changes when source is
     * not 1-D, has no elements, or starts with a non-zero term.
     */
    public void setAfterRemovingZeroAtHighestPolynomial(MathValue source) throws EvalException {
        int[] sizes = new int[4];
        MathValue[] buffer = source.getArrayObj();
        if ((source.getArrayDimension() != 1) || (buffer == null)) {
            return;
        }
        int index = 0;
        int len = source.getArrayIndexes()[0];
        while (index < len) {
            if (!buffer[index].isZero()) {
                break;
            }
            index++;
        }
        if (index > 0) {
            int newlen = len - index;
            if (newlen == 0) {
                this.setRealAndLong(0);
                _arrayObj = null;
            } else if (newlen == 1) {
                this.setNumber(buffer[len - 1]);
            } else if (newlen == len) {
                if (this != source) {
                    this.setNumber(source);
                }
            } else {
                MathValue[] target = new MathValue[newlen];
                for (int i = 0; i < newlen; i++) {
                    target[i] = buffer[index++];
                }
                sizes[0] = newlen;
                this.setAsArrayType(sizes, target);
            }
        }
    }

    /**
     * Creates the imaginary object on first use, so callers always get an object to read or write.
     */
    public BaseToken getImaginaryNumber() {
        if (_secondNum == null) {
            _secondNum = new BaseToken();
        }
        return _secondNum;
    }

    public MathValue[] getExtraObj() {
        return _arrayObj;
    }

    public short getExtraType() {
        return extraType;
    }

    /**
     * Zero for anything that is not complex, even when an imaginary object exists.
     */
    public long getImaginaryLongVal() {
        return isComplexType() ? _secondNum.getLongVal() : 0;
    }

    public double getImaginaryDoubleVal() {
        return isComplexType() ? _secondNum.getDoubleVal() : 0;
    }

    /**
     * Returns |x| for reals and the modulus for complex values. The modulus is the larger
     * magnitude times sqrt(1 + ratio^2), so squaring the parts cannot overflow: for 3 + 4i the
     * ratio is 0.75 and the result is 4*1.25 = 5. Other kinds raise errorUnsupportedCombination.
     */
    public double getAbsoluteValue() throws MathException {
        double r;
        double d1, d2;
        if (isRealType()) {
            r = getDoubleVal();
            if (r < 0) {
                r = -r;
            }
        } else if (!isComplexType()) {
            throw new MathException(this, MathException.errorUnsupportedCombination);
        } else {
            d1 = getDoubleVal();
            d2 = getImaginaryDoubleVal();
            if (Math.abs(d1) > Math.abs(d2)) {
                r = d2 / d1;
                r = Math.abs(d1) * Math.sqrt(1.0 + (r * r));
            } else if (d2 != 0.0) {
                r = d1 / d2;
                r = Math.abs(d2) * Math.sqrt(1.0 + (r * r));
            } else {
                r = 0.0;
            }
        }
        return r;
    }

    /**
     * Takes the square root of a real in place. A negative real becomes a pure imaginary double,
     * so -4 gives 0 + 2i. Complex values and other kinds raise two different MathException codes.
     */
    public void sqrt() throws MathException {
        double v1;
        if (isRealType()) {
            v1 = getDoubleVal();
            if (v1 < 0.0) {
                setLong(0);
                setImaginary(Math.sqrt(0.0 - v1));
            } else {
                setDouble(Math.sqrt(v1));
                setExtraTypeAsReal();
            }
        } else if (isComplexType()) {
            throw new MathException(32);
        } else {
            throw new MathException(33);
        }
    }

    /**
     * String values return their raw text; every other kind formats this node and the rest of its
     * list in the global format mode.
     */
    @Override
    public String toString() {
        return (extraType == STRING_TYPE) ?
                _stringObj :
                toNumberStringFromSAJNumList(Define.getInstance().MODE_FORMAT);
    }

    /**
     * Same as toString() but with the given format mode.
     */
    @Override
    public String toString(int mode) {
        return (extraType == STRING_TYPE) ?
                _stringObj :
                toNumberStringFromSAJNumList(mode);
    }

    public String stringObj() {
        return _stringObj;
    }

    /**
     * Joins the formatted nodes of the list, starting with this one, with ", ".
     */
    public String toNumberStringFromSAJNumList(int mode) {
        StringBuffer sb = new StringBuffer();
        toNumberStringFromSAJNum(sb, mode);
        for (MathValue ptr = _nextListObj; ptr != null; ptr = ptr._nextListObj) {
            sb.append(", ");
            ptr.toNumberStringFromSAJNum(sb, mode);
        }
        return sb.toString();
    }

    /**
     * Formats this node only and ignores the list.
     */
    public String toStringSingle(int mode) {
        String s;
        if (extraType == STRING_TYPE) {
            s = _stringObj;
        } else {
            StringBuffer sb = new StringBuffer();
            toNumberStringFromSAJNum(sb, mode);
            s = sb.toString();
        }
        return s;
    }

    private void toNumberStringFromSAJNum(StringBuffer putStringHere) {
        toNumberStringFromSAJNum(putStringHere, Define.getInstance().MODE_FORMAT);
    }

    /**
     * Appends one value's display text. A complex value prints its real part, then the imaginary
     * part with its sign and an "i", using " +i" and " -i" for ±1. A zero imaginary part prints
     * only the real part and switches this value to REAL as a side effect. GPS values print as
     * Latitude and Longitude, arrays as "array" followed by their sizes such as [3][2], and the
     * remaining kinds through the base formatter.
     */
    private void toNumberStringFromSAJNum(StringBuffer putStringHere, int mode) {
        long v;
        double v2;
        if (isComplexType()) {
            if (_secondNum == null) {
                _secondNum = new BaseToken();
                _secondNum.setLong(0);
            }
            if (_secondNum.isIntegerType()) {
                v = _secondNum.getLongVal();
                if (v == 0) {
                    setExtraTypeAsReal();
                    putStringHere.append(super.toString(mode));
                } else if (v == 1) {
                    putStringHere.append(super.toString(mode));
                    putStringHere.append(" +" + Imaginal);
                } else if (v > 0) {
                    putStringHere.append(super.toString(mode));
                    putStringHere.append(" +");
                    putStringHere.append(_secondNum.toString(mode));
                    putStringHere.append(Imaginal);
                } else if (v == -1) {
                    putStringHere.append(super.toString(mode));
                    putStringHere.append(" -" + Imaginal);
                } else {
                    // Negative imaginary parts rely on the part's own text for the minus sign, so
                    // only a space is added before it.
                    putStringHere.append(super.toString(mode));
                    putStringHere.append(" ");
                    putStringHere.append(_secondNum.toString(mode));
                    putStringHere.append(Imaginal);
                }
            } else if (_secondNum.isDoubleType()) {
                v2 = _secondNum.getDoubleVal();
                if (v2 == 0) {
                    setExtraTypeAsReal();
                    putStringHere.append(super.toString(mode));
                } else if (v2 > 0) {
                    putStringHere.append(super.toString(mode));
                    putStringHere.append(" +");
                    putStringHere.append(_secondNum.toString(mode));
                    putStringHere.append(Imaginal);
                } else {
                    putStringHere.append(super.toString(mode));
                    putStringHere.append(" ");
                    putStringHere.append(_secondNum.toString(mode));
                    putStringHere.append(Imaginal);
                }
            } else {
                putStringHere.append(super.toString(mode));
            }
        } else if (isStringType()) {
            putStringHere.append(_stringObj);
        } else if (isGpsType()) {
            if (_secondNum == null) {
                _secondNum = new BaseToken();
                _secondNum.setDouble(0.0);
            }
            putStringHere.append("Latitude:");
            putStringHere.append(super.toString(mode));
            putStringHere.append(" Longitude:");
            putStringHere.append(_secondNum.toString(mode));
        } else if (isArrayType()) {
            int[] indexes = new int[3];
            long l = longVal;
            int dimension, i;
            dimension = (int) (l % 4000);
            indexes[0] = (int) (l / 4000);
            if (dimension >= 2) {
                l = (long) doubleVal;
                indexes[1] = (int) (l % 4000);
                indexes[2] = (int) (l / 4000);
            }
            putStringHere.append("array");
            for (i = 0; i < dimension; i++) {
                putStringHere.append('[');
                putStringHere.append(indexes[i]);
                putStringHere.append(']');
            }
        } else {
            putStringHere.append(super.toString());
        }
    }

    /**
     * Gives the sizes as bracketed text, such as "[3][2]" for a 3x2 array, or an empty string for
     * other kinds.
     */
    public String toArraySizeString() {
        String s;
        if (isArrayType()) {
            StringBuffer sb = new StringBuffer(30);
            int[] indexes = new int[3];
            long l = longVal;
            int dimension, i;
            dimension = (int) (l % 4000);
            indexes[0] = (int) (l / 4000);
            if (dimension >= 2) {
                l = (long) doubleVal;
                indexes[1] = (int) (l % 4000);
                indexes[2] = (int) (l / 4000);
            }
            for (i = 0; i < dimension; i++) {
                sb.append('[');
                sb.append(indexes[i]);
                sb.append(']');
            }
            s = sb.toString();
        } else {
            s = zeroString;
        }
        return s;
    }

    /**
     * Formats the value with the base class's hex-for-double form. Complex values go in
     * parentheses with an "i" after the imaginary part, strings go in double quotes, and arrays
     * give an empty string. As in display formatting, a zero imaginary part demotes this value to
     * REAL, and integer imaginary parts use plain text rather than the hex form.
     */
    public String toHexIfNescessaryString() {
        String s;
        StringBuilder sb = new StringBuilder();
        long v;
        double v2;
        if (isComplexType()) {
            if (_secondNum == null) {
                _secondNum = new BaseToken();
                _secondNum.setLong(0);
            }
            sb.append('(');
            sb.append(super.toHexForDoubleString());
            if (_secondNum.isIntegerType()) {
                v = _secondNum.getLongVal();
                if (v == 0) {
                    setExtraTypeAsReal();
                } else if (v == 1) {
                    sb.append(" +i");
                } else if (v > 0) {
                    sb.append(" +");
                    sb.append(_secondNum.toString());
                    sb.append('i');
                } else if (v == -1) {
                    sb.append(" -i");
                } else {
                    sb.append(" ");
                    sb.append(_secondNum.toString());
                    sb.append('i');
                }
                sb.append(')');
                s = sb.toString();
            } else if (_secondNum.isDoubleType()) {
                v2 = _secondNum.getDoubleVal();
                if (v2 == 0) {
                    setExtraTypeAsReal();
                } else if (v2 > 0) {
                    sb.append(" +");
                    sb.append(_secondNum.toHexForDoubleString());
                    sb.append('i');
                } else {
                    sb.append(' ');
                    sb.append(_secondNum.toHexForDoubleString());
                    sb.append('i');
                }
                sb.append(')');
                s = sb.toString();
            } else {
                s = zeroString;
            }

        } else if (isStringType()) {
            sb.append('\"');
            sb.append(_stringObj);
            sb.append('\"');
            s = sb.toString();
        } else if (isArrayType()) {
            s = zeroString;
        } else {
            s = super.toHexForDoubleString();
        }
        return s;
    }

    /**
     * Only reals and complex values can be zero. A complex value needs both parts zero, and every
     * other kind reports false.
     */
    @Override
    public boolean isZero() {
        boolean z = false;
        if (isRealType()) {
            z = super.isZero();
        } else if (isComplexType()) {
            if (super.isZero() && (_secondNum.isZero())) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public boolean isRealType() {
        return (extraType == REAL_TYPE);
    }

    public boolean isComplexType() {
        return (extraType == COMPLEX_TYPE);
    }

    public boolean isStringType() {
        return (extraType == STRING_TYPE);
    }

    public boolean isGpsDataType() {
        return (extraType == GPS_DATA_TYPE);
    }

    public boolean isGpsMicroDegType() {
        return (extraType == GPS_MICRODEG_TYPE);
    }

    public boolean isGpsType() {
        return ((extraType == GPS_DATA_TYPE) || (extraType == GPS_MICRODEG_TYPE));
    }

    public boolean isArrayType() {
        return (extraType == ARRAY_TYPE);
    }

    /**
     * Command results are told apart only by a kind above EXTRA_TYPE_MAX.
     */
    public boolean isCommandResultType() {
        return (extraType > EXTRA_TYPE_MAX);
    }

    /**
     * Changes only the tag; an existing imaginary part stays stored but is ignored.
     */
    public void setExtraTypeAsReal() {
        extraType = REAL_TYPE;
    }

    /**
     * Adds x into this in place and returns this. Real and complex values mix as numbers,
     * promoting to complex when x is complex. Complex plus complex demotes to real when the
     * imaginary parts cancel, as (1+2i) + (3-2i) = 4. If either side is a string, the result is
     * the concatenation of both display texts. Arrays add element-wise, and only with an array of
     * the same dimension, sizes and length. Other combinations raise MathException.
     */
    public MathValue add(MathValue x) throws MathException {
        String str;
        if (x == null) {
            throw new MathException(x, MathException.errorUnsupportedCombination);
        }
        if (isRealType()) {
            if (x.isRealType()) {
                super.add(x);
            } else if (x.isComplexType()) {
                super.add(x);
                if (_secondNum == null) {
                    // The imaginary part of x is copied, so this does not alias x's imaginary
                    // object.
                    _secondNum = new BaseToken(x.getImaginaryNumber());
                } else {
                    _secondNum.setRealNumber(x.getImaginaryNumber());
                }
                setExtraType(COMPLEX_TYPE);
            } else if (x.isStringType()) {
                // Concatenation uses the formatted text of this number, list nodes included,
                // followed by the text of x.
                str = this.toString();
                setStringObj(str + x.toString());
            } else {
                throw new MathException(x, MathException.errorUnsupportedCombination);
            }
        } else if (isComplexType()) {
            if (x.isRealType()) {
                super.add(x);
            } else if (x.isComplexType()) {
                super.add(x);
                _secondNum.add(x._secondNum);
                if (_secondNum.isZero()) {
                    setExtraType(REAL_TYPE);
                } else {
                    setExtraType(COMPLEX_TYPE);
                }
            } else if (x.isStringType()) {
                str = this.toString();
                setStringObj(str + x.toString());
            } else {
                throw new MathException(x, MathException.errorUnsupportedCombination);
            }
        } else if (isArrayType()) {
            if (!x.isArrayType()) {
                throw new MathException(x, MathException.errorArrayOperationNotSupported);
            }
            int[] dimthis = getArrayIndexes();
            int[] dimx = x.getArrayIndexes();
            boolean flag = false;
            // Slot 3 of getArrayIndexes holds the dimension, so shapes are compared by dimension,
            // element count and each size.
            int dimension = dimthis[3];
            int len = _arrayObj.length;
            int i;
            if (dimension != dimx[3]) {
                flag = true;
            } else if (len != x._arrayObj.length) {
                flag = true;
            } else {
                for (i = 0; i < dimension; i++) {
                    if (dimthis[i] != dimx[i]) {
                        flag = true;
                    }
                }
            }
            if (flag) {
                throw new MathException(x, MathException.errorArrayUnmatchedDimention);
            }
            for (i = 0; i < len; i++) {
                if (_arrayObj[i] != null) {
                    // Element addition recurses, so the kinds held inside an array follow the same
                    // rules.
                    _arrayObj[i].add(x._arrayObj[i]);
                }
            }
        } else if (isStringType()) {
            str = this.toString();
            setStringObj(str + x.toString());
        } else {
            throw new MathException(this, MathException.errorUnsupportedCombination);
        }
        return this;
    }

    /**
     * Adds a scalar to the real part of a real or complex value only; other kinds are returned
     * unchanged.
     */
    @Override
    public MathValue add(long val) {
        if (isRealType() || isComplexType()) {
            super.add(val);
        }
        return this;
    }

    @Override
    public MathValue add(double val) {
        if (isRealType() || isComplexType()) {
            super.add(val);
        }
        return this;
    }

    /**
     * Negates real values and both parts of complex ones; other kinds are returned unchanged.
     */
    @Override
    public MathValue unaryMinus() throws MathException {
        if (isRealType()) {
            super.unaryMinus();
        } else if (isComplexType()) {
            super.unaryMinus();
            BaseToken im = getImaginaryNumber();
            im.unaryMinus();
        }
        return this;
    }

    /**
     * Subtracts x from this in place, mirroring add except that strings are not accepted. Real
     * minus complex becomes complex with imaginary part 0 - im(x). Complex minus complex demotes
     * to real when the imaginary parts cancel. Arrays subtract element-wise under the same shape
     * check as add.
     */
    public MathValue subtract(MathValue x) throws MathException {
        int dimension, i, len;
        boolean flag;
        int[] dimthis, dimx;
        if (isRealType()) {
            if (x.isRealType()) {
                super.substractRealNum(x);
            } else if (x.isComplexType()) {
                super.substractRealNum(x);
                if (_secondNum == null) {
                    _secondNum = new BaseToken();
                    _secondNum.setLong(0);
                } else {
                    _secondNum.setLong(0);
                }
                _secondNum.substractRealNum(x._secondNum);
                setExtraType(COMPLEX_TYPE);
            } else {
                throw new MathException(MathException.errorUnsupportedCombination);
            }
        } else if (isComplexType()) {
            // rn is the same object as _secondNum, so the zero test below sees the imaginary part
            // after the subtraction.
            BaseToken rn = _secondNum;
            if (x.isRealType()) {
                super.substractRealNum(x);
            } else if (x.isComplexType()) {
                super.substractRealNum(x);
                _secondNum.substractRealNum(x._secondNum);
                if (rn.isZero()) {
                    setExtraType(REAL_TYPE);
                } else {
                    setExtraType(COMPLEX_TYPE);
                }
            } else {
                throw new MathException(MathException.errorUnsupportedCombination);
            }
        } else if (isArrayType()) {
            if (!x.isArrayType()) {
                throw new MathException(x, MathException.errorArrayOperationNotSupported);
            }
            dimthis = getArrayIndexes();
            dimx = x.getArrayIndexes();
            flag = false;
            dimension = dimthis[3];
            len = _arrayObj.length;
            if (dimension != dimx[3]) {
                flag = true;
            } else if (len != x._arrayObj.length) {
                flag = true;
            } else {
                for (i = 0; i < dimension; i++) {
                    if (dimthis[i] != dimx[i]) {
                        flag = true;
                    }
                }
            }
            if (flag) {
                throw new MathException(x, MathException.errorArrayUnmatchedDimention);
            }
            for (i = 0; i < len; i++) {
                if (_arrayObj[i] != null) {
                    _arrayObj[i].subtract(x._arrayObj[i]);
                }
            }
        } else {
            throw new MathException(MathException.errorUnsupportedCombination);
        }
        return this;
    }

    /**
     * Stores first times second into this. The product is built in a separate value res and only
     * then moved in with setNumberShallow, so this may also be one of the operands. Reals and
     * complex values multiply as numbers, a scalar times an array multiplies each element of a
     * deep copy, and two arrays use the matrix product. Other kinds raise MathException.
     */
    public void multiplyTwoArgs(MathValue first, MathValue second) throws MathException {
        MathValue an;
        MathValue res;
        res = new MathValue();
        if (first.isRealType()) {
            if (second.isRealType()) {
                res.setNumber(first);
                res.multiplyRealNum(second);
                this.setNumberShallow(res);
            } else if (second.isComplexType()) {
                // Both parts of the complex copy are scaled by the real factor.
                res.setNumber(second);
                res.multiplyRealNum(first);
                res._secondNum.multiplyRealNum(first);
                this.setNumberShallow(res);
            } else if (second.isArrayType()) {
                res.setNumber(second);
                for (int i = 0; i < res._arrayObj.length; i++) {
                    if (res._arrayObj[i] != null) {
                        // Each element is multiplied in place. The element is both the target and
                        // the first operand of the inner call, which works because that call
                        // builds its result separately.
                        res._arrayObj[i].multiplyTwoArgs(res._arrayObj[i], first);
                    }
                }
                this.setNumberShallow(res);
            } else {
                throw new MathException(this, MathException.errorUnsupportedCombination);
            }
        } else if (first.isComplexType()) {
            if (second.isRealType()) {
                res.setNumber(first);
                res.multiplyRealNum(second);
                res._secondNum.multiplyRealNum(second);
                this.setNumberShallow(res);
            } else if (second.isComplexType()) {
                // Uses (a+bi)(c+di) = (ac - bd) + (ad + bc)i, so for (1+2i)(3+4i) the real part is
                // 3 - 8 = -5 and the imaginary part 6 + 4 = 10. temp1 and temp2 come from first,
                // not from res, so they hold the original parts. The result demotes to real if its
                // imaginary part is zero.
                res.setNumber(first);
                BaseToken imx = second._secondNum;
                BaseToken temp1 = new BaseToken(first);
                BaseToken temp2 = new BaseToken(first._secondNum);
                res.multiplyRealNum(second);
                temp2.multiplyRealNum(imx);
                res.substractRealNum(temp2);
                res._secondNum.multiplyRealNum(second);
                temp1.multiplyRealNum(second._secondNum);
                res._secondNum.add(temp1);
                if (res._secondNum.isZero()) {
                    res.setExtraType(REAL_TYPE);
                } else {
                    res.setExtraType(COMPLEX_TYPE);
                }
                this.setNumberShallow(res);
            } else if (second.isArrayType()) {
                res.setNumber(second);
                for (int i = 0; i < res._arrayObj.length; i++) {
                    if (res._arrayObj[i] != null) {
                        res._arrayObj[i].multiplyTwoArgs(res._arrayObj[i], first);
                    }
                }
                this.setNumberShallow(res);
            } else {
                throw new MathException(this, MathException.errorUnsupportedCombination);
            }
        } else if (first.isArrayType()) {
            if (second.isRealType() || second.isComplexType()) {
                res.setNumber(first);
                for (int i = 0, le = res._arrayObj.length; i < le; i++) {
                    if ((an = res._arrayObj[i]) != null) {
                        an.multiplyTwoArgs(an, second);
                    }
                }
                this.setNumberShallow(res);
            } else if (second.isArrayType()) {
                res.multiplyTwoArgArrays(first, second);
                this.setNumberShallow(res);
            } else {
                throw new MathException(second, MathException.errorArrayOperationNotSupported);
            }
        } else {
            throw new MathException(this, MathException.errorUnsupportedCombination);
        }
    }

    /**
     * Matrix product of two arrays of at most two dimensions, written into this; the first's
     * column count must equal the second's row count. A 1-D second operand acts as a column vector
     * and yields a 1-D result. For 2x3 times 3x2 the result is 2x2, and cell (i,j) sums
     * first[3*i+k] * second[2*k+j] over k = 0..2. Result cells start at 0 from setUpAsArrayType
     * and collect the sum through add.
     */
    public void multiplyTwoArgArrays(MathValue first, MathValue second) throws MathException {
        int[] dimFst = first.getArrayIndexes();
        int[] dimSec = second.getArrayIndexes();
        boolean flag = false;
        if ((dimFst[3] > 2) || (dimSec[3] > 2)) {
            flag = true;
        } else if (dimFst[1] != dimSec[0]) {
            flag = true;
        }
        // A second operand with no rows is rejected as well.
        if (dimSec[0] == 0) {
            flag = true;
        }
        if (flag) {
            throw new MathException(second, MathException.errorArrayUnmatchedDimention);
        }
        if (dimSec[1] == 0) {
        }
        {
            int[] dimThis = new int[4];
            dimThis[0] = dimFst[0];
            int dimension;
            if (dimSec[1] == 0) {
                dimension = 1;
                dimThis[1] = 0;
                dimThis[3] = dimension;
            } else {
                dimension = 2;
                dimThis[1] = dimSec[1];
            }
            dimThis[2] = 0;
            dimThis[3] = dimension;
            // Allocation marks this as an array shaped rows of first by columns of second.
            this.setUpAsArrayType(dimThis);
        }
        int lenFirstCol = dimFst[0];
        int lenFirstRow = dimFst[1];
        int lenSecondRow = dimSec[1];
        // Zero sizes become 1 for the strides, so a 1-D operand is addressed as a single column.
        if (lenFirstRow == 0) {
            lenFirstRow = 1;
        }
        if (lenSecondRow == 0) {
            lenSecondRow = 1;
        }
        int lenMid = dimFst[1];
        {
            int i, j, k;
            // mulres is reused for each term. multiplyTwoArgs rebinds its fields to a fresh
            // product every time, so terms already added into a cell are not changed.
            MathValue mulres = new MathValue();
            for (i = 0; i < lenFirstCol; i++) {
                for (j = 0; j < lenSecondRow; j++) {
                    for (k = 0; k < lenMid; k++) {
                        mulres.multiplyTwoArgs(first._arrayObj[(i * lenFirstRow) + k],
                                second._arrayObj[(k * lenSecondRow) + j]);
                        _arrayObj[(i * lenSecondRow) + j].add(mulres);
                    }
                }
            }
        }

    }

    /**
     * Scales a real value, or both parts of a complex value, by a long; other kinds raise
     * errorUnsupportedCombination.
     */
    public void multiply(long val) throws MathException {
        BaseToken temp = new BaseToken(val);
        if (isRealType()) {
            multiplyRealNum(temp);
        } else if (isComplexType()) {
            multiplyRealNum(temp);
            getImaginaryNumber().multiplyRealNum(temp);
        } else {
            throw new MathException(MathException.errorUnsupportedCombination);
        }
    }

    /**
     * Scales a real value, or both parts of a complex value, by a double; other kinds raise
     * errorUnsupportedCombination.
     */
    public void multipy(double val) throws MathException {
        BaseToken temp = new BaseToken();
        temp.setDouble(val);
        if (isRealType()) {
            multiplyRealNum(temp);
        } else if (isComplexType()) {
            multiplyRealNum(temp);
            getImaginaryNumber().multiplyRealNum(temp);
        } else {
            throw new MathException(MathException.errorUnsupportedCombination);
        }
    }

    /**
     * Divides this by x in place. A real divisor divides each part of a real or complex value, or
     * each array element. A complex divisor first promotes a real this to complex with imaginary
     * 0, then applies (a+bi)/(c+di) = ((ac+bd) + (bc-ad)i) / (c^2+d^2). For (1+2i)/(3+4i) the
     * denominator is 25, the real part 11/25 = 0.44 and the imaginary part 2/25 = 0.08. Any other
     * divisor kind raises MathException.
     */
    public MathValue divide(MathValue x) throws MathException {
        BaseToken im, imx, temp0, temp1, temp2;
        MathValue target;
        int i, le;
        if (x.isRealType()) {
            if (isRealType()) {
                super.divide(x);
            } else if (isComplexType()) {
                super.divide(x);
                _secondNum.divide(x);
            } else if (isArrayType()) {
                for (i = 0, le = _arrayObj.length; i < le; i++) {
                    if ((target = _arrayObj[i]) != null) {
                        target.divide(x);
                    }
                }
            } else {
                throw new MathException(this, MathException.errorUnsupportedCombination);
            }
        } else if (x.isComplexType()) {
            if (isRealType()) {
                // An existing imaginary object is reset to 0, so the real value takes part as a +
                // 0i.
                if (_secondNum != null) {
                    _secondNum.setLong(0);
                } else {
                    _secondNum = new BaseToken();
                    _secondNum.setLong(0);
                }
                extraType = COMPLEX_TYPE;
            }
            if (isComplexType()) {
                im = _secondNum;
                imx = x._secondNum;
                temp0 = new BaseToken(x);
                temp0.multiplyRealNum(temp0);
                temp1 = new BaseToken(imx);
                temp1.multiplyRealNum(temp1);
                temp0.add(temp1);
                // The old real part a is saved in temp1 before the next line overwrites it,
                // because the imaginary formula still needs a*d.
                temp1.setRealNumber(this);
                super.multiplyRealNum(x);
                temp2 = new BaseToken(im);
                temp2.multiplyRealNum(imx);
                super.add(temp2);
                super.divide(temp0);
                im.multiplyRealNum(x);
                temp1.multiplyRealNum(imx);
                im.substractRealNum(temp1);
                im.divide(temp0);
                if (im.isZero()) {
                    setExtraType(REAL_TYPE);
                } else {
                    setExtraType(COMPLEX_TYPE);
                }
            } else if (isArrayType()) {
                if (_arrayObj == null) {
                    throw new MathException(MathException.errorArraySpecification);
                }
                for (i = 0, le = _arrayObj.length; i < le; i++) {
                    if ((target = _arrayObj[i]) != null) {
                        target.divide(x);
                    }
                }
            } else {
                throw new MathException(this, MathException.errorUnsupportedCombination);
            }
        } else {
            throw new MathException(this, MathException.errorUnsupportedCombination);
        }
        return this;
    }

    /**
     * Performs the same steps as divide, dividing this by x with the same promotion and formulas.
     */
    public MathValue leftDivide(MathValue x) throws MathException {
        BaseToken im, imx, temp0, temp1, temp2;
        MathValue target;
        int i, le;
        if (x.isRealType()) {
            if (isRealType()) {
                super.divide(x);
            } else if (isComplexType()) {
                super.divide(x);
                _secondNum.divide(x);
            } else if (isArrayType()) {
                for (i = 0, le = _arrayObj.length; i < le; i++) {
                    if ((target = _arrayObj[i]) != null) {
                        target.divide(x);
                    }
                }
            } else {
                throw new MathException(this, MathException.errorUnsupportedCombination);
            }
        } else if (x.isComplexType()) {
            if (isRealType()) {
                if (_secondNum != null) {
                    _secondNum.setLong(0);
                } else {
                    _secondNum = new BaseToken();
                }
                extraType = COMPLEX_TYPE;
            }
            if (isComplexType()) {
                im = _secondNum;
                imx = x._secondNum;
                temp0 = new BaseToken(x);
                temp0.multiplyRealNum(temp0);
                temp1 = new BaseToken(imx);
                temp1.multiplyRealNum(temp1);
                temp0.add(temp1);
                temp1.setRealNumber(this);
                super.multiplyRealNum(x);
                temp2 = new BaseToken(im);
                temp2.multiplyRealNum(imx);
                super.add(temp2);
                super.divide(temp0);
                im.multiplyRealNum(x);
                temp1.multiplyRealNum(imx);
                im.substractRealNum(temp1);
                im.divide(temp0);
                if (im.isZero()) {
                    setExtraType(REAL_TYPE);
                } else {
                    setExtraType(COMPLEX_TYPE);
                }
            } else if (isArrayType()) {
                if (_arrayObj == null) {
                    throw new MathException(MathException.errorArraySpecification);
                }
                for (i = 0, le = _arrayObj.length; i < le; i++) {
                    if ((target = _arrayObj[i]) != null) {
                        target.divide(x);
                    }
                }
            } else {
                throw new MathException(this, MathException.errorUnsupportedCombination);
            }
        } else {
            throw new MathException(this, MathException.errorUnsupportedCombination);
        }
        return this;
    }

    /**
     * Real by real only; delegates to the base modulo.
     */
    public MathValue modulo(MathValue val) throws MathException {
        if (isRealType() && val.isRealType()) {
            super.modulo(val);
        } else {
            throw new MathException(this, MathException.errorUnsupportedCombination);
        }
        return this;
    }

    /**
     * Writes the base fields, the kind, an imaginary part, the string and the element array, in
     * that order. A default BaseToken stands in when there is no imaginary part, so the reader
     * always finds one. readFromParcel reads them back in the same order, so any change must be
     * made to both. The list link is not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out, flag);
        out.writeInt(extraType);
        {
            if (_secondNum == null) {
                new BaseToken().writeToParcel(out, flag);
            } else {
                _secondNum.writeToParcel(out, flag);
            }
        }
        out.writeString(_stringObj);
        out.writeTypedArray(_arrayObj, flag);
        if (DEBUG_PARCEL) {
            Log.d("Parcel write", "extraType= " + extraType + ", LongVal= " + this.getLongVal()
                    + ", String= " + _stringObj);
        }
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        extraType = (short) in.readInt();
        {
            if (_secondNum == null) {
                _secondNum = new BaseToken();
            }
            _secondNum.readFromParcel(in);
        }
        _stringObj = in.readString();
        // Elements are rebuilt through CREATOR, which calls readFromParcel recursively for each
        // one.
        _arrayObj = in.createTypedArray(CREATOR);
        if (DEBUG_PARCEL) {
            Log.d("Parcel read", "extraType= " + extraType + ", LongVal= " + this.getLongVal()
                    + ", String= " + _stringObj);
            Log.d("Parcel second num", _secondNum.toString() + ", toString()= " + toString());
        }
    }

    /**
     * Used by CREATOR; the fields start at Java defaults before readFromParcel fills them.
     */
    private MathValue(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The payload fields are transient, so after the default fields, which include the list link,
     * this writes the base number, the kind and only the payload that kind uses. readObject reads
     * them in the same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        super.writeRealNum(oos);
        oos.writeShort(extraType);
        if (extraType == COMPLEX_TYPE) {
            oos.writeObject(_secondNum);
        } else if (extraType == ARRAY_TYPE) {
            oos.writeObject(_arrayObj);
        } else if (extraType == STRING_TYPE) {
            oos.writeObject(_stringObj);
        }
    }

    /**
     * Payload fields of the kinds not read stay at their defaults.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        super.readRealNum(ois);
        extraType = ois.readShort();
        if (extraType == COMPLEX_TYPE) {
            _secondNum = (BaseToken) ois.readObject();
        } else if (extraType == ARRAY_TYPE) {
            _arrayObj = (MathValue[]) ois.readObject();
        } else if (extraType == STRING_TYPE) {
            _stringObj = (String) ois.readObject();
        }
    }

    /**
     * parses XML and copies data, and skips the XML parser past the closing "Num" tag.
     */
    public void readFromXML(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String tag = null;

        // The first event taken is the one after the current position, so the parser should stand
        // on the opening "Num" tag; the recursive element reads rely on this.
        int event = parser.next();
        int type = 0;
        int dimension = 0;
        int index[] = new int[3];
        int indexposition = 0;
        int arraysize = 0;
        int i;
        int arraycounter = 0;
        MathValue[] arrayElementPointer = null;
        for (i = 0; i < 3; i++) {
            index[0] = 0;
        }
        boolean continueFlag = true;
        boolean elementsFlag = false;
        // The name of the latest start tag decides how text is used. "t" sets the kind applied at
        // the closing "Num", "str" the string, "dim" the dimension, and "ind" one size at the
        // position given by its first attribute.
        while ((event != XmlPullParser.END_DOCUMENT) && (continueFlag == true)) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if (tag.equals("Num")) {
                        // A nested "Num" inside "elm" is read recursively into the next element
                        // slot. One that does not fit the allocated array resets this to real 0
                        // and stops reading.
                        if ((arraycounter >= 0) && (arraycounter < arraysize)
                                && (arraysize == arrayElementPointer.length)) {
                            if (arrayElementPointer[arraycounter] == null) {
                                arrayElementPointer[arraycounter] = new MathValue();
                                Log.d("An XML", "array counter " + arraycounter);
                            }
                            arrayElementPointer[arraycounter].readFromXML(parser);
                            arraycounter++;
                        } else {
                            setRealAndLong(0);
                            Log.e("An XML", "array out of range");
                            return;
                        }
                    } else if (tag.equals("real")) {
                        readRealFromXML(parser);
                    } else if (tag.equals("imag")) {
                        if (_secondNum == null) {
                            _secondNum = new BaseToken();
                        }
                        _secondNum.readRealFromXML(parser);
                    } else if (tag.equals("arr")) {
                        // Only the version attribute is checked; a mismatch is logged and parsing
                        // continues.
                        int version = Utils.parseInt(
                                parser.getAttributeValue(0), 0);
                        if (version != MathValue.CURRENT_ARRAY_FORMAT_VERSION) {
                            Log.e("XML", "Check version");
                        }
                    } else if (tag.equals("dim")) {
                        for (i = 0; i < 3; i++) {
                            index[0] = 0;
                        }
                    } else if (tag.equals("ind")) {
                        indexposition = Utils.parseInt(
                                parser.getAttributeValue(0), 0);
                    } else if (tag.equals("elm")) {
                        // At "elm" the sizes collected so far are allocated through
                        // setUpAsArrayType, and arraysize is their product over the parsed
                        // dimension, for example 6 for dim 2 with sizes 3 and 2.
                        try {
                            setUpAsArrayType(index);
                        } catch (MathException e) {
                            throw new XmlPullParserException("");
                        }
                        arrayElementPointer = getExtraObj();
                        elementsFlag = true;
                        arraysize = 1;
                        for (i = 0; i < dimension; i++) {
                            arraysize *= index[i];
                        }
                        arraycounter = 0;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    // Reading stops at a closing "Num" only outside "elm"; the kind read from "t"
                    // is applied at that point.
                    if (tag.equals("Num")) {
                        setExtraType((short) type);
                        if (elementsFlag == false) {
                            continueFlag = false;
                        }
                    } else if (tag.equals("elm")) {
                        dimension = 0;
                        elementsFlag = false;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // Whitespace-only text between tags is ignored, so indentation in the XML does
                    // not disturb the fields.
                    if (text.trim().length() > 0) {
                        if (tag.equals("t")) {
                            type = Utils.parseInt(text, 1);
                        } else if (tag.equals("str")) {
                            _stringObj = text;
                        } else if (tag.equals("dim")) {
                            dimension = Utils.parseInt(text, 1);
                        } else if (tag.equals("ind")) {
                            index[indexposition] = Utils.parseInt(text, 0);
                            indexposition = 0;
                        }
                    }
                    break;
            }
            event = parser.next();
        }
    }

    /**
     * Writes this value as a "Num" element holding its kind in "t", followed by its payload. The
     * payload is "real" (plus "imag" for complex), a "str" text, or an "arr" block with a version
     * attribute, "dim", one "ind" per size with its position in "p", and the elements as nested
     * "Num" elements inside "elm". A 3x2 array writes dim 2, ind p=0 of 3 and ind p=1 of 2, then
     * six nested elements. The unused kind and kinds without a branch here, such as GPS, write
     * only "t".
     */
    public void writeToXMLserializer(XmlSerializer serializer)
            throws IOException {
        // A null serializer writes nothing.
        if (serializer == null) return;

        serializer.startTag(null, "Num");

        serializer.startTag(null, "t");
        serializer.text(Integer.toString(extraType));
        serializer.endTag(null, "t");

        if (extraType == UNUSED_EXTRA_TYPE) {
            // an unused number carries only its type
        } else if (extraType == REAL_TYPE) {
            serializer.startTag(null, "real");
            writeNumberInXML(serializer);
            serializer.endTag(null, "real");
        } else if (extraType == COMPLEX_TYPE) {
            serializer.startTag(null, "real");
            writeNumberInXML(serializer);
            serializer.endTag(null, "real");
            if (_secondNum != null) {
                serializer.startTag(null, "imag");
                _secondNum.writeNumberInXML(serializer);
                serializer.endTag(null, "imag");
            }
        } else if (extraType == STRING_TYPE) {
            serializer.startTag(null, "str");
            if (_stringObj == null) {
                serializer.text(zeroString);
            } else {
                serializer.text(_stringObj);
            }
            serializer.endTag(null, "str");
        } else if (extraType == ARRAY_TYPE) {
            serializer.startTag(null, "arr");
            serializer.attribute(null, "ver",
                    Integer.toString(MathValue.CURRENT_ARRAY_FORMAT_VERSION));
            int dim = getArrayDimension();
            int[] index = getArrayIndexes();
            serializer.startTag(null, "dim");
            serializer.text(Integer.toString(dim));
            serializer.endTag(null, "dim");
            for (int i = 0; (i < dim) && (i < 3); i++) {
                serializer.startTag(null, "ind");
                serializer.attribute(null, "p",
                        Integer.toString(i));
                serializer.text(Integer.toString(index[i]));
                serializer.endTag(null, "ind");
            }

            serializer.startTag(null, "elm");
            // Every element must be non-null, since each one writes itself recursively as a nested
            // "Num".
            for (int i = 0; i < _arrayObj.length; i++) {
                _arrayObj[i].writeToXMLserializer(serializer);
            }
            serializer.endTag(null, "elm");

            serializer.endTag(null, "arr");
        }
        serializer.endTag(null, "Num");

    }
}
