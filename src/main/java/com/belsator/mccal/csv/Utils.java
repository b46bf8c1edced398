package com.belsator.mccal.csv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utils is a class, which contains useful static functions.
 *
 */
public class Utils {
    public static final String TAG = "Utils";

    private static final String McCalPackageName = "com.belsator.mccal";
    private static final String McCalLitePackageName = McCalPackageName + "/" + "Light";

    /** Get External Storage Directory File For the application package
     *
     * @param context
     * @param dirname
     * @param fname
     * @return The file whose name is equal to "[external storage]/[package name]/[dirname]/[fname]". File object or null if error.
     */
    public static File getExteralStorageFile(Context context, String dirname, String fname) {
        File ret;
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Read-only media counts as unavailable, so null is returned even when the files could be
        // read.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = false;
        }


        if (mExternalStorageAvailable) {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory().getPath());
            sb.append('/');
            // The directory comes from the running package name, unlike the McCal helpers, which
            // use the fixed McCalLitePackageName path.
            sb.append(context.getPackageName());
            if (dirname != null) {
                sb.append('/');
                sb.append(dirname);
            }
            if (fname != null) {
                sb.append('/');
                sb.append(fname);
            }
            ret = new File(sb.toString());
        } else {
            ret = null;
        }

        return ret;
    }

    /** Get File Object For McCal External Storage
     *
     * @param dirname
     * @param fname
     * @return fileObject or null if error.
     */
    public static File getExternalStorageFileForMcCal(String dirname, String fname) {
        File ret = null;
        String name = null;

        // The availability check is repeated inside getExternalStorageFileNameForMcCal, so null
        // comes back whenever storage is not mounted writable.
        if (isExternalStorageAvailable()) {
            name = getExternalStorageFileNameForMcCal(dirname, fname);
            if (name != null) {
                ret = new File(name);
            }
        }

        return ret;
    }


    /** Get External Storage Directory File For McCal
     *
     * @param dirname
     * @param fname
     * @return The file whose name is equal to "[external storage]/com.belsator.mccal/Light/[dirname]/[fname]". String object or null if error.
     */
    public static String getExternalStorageFileNameForMcCal(String dirname, String fname) {
        String ret;

        if (isExternalStorageAvailable()) {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory().getPath());
            sb.append('/');
            sb.append(McCalLitePackageName);
            if (dirname != null) {
                sb.append('/');
                sb.append(dirname);
            }
            if (fname != null) {
                sb.append('/');
                sb.append(fname);
            }

            ret = sb.toString();
        } else {
            ret = null;
        }

        return ret;
    }


    /** Get External Storage Directory File For McCal with extension
     *
     * @param dirname
     * @param fname
     * @param ext
     * @return The file whose name is equal to "[external storage]/com.belsator.mccal/Light/[dirname]/[fname].[ext]". String object or null if error.
     */
    public static String getExternalStorageFileNameForMcCal(String dirname, String fname, String ext) {
        String ret;

        if (isExternalStorageAvailable()) {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory().getPath());
            sb.append('/');
            sb.append(McCalLitePackageName);
            if (dirname != null) {
                sb.append('/');
                sb.append(dirname);
            }
            if (fname != null) {
                sb.append('/');
                sb.append(fname);
                // ext is appended only when fname is present; a null ext produces the text "null".
                sb.append('.');
                sb.append(ext);
            }

            ret = sb.toString();
        } else {
            ret = null;
        }

        return ret;
    }


    /** Get package name for backup.
     *
     * @return com.belsator.mccal/Light/pkgbackup/[fname].[ext]
     */
    public static String getBackupPackageName(String fname, String ext) {
        StringBuilder sb = new StringBuilder();

        // The result is relative; there is no external storage prefix and no availability check.
        sb.append(McCalLitePackageName);
        sb.append('/');
        sb.append("pkgbackup");

        if (fname != null) {
            sb.append('/');
            sb.append(fname);
            sb.append('.');
            sb.append(ext);
        }

        return sb.toString();
    }

    public static boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = false;
        }

        return mExternalStorageAvailable;
    }

    /** load drawable from assets
     *
     * @param context
     * @param fname
     * @return drawable or null if error
     */
    public static Drawable loadDrawableFromAssets(Context context, String fname) {
        Drawable drawable = null;

        try
        {
            // A missing asset makes open throw IOException, which is mapped to null.
            InputStream ims = context.getAssets().open(fname);
            drawable = Drawable.createFromStream(ims, null);
        }
        catch(IOException ex)
        {
            return null;
        }

        return drawable;
    }

    /**
     * parse int from String
     *
     * @param source string integer
     * @param defaultvalue value for an error or null string
     * @return parsed value. the sign of value in source comes first.
     */
    public static int parseInt(String source, int defaultvalue) {
        int ret;

        try {
            // Null, empty, or out-of-range text throws NumberFormatException and yields
            // defaultvalue; a leading '+' or '-' is accepted.
            ret = Integer.parseInt(source);
        } catch (NumberFormatException e) {
            ret = defaultvalue;
        }

        return ret;
    }

    /**
     * strncomp like function;
     *
     * @param source source string
     * @param st start position of source string
     * @param len length to compare
     * @param target target string to compare
     * @return if equal true
     */
    public static boolean strNcomp(String source, int st, int len, String target) {
        boolean bret = false;
        int i, j, en;

        // A target shorter than len returns false, so len must not exceed target.length().
        if( len > target.length() ) return bret;
        en = st + len;
        // A range running past the end of source returns false instead of throwing.
        if( en > source.length() ) return bret;

        for(i = st, j = 0; i < en; i ++, j ++) {
            if( source.charAt(i) != target.charAt(j)) return bret;
        }

        bret = true;
        return bret;
    }

    /**
     * check whether source starts with target string (leading whitespace is skipped).
     *
     * @param source source string
     * @param target target string
     * @return position where target string starts, or -1 if not
     */
    public static int doesStrStartWith(String source, String target) {
        int lenstr = source.length();
        char ch;
        int i, k = -1;

        for (i = 0; i < lenstr; i++) {
            ch = source.charAt(i);
            if (!Character.isWhitespace(ch)) break;
        }

        // An all-whitespace or empty source returns -1 without comparing.
        if (i >= lenstr) {
            ;
        } else {
            if (strNcomp(source, i, target.length(), target)) {
                k = i;
            }
        }

        return k;
    }

    /**
     * extract string from source
     * @param source
     * @return extracted string (enclosed by double quote)
     */
    public static String extractString(String source, int startp) {
        StringBuffer sb = new StringBuffer(50);

        char ch;
        int i, lenstr = source.length();
        for (i = startp; i < lenstr; i++) {
            ch = source.charAt(i);
            if (!Character.isWhitespace(ch)) break; // 最初の空白以外の文字
        }

        if (i >= lenstr) {
            ;
        } else {
            // not enclosed by double quotes
            ch = source.charAt(i);
            // An unquoted value is read up to the next whitespace character.
            if (ch != '"') {
                sb.append(ch);
                for (i++; i < lenstr; i++) {
                    ch = source.charAt(i);
                    if (!Character.isWhitespace(ch)) {
                        sb.append(ch);
                    } else {
                        break;
                    }
                }
            } else {
                // " 〜 " パターン　（\ によるスケープ）
                for (i++; i < lenstr; i++) {
                    ch = source.charAt(i);
                    if (ch != '"') {
                        if (ch == '\\') {
                            // A backslash as the last character is kept as a literal backslash
                            // instead of reading past the end.
                            if (i + 1 < lenstr) { // if illegal, skip
                                i++;
                                ch = source.charAt(i);
                            }
                        }
                        sb.append(ch);
                    } else {
                        break;
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * capitalize string
     * @param source
     * @return capitalized string
     */
    public static String toCapitalizedString(String source) {
        // Null and empty input both return "" rather than null.
        if (source == null || source.length() == 0) {
            return "";
        }

        char ch;

        ch = source.charAt(0);
        if (Character.isLowerCase(ch)) {
            ch = Character.toUpperCase(ch);
            StringBuffer sb = new StringBuffer(source);
            sb.setCharAt(0, ch);
            source = sb.toString();
        }

        return source;
    }

    /**
     * unCapitalize string
     */
    public static String toUnCapitalizedString(String source) {
        if (source == null || source.length() == 0) {
            return "";
        }

        char ch;

        ch = source.charAt(0);
        if (Character.isUpperCase(ch)) {
            ch = Character.toLowerCase(ch);
            // The first character is replaced, not inserted, so the length stays the same.
            StringBuffer sb = new StringBuffer(source.length()+1);
            sb.append(ch);
            sb.append(source.substring(1, source.length()));
            source = sb.toString();
        }

        return source;
    }

    /**
     * capitalize string, and extract alphabet and number only and remove space
     * @param source
     * @return capitalized string
     */
    public static String toCapitalizedAlphaNumericString(String source) {
        char ch;

        if (source == null) return "";

        int len = source.length();
        if (len == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer(len);
        ch = source.charAt(0);
        if (Character.isLowerCase(ch)) {
            ch = Character.toUpperCase(ch);
        }
        sb.append(ch);
        for (int i = 1; i < len; i++) {
            ch = source.charAt(i);
            // Characters after the first are kept only if they are letters or digits; the first
            // character is always kept, whatever it is.
            if (Character.isLetterOrDigit(ch) && (!Character.isSpaceChar(ch))) {
                sb.append(ch);
            }
        }

        return sb.toString();
    }


    /**
     * 指定位置以降の行末の位置を探す
     *
     * @param src 探す文字列
     * @param startpos 開始位置
     * @param lengthOfSrc srcの文字列長
     * @return 指定位置以降の行末の位置
     */
    public static int findEndOfLine(String src, int startpos, int lengthOfSrc) {
        int i;
        for (i = startpos; i < lengthOfSrc; i++) {
            if (src.charAt(i) == '\n') break;
        }
        // The returned index is the newline itself, or lengthOfSrc when none is found.
        return i;
    }

    /**
     * コメントを取り除く
     *
     * @param src
     * @return コメントを除く文字列
     */
    public static String removeComment(String src) {
        // Everything from the first "//" on is cut, including a "//" inside a quoted string.
        int p = src.indexOf("//", 0);
        if (p >= 0) {
            return src.substring(0, p);
        } else {
            return src;
        }
    }

    /**
     * 最初の単語を抽出する
     */
    public static int firstWord(String src, int start, StringBuffer sb) {
        // The returned index is the end of the word; sb receives the letters, digits and dots
        // read.
        int s = hogsSpaces(src, start);
        int e = hogsAlphaNumericOrDot(src, s, sb);
        return e;
    }

    /**
     * ダブルクォートされた文字列を取り出す
     */
    public static int getQuatedString(String src, int start, StringBuffer sb) {
        int lenstr;
        char ch;
        int i;

        // Leading whitespace is skipped, but no opening quote is consumed, so start should point
        // just past the opening quote.
        i = hogsSpaces(src, start);
        lenstr = src.length();
        for(; i < lenstr; i++) {
            ch = src.charAt(i);
            // A backslash takes the next character literally; a trailing backslash at the end of
            // src makes charAt throw.
            if (ch == '\\') {
                i++;
                ch = src.charAt(i);
            }
            else if (ch == '"') {
                // 終わりを示すダブルクォートなので終了
                i++;
                break;
            }
            sb.append(ch);
        }

        return i;
    }

    /**
     * 英数字を食べる
     */
    public static int hogsAlphaNumeric(String src, int start, StringBuffer dest) {
        int lenstr, i;
        char ch;

        // A negative start is clamped to 0; a start past the end returns start unchanged.
        i = (start >= 0)?start:0;
        lenstr = src.length();
        for(;i < lenstr; i++) {
            ch = src.charAt(i);
            if(Character.isLetterOrDigit(ch)) {
                // A null dest only advances the index without collecting characters.
                if (dest != null) dest.append(ch);
            }
            else {
                break;
            }
        }

        return i;
    }

    /**
     * 英数字とドットを食べる
     */
    public static int hogsAlphaNumericOrDot(String src, int start, StringBuffer dest) {
        int lenstr, i;
        char ch;

        i = (start >= 0)?start:0;
        lenstr = src.length();
        for(;i < lenstr; i++) {
            ch = src.charAt(i);
            if(Character.isLetterOrDigit(ch) || (ch == '.')) {
                // Unlike hogsAlphaNumeric, dest must not be null here.
                dest.append(ch);
            }
            else {
                break;
            }
        }

        return i;
    }

    /**
     * 関数引数の文字列を食べる
     */
    public static int hogsArgsString(String src, int start, StringBuffer dest) {
        int lenstr, i;
        char ch;

        i = (start >= 0)?start:0;
        lenstr = src.length();
        ch = ' ';
        // The loop stops after consuming ')', so the returned index is just past it; only
        // lowercase letters are copied, which drops commas and spaces.
        for(;(i < lenstr) && (ch != ')'); i++) {
            ch = src.charAt(i);
            if( (Character.isLetter(ch)) && Character.isLowerCase(ch)) {
                dest.append(ch);
            }
        }

        return i;
    }

    /**
     * スペースを食べる。
     * @param src
     * @param start
     * @return position of the first non-whitespace character
     */
    public static int hogsSpaces(String src, int start) {
        int lenstr, i;
        char ch;

        i = (start >= 0)?start:0;
        lenstr = src.length();
        for(;i < lenstr; i++) {
            ch = src.charAt(i);
            if(!Character.isWhitespace(ch)) {
                break;
            }
        }

        return i;
    }


    /********************************************************************************************
       Array Related Utility Functions
     ********************************************************************************************/
    /************************************************************************
    makeReal2DArray

       @param  arrayNumber Number to be converted
       @return 2 Dimensional double array from arrayNumber object
       @exception EvalException if illegal expression
       Number must be a array type.
     ************************************************************************/
    public static double[][] makeReal2DArray(MathValue arrayNumber) throws EvalException {
        double[][] ret;
        int[] arraySizes;
        int sizeColumn, sizeRow;

        arraySizes = arrayNumber.getArrayIndexes();

        // Check and initialize
        if ((arraySizes[2] != 0) || (arraySizes[0] == 0)) {
            throw new EvalException(EvalException.errorMatrixDimension);
        }
        sizeColumn = arraySizes[0];
        // A second size of 0 marks a 1D array, read here as one column per row, so a 1D array of 4
        // becomes a 4x1 matrix.
        if ((sizeRow = arraySizes[1]) == 0) {
            sizeRow = 1;
        }
        ret = new double[sizeColumn][sizeRow];

        MathValue[] arrayObjects = arrayNumber.getArrayObj();
        if (arrayObjects == null) {
            throw new EvalException(EvalException.errorMatrixDimension);
        }

        for (int i = 0; i < sizeColumn; i++) {
            for (int j = 0; j < sizeRow; j++) {
                // Elements are stored row-major: element (i, j) is at i * sizeRow + j, so in a 3x2
                // array (2, 1) is at index 5.
                if (arrayObjects[i * sizeRow + j].isRealType()) {
                    // Check Success
                    ret[i][j] = arrayObjects[i * sizeRow + j].getDoubleVal();
                } else {
                    throw new EvalException(EvalException.errorNoSupportForComplex);
                }
            }
        }

        return ret;
    }

    /*****************************************************
     Set Real RealNumber 1D Vector to Number
     Number must be a array type
     *****************************************************
     @param  token to set.
     @param  val Real value Array.
     */
    public static void setArrayNumberFromReal1DVector(Token token, double[] val) throws EvalException {
        int sizeColumn;
        sizeColumn = val.length;

        // The layout is first size, second size, third size, total count; 0 in the second and
        // third slots marks a 1D array.
        int[] indexSizes = new int[4];
        indexSizes[0] = sizeColumn;
        indexSizes[1] = 0;
        indexSizes[2] = 0;
        indexSizes[3] = sizeColumn;

        try {
            token.setUpAsArrayType(indexSizes);
        } catch (MathException e) {
            // Math errors from setting up the array are rethrown with the token attached, so
            // callers only handle EvalException.
            throw new EvalException(token, e.errorCode());
        }

        MathValue[] arrayObjects = token.getArrayObj();
        if (arrayObjects == null) {
            throw new EvalException(token, EvalException.errorMatrixDimension);
        }

        for (int i = 0; i < sizeColumn; i++) {
            arrayObjects[i].setRealAndDouble(val[i]);
        }
    }

    /*****************************************************
     Set Real RealNumber 2D Vector to Number
     Number must be a array type
     *****************************************************
     @param  token to set.
     @param  val Real value Array.
     */
    public static void setArrayNumberFromReal2DArray(Token token, double[][] val) throws EvalException {
        int sizeColumn, sizeRow;
        sizeColumn = val.length;
        // Only the first row's length is used; val must have at least one row, and every row is
        // expected to be at least this long, or the fill loop throws.
        sizeRow = val[0].length;
        // A single inner element per row is treated as a 1D array by writing 0 as the second index
        // size.
        if (sizeRow == 1) {
            // 1Dの配列とみなす
            sizeRow = 0;
        }

        int[] indexSizes = new int[4];
        indexSizes[0] = sizeColumn;
        indexSizes[1] = sizeRow;
        // sizeRow is reset to the real column count after 0 was written into indexSizes[1], so a
        // one-column array is stored as 1D but the fill loop still runs once per row with stride
        // 1.
        sizeRow = val[0].length;
        indexSizes[2] = 0;
        // The total element count always uses the real inner length, so {{1},{2},{3}} gives 3 * 1
        // = 3 elements, the same as the 1D setter would give.
        indexSizes[3] = sizeColumn * val[0].length;

        try {
            token.setUpAsArrayType(indexSizes);
        } catch (MathException e) {
            throw new EvalException(token, e.errorCode());
        }

        MathValue[] arrayObjects = token.getArrayObj();
        if (arrayObjects == null) {
            throw new EvalException(token, EvalException.errorMatrixDimension);
        }

        for (int i = 0; i < sizeColumn; i++) {
            for (int j = 0; j < sizeRow; j++) {
                arrayObjects[i * sizeRow + j].setRealAndDouble(val[i][j]);
            }
        }
    }

}
