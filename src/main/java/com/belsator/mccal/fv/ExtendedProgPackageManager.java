package com.belsator.mccal.fv;

import com.belsator.mccal.en.FunctionNamesHolder;
import com.belsator.mccal.en.UserFunction;

import java.util.ArrayList;

/**
 * ProgPackageManager の拡張クラス
 */
public class ExtendedProgPackageManager 
{
	/** null String 表現 */
	public static final String zeroString = "";
	
	/** ユーザ関数のパッケージリスト */
	private ArrayList<String> _packageKeyList;
	/** ユーザ関数のキーリスト */
	private ArrayList<String> _functionKeyList;
	/** ユーザ関数のキャッシュ */
	private ProgPackage _packageCache;
	
	/**　デフォルトのパッケージのインデックス */
	private int defaultPackageIndex;
	
	/** デフォルトのパッケージインデックスを設定する
	 * @param index 設定するインデックス値
	 * @return 変更したインデックス値
	 */
	public int setDefaultPackageIndex(int index)
	{
		// Only a different index rebuilds the caches; passing the current index again returns it
		// unchanged, even when it is -1.
		if( defaultPackageIndex != index ) {
			// デフォルトパッケージ変更
			defaultPackageIndex = index;
			// キャッシュクリア
			_packageCache = null;
			_functionKeyList = null;
			// デフォルトパッケージ等の設定
			_packageCache = getProgPackageAt(index);
			// If the index is out of range or the lookup fails, the default is reset to -1, and -1
			// is returned in place of the requested index.
			if( _packageCache == null ) {
				_functionKeyList = null;
				index = -1;
				defaultPackageIndex = -1;
			}
			else {
				_functionKeyList = _packageCache.keyList();
			}
		}
		return index;
	}
	
	/** デフォルトのパッケージをパッケージ名で設定する
	 * @param pkgName 設定するパッケージ名
	 * @return 変更したインデックス値
	 */
	public int setDefaultPackageName(String pkgName)
	{
		int index;
		ProgPackageManager _manager;

		_manager = ProgPackageManager.getInstance();
		// The key list is refreshed first so the index matches the package from the manager.
		// A name missing from the list selects no package.
		updatePackageKeyList();
		index = indexForPackageName(pkgName);
		defaultPackageIndex = index;
		_packageCache = _manager.lookupPackage(pkgName);
		if( _packageCache == null || index < 0 ) {
			_packageCache = null;
			_functionKeyList = null;
			index = -1;
			defaultPackageIndex = -1;
		}
		else {
			_functionKeyList = _packageCache.keyList();
		}
		return index;
	}
	
	/** デフォルトのパッケージインデックスを返す
	 * @return インデックス値
	 */
	public int getDefaultPackageIndex()
	{
		return defaultPackageIndex;
	}


	/** コンストラクタ<br>
	 * パッケージ名キーリストを更新し、それ以外は初期化する。<br>
	 * 
	 */
	public ExtendedProgPackageManager() {
		updatePackageKeyList();
		_functionKeyList = null;
		_packageCache = null;
		defaultPackageIndex = -1;
	}
	
	/**
	 * パッケージのキーリストを作成する
	 */
	private ArrayList<String> updatePackageKeyList() {
		// The list is taken as returned by the manager; rebuild() and later lookups rely on this
		// snapshot until it is fetched again.
		ProgPackageManager _manager = ProgPackageManager.getInstance();
		_packageKeyList = _manager.keyList();
		return _packageKeyList;
	}
	
	/** パッケージのキーリストとキャッシュ等をクリアして作成しなおす
	 * 
	 */
	public void rebuild()  
	{
		ProgPackageManager _manager;

		_manager = ProgPackageManager.getInstance();
		// パッケージの再取得
		_packageKeyList = _manager.keyList();
		// キャッシュクリア
		_packageCache = null;
		// After any structural change the default package is cleared, so callers must select it
		// again before using the index-based function lookups.
		_functionKeyList = null;
		defaultPackageIndex = -1;
		return;
	}
	
	/**
	 * 関数のキーリストを作成する
	 */
	private ArrayList<String> updateFunctionKeyList() {
		if( _packageCache == null ) {
			_functionKeyList = null;
		}
		else {
			_functionKeyList = _packageCache.keyList();
		}
		
		return _functionKeyList;
	}
	
	/** パッケージ名からインデックスを返す
	 * @param pkgName パッケージ名
	 * @return　見つかった場合は 0 から始まるインデックス番号。
	 *          見つからなかった場合は -1 を返す
	 */
	public int indexForPackageName(String pkgName) {
		int index = -1;
		String key;
		
		if( pkgName != null ) {
			// The key list is filled lazily, so the first lookup by name also populates the
			// package index list.
			if( _packageKeyList == null ) 	updatePackageKeyList();

			int len = _packageKeyList.size();
			for( int i = 0 ; i < len ; i += 1) {
				key = _packageKeyList.get(i);
				if( key.equals(pkgName) ) {
					index = i;
					break;
				}
			}
		}
		return index;
	}
	
	/** 指定のパッケージ名が含まれているか<br>
	 * 出来るだけ indexForPackageName() を使用し containsThisPackage() は呼ばないように。
	 * @param pkgName 調べるパッケージ名
	 * @return 見つかった場合は true, 見つからない場合は false
	 */
	public boolean containsThisPackage(String pkgName) {
		boolean result;
		ProgPackageManager _manager;
		
		if( pkgName == null ) {
			result = false;
		}
		else {
			// The local list is refreshed here but not used; the answer comes from the manager
			// directly.
			if( _packageKeyList == null ) 	updatePackageKeyList();
			_manager = ProgPackageManager.getInstance();
			result = _manager.contains(pkgName);
		}
		
		return result;
	}

	/**
	 * 指定したインデックスのパッケージを返す
	 * @param pkgIndex 取得したいパッケージのインデックス値(0から始まる)
	 * @return pkgIndex に対するユーザ作成プログラムパッケージ。見つからなかった場合は null を返す。
	 */
	public ProgPackage getProgPackageAt(int pkgIndex)
	{
		ProgPackage pp = null;
		String pkgName;
		
		if( pkgIndex >= 0 ) {
			// The default package is served from the cache without checking that the key list
			// still maps this index to the same name.
			if( pkgIndex == defaultPackageIndex && _packageCache != null ){
				pp = _packageCache;
			} else {
				// 通常パッケージ情報の取得
				if( _packageKeyList == null ) {
					updatePackageKeyList();
					if( _packageKeyList == null )
						return pp;
				}
				// Negative and too-large indexes give null rather than an exception.
				if( pkgIndex >= 0 && pkgIndex < _packageKeyList.size() ) {
					pkgName = _packageKeyList.get(pkgIndex);
					if( pkgName != null ) {
						ProgPackageManager _manager = ProgPackageManager.getInstance();
						pp = _manager.lookupPackage(pkgName);
					}
				}
			}
		}
		return pp;
	}
	
	/**
	 * 指定した名称(キー)のパッケージを返す
	 * @param pkgName 取得したいパッケージ名
	 * @return pkgName に対するユーザ作成プログラムパッケージ。見つからなかった場合は null を返す。
	 */
	public ProgPackage getProgPackageByName(String pkgName)
	{
		ProgPackage pp;
		int pkgIndex;
		
		if( pkgName == null ) {
			pp = null;
		} else {
			pkgIndex = indexForPackageName(pkgName);
			// When the name is unknown both sides can be -1. This can only match the cached
			// package if the default index is also -1, and the cache is null whenever it is.
			if( pkgIndex == defaultPackageIndex && _packageCache != null ){
				pp = _packageCache;
			} else {
				// 通常パッケージ情報の取得
				ProgPackageManager _manager = ProgPackageManager.getInstance();
				pp = _manager.lookupPackage(pkgName);
			}
		}
		return pp;
	}
	
	/**
	 * 指定した名称(キー)のパッケージを返す。パッケージが存在しない場合は新しく作成して返す
	 * @param pkgName 取得したいパッケージ名
	 * @return pkgName に対するユーザ作成プログラムパッケージ。見つからなかった場合は null を返す。
	 */
	public ProgPackage getProgPackageByNameOrCreate(String pkgName)
	{
		ProgPackage pp;
		int pkgIndex;
		
		// An empty name is rejected here, but getProgPackageByName accepts it.
		if( pkgName == null || pkgName.length()==0 ) {
			pp = null;
		} else {
			pkgIndex = indexForPackageName(pkgName);
			if( pkgIndex == defaultPackageIndex && _packageCache != null ){
				pp = _packageCache;
			} else {
				// 通常パッケージ情報の取得
				ProgPackageManager _manager = ProgPackageManager.getInstance();
				pp = _manager.lookupOrCreateIfAbsent(pkgName);
			}
		}
		return pp;
	}
	
	/** 
	 * 指定したインデックスのパッケージ名を返す
	 * @param pkgIndex インデックス値
	 * @return 該当パッケージがない場合は zeroString
	 */
	public String getProgPackageNameAt(int pkgIndex)
	{
		ProgPackage pkg;
		String pkgName;
		
		pkg = getProgPackageAt(pkgIndex);
		if( pkg == null )
			pkgName = zeroString;
		else
			pkgName = pkg.getName();
		return pkgName;
	}
	
	/**
	 * 指定したインデックスのパッケージの説明を返す
	 * @param pkgIndex インデックス値
	 * @return 該当パッケージがない場合は zeroString
	 */
	public String getProgPackageDescriptionAt(int pkgIndex)
	{
		ProgPackage pkg;
		String pkgDesc;
		
		pkg = getProgPackageAt(pkgIndex);
		if( pkg == null )
			pkgDesc = zeroString;
		else
			pkgDesc = pkg.getDescription();
		return pkgDesc;
	}
	
	/**
	 * 指定したインデックスの関数を返す。
	 * 現在アクティブなパッケージのものが対象。
	 * 
	 * このメソッドでは一時的なキャッシュがあるためkeyのチェックはキャッシュ内容に存在するかだけ。
	 * 
	 * @param funcIndex 取得したい関数のインデックス値。0 から始まる。
	 * @return funcIndex に対するユーザ関数。見つからなかった場合は null を返す。
	 */
	public UserFunction getUserFunctionAt(int funcIndex)
	{
		ProgPackage pkg;
		String key;
		UserFunction function = null;
		
		if( funcIndex >= 0 ) {
			pkg = getProgPackageAt(defaultPackageIndex);
			if( pkg != null ) {
				// The function key list is built lazily from the cached package, and is used with
				// the package returned just above.
				if( _functionKeyList == null ) {
					updateFunctionKeyList();
					if( _functionKeyList == null )
						return function;
				}
				// funcIndex is not checked against the list size, so an index past the end throws
				// from ArrayList.get.
				key = _functionKeyList.get(funcIndex);
				function = pkg.lookup(key);
			}
		}
		
		return function;
	}
	
	/**
	 * 指定したインデックスの関数を返す。
	 * 現在アクティブなパッケージのものが対象。
	 * 
	 * このメソッドでは一時的なキャッシュがあるためkeyのチェックはキャッシュ内容に存在するかだけ。
	 * 
	 * @param pkgIndex 取得したいパッケージのインデックス値(0から始まる)
	 * @param funcIndex 取得したい関数のインデックス値(0から始まる)
	 * @return funcIndex に対するユーザ関数。見つからなかった場合は null を返す。
	 */
	public UserFunction getUserFunctionAt(int pkgIndex, int funcIndex)
	{
		ProgPackage pkg;
		String key;
		UserFunction function;
		ArrayList<String> keys;
		
		if(pkgIndex == defaultPackageIndex ) {
			pkg = _packageCache;
			keys = _functionKeyList;
		} else {
			pkg = getProgPackageAt(pkgIndex);
			keys = (pkg == null) ? null : pkg.keyList();
		}
		
		// The default package uses the key list built earlier for it; any other pkgIndex uses
		// the key list of pkg itself.
		if( pkg == null || keys == null ){
			function = null;
		} else {
			key = keys.get(funcIndex);
			function = pkg.lookup(key);
		}
		
		return function;
	}
	
	/** 
	 * 指定したパッケージ・関数名のユーザ関数を返す
	 * @param pkgName パッケージ名
	 * @param funcName 関数名
	 * @return 該当関数がない場合は null
	 */
	public UserFunction getUserFunctionByName(String pkgName, String funcName)
	{
		ProgPackage pkg;
		UserFunction function;
		
		pkg =getProgPackageByName(pkgName);
		if( pkg == null )
			function = null;
		else
			function = pkg.lookup(funcName);
		return function;
	}
	
	/**
	 * 指定したパッケージを削除する。<br>
	 * 削除した後は「デフォルトパッケージ」などの設定を無効にして最初からやり直す。
	 * 
	 * @param pkgName 削除したいパッケージ名
	 * @return 削除したユーザ作成プログラムパッケージを返す。
	 *          指定のパッケージが見つからなかった場合は null を返す。
	 */
	public ProgPackage deletePackage(String pkgName) {
		ProgPackageManager _manager = ProgPackageManager.getInstance();
		ProgPackage pkg = _manager.remove(pkgName);
		rebuild();
		return pkg;
	}
	
	/** パッケージ名変更
	 * @param srcPkgName 変更するパッケージの現在のパッケージ名
	 * @param pkgName 変更後のパッケージ名
	 * @param pkgDesc 新しい説明文(ヘッダ部のみ)
	 * @return 変更に失敗した場合は null
	 */
	public ProgPackage renamePackage(String srcPkgName, String pkgName, String pkgDesc)
	{
		ProgPackage pkg;
		
		pkg = ProgPackageManager.renamePackage(srcPkgName, pkgName, pkgDesc);
		rebuild();
		return pkg;
	}
	
	/** パッケージ複製
	 * @param srcPkgName 複製元のパッケージ（情報）
	 * @param pkgName 複製先のパッケージ名
	 * @param pkgDesc 複製先のパッケージ説明文(ヘッダ部のみ)
	 * @return 複製に失敗した場合は null
	 */
	public ProgPackage copyPackage(String srcPkgName, String pkgName, String pkgDesc)
	{
		ProgPackage pkg;
		
		pkg = ProgPackageManager.copyPackage(srcPkgName, pkgName, pkgDesc);
		rebuild();
		return pkg;
	}
	
	/**
	 * 指定したパッケージを追加する。
	 * 
	 * @param pkg 追加したいパッケージ 
	 * @return 追加したユーザ作成プログラムパッケージのインデックスを返す。
	 */
	public int addPackage(ProgPackage pkg) {
		String key = pkg.getName();
		
		ProgPackageManager _manager = ProgPackageManager.getInstance();
		// Any registered package with the same name is removed first, so installing replaces it
		// instead of duplicating it.
		if( _manager.contains(key) ) {
			_manager.remove(key);
		}
		_manager.install(pkg);
		rebuild();
		// The index is looked up after rebuild(), so it reflects the refreshed key list.
		return indexForPackageName(key);
	}

	/**
	 * 指定したパッケージを追加する。
	 * 指定したパッケージが登録済みの場合は上書きされる。
	 * 
	 * @param newPackageName 追加したいパッケージ名
	 * @param newDescription 追加したいパッケージの説明文
	 * @return 追加したユーザ作成プログラムパッケージのインデックスを返す。
	 */
	public int addPackage(String newPackageName, String newDescription) {
		
		ProgPackage pkg = new ProgPackage(newPackageName, newDescription);
		String key = pkg.getName();
		
		ProgPackageManager _manager = ProgPackageManager.getInstance();
		if( _manager.contains(key) ) {
			_manager.remove(key);
		}
		_manager.install(pkg);
		rebuild();
		return indexForPackageName(key);
	}
	
	/**
	 * 指定したパッケージにユーザ関数を追加する。関数が同じ名前の場合は上書きする。
	 * @param packageName 追加先となるパッケージ名
	 * @param uf 追加する対象のユーザ関数
	 * @return 成功した場合は追加したユーザ関数を返す。
	 * 			失敗した場合や uf が null の場合は null を返す。
	 */
	public UserFunction addFunction(String packageName, UserFunction uf) {
		ProgPackage pkg = getProgPackageByNameOrCreate(packageName);
		String key;
		
		if( pkg == null || uf == null ) {
			uf = null;
		} else {
			key = uf.getKeyName();
			// Removing before installing makes a function with the same key replace the old one.
			pkg.remove(key);
			pkg.install(key, uf);

			// The package may have just been created, so the package list is refreshed before the
			// new package becomes the default.
			updatePackageKeyList();
			defaultPackageIndex = -1;
			_packageCache = null;
			setDefaultPackageIndex(indexForPackageName(packageName));
			// setDefaultPackageIndex skips the reload when the index is unchanged, so the function
			// list is forced to rebuild here.
			_functionKeyList = null;
			updateFunctionKeyList();
		}
		return uf;
	}
	
	/**
	 * 指定したパッケージにあるユーザ関数を削除する
	 * @param packageName 削除する関数があるパッケージ名
	 * @param funcName 削除対象の関数名
	 * @return 成功した場合は削除したユーザ関数を返す。
	 * 			関数が見つからない場合は null を返す。
	 */
	public UserFunction deleteFunction(String packageName, String funcName) {
		ProgPackage pkg;
		UserFunction uf;
		String key;
		
		pkg = getProgPackageByName(packageName);
		// pkg is non-null whenever uf is found, because both are looked up through the same
		// package name.
		uf = getUserFunctionByName(packageName, funcName);
		if( uf == null ) {
			uf = null;
		} else {
			key = uf.getKeyName();
			uf = pkg.remove(key);
			
			_functionKeyList = null;
			updateFunctionKeyList();
		}
		return uf;
	}
	
	/** ユーザ関数のリネーム
	 * @param srcPkgName 変更前パッケージ名
	 * @param srcFuncName 変更前の関数名
	 * @param fnh 新しい関数名
	 * @return 変更に失敗したら null
	 */
	public UserFunction renameFunction(String srcPkgName, String srcFuncName, FunctionNamesHolder fnh)
	{
		UserFunction uf;
		
		uf = getUserFunctionByName(srcPkgName, srcFuncName);
		uf = ProgPackageManager.renameFunction(uf, fnh);
		// rebuild() clears the default package, so on success the target package of the renamed
		// function is selected again.
		rebuild();
		if( uf != null ) {
			setDefaultPackageName(fnh.getPackageName());
		}
		return uf;
	}
	
	/** ユーザ関数の複製または移動
	 * @param srcPkgName 変更前パッケージ名
	 * @param srcFuncName 変更前の関数名
	 * @param fnh 新しい関数名
	 * @return 元の関数が見つからない場合は null。fnh が null の場合は元の関数
	 */
	public UserFunction copyFunction(String srcPkgName, String srcFuncName, FunctionNamesHolder fnh)
	{
		UserFunction uf;
		
		uf = getUserFunctionByName(srcPkgName, srcFuncName);
		if( uf != null && fnh != null ) {
			uf = ProgPackageManager.copyFunction(uf, fnh);
		}
		// rebuild() runs even when nothing was copied, so the default package is always cleared.
		rebuild();
		return uf;
	}
}
