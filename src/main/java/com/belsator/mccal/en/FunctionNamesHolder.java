/*
 * Holds the parts of a user-defined function name (package, function name, argument letters and
 * description) and fills them by parsing either a definition header or a call site. Definition
 * headers such as P.F (x y) Desc "text" go through extractNamesAndArgsAndDesc and
 * scanArgParentheses. Call sites such as #Pkg.f, .f or f go through extractNamesForCalling, which
 * also sets the function type. The create methods join the parts back into strings like #P.F(x,y),
 * with one argument letter between each pair of separators. Parsing reports bad names with
 * EvalException and returns the index where scanning stopped.
 */
package com.belsator.mccal.en;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.fv.ProgPackage;

// ユーザー定義関数をパッケージと関数の名前、引数をくっつけた形式の関数名で同定するクラス
public class FunctionNamesHolder
{
	private String	_packageName;	
	private String	_funcName;	
	/**
	 * Formal arguments are stored as a run of single letters, one per argument; the field is null
	 * or empty when no arguments were parsed.
	 */
	private String	_funcArgs;
	private String _funcDescription;	// 必ずしも説明があるとは限らない
	/**
	 * Holds one of the FnType_ constants; only extractNamesForCalling and the four-argument
	 * constructor change it from UNKNOWN.
	 */
	private int _functionType;	// システム、ユーザー定義等
	
	public static final int	FnType_UNKNOWN = 0;
	public static final int	FnType_SYSTEM = 1;
	public static final int	FnType_USER_PUBLIC = 2;
	public static final int	FnType_USER_LOCAL = 3;
	
	public static final String	KW_DESC = "Desc";
	public static final String	KW_FUNCTION = "Function";
	
	public FunctionNamesHolder()
	{
		// The name starts as an empty string while the other parts start as null; the create
		// methods append the name without a null check.
		_funcName = "";
		_packageName = null;
		_funcArgs = null;
		_funcDescription = null;
		
		_functionType = FnType_UNKNOWN;
	}
	
	public FunctionNamesHolder(String funcWithArg, String desc,	ProgPackage pkg) 
			throws EvalException
	{
		this();
		
		// Parsing runs first, so the package from pkg and the given desc replace whatever the
		// header parse stored.
		extractNamesAndArgsAndDesc(funcWithArg, 0);
		
		_packageName = pkg.getName();
		_funcDescription = desc;
	}
	
	public FunctionNamesHolder(String func, String args, String desc, ProgPackage pkg)
	{
		_funcName = func;
		_funcArgs = args;
		_funcDescription = desc;

		_functionType = FnType_USER_PUBLIC;
		// A null pkg keeps the package null; the create methods then write nothing between # and
		// '.'.
		if (pkg != null)
			_packageName = pkg.getName();
		else
			_packageName = null;	// システムの関数　というか定数名
	}

	public FunctionNamesHolder(String funcHeader, int start)
			throws EvalException
	{
		this();
		
		extractNamesAndArgsAndDesc(funcHeader, start);
	}
	
	// 関数の呼び出し側で abc.x とあったら、abc と x に分解する
	public int extractNamesForCalling(String funcFullName, int start) throws EvalException
	{
		int posalnum;
		int len;
		int i;
		char ch;
		StringBuffer sbPackage, sbFunc;
		
		i = start;
		len = funcFullName.length();

		// #Name から独自の関数とみなす (#はつけてもつけなくてもOK)
		sbPackage = new StringBuffer();
		sbFunc = new StringBuffer();
		
		// Precondition: start must be less than the length, because the first character is read
		// before any bounds check.
		ch = funcFullName.charAt(i);
		
		if (i < len && ch == '#')	// # をとばす
			ch = funcFullName.charAt(++i);

		// An upper-case first letter means Package.function; e.g. #Abc.f (x) fills package Abc and
		// function f, and returns the index of the '('.
		if (Character.isUpperCase(ch))
		{
			// 大文字で始まるならパッケージの関数とみなす
			posalnum = Utils.hogsAlphaNumeric(funcFullName, i, sbPackage);
			
			// 次は . でなければならない
			if (posalnum >= len || funcFullName.charAt(posalnum) != '.')
				throw new EvalException(EvalException.errorFunctionName);
			
			_packageName = sbPackage.toString();
			
			// 関数名はこの後についてくる
			posalnum = Utils.hogsAlphaNumeric(funcFullName, posalnum + 1, sbFunc);	// 次は関数名

			_funcName = sbFunc.toString();
			
			posalnum = Utils.hogsSpaces(funcFullName, posalnum);
			
			// After the name, only the end of the text or a '(' is accepted; both cases set
			// USER_PUBLIC and leave the arguments null, because arguments are not parsed here.
			if (posalnum >= len || funcFullName.charAt(posalnum) != '(')	
			{
				// 空白の後に ( がない　or 文字数が足りない
				if (posalnum < len)	// 構文エラー
					throw new EvalException(EvalException.errorFunctionName);
				
				_funcArgs = null;
				_functionType = FunctionNamesHolder.FnType_USER_PUBLIC;
			}
			else
			{
				// 引数の解析 (今のところやらない)
				_funcArgs = null;
				_functionType = FunctionNamesHolder.FnType_USER_PUBLIC;
			}
		}
		else if (ch == '.')
		{
			// 関数名の解析
			posalnum = Utils.hogsAlphaNumeric(funcFullName, i + 1, sbFunc);
			
			// A leading '.' marks a local function whose package is set to an empty string rather
			// than null, which keeps it distinct from the bare-name case below.
			_packageName = "";
			_funcName = sbFunc.toString();
			_functionType = FnType_USER_LOCAL;
		}
		else if (Character.isLetterOrDigit(ch))
		{
			// 関数名の解析
			posalnum = Utils.hogsAlphaNumeric(funcFullName, i, sbFunc);
			
			// A bare name gets a null package and, like the dot form, type USER_LOCAL.
			_packageName = null;
			_funcName = sbFunc.toString();
			
			_funcArgs = null;

			_functionType = FnType_USER_LOCAL;		
		}
		else
			throw new EvalException(EvalException.errorFunctionName);
		
		if (_funcName == null)
			_funcName = "";
		
		// Returns the index just past the parsed name, or the index of the '(' for the package
		// form.
		return posalnum;
	}
	
	// 定義文側の関数名の分解
	private int extractNamesAndArgsAndDesc(String funcHeader, int start) throws EvalException
	{
		int posalnum, posr;
		int i;
		char	ch;
		int	len;
		
		StringBuffer	sbPackage, sbFunc, sbArgs;
		
		sbPackage = new StringBuffer();	// パッケージ名
		sbFunc = new StringBuffer();	// 関数名
		sbArgs = new StringBuffer();	// 仮引数

		i = start;
		len = funcHeader.length();
		// An empty header returns 0 and leaves every field as it was.
		if (len == 0)
		{
			posr = 0;
			return posr;
		}

		// Function P.F (arg)... から独自の関数とみなす
		ch = funcHeader.charAt(i);
		
		if (ch == '#')	// #をとばす
			ch = funcHeader.charAt(++i);

		// パッケージ名、関数名をとばす		
		posr = posalnum = Utils.hogsAlphaNumeric(funcHeader, i, sbPackage);
		
		// The first alphanumeric run is the package if a '.' follows it, and the function name
		// otherwise; a header that is only this run, e.g. f, sets just the function name and
		// returns len.
		if (posr > len)
			throw new EvalException(EvalException.errorFunctionName);
		
		if (posr == len)
		{
			_funcName = sbPackage.toString();
		}
		else
		{
			ch = funcHeader.charAt(posr);
		
			if (ch == '.')
			{
				_packageName = sbPackage.toString();
				// a.b の b の位置
				i = posalnum + 1;

				if (i >= len)	// . で終わっていたら弾く
					throw new EvalException(EvalException.errorFunctionName);
				
				// b も数字とアルファベットでの関数名としておく
				posalnum = Utils.hogsAlphaNumeric(funcHeader, i, sbFunc);
				
				// 空白をとばす
				for (i = posalnum; i < len; i++)
				{
					ch = funcHeader.charAt(i);
					if (!Character.isSpaceChar(ch))
						break;		
				}
				
				if (i > len)			
					throw new EvalException(EvalException.errorFunctionName);
				
				// Function P.F で終わっていたら
				if (i == len)
				{
					// This returns before the description step, so a description is never read in
					// this case.
					_funcName = sbFunc.toString();
					posr = i;
					return posr;
				}
				else if (ch == '(')
				{
					// 引数を調べる
					_funcName = sbFunc.toString();
					// ch is the first non-space after the name, so both P.F (x) and P.F(x) reach
					// this branch; the returned index is the ')', or len if the parenthesis is not
					// closed.
					posalnum = this.scanArgParentheses(funcHeader, i, sbArgs);
					
					_funcArgs = sbArgs.toString();
					posr = posalnum;
				}
				else
					throw new EvalException(EvalException.errorFunctionName);
			}
			else if (ch == '(')
			{
				// 例：Function f (x)
				_packageName = null;
				_funcName = sbPackage.toString();
				posalnum = this.scanArgParentheses(funcHeader, posr, sbArgs);
				
				_funcArgs = sbArgs.toString();
				posr = posalnum;
				// posalnum は閉じ括弧の位置を指す
			}
			else
			{
				// The name is followed by something other than '.' or '(', such as spaces: spaces
				// are skipped and a '(' is looked for, and without one the arguments become an
				// empty string rather than null.
				_packageName = null;
				_funcName = sbPackage.toString();
				int posp = Utils.hogsSpaces(funcHeader, posr);
				if (posp < len && funcHeader.charAt(posp) == '(')
				{
					// 例：Function f (x)
					posr = this.scanArgParentheses(funcHeader, posp, sbArgs);
					_funcArgs = sbArgs.toString();
				}
				else
					// 引数を伴っていない例：Function f コメント
					_funcArgs = "";
			}
		
			// sbPackage is reused as scratch space. A Desc word followed by a quoted string stores
			// that string; Desc with no quote stores an empty description; any other word leaves
			// the description null.
			sbPackage.setLength(0);
			// 次はコメントか Desc 文字列とみなし、名前をみる
			int end = Utils.firstWord(funcHeader, posr, sbPackage);
			if (sbPackage.toString().equals(KW_DESC))
			{
				// 空白をとばして説明文字列の位置を調べる
				sbPackage.setLength(0);
				posr = Utils.hogsSpaces(funcHeader, end);
				if (posr < len && funcHeader.charAt(posr) == '"')
					// 説明と思われる文字列を引く
					posr =Utils.getQuatedString(funcHeader, posr, sbPackage);
				_funcDescription = sbPackage.toString();
			}
			else
				_funcDescription = null;	// コメントなし
		}

		// Returns where scanning stopped; when no Desc was found, that is still the ')' or the end
		// of the name, not past the following word.
		return posr;	
	}
	
	// 括弧 "\(\s*[a-zA-Z])*\s*\)" をとばすとともに、引数を作成
	private int scanArgParentheses(String funcHeader, int startp, StringBuffer dest)
	{
		char	ch;
		int		posr;	// 戻り値: 閉じ括弧の位置

		// Scanning starts just after the '(' at startp and keeps only letters, so (x, y) gives xy
		// and (x1) gives x; digits, commas and spaces are dropped.
		posr = startp + 1;

		int len = funcHeader.length();
		for (; posr < len; posr++)
		{
			ch = funcHeader.charAt(posr);
			if (ch == ')')
				break;
			if (Character.isLetter(ch))
				dest.append(ch);
		}

		// Returns the index of the ')', or len when no ')' follows.
		return posr;
	}
	
	// すでに与えられた funcHeader から名前、引数を生成
	public void setNamesAndArgs(String funcHeader, int start) 
	{
		// Parses through a temporary holder and copies only the name and arguments; package,
		// description and type stay unchanged, and a parse error leaves this object untouched.
		try
		{
			FunctionNamesHolder fnh = 
				new FunctionNamesHolder(funcHeader, start);
			
			_funcName = fnh._funcName;
			_funcArgs = fnh._funcArgs;
		}
		catch (EvalException ee) { }
	}
	
	/**
	 * Gives #Pkg.f, or #.f when the package is null or empty.
	 */
	public String createFullFunctionName()
	{
		StringBuffer	sb = new StringBuffer();
		
		sb.append('#');
		if (_packageName != null)
			sb.append(_packageName);
		sb.append('.');
		sb.append(_funcName);
		
		return sb.toString();
	}
	
	/**
	 * Each character of funcArgs is one argument; e.g. package P, name f and arguments xy give
	 * #P.f(x,y).
	 */
	public static String createFullFunctionNameWithArg(
			String pkgName, String funcName, String funcArgs)
	{
		StringBuffer	sb = new StringBuffer();
		
		sb.append('#');
		sb.append(pkgName);
		sb.append('.');
		sb.append(funcName);
		sb.append('(');

		if (funcArgs != null)
		{
			char 	ch;
			int i, len;
			
			len = funcArgs.length();
			for (i = 0; i < len; i++)
			{
				ch = funcArgs.charAt(i);
				
				if (i != 0)
					sb.append(',');
				sb.append(ch);
			}
		}
		
		sb.append(')');
		
		return sb.toString();
	}

	/**
	 * Same format as the static version, but a null package is omitted, giving #.f(x,y).
	 */
	public String createFullFunctionNameWithArg()
	{
		StringBuffer	sb = new StringBuffer();
		
		sb.append('#');
		if (_packageName != null)
			sb.append(_packageName);
		sb.append('.');
		sb.append(_funcName);
		sb.append('(');
		if (_funcArgs != null)
		{
			char 	ch;
			int i, len;
			len = _funcArgs.length();
			for (i = 0; i < len; i++)
			{
				ch = _funcArgs.charAt(i);
				
				if (i != 0)
					sb.append(',');
				sb.append(ch);
			}
		}
		
		sb.append(')');
		
		return sb.toString();
	}
	
	/**
	 * Builds a key without the package, e.g. f(x,y); null arguments give f().
	 */
	public String createKeyFunctionNameWithArg()
	{
		StringBuffer	sb = new StringBuffer();
		
		sb.append(_funcName);
		sb.append('(');
		if (_funcArgs != null)
		{
			char 	ch;
			int i, len;
			
			len = _funcArgs.length();
			for (i = 0; i < len; i++)
			{
				ch = _funcArgs.charAt(i);
				
				if (i != 0)
					sb.append(',');
				sb.append(ch);
			}
		}
		
		sb.append(')');
		
		return sb.toString();
	}
	
	/**
	 * Same layout as createFullFunctionNameWithArg, but argument letters are separated by U+25A0
	 * instead of commas.
	 */
	public String createFullFunctionNameWithBox()
	{
		StringBuffer	sb = new StringBuffer();
		
		sb.append('#');
		if (_packageName != null)
			sb.append(_packageName);
		sb.append('.');
		sb.append(_funcName);
		sb.append('(');
		if (_funcArgs != null)
		{
			char 	ch;
			int i, len;
			
			len = _funcArgs.length();
			for (i = 0; i < len; i++)
			{
				ch = _funcArgs.charAt(i);
				
				if (i != 0)
					sb.append("\u25A0");	// "■"
				sb.append(ch);
			}
		}
		
		sb.append(')');
		
		return sb.toString();
	}	
	
	public String getPackageName()
	{
		return _packageName;
	}
	
	public String getFunctionName()
	{
		return _funcName;
	}
	
	public String getArgs()
	{
		return _funcArgs;
	}
	
	public String getDescription()
	{
		return _funcDescription;
	}
	
	// 関数の種類を返す
	public int getFunctionType()
	{
		return _functionType;
	}
	
	public void setPackageName(String pkg)
	{
		_packageName = pkg;
	}
	
	public void setFunctionName(String name)
	{
		_funcName = name;
	}
	
	public void setArgs(String args)
	{
		_funcArgs = args;
	}
	
	public void setDescription(String desc)
	{
		_funcDescription = desc;
	}

}
