/*
 * Holds one real number as either a long or a double, with a short type tag that decides which of
 * the two value fields is live; the other field may keep a stale value. Parsers turn decimal,
 * degree-minute-second, hexadecimal (with fraction and binary P exponent), octal and binary text
 * into a value, and hogsNumber measures how many characters a decimal or degree literal spans
 * before it is parsed. The arithmetic methods change this object and return it, keeping a long
 * result while it fits and switching to double on overflow or inexact division. The Parcel, Java
 * serialization and val/vad XML forms each have a matching reader.
 */
package com.belsator.mccal.ep;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * BaseToken クラスは実数（long または double）を保持するクラスです。
 * */
public class BaseToken implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Type tags. DOUBLE_TYPE (2) and DMS_DOUBLE_TYPE (6) share bit 2, which is what isDoubleType
	 * tests, so a DMS value is handled everywhere as a double. HATENA_TYPE (0) is neither integer
	 * nor double, so the DMS/HMS formatters and unaryMinus throw for it.
	 */
	protected static final short HATENA_TYPE = 0;
	protected static final short LONG_TYPE = 1;
	protected static final short DOUBLE_TYPE = 2;
	protected static final short DMS_DOUBLE_TYPE = 6; // Degree/Min/Sec.

	/**
	 * Selects the live field: longVal for LONG_TYPE, doubleVal for the double tags. Setters ending
	 * in AsIs and setType change one side without touching the other.
	 */
	protected short type;
	protected long longVal;
	protected double doubleVal;

	/**
	 * Upper-case digits only, so callers upper-case text before looking characters up here.
	 */
	private static final String HexCharSet = "0123456789ABCDEF";
	private static final String DecimalCharSet = "0123456789";

	/**
	 * Degree sign, apostrophe and double quote: the degree, minute and second markers used by
	 * parseDMS and the DMS formatter.
	 */
	public static final char DEGREE_CHAR = 0x00B0;
	public static final char DEGREE_MIN_CHAR = 0x0027;
	public static final char DEGREE_SEC_CHAR = 0x0022;
	public static final char FLOATPOINT_CHAR = 0x002E;
	public static final String OctalString = "01234567";

	/**
	 * Exchanges all three fields, so each token takes the other's value together with its tag.
	 */
	public void swapRealNumber(BaseToken source) {
		long l = longVal;
		longVal = source.longVal;
		source.longVal = l;
		double d = doubleVal;
		doubleVal = source.doubleVal;
		source.doubleVal = d;
		short m = type;
		type = source.type;
		source.type = m;
	}

	/**
	 * start + length must lie within text. Text that Double.parseDouble rejects becomes a
	 * MathException and leaves this token unchanged.
	 */
	public void parseDouble(String text, int start, int length)
			throws MathException {
		String s = text.substring(start, start + length);
		try {
			Double retval = Double.parseDouble(s);
			type = DOUBLE_TYPE;
			doubleVal = retval;
		} catch (NumberFormatException e) {
			throwException(this);
		}
	}

	/**
	 * length counts every character, sign included.
	 */
	public void parseLong(String text, int start, int length)
			throws MathException {
		String s = text.substring(start, start + length);
		try {
			// At most 18 characters always fits in a long, because the largest long has 19 digits.
			// Longer text goes through BigInteger and stays a long only if it survives the round
			// trip. For example, "-1234567890123456789" stays a long, while twenty nines become a
			// double of about 1.0E20.
			if (length > 18) {
				BigInteger retVal = new BigInteger(s);
				long retlong = retVal.longValue();
				// Check whether <retVal> can be a long type.
				if (retVal.equals(BigInteger.valueOf(retlong))) {
					longVal = retlong;
					type = LONG_TYPE;
				} else {
					doubleVal = retVal.doubleValue();
					type = DOUBLE_TYPE;
				}
			} else {
				longVal = Long.parseLong(s);
				type = LONG_TYPE;
			}
		} catch (NumberFormatException e) {
			throwException(this);
		}
	}

	/**
	 * Reads degrees, optional minutes and optional seconds from text[start, start+length). Each
	 * field in the input ends with a degree sign, and the normalized form is appended to sb using
	 * the degree, apostrophe and quote markers. Returns the index just past what was consumed.
	 * Example: "12°30°15°" gives 12 + 30/60 + 15/3600 = 12.50416…, sb "12°30'15\"", and returns
	 * start+9. "12°30" gives 12.5 and returns start+5.
	 */
	public int parseDMS(String text, int start, int length, StringBuffer sb)
			throws MathException {

		int degposition = start;
		double doubleDegree = 0.0, doubleMin = 0.0, doubleSec = 0.0;
		int endp = start + length;
		int i, stp = start; // stp:strat pos..
		char c;

		// The first degree sign is required; text without one is a format error.
		loop: for (i = stp; i < endp; i++) {
			c = text.charAt(i);
			switch (c) {
			case DEGREE_CHAR:
				degposition = i;
				break loop;
			}
		}
		String s = null;
		if (i < endp) {
			degposition = i;
			s = text.substring(stp, degposition);
			try {
				doubleDegree = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				throwException(this);
			}
		} else {
			throwException(this);
		}
		// Runs only after a successful parse of the degrees, because throwException always throws.
		sb.append(s);
		sb.append(DEGREE_CHAR);

		stp = degposition + 1;

		// The minute field runs to the next degree sign, or to endp if there is none.
		loop: for (i = stp; i < endp; i++) {
			c = text.charAt(i);
			switch (c) {
			case DEGREE_CHAR:
				degposition = i;
				break loop;
			}
		}
		if (i < endp) {
			degposition = i;
		} else {
			degposition = endp;
		}
		s = text.substring(stp, degposition);
		try {
			// An empty minute field, as in "12°", counts as 0 and is written as "0'".
			if (s.length() == 0) {
				doubleMin = 0;
				sb.append('0');
				sb.append(DEGREE_MIN_CHAR);
			} else {
				doubleMin = Double.parseDouble(s);
				sb.append(s);
				sb.append(DEGREE_MIN_CHAR);
			}
		} catch (NumberFormatException e) {
			throwException(this);
		}

		// Seconds are read only when a degree sign closed the minutes. Otherwise the value is
		// degrees plus minutes, and endp is returned unchanged.
		if (i < endp) {
			stp = degposition + 1;
			loop: for (i = stp; i < endp; i++) {
				c = text.charAt(i);
				switch (c) {
				case DEGREE_CHAR:
					degposition = i;
					break loop;
				}
			}
			// With no closing degree sign, the seconds run to endp.
			degposition = i;
			s = text.substring(stp, degposition);
			try {
				if (s.length() == 0) {
					doubleSec = 0;
					sb.append('0');
					sb.append(DEGREE_SEC_CHAR);
				} else {
					doubleSec = Double.parseDouble(s);
					sb.append(s);
					sb.append(DEGREE_SEC_CHAR);
				}
			} catch (NumberFormatException e) {
				throwException(this);
			}
			doubleVal = doubleDegree + doubleMin / 60 + doubleSec / 3600.0;
			type = DMS_DOUBLE_TYPE;
			// Consumes the seconds' closing degree sign, so the returned end lies just past it.
			if (degposition < endp) {
				degposition++;
			}
			endp = degposition;
		} else {
			doubleVal = doubleDegree + doubleMin / 60;
			type = DMS_DOUBLE_TYPE;
		}

		return endp;
	}

	/**
	 * Always throws. Callers that go on after calling it never reach the next statement.
	 */
	private static void throwException(BaseToken num) throws MathException {
		throw new MathException(num, MathException.errorNumberFormatDecoding);
	}

	/**
	 * Lower-case letters sit at indexes 16 to 21 of the lookup string, so subtracting 6 maps them
	 * onto 10 to 15. For example, 'c' gives 18 and then 12. A non-hex character gives -1.
	 */
	public static int numCodeForHexaDec(char ch) {
		int p = "0123456789ABCDEFabcdef".indexOf(ch);
		if (p > 15)
			p -= 6;
		return p;
	}

	public BaseToken() {
		clear();
		type = LONG_TYPE;
	}

	public void clear() {
		longVal = 0L;
		doubleVal = 0.0D;
		type = LONG_TYPE;
	}

	/**
	 * A null source yields zero as a long.
	 */
	public BaseToken(BaseToken num) {
		if (num != null) {
			longVal = num.longVal;
			doubleVal = num.doubleVal;
			type = num.type;
		} else {
			clear();
		}
	}

	/**
	 * doubleVal keeps its default 0.0.
	 */
	public BaseToken(long val) {
		longVal = val;
		type = LONG_TYPE;
	}

	/**
	 * startPos から始まる数値（10進、指数 E、度記号付き）の文字数を返す。<br>
	 * 数値でなければ 0、形式エラーなら負の値。
	 * 
	 * @param source
	 * @param startPos
	 * @return int
	 */
	public static int hogsNumber(String source, int startPos) {
		int result; // 数値の文字列数、文字列チェックでエラーなら -1
		// Null text counts as no number. A start at or past the end is an error (-1).
		if (source == null)
			result = 0;
		else {
			int pos = startPos;
			int strlen = source.length();
			if (pos >= strlen)
				return -1;
			char ch = source.charAt(pos);
			// Only a digit or '.' can begin a number, so a leading sign or letter gives 0.
			if (Character.isDigit(ch) || ch == '.') {
				int point = 0;
				// The loop body runs once and leaves through the break below. It only gives the
				// branches a single exit.
				while (true) {
					// processDegree stops on the degree sign when digits run into it. Example
					// "12°30°15°x" from 0: stops at 2, then 5, then 8, and the third sign is
					// counted, giving 9.
					int minPos = processDegree(source, pos);
					// ########## Digit[.]Digit° #########
					if (minPos >= strlen) {
						result = strlen - startPos;
					} else {
						ch = source.charAt(minPos);
						pos = minPos;
						// Minute and second fields are also closed by the degree sign here, which
						// matches what parseDMS expects.
						if (ch == DEGREE_CHAR) {
							point++;
							minPos = processDegree(source, pos + 1);
							if (minPos < 0)
								return minPos;
							else if (minPos >= strlen) {
								result = strlen - startPos;
							} else if (minPos < strlen
									&& source.charAt(minPos) == DEGREE_CHAR) {
								pos = minPos + 1;
								// ##########Digit[.]Digit°['] #########
								minPos = processDegree(source, pos);
								if (minPos >= strlen)
									result = strlen - startPos;
								else if (minPos < strlen
										&& source.charAt(minPos) == DEGREE_CHAR) {
									minPos++;
									// ##########Digit[.]Digit°['""] #########
									result = minPos - startPos;
								} else {
									if (minPos >= 0)
										result = minPos - startPos;
									else
										result = minPos;
								}
							} else
								result = minPos - startPos;
						} else if (ch == 'E' || ch == 'e') {
							if (point > 0)
								return -1;
							minPos = processE(source, pos);
							if (minPos >= 0)
								result = minPos - startPos;
							else
								result = minPos;
						} else
							result = pos - startPos;
					}
					break;
				}
			} else
				result = 0;
		}

		return result;
	}

	/**
	 * Returns the index just after an exponent that starts at startPos, strlen if startPos is past
	 * the end, and -1 for a malformed exponent.
	 */
	private static int processE(String source, int startPos) {
		int result;
		int strlen = source.length();
		if (startPos >= strlen)
			return strlen;
		else if (startPos < 0) {
			return -1;
		}
		char ch = source.charAt(startPos);
		if (ch == 'E' || ch == 'e') {
			int pos = startPos + 1;
			if (pos >= strlen)
				return -1;
			ch = source.charAt(pos);
			// Parenthesized form "E(±digits)". Needing pos + 2 < strlen guarantees that both an
			// optional sign and the character after it exist before they are read.
			if (ch == '(') {
				if (pos + 2 >= strlen)
					return -1; // EOF
				pos++;
				ch = source.charAt(pos);
				if (ch == '-' || ch == '+') {
					pos++;
					ch = source.charAt(pos);
				}
				// This loop stops at the end of the string, and digits that run to the end then
				// fail the ')' check below.
				while (Character.isDigit(ch) && ++pos < strlen)
					ch = source.charAt(pos);
				if (pos < strlen && ch == ')')
					result = pos + 1;
				else
					return -1;
			} else {
				// Bare form "E[±]digits". Digits may be absent, so "1e+" ends at strlen.
				if (ch == '-' || ch == '+')
					pos++;
				while (pos < strlen && Character.isDigit(source.charAt(pos)))
					pos++;
				if (pos < strlen)
					result = pos;
				else
					result = strlen;
			}
		} else
			return -1;
		return result;
	}

	// ############ Digit[.]Digit° #########
	private static int processDegree(String source, int startPos) {
		// Returns the index of a degree sign that directly follows the integer digits, otherwise
		// the end of digits[.digits]. Returns strlen when startPos is past the end and -1 when
		// startPos is negative.
		int pos = startPos;
		boolean dotFlag = false;
		int result; // 数値の終了位置、文字列チェックでエラーなら -1
		int strlen = source.length();
		if (pos >= strlen)
			return strlen;
		else if (pos < 0) {
			return -1;
		}
		char ch = source.charAt(pos);
		while (pos < strlen) {
			ch = source.charAt(pos);
			if (!Character.isDigit(ch))
				break;
			pos++;
		}
		if (pos < strlen) {
			// A degree sign is only recognized right after the integer digits. After a fraction,
			// the scan stops on it anyway, so callers still see it, as with "12.5°" returning 4.
			if (ch == DEGREE_CHAR) {
				result = pos;
				return result;
			} else if (ch == '.') {
				if (dotFlag) {
					return -1;
				} else {
					pos++;
					while (pos < strlen && Character.isDigit(source.charAt(pos)))
						pos++;
					if (pos < strlen)
						result = pos;
					else
						result = strlen;
				}
			} else
				result = pos;
		} else
			result = pos;
		return result;
	}

	// ####################

	public void parseHexStringToReal(String hexString) throws MathException {
		// Parses the whole string.
		parseHexStringToReal(hexString, 0, hexString.length());
	}

	/**
	 *  変換 16進数文字列 ==>> BaseToken (long | double).  <br>
	 *  * BaseToken :<br> typeは longVal doubleVal のどちらかの型を示す。 <br>
	 *  Long.MAX_VALUE以下は long に、それ以外は double に格納 <br>
	 *  格納してた値を指数と仮数に分け、最後に double に一回でキャスト <br>
	 *  例えば、 D.AP2 *2^2(10) を計算する時など <br> <br>
	 *  @param hexString : 16進数の文字列 <br> @param
	 * start : start index <br> @param parseLimit : parse limit
	 * 
	 * @throws MathException
	 * 
	 */
	public void parseHexStringToReal(String hexString, int start,
			int parseLimit) throws MathException {
		if (hexString == null)
			throwException(this);
		// parseLimit acts as an exclusive end index and is capped at the string length.
		int len = hexString.length();
		if (len > parseLimit) {
			len = parseLimit;
		}
		// 仮数の部分
		boolean sign = false;

		StringBuffer sb = new StringBuffer();
		// indexに格納するための文字列。2^hoge の hoge部分
		StringBuffer indexBuffer = new StringBuffer();
		int i;
		char ch;
		// Spaces are dropped and letters upper-cased, so every later index is relative to the
		// compacted s.
		for (i = start; i < len; i++) {
			ch = hexString.charAt(i);
			if (ch != ' ') {
				sb.append(Character.toUpperCase(ch));
			}
		}
		String s = sb.toString();
		len = s.length();
		sb.setLength(0);
		int st = 0;
		// 先頭の "0x",または"-"に対応する位置をstに代入
		if (s.charAt(st) == '-') {
			sign = true;
			st = 1;
		}
		// "0X" is skipped only when more digits follow. "0X" alone keeps its 'X' and fails the hex
		// check below.
		if (s.length() - st > 2 && s.charAt(st) == '0'
				&& s.charAt(st + 1) == 'X') {
			st += 2;
		}
		int numDots = 0; // '.'の数
		int numPs = 0; // 'P' の数 : 通常は０か１
		int posD = -1;
		int numNotHexes = 0;
		// Digits before P form the mantissa in sb. Digits after P form the exponent in
		// indexBuffer. A '.' after P is an error. A '-' after P is kept in the exponent and a '+'
		// is dropped.
		for (i = st; i < len; i++) {
			ch = s.charAt(i);
			ch = Character.toUpperCase(ch);
			if (ch == '.') {
				if (numPs == 0) {
					numDots++;
					posD = i;
				} else {
					throwException(this);
				}
			} else if ((ch == 'P')) {
				numPs++;
				char cap = 0;
				if (i + 1 < len) {
					cap = s.charAt(i + 1);
					if ((cap == '-') || (cap == '+')) {
						if (cap == '-')
							indexBuffer.append(cap);
						i++;
					}
				}
			} else {
				if (numPs == 0) {
					sb.append(ch);
				} else {
					indexBuffer.append(ch);
				}
				// Exponent characters are checked against hex digits too, but the exponent is
				// parsed as decimal later. So "P1A" passes here and then fails in
				// Integer.parseInt.
				int rk = HexCharSet.indexOf((int) ch);
				if (rk < 0) {
					numNotHexes++;
				}
			}
		}
		if ((numDots > 1) || (numPs > 1) || (numNotHexes > 0)) {
			throwException(this);
		}
		String strBody = sb.toString();
		String indexString = indexBuffer.toString();
		if ((numDots == 1) || (numPs == 1)) {
			int index = 0;
			int intPartLen;
			// Trailing fraction zeros are trimmed so that they add no bits. "0XA.0" becomes
			// mantissa "A" with index 0 and ends up as long 10.
			if (numDots == 1) {
				intPartLen = posD - st;
				while (sb.length() > intPartLen
						&& sb.charAt(sb.length() - 1) == '0') {
					sb.setLength(sb.length() - 1);
				}
				strBody = sb.toString();
			} else {
				intPartLen = strBody.length();
			}
			try {
				if (numPs == 1) {
					index = Integer.parseInt(indexString);
				}
				// Each fraction hex digit is 4 bits. Example "0x1.8P3": mantissa 0x18 = 24, index
				// 3 + (1-2)*4 = -1, result 24 * 2^-1 = 12.0 as a double.
				if (strBody.length() != intPartLen) {
					index += (intPartLen - strBody.length()) * 4;
				}

				// An empty mantissa, or an empty or sign-only exponent, throws
				// NumberFormatException, which is reported below as a format error.
				BigInteger bv = new BigInteger(strBody, 16);
				// A non-negative exponent is folded into the integer exactly. After that, index 0
				// means the value is a whole number and may still fit in a long, as "0x1.8P4" = 24
				// does.
				if (index >= 0) {
					bv = bv.shiftLeft(index);
					index = 0;
				}
				BigInteger maxlong = new BigInteger(Long.toString(Long.MAX_VALUE));
				// The magnitude is compared before the sign is applied, so -2^63 is stored as a
				// double.
				if (index >= 0 && bv.compareTo(maxlong) <= 0) {
					long lv = bv.longValue();
					if (sign) {
						setLong(-lv);
					} else {
						setLong(lv);
					}
				} else {
					double dvalue = bv.doubleValue();
					if (index < 0) {
						// Only a negative binary exponent is left here, applied as a power of two
						// on the double.
						dvalue *= Math.pow(2.0f, index);
					}
					if (sign) {
						setDouble(-dvalue);
					} else {
						setDouble(dvalue);
					}
				}
			} catch (NumberFormatException e) {
				throwException(this);
			}
		} else {
			// No dot and no P: a plain hex integer.
			parseHexUsingBigInt(strBody, sign);
		}
	}

	/**
	 * 'numDots!=1 && numPs!=1' の場合の変換。Long.MAX_VALUE を超えれば double に格納
	 * 
	 * @param str
	 * @param isNegative
	 */
	private void parseHexUsingBigInt(String str, boolean isNegative) {
		// The magnitude decides between long and double before negation, with the same rule as the
		// fractional path.
		BigInteger bigint = new BigInteger(str, 16);
		BigInteger maxlong = new BigInteger(Long.toString(Long.MAX_VALUE));
		if (bigint.compareTo(maxlong) > 0) {
			double dv = bigint.doubleValue();
			if (isNegative)
				setDouble(-dv);
			else
				setDouble(dv);
		} else {
			long lv = bigint.longValue();
			if (isNegative)
				setLong(-lv);
			else
				setLong(lv);
		}
	}

	/**
	 * Treats reaching limit as end of input and reports it as a format error.
	 */
	private char getCharAt(String str, int start, int limit)
			throws MathException {
		if (start >= limit)
			throw new MathException(this, MathException.errorNumberFormatDecoding); // END OF FILE
		else
			return str.charAt(start);
	}

	/**
	 * Lenient hex reader that returns 0.0 instead of throwing on any malformed input. It requires
	 * an optional '-' followed by "0x" in any case, and reads the form that Double.toHexString
	 * writes. Example "0x1.8p3": digits accumulate to 0x18 = 24, the exponent is 3, one fraction
	 * digit subtracts 4, so 24 * 2^-1 = 12.0.
	 */
	public static double parseHexStringSimple(String source, int startp,
			int limit) {
		boolean isNegative = false;
		int pos = startp;
		long intValue = 0;
		int indexValue = 0;
		int powerpos = -1;
		int dotpos = -1;

		if (source == null || startp >= source.length()) {
			return 0.0;
		}

		int len = source.length();
		// "0x" plus at least one digit needs 3 characters, and a leading '-' needs 4.
		if (len <= 2) {
			return 0.0;
		}

		String upper = source.toUpperCase(Locale.US);
		if (len < limit) {
			limit = len;
		}
		char ch = upper.charAt(pos);
		if (ch == '-') {
			isNegative = true;
			pos++;
			ch = upper.charAt(pos);
			if (len <= 3) {
				return 0.0;
			}
		}
		if (ch == '0' && (upper.charAt(pos + 1) == 'X')) {
			pos += 2;
		} else {
			return 0.0;
		}

		// A space ends the number like P does, with no exponent. Fraction digits are accumulated
		// into intValue too, and dotpos records where they begin.
		for (int i = pos; i < limit; i++) {
			ch = upper.charAt(i);
			if (ch == 'P') {
				powerpos = i;
				indexValue = parseDicimalInIndex(upper, i + 1, limit);
				break;
			} else if (ch == '.') {
				dotpos = i;
			} else if (ch == ' ') {
				powerpos = i;
				break;
			} else {
				int c = HexCharSet.indexOf(ch);
				if (c < 0) {
					return 0.0;
				}
				intValue = intValue * 0x10 + c;
			}
		}
		// P が見つからなかった時
		if (powerpos < 0)
			powerpos = len;
		// With no '.', dotpos is set to powerpos - 1, so no fraction digits are counted and the
		// shift is 0.
		if (dotpos < 0)
			dotpos = powerpos - 1; // for Ex "0x4E2P10"
		// The count of digits between the dot and P or the end, times 4, is taken off the
		// exponent, because intValue holds the fraction digits as well.
		indexValue -= (powerpos - dotpos - 1) * 4;
		double d = (double) intValue * Math.pow(2.0f, (double) indexValue);
		if (isNegative)
			d = -d;
		return d;
	}

	/*
	 * intをかえす。オーバーフローしなければ手抜きでいいや。
	 */
	private static int parseDicimalInIndex(String source, int startp, int limit) {
		// Reads an optional '-' and decimal digits up to limit, stopping at the first non-digit. A
		// '+' is not a digit, so it stops the scan at once and gives 0.
		boolean isNegative = false;
		int pos = startp;
		int intValue = 0;
		if (source.charAt(pos) == '-') {
			isNegative = true;
			pos++;
			if (pos >= limit)
				return 0;
		}
		loop: for (int i = pos; i < limit; i++) {
			char ch = source.charAt(i);
			int c = DecimalCharSet.indexOf(ch);
			if (c < 0) {
				break loop;
			} else {
				intValue = intValue * 0xA + c;
			}
		}
		if (isNegative)
			intValue = -intValue;
		return intValue;
	}

	// ###################

	/**
	 * 8進数文字列の変換　変換 8進数文字列 ==>> BaseToken (long | double)
	 * 
	 * @param octString
	 * @throws MathException
	 */

	public void parseOctStringToReal(String octString) throws MathException {
		// Accepts an optional '-', one optional leading '0', then octal digits with spaces
		// ignored. "017" gives 15. Text of one character is rejected even when it is a digit,
		// while "-7" gives -7.
		if (octString == null)
			throwException(this);
		String str = octString;
		boolean sign = false;

		StringBuffer sb = new StringBuffer();
		int len = str.length();

		if (len <= 1) {
			throwException(this);
		}

		int st = 0;

		// 先頭の "0",または"-"に対応する位置をstに代入
		if (str.charAt(st) == '-') {
			sign = true;
			st = 1;
		}

		if (str.charAt(st) == '0') {
			st++;
		}

		char ch;
		for (int i = st; i < len; i++) {
			ch = str.charAt(i);
			if (ch != ' ') {
				if (OctalString.indexOf((int) ch) >= 0) {
					sb.append(ch);
				} else {
					throwException(this);
				}
			}
		}
		String strBody = sb.toString();
		// Only a sign or prefix and no digits, as in "-0", is a format error.
		if (strBody.length() == 0) {
			throwException(this);
		}

		// String -> BigInteger ->  long or (double) 
		try {
			BigInteger bv = new BigInteger(strBody, 8);
			BigInteger maxlong = new BigInteger(Long.toString(Long.MAX_VALUE));
			// The magnitude is compared before negation. Beyond Long.MAX_VALUE the value is kept
			// as a double.
			if (bv.compareTo(maxlong) > 0) {
				double dvalue = bv.doubleValue();
				if (sign) {
					setDouble(-dvalue);
				} else {
					setDouble(dvalue);
				}
			} else {
				long lv = bv.longValue();
				if (sign) {
					setLong(-lv);
				} else {
					setLong(lv);
				}
			}
		} catch (NumberFormatException e) {
			throwException(this);
		}
	}

	// ###################

	/**
	 * BINARY文字列の変換　変換 BINARY文字列 ==>> BaseToken (long | double)
	 * 
	 * @param octString
	 * @throws MathException
	 */

	public void parseBinaryStringToReal(String octString) throws MathException {
		// Accepts an optional '-', an optional "0b"/"0B" prefix, then 0s and 1s with spaces
		// ignored. "-0b101" gives -5, and "101" without the prefix gives 5.
		if (octString == null)
			throwException(this);
		String str = octString;
		boolean sign = false;

		StringBuffer sb = new StringBuffer();
		int len = str.length();

		int st = 0;

		// 先頭の "0b",または"-"に対応する位置をstに代入
		if (str.charAt(st) == '-') {
			sign = true;
			st = 1;
		}

		if (len >= 2 && str.charAt(st) == '0') {
			char ch;
			ch = str.charAt(st + 1);
			if (ch == 'b' || ch == 'B') {
				st += 2;
			}
		}

		for (int i = st; i < len; i++) {
			char ch = str.charAt(i);
			if (ch != ' ') {
				if (ch != '0' && ch != '1') {
					throwException(this);
				} else {
					sb.append(ch);
				}
			}
		}
		String strBody = sb.toString();
		// "0b" with no digits is a format error.
		if (strBody.length() == 0) {
			throwException(this);
		}
		// String -> BigInteger ->  long or (double) 
		try {
			BigInteger bv = new BigInteger(strBody, 2);
			BigInteger maxlong = new BigInteger(Long.toString(Long.MAX_VALUE));
			// Magnitudes beyond Long.MAX_VALUE are stored as a double, the same as in the octal
			// parser.
			if (bv.compareTo(maxlong) > 0) {
				double dvalue = bv.doubleValue();
				if (sign) {
					setDouble(-dvalue);
				} else {
					setDouble(dvalue);
				}
			} else {
				long lv = bv.longValue();
				if (sign) {
					setLong(-lv);
				} else {
					setLong(lv);
				}
			}
		} catch (NumberFormatException e) {
			throwException(this);
		}
	}

	// ####################
	public BaseToken beDouble() {
		// A long value is copied into doubleVal. Any other tag, DMS or HATENA, is simply relabeled
		// DOUBLE_TYPE with doubleVal unchanged, so the DMS tag is lost.
		if (type != DOUBLE_TYPE) {
			if (type == LONG_TYPE) {
				doubleVal = longVal;
				type = DOUBLE_TYPE;
			} else {
				type = DOUBLE_TYPE;
			}
		}
		return this;
	}

	public BaseToken setLong(long i) {
		longVal = i;
		type = LONG_TYPE;
		return this;
	}

	/**
	 * Stores the value without changing the tag, so it is only seen when the tag is already
	 * LONG_TYPE.
	 */
	public BaseToken setLongAsIs(long i) {
		longVal = i;
		return this;
	}

	public BaseToken setDouble(double d) {
		doubleVal = d;
		type = DOUBLE_TYPE;
		return this;
	}

	/**
	 * Stores the value without changing the tag, so it is only seen when the tag is a double tag.
	 */
	public BaseToken setDoubleAsIs(double d) {
		doubleVal = d;
		return this;
	}

	public void setRealNumber(BaseToken n) {
		longVal = n.longVal;
		doubleVal = n.doubleVal;
		type = n.type;
	}

	/**
	 * Raw tag change with no conversion between longVal and doubleVal.
	 */
	public void setType(short newType) {
		this.type = newType;
	}

	public void setType(int newType) {
		this.type = (short) newType;
	}

	/**
	 * Non-long tags are rounded with Math.round, which rounds halves upward: 2.5 gives 3 and -2.5
	 * gives -2.
	 */
	public long getLongVal() {
		return (type == LONG_TYPE) ? this.longVal
				: Math.round(this.doubleVal);
	}

	public long getLongValAsIs() {
		return this.longVal;
	}

	public double getDoubleVal() {
		// LONG and HATENA tags both fall through to longVal.
		return isDoubleType() ? this.doubleVal : this.longVal;
	}

	public double getDoubleValAsIs() {
		return this.doubleVal;
	}

	private short getType() {
		return this.type;
	}

	public boolean isIntegerType() {
		return (this.type == LONG_TYPE);
	}

	public boolean isDoubleType() {
		// Bit test, so both DOUBLE_TYPE (2) and DMS_DOUBLE_TYPE (6) count as double.
		return ((type & DOUBLE_TYPE) != 0);
	}

	public boolean isDMSType() {
		return (type == DMS_DOUBLE_TYPE);
	}

	@Override
	public String toString() {
		// Formatting is delegated to Define using its current global format mode.
		String s = Define.formattedString(this, Define.getInstance().MODE_FORMAT);
		return s;
	}

	public String toString(int mode) {
		String s = Define.formattedString(this, mode);
		return s;
	}

	// XML に書き出すための文字列（long は10進、double は16進表記）
	public String toHexForDoubleString() {
		// A long is written in decimal and a double with Double.toHexString, for example 12.0 as
		// "0x1.8p3", which parseHexStringSimple reads back. HATENA yields an empty string.
		StringBuffer sb = new StringBuffer();
		if (isIntegerType()) {
			long lv = getLongVal();
			sb.append(Long.toString(lv));
		} else if (isDoubleType()) {
			double d = getDoubleVal();
			sb.append(Double.toHexString(d));
		}
		return sb.toString();
	}

	public String toHexString() {
		StringBuffer sb = new StringBuffer();
		// The sign goes before the prefix and the digits are upper-cased: -255 gives "-0xFF".
		if (isIntegerType()) {
			long lv = getLongVal();
			if (lv >= 0) {
				sb.append("0x");
				sb.append(Long.toString(lv, 16).toUpperCase(Locale.US));
			} else {
				sb.append('-');
				sb.append("0x");
				sb.append(Long.toString(-lv, 16).toUpperCase(Locale.US));
			}
		} else if (isDoubleType()) {
			double d = getDoubleVal();
			sb.append(Double.toHexString(d));
		}
		return sb.toString();
	}

	public String toDMSString() throws MathException {
		StringBuilder sb = new StringBuilder(30);
		DecimalFormat df = new DecimalFormat("#0.####");
		String s;
		if (isIntegerType()) {
			long val = getLongVal();
			sb.append(Long.toString(val));
			sb.append(DEGREE_CHAR);
			sb.append(' ');
			s = sb.toString();
		} else if (isDoubleType()) {
			// Degrees are the floor, minutes come from the fraction times 60, and seconds from
			// what remains times 60, with residues below 1e-16 zeroed. 12.5 gives "12° 30' ".
			// 12.0125 gives "12° 0'45\" ", and the 44.99999… seconds are rounded to 45 by the
			// four-decimal format.
			double val = getDoubleVal();
			long deg = Math.round(Math.floor(val));
			val = 60 * (val - Math.floor(val));
			long min = Math.round(Math.floor(val));
			val = 60 * (val - Math.floor(val));
			if (val < 1e-16) {
				val = 0;
			}
			sb.append(deg);
			sb.append(DEGREE_CHAR);
			sb.append(' ');
			if (min != 0) {
				sb.append(min);
				sb.append(DEGREE_MIN_CHAR);
				if (val != 0) {
					sb.append(' ');
					sb.append(df.format(val));
					sb.append(DEGREE_SEC_CHAR);
				}
			} else {
				if (val != 0) {
					sb.append(min);
					sb.append(DEGREE_MIN_CHAR);
					sb.append(df.format(val));
					sb.append(DEGREE_SEC_CHAR);
				}
			}
			sb.append(' ');
			s = sb.toString();
		} else {
			// Only HATENA reaches this branch.
			throw new MathException(this, MathException.errorDivideByZero);
		}
		return s;
	}

	public String toHMSString() throws MathException {
		StringBuilder sb = new StringBuilder(30);
		DecimalFormat df = new DecimalFormat("#0.####");
		String s;
		if (isIntegerType()) {
			long val = getLongVal();
			sb.append(Long.toString(val));
			s = sb.toString();
		} else if (isDoubleType()) {
			// The same split as toDMSString, but with colons and no trailing space: 12.5 gives
			// "12:30:" and 12.0 gives "12:".
			double val = getDoubleVal();
			long deg = Math.round(Math.floor(val));
			val = 60 * (val - Math.floor(val));
			long min = Math.round(Math.floor(val));
			val = 60 * (val - Math.floor(val));
			if (val < 1e-16) {
				val = 0;
			}
			sb.append(deg);
			sb.append(':');
			if (min != 0) {
				sb.append(min);
				sb.append(':');
				if (val != 0) {
					sb.append(df.format(val));
				}
			} else {
				if (val != 0) {
					sb.append(min);
					sb.append(':');
					sb.append(df.format(val));
				}
			}
			s = sb.toString();
		} else {
			throw new MathException(this, MathException.errorDivideByZero);
		}
		return s;
	}

	public boolean isNegative() {
		boolean result;
		// Every tag other than LONG_TYPE, HATENA included, is judged by doubleVal. The same holds
		// in the three tests below.
		if (type == LONG_TYPE) {
			result = this.longVal < 0;
		} else {
			result = this.doubleVal < 0.0D;
		}
		return result;
	}

	public boolean isPositive() {
		boolean result;
		if (type == LONG_TYPE) {
			result = this.longVal > 0;
		} else {
			result = this.doubleVal > 0.0D;
		}
		return result;
	}

	public boolean isLogicalTrue() {
		boolean result;
		if (type == LONG_TYPE) {
			result = (this.longVal != 0L);
		} else {
			result = (this.doubleVal != 0.0);
		}
		return result;
	}

	public boolean isZero() {
		boolean result;
		if (type == LONG_TYPE) {
			result = (this.longVal == 0);
		} else {
			result = (this.doubleVal == 0.0);
		}
		return result;
	}

	/**
	 * Add realNum<br> 加数(this) 被加数(x) <br>
	 * Long 値の範囲を超えれば double に変換...<br>
	 * 後は 単純に足す<br>
	 * 
	 * @param x
	 */
	public BaseToken add(BaseToken x) {
		// Long plus long can overflow only when both signs agree. A wrapped result is detected by
		// its sign flip and redone in double. Example: Long.MAX_VALUE + 1 wraps negative, so the
		// result becomes about 9.223372036854776E18. A double receiver keeps its tag, so DMS stays
		// DMS.
		if (type == LONG_TYPE) {
			if (x.type == LONG_TYPE) {
				if (longVal >= 0L && x.longVal >= 0L) {
					long l = longVal + x.longVal;
					if (l < 0L) {
						beDouble();
						double d = longVal;
						doubleVal = d + x.longVal;
					} else {
						longVal = l;
					}
				} else if (longVal < 0L && x.longVal < 0L) {
					// For two negatives, the magnitude sum is formed. A negative result means it
					// wrapped.
					long l = -longVal - x.longVal;
					if (l < 0L) {
						// beDouble has already copied longVal, but longVal itself is unchanged, so
						// it still holds the original addend.
						beDouble();
						double d = longVal;
						doubleVal = d + x.longVal;
					} else {
						longVal = -l;
					}
				} else {
					longVal += x.longVal;
				}
			} else {
				beDouble();
				doubleVal += x.doubleVal;
			}
		} else {
			if (x.type == LONG_TYPE) {
				doubleVal += x.longVal;
			} else {
				doubleVal += x.doubleVal;
			}
		}
		return this;
	}

	/**
	 * Same overflow rules as add(BaseToken), with a plain long operand.
	 */
	public BaseToken add(long val) {
		if (type == LONG_TYPE) {
			if (longVal >= 0L && val >= 0L) {
				long l = longVal + val;
				if (l < 0L) {
					beDouble();
					double d = longVal;
					doubleVal = d + val;
				} else {
					longVal = l;
				}
			} else if (longVal < 0L && val < 0L) {
				long l = -longVal - val;
				if (l < 0L) {
					beDouble();
					double d = longVal;
					doubleVal = d + val;
				} else {
					longVal = -l;
				}
			} else {
				longVal += val;
			}
		} else {
			doubleVal += val;
		}
		return this;
	}

	public BaseToken add(double val) {
		if (type == LONG_TYPE) {
			// A long receiver always becomes DOUBLE_TYPE. A double receiver keeps its tag.
			doubleVal = longVal + val;
			type = DOUBLE_TYPE;
		} else {
			doubleVal += val;
		}
		return this;
	}

	/**
	 * Sub Real Number
	 * 
	 * @param x
	 *            被減数
	 */
	public BaseToken substractRealNum(BaseToken x) {
		// Only opposite signs can overflow in subtraction. Example: 0 - Long.MIN_VALUE wraps to
		// Long.MIN_VALUE, so the result switches to double, about 9.223372036854776E18. Unlike
		// add, a double receiver is always retagged DOUBLE_TYPE, so a DMS value loses its tag.
		if (type == LONG_TYPE) {
			if (x.type == LONG_TYPE) {
				if (longVal >= 0L && x.longVal < 0L) {
					long l = longVal - x.longVal;
					if (l < 0L) {
						beDouble();
						double d = longVal;
						doubleVal = d - x.longVal;
					} else {
						longVal = l;
					}
				} else if (longVal < 0L && x.longVal >= 0L) {
					long l = -longVal + x.longVal;
					if (l < 0L) {
						beDouble();
						double d = longVal;
						doubleVal = d - x.longVal;
					} else {
						longVal = -l;
					}
				} else {
					longVal -= x.longVal;
				}
			} else {
				beDouble();
				doubleVal -= x.doubleVal;
			}
		} else {
			if (x.getType() == LONG_TYPE) {
				doubleVal -= x.longVal;
				type = DOUBLE_TYPE;
			} else {
				doubleVal -= x.doubleVal;
				type = DOUBLE_TYPE;
			}
		}
		return this;
	}

	/**
	 * mult Real Number
	 * 
	 * @param x
	 *            被乗数 × ＊
	 */
	public BaseToken multiplyRealNum(BaseToken x) {
		if (type == LONG_TYPE) {
			// A long zero receiver stays long 0 even when x is a double, and a long zero argument
			// zeroes the result. So 0 * 2.5 is long 0.
			if (x.type == LONG_TYPE || (longVal == 0L)) {
				if (longVal == 0L || x.longVal == 0L) {
					longVal = 0L;
				} else {
					// Signs are split off so that overflow can be checked on magnitudes. The
					// product is bad if it is smaller than either factor or does not divide back.
					// Example: 2^32 * 2^32 wraps to 0, so it is redone in double as
					// 1.8446744073709552E19.
					boolean thisSign;
					long thisVal;
					if (longVal > 0L) {
						thisSign = true;
						thisVal = longVal;
					} else {
						thisSign = false;
						thisVal = -longVal;
					}
					boolean argSign;
					long argVal;
					if (x.longVal > 0L) {
						argSign = true;
						argVal = x.longVal;
					} else {
						argSign = false;
						argVal = -x.longVal;
					}
					long res = thisVal * argVal;
					if (res < thisVal || res < argVal
							|| (thisVal != (res / argVal))) {
						res = thisVal;
						beDouble();
						if (thisSign == argSign) {
							doubleVal = (double) res * argVal;
						} else {
							doubleVal = -((double) res * argVal);
						}
					} else {
						if (thisSign == argSign) {
							longVal = res;
						} else {
							longVal = -res;
						}
					}
				}
			} else {
				beDouble();
				doubleVal *= x.doubleVal;
			}
		} else {
			if (x.type == LONG_TYPE) {
				// A double times a long zero collapses to an exact long 0, so 2.5 * 0 gives long
				// 0. Other cases keep the receiver's double tag.
				if (x.longVal == 0L) {
					longVal = 0L;
					type = LONG_TYPE;
				} else {
					doubleVal *= x.longVal;
				}
			} else {
				doubleVal *= x.doubleVal;
			}
		}
		return this;
	}

	/**
	 * ÷<br>
	 * simple division.
	 * 
	 * @param x
	 *            除数
	 * @throws MathException
	 */
	public BaseToken divide(BaseToken x) throws MathException {
		if (type == LONG_TYPE) {
			// Only a long divided by a long is checked for zero. Double division by zero follows
			// IEEE rules and yields infinity or NaN.
			if (x.type == LONG_TYPE) {
				long xl = x.getLongVal();
				if (xl == 0L) {
					throw new MathException(this, MathException.errorDivideByZero); // zero divide
				}
				long temp = longVal;
				// An exact division stays long. Otherwise beDouble copies the dividend into
				// doubleVal before dividing, so 7 / 2 gives 3.5.
				if ((temp % xl) != 0L) {
					beDouble();
					doubleVal /= xl;
				} else {
					longVal = temp / xl;
				}
			} else {
				beDouble();
				doubleVal /= x.doubleVal;
			}
		} else {
			if (x.type == LONG_TYPE) {
				doubleVal /= x.longVal;
			} else {
				doubleVal /= x.doubleVal;
			}
		}
		return this;
	}

	/**
	 * 剰余文算<br>
	 * LONGのみ <br>
	 * 被除数 % 除数
	 * 
	 * @param x
	 *            除数
	 */
	public BaseToken modulo(BaseToken x) throws MathException {
		// Both operands must be LONG_TYPE. Java's % takes the dividend's sign, so -7 % 3 gives -1.
		if (!isIntegerType()) {
			throw new MathException(this, MathException.errorNotInteger);
		} else if (!x.isIntegerType()) {
			throw new MathException(x, MathException.errorNotInteger);
		} else if (x.longVal == 0L) {
			throw new MathException(this, MathException.errorDivideByZero); // zero divide
		} else {
			longVal %= x.longVal;
		}
		return this;
	}

	public BaseToken abs() {
		if (type == LONG_TYPE) {
			if (longVal < 0L) {
				longVal = -longVal;
			}
		} else if (doubleVal < 0.0D) {
			doubleVal = -doubleVal;
		}
		return this;
	}

	public BaseToken unaryMinus() throws MathException {
		if (isIntegerType()) {
			longVal = -longVal;
		} else if (isDoubleType()) {
			doubleVal = -doubleVal;
		} else {
			// Only HATENA reaches this branch.
			throw new MathException(MathException.errorUnsupportedCombination);
		}
		return this;
	}

	public boolean isRealType() {
		return (true);
	}

	/**
	 * Double型を近い値の long にする
	 * 
	 * @return
	 */
	public BaseToken round() {
		// Any non-long tag, DMS and HATENA included, becomes a long via Math.round, which rounds
		// halves upward.
		if (!isIntegerType()) {
			longVal = Math.round(doubleVal);
			type = LONG_TYPE;
		}
		return this;
	}

	public BaseToken randomize() {
		type = DOUBLE_TYPE;
		// Math.random gives a value in [0, 1).
		doubleVal = Math.random();
		return this;
	}

	// **************************************************
	// SerializableとParcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		// Parcel layout is tag as int, then longVal, then doubleVal. Both values are always
		// written whatever the tag. readFromParcel and the private constructor must read in this
		// same order.
		int typeValue = type; // short type なので int に。
		out.writeInt(typeValue);
		out.writeLong(longVal);
		out.writeDouble(doubleVal);
	}

	public void readFromParcel(Parcel in) {
		int typeValue = in.readInt();
		type = (short) typeValue;
		longVal = in.readLong();
		doubleVal = in.readDouble();
	}

	public static final Parcelable.Creator<BaseToken> CREATOR = new Parcelable.Creator<BaseToken>() {
		@Override
		public BaseToken createFromParcel(Parcel in) {
			return new BaseToken(in);
		}

		@Override
		public BaseToken[] newArray(int size) {
			return new BaseToken[size];
		}
	};

	private BaseToken(Parcel in) {
		int typeValue = in.readInt();
		type = (short) typeValue;
		longVal = in.readLong();
		doubleVal = in.readDouble();
	}

	// ##############################
	// ###   Serializable         ###
	// ##############################

	/** シリアライズの処理 */
	private void writeObject(ObjectOutputStream oos) throws IOException {

		// The default block already holds all three fields. The tag-plus-live-value record below
		// follows it, and readObject must read both in the same order.
		oos.defaultWriteObject();

		// Record: a short tag, then only the live value. Any tag other than LONG, DOUBLE or DMS is
		// written as HATENA with no value after it.
		if (type == LONG_TYPE) {
			oos.writeShort(type);
			oos.writeLong(longVal);
		} else {
			if ((type == DOUBLE_TYPE) || (type == DMS_DOUBLE_TYPE)) {
				oos.writeShort(type);
				oos.writeDouble(doubleVal);
			} else {
				oos.writeShort(HATENA_TYPE);
			}
		}
	}

	/** デシリアライズの処理 */
	private void readObject(ObjectInputStream ois) throws IOException,
	ClassNotFoundException {

		ois.defaultReadObject();

		// The tag read here overrides the one from the default block. A HATENA or unknown tag
		// reads no value.
		type = ois.readShort();
		if (type == LONG_TYPE) {
			longVal = ois.readLong();
		} else {
			if ((type == DOUBLE_TYPE) || (type == DMS_DOUBLE_TYPE)) {
				doubleVal = ois.readDouble();
			} else {
				type = HATENA_TYPE;
			}
		}
	}

	/**
	 * Writes the same tag-plus-value record as writeObject, but without the default field block.
	 * It must be paired with readRealNum on the same stream.
	 */
	protected final void writeRealNum(ObjectOutputStream oos)
			throws IOException {
		if (type == LONG_TYPE) {
			oos.writeShort(type);
			oos.writeLong(longVal);
		} else {
			if ((type == DOUBLE_TYPE) || (type == DMS_DOUBLE_TYPE)) {
				oos.writeShort(type);
				oos.writeDouble(doubleVal);
			} else {
				oos.writeShort(HATENA_TYPE);
			}
		}
	}

	/**
	 * Reads the record written by writeRealNum. An unknown tag becomes HATENA and consumes nothing
	 * more.
	 */
	protected final void readRealNum(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		type = ois.readShort();
		if (type == LONG_TYPE) {
			longVal = ois.readLong();
		} else {
			if ((type == DOUBLE_TYPE) || (type == DMS_DOUBLE_TYPE)) {
				doubleVal = ois.readDouble();
			} else {
				type = HATENA_TYPE;
			}
		}
	}

	// ##############
	// xmlPull Code
	// ##############

	public void readRealFromXML(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Reads events from the parser's current position and remembers the name of the latest
		// tag. Non-blank text under "val" is parsed as a decimal long, and under "vad" with
		// parseHexStringSimple. The method returns at the first val or vad end tag, or at the end
		// of the document.
		int event = parser.next();
		String tag = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				break;
			case XmlPullParser.TEXT: {
				String text = parser.getText();
				if (text.trim().length() == 0) {
					break;
				}
				if (tag.equals("val")) {
					longVal = Long.parseLong(text);
					type = LONG_TYPE;
				} else if (tag.equals("vad")) {
					// parseHexStringSimple returns 0.0 instead of failing on malformed text, so
					// bad hex here becomes zero without an error.
					doubleVal = BaseToken.parseHexStringSimple(text, 0, text.length());
					type = DOUBLE_TYPE;
				}
				break;
			}
			case XmlPullParser.END_TAG:
				// End tags also update tag, so text after some other closing element is ignored
				// unless a new val or vad starts.
				tag = parser.getName();
				if (tag.equals("val") || tag.equals("vad")) {
					return;
				}
			}
			event = parser.next();
		}
	}

	public void writeNumberInXML(XmlSerializer serializer) throws IOException {
		// HATENA is written as long 0. Any double tag is written as hex text under vad, and a DMS
		// value read back with readRealFromXML comes back as DOUBLE_TYPE.
		if (type == BaseToken.HATENA_TYPE) {
			serializer.startTag(null, "val");
			serializer.text("0");
			serializer.endTag(null, "val");
		} else if (type == BaseToken.LONG_TYPE) {
			serializer.startTag(null, "val");
			serializer.text(Long.toString(longVal));
			serializer.endTag(null, "val");
		} else {
			serializer.startTag(null, "vad");
			serializer.text(toHexForDoubleString());
			serializer.endTag(null, "vad");
		}
	}

}
