/*
 * Keeps the app's table of program packages, keyed by capitalized name, as a lazily created
 * singleton, and mirrors that table to an index XML file in the external "programs" directory.
 * Construction loads the index. install and remove change the table and mark the index modified.
 * savePackagesAndIndex writes each package's own file, then rewrites the index only if every
 * package write succeeded and the index is marked modified. functionDefine turns a parsed
 * definition into a UserFunction inside the right package, while renameFunction and copyFunction
 * compare a FunctionNamesHolder with an existing function to move, rename or copy it.
 */
package com.belsator.mccal.fv;

import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.en.FunctionNamesHolder;
import com.belsator.mccal.en.UserFunction;
import com.belsator.mccal.en.UserFunctionReference;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccallite.main.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProgPackageManager {
	
	
	/**
	 * Lower bound on the initial capacity of the package map and of the list keyList returns.
	 */
	public static final int MIN_TABLE_SIZE = 16;
	public static final String DIR_NAME = "programs";
	public static final String EXTENSION = "pk";
	public static final String INDEX_FILE = "index.xml";
	public static final String XML_PROG_CATEGORY = "prog_cat";
	public static final String XML_PROG_CATEGORY_NAME = "package_name";
	public static final String XML_PROG_DESC = "package_desc";
	
	/**
	 * Values for _indexFileState: EMPTY and INDEX_READ both mean the table matches the index file,
	 * and MODIFIED means the next savePackagesAndIndex must rewrite it.
	 */
	public static final int INDEX_STATE_EMPTY = 0;
	public static final int INDEX_STATE_INDEX_READ = 1;
	public static final int INDEX_STATE_MODIFIED = 2;
	public static final int INDEX_STATE_ERROR= -1;
	
	/**
	 * Created on the first getInstance call and dropped by surrenderMemory, so the next
	 * getInstance builds a fresh manager and re-reads the index file.
	 */
	private static ProgPackageManager sSingleton = null;

	private int _indexFileState;
	
	/**
	 * Keys are package names after Utils.toCapitalizedString, so lookupPackage, contains and
	 * remove all normalize their argument the same way before using the map.
	 */
	private HashMap<String,ProgPackage> _packageTableIndex = new HashMap<String,ProgPackage>(MIN_TABLE_SIZE);
    private static final String TAG = "ProgPackageManager";
    
    
    /**
     * True only after install or remove has changed the table and no successful saveIndexFile has
     * followed.
     */
    public boolean isModified(){ return _indexFileState == INDEX_STATE_MODIFIED; }
    
	/**
	 * Builds the manager lazily; there is no lock around the null check.
	 */
	public static ProgPackageManager getInstance(){
		if(sSingleton == null){
			sSingleton = new ProgPackageManager();
		}
		return sSingleton;
	}
	
	/**
	 * Releases the table for garbage collection; unsaved changes are lost unless
	 * savePackagesAndIndex ran first.
	 */
	public static void surrenderMemory(){
		if(sSingleton != null){
			sSingleton = null;
		}
	}
	
	/**
	 * readIndexXml calls install for each category it reads, and install marks the index modified,
	 * so the state is reset afterwards to show the table matches the file. On IOException the
	 * field keeps its default of 0, which is also INDEX_STATE_EMPTY.
	 */
	private ProgPackageManager(){
		try {
			readIndexXml();
			_indexFileState = INDEX_STATE_EMPTY;
		} catch (IOException e) {
			;
		}
	}
	
	/**
	 * Because every earlier entry is removed first, the table holds at most one package after this
	 * call. A package read earlier from the index, for example, is dropped when functionDefine
	 * installs a new one.
	 */
	public void install(ProgPackage progPackage){
		// 기존의 패키지를 모두 비우고 새 패키지 하나만 등록한다.
		if(_packageTableIndex.size() >= 1){
			String key;
			Iterator<String> iterator = _packageTableIndex.keySet().iterator();
			while(_packageTableIndex.size() >= 1 ){
				key = iterator.next();
				_packageTableIndex.remove(key);
			}
		}
		String key = progPackage.getName();
		_packageTableIndex.put(key, progPackage);
		_indexFileState = INDEX_STATE_MODIFIED;
	}
	
	public int size(){
		return _packageTableIndex.size();
	}
	
	/**
	 * The package name from the parsed reference is reduced to a capitalized alphanumeric form. If
	 * that leaves it null or empty, the function goes into the current package or, with no current
	 * package, into "Usr". A missing package is created with an empty description and installed.
	 * The function is then stored under its key name and flagged as needing an update, which the
	 * package file write relies on.
	 */
	public void functionDefine(Token funcToken,Token descToken,String body, ProgPackage current) throws EvalException{
		UserFunctionReference ufr = funcToken.getFuncName();
		String description = null;
		if(descToken != null){
			description = descToken.stringObj(); 
		}
		// Run before any package is touched, so a malformed argument list throws EvalException
		// without creating or changing a package.
		String args = buildArgString(funcToken);
		String pkgName = ufr.getPackageName();
		pkgName = Utils.toCapitalizedAlphaNumericString(pkgName);
		if(pkgName == null || pkgName.length() == 0){
			if(current == null){
				pkgName = "Usr";
			}else{
				pkgName = current.getName();
			}
		}
		ProgPackage pkg = lookupPackage(pkgName);
		if (pkg == null) {
			pkg = new ProgPackage(pkgName, "");
			install(pkg);
		} else if (!pkg.isLoaded()) {
			// The saved functions are read first, so that adding one keeps them.
			try {
				pkg.readXml(true);
			} catch (IOException e) {
				pkg.setAsCannotLoad();
			}
		}
		// Built after the package exists, because the new function keeps a reference to its parent
		// package.
		UserFunction uf = new UserFunction(
				ufr.getFunctionName(),
				args,
				description,
				pkg,
				body);
		pkg.install(uf.getKeyName(),uf);
		uf.setAsNeedUpdate();
	}
	
	// 인자 노드(49)의 첫 글자를 모아 인자 문자열을 만든다. 구분 노드(2)는 건너뛴다.
	private String buildArgString(Token funcToken) throws EvalException{
		StringBuffer sb = new StringBuffer();
		Token arg = funcToken.left();
		if(arg == null){
			throw new EvalException(funcToken, EvalException.errorFuncArgs);
		}
		arg = arg.left();
		while(arg != null){
			if(arg.nodeType() == SAJOperator.Variable){
				String key = arg.getVarName();
				if(key.length() > 0){
					sb.append(key.charAt(0));
				}
			}else if(arg.nodeType() == SAJOperator.Comma){
				if(arg.right() == null){
					throw new EvalException(funcToken, EvalException.errorFuncArgs);
				}
			}else{
				throw new EvalException(funcToken, EvalException.errorFuncArgs);
			}
			arg = arg.right();
		}
		return sb.toString();
	}
	
	
	
	
	/**
	 * Goes through the singleton, so it works without an instance at hand; returns null when
	 * either the package or the function is not found.
	 */
	public static UserFunction lookupFunction(String packageKey,String functionNameKey){
		UserFunction retval = null;
		ProgPackageManager defaultInstance = ProgPackageManager.getInstance();
		ProgPackage pkg = defaultInstance.lookupPackage(packageKey);
		if(pkg != null){
			retval = pkg.lookup(functionNameKey);
		}
		return retval;
	}	
	public static ProgPackage copyPackage(String oldPackageKey,String newNameKey,String newDesc){
		ProgPackageManager defaultInstance = ProgPackageManager.getInstance();
		ProgPackage pkg = defaultInstance.lookupPackage(oldPackageKey);
		
		return pkg;
	}
	/**
	 * 패키지 이름을 변경한다. 현재는 기존의 패키지를 찾아서 그대로 돌려준다.
	 * @param oldPackageKey
	 * @param newNameKey
	 * @param newDesc
	 * @return
	 */
	public static ProgPackage renamePackage(String oldPackageKey,String newNameKey,String newDesc){
		ProgPackageManager defaultInstance = ProgPackageManager.getInstance();
		ProgPackage pkg = defaultInstance.lookupPackage(oldPackageKey);
		
		return pkg;
		
	}
	
	
	
	
	
	/**
	 * A key is found however its capitalization is given, as long as Utils.toCapitalizedString
	 * maps it to the stored form.
	 */
	public ProgPackage lookupPackage(String keyForPackage){
		String CapitalizedKey = Utils.toCapitalizedString(keyForPackage);
		return _packageTableIndex.get(CapitalizedKey);
	}
	/**
	 * Both the lookup and any creation use the fixed name "Usr", whatever the argument holds. When
	 * "Usr" is absent it is created with a null description, and install then empties the rest of
	 * the table.
	 */
	public ProgPackage lookupOrCreateIfAbsent(String keyForPackage){
		if(keyForPackage == null || keyForPackage.length() == 0);
		String defaultPkgName = "Usr";
		ProgPackage pkg = lookupPackage(defaultPkgName);
		if(pkg == null){
			pkg = new ProgPackage(defaultPkgName,null);
			install(pkg);
		}
		return pkg;
	}
	
	public boolean contains(String key){
		String CapitalizedKey = Utils.toCapitalizedString(key);
		return _packageTableIndex.containsKey(CapitalizedKey);
	}
	/**
	 * Marks the index modified even when no package had that key; returns the removed package or
	 * null.
	 */
	public ProgPackage remove(String key){
		String CapitalizedKey = Utils.toCapitalizedString(key);
		ProgPackage pkg = _packageTableIndex.remove(CapitalizedKey);
		_indexFileState = INDEX_STATE_MODIFIED;
		return pkg;
	}
	
	/**
	 * Each of name, argument list, package name and description is compared with null treated as
	 * its own value, and the result is a set of change flags. If the package changed, a copy with
	 * the new fields is installed into the package from lookupOrCreateIfAbsent, and the original
	 * stays where it was. Otherwise the function is edited inside its own package. Returns null
	 * when newFnh is null or the current package is not in the table.
	 */
	public static UserFunction renameFunction(UserFunction oldFunc,FunctionNamesHolder newFnh){
		UserFunction newFunc = null;
		if(newFnh != null){
			String funcName = oldFunc.getKeyName();
			String argString = oldFunc.getArgList();
			String pkgName = oldFunc.getParentPackageName();
			String description = oldFunc.getDescription();
			boolean flagName = false;
			boolean flagArg = false;
			boolean flagDesc = false;
			boolean flagPkg = false;
			
			// The old name is the function's key name, so a case-only difference from the new name
			// still counts as a rename.
			if(!funcName.equals(newFnh.getFunctionName())){
				flagName = true;
			}
			// 인자 검사를 한다.
			if(argString != null){
				if(!argString.equals(newFnh.getArgs())){
					flagArg = true;
				}
			}else{
				if(newFnh.getArgs() != null){
					flagArg = true;
				}
			}
			// Package Name 검사를 한다.
			if(pkgName != null){
				if(!pkgName.equals(newFnh.getPackageName())){
					flagPkg = true;
				}
			}else{
				if(newFnh.getPackageName() != null){
					flagPkg = true;
				}
			}
			// Description 검사를 한다.
			if(description != null){
				if(!description.equals(newFnh.getDescription())){
					flagDesc = true;
				}
			}else{
				if(newFnh.getDescription() != null){
					flagDesc = true;
				}
			}
			ProgPackageManager manager = ProgPackageManager.getInstance();
			if(flagPkg){
				// Package 가 변경된 경우에는 복사본을 만들어 새로운 Package에 설치한다.
				newFunc = new UserFunction(oldFunc);
				if(flagArg)
					newFunc.setArgList(newFnh.getArgs());
				if(flagName)
					newFunc.setFuncNameSimply(newFnh.getFunctionName());
				if(flagDesc)
					newFunc.setDescription(newFnh.getDescription());
				ProgPackage newPkg = manager.lookupOrCreateIfAbsent(newFnh.getPackageName());
				newFunc.setParentPackage(newPkg);
				newPkg.install(newFunc.getKeyName(),newFunc);
				
			}else{
				// Package 변경되지 않음 : 기존의 패키지에서 해당 함수를 찾아 이름 변경 혹은 나머지 처리를 해 준다.
				ProgPackage newPkg = manager.lookupPackage(pkgName);
				if(newPkg != null){
					if(flagName){
						// 함수 이름이 변경되는 경우 - 키가 달라지기 때문에 먼저 기존의 키를 지운다.
						newFunc = newPkg.lookup(funcName);
						newPkg.remove(funcName);
						newFunc.setFuncNameSimply(newFnh.getFunctionName());
						if(flagArg)
							newFunc.setArgList(newFnh.getArgs());
						if(flagDesc)
							newFunc.setDescription(newFnh.getDescription());
						newPkg.install(newFnh.getFunctionName(), newFunc);
					}else{
						// 이름이 변경되지 않는 경우에는 그대로 설정만 변경하면 된다.
						// 함수이름이 같기 때문에 이름이 중복되거나 0 length 이거나 등등이 체크되어 있다고 가정한다.
						newFunc = newPkg.lookup(funcName);
						if(flagArg)
							newFunc.setArgList(newFnh.getArgs());
						if(flagDesc)
							newFunc.setDescription(newFnh.getDescription());
					}
				}
			}
		}
		return newFunc;
	}
			
	/**
	 * Uses the same four change flags as renameFunction. In the branch where the package stays and
	 * the name changes, a copy is installed under the new name and the original stays under the
	 * old key. When only the arguments or description differ, the existing function itself is
	 * edited, not a copy.
	 */
	public static UserFunction copyFunction(UserFunction oldFunc,FunctionNamesHolder newFnh){
		UserFunction newFunc = null;
		if(newFnh != null){
			String funcName = oldFunc.getKeyName();
			String argString = oldFunc.getArgList();
			String pkgName = oldFunc.getParentPackageName();
			String description = oldFunc.getDescription();
			boolean flagName = false;
			boolean flagArg = false;
			boolean flagDesc = false;
			boolean flagPkg = false;
			
			if(!funcName.equals(newFnh.getFunctionName())){
				flagName = true;
			}
			// 인자 검사를 한다.
			if(argString != null){
				if(!argString.equals(newFnh.getArgs())){
					flagArg = true;
				}
			}else{
				if(newFnh.getArgs() != null){
					flagArg = true;
				}
			}
			// Package Name 검사를 한다.
			if(pkgName != null){
				if(!pkgName.equals(newFnh.getPackageName())){
					flagPkg = true;
				}
			}else{
				if(newFnh.getPackageName() != null){
					flagPkg = true;
				}
			}
			// Description 검사를 한다.
			if(description != null){
				if(!description.equals(newFnh.getDescription())){
					flagDesc = true;
				}
			}else{
				if(newFnh.getDescription() != null){
					flagDesc = true;
				}
			}
			ProgPackageManager manager = ProgPackageManager.getInstance();
			if(flagPkg){
				// Package 가 변경된 경우에는 복사본을 만들어 새로운 Package에 설치한다.
				newFunc = new UserFunction(oldFunc);
				if(flagArg)
					newFunc.setArgList(newFnh.getArgs());
				if(flagName)
					newFunc.setFuncNameSimply(newFnh.getFunctionName());
				if(flagDesc)
					newFunc.setDescription(newFnh.getDescription());
				ProgPackage newPkg = manager.lookupOrCreateIfAbsent(newFnh.getPackageName());
				newFunc.setParentPackage(newPkg);
				newPkg.install(newFunc.getKeyName(),newFunc);
				
				
			}else{
				// Package 변경되지 않음 : 기존의 패키지 안에서 처리한다.
				ProgPackage newPkg = manager.lookupPackage(pkgName);
				if(newPkg != null){
					if(flagName){
						// 함수 이름이 변경되는 경우 - 새 이름으로 복사본을 만들어 설치한다.
						newFunc = new UserFunction(oldFunc);
						newFunc.setFuncNameSimply(newFnh.getFunctionName());
						if(flagArg)
							newFunc.setArgList(newFnh.getArgs());
						if(flagDesc)
							newFunc.setDescription(newFnh.getDescription());
						newPkg.install(newFnh.getFunctionName(), newFunc);
					}else{
						// 이름이 변경되지 않는 경우에는 그대로 설정만 변경하면 된다.
						// 함수이름이 같기 때문에 이름이 중복되거나 0 length 이거나 등등이 체크되어 있다고 가정한다.
						newFunc = newPkg.lookup(funcName);
						if(flagArg)
							newFunc.setArgList(newFnh.getArgs());
						if(flagDesc)
							newFunc.setDescription(newFnh.getDescription());
					}
				}
			}
		}
		return newFunc;
	}
			
	
	
	
	
	/**
	 * Hands out the live map, so changes a caller makes go straight into the manager without
	 * marking the index modified.
	 */
	public final HashMap<String, ProgPackage> getTable() {
		return _packageTableIndex;
	}


	/**
	 * Copies the current keys, in the map's own iteration order, into a list sized at least
	 * MIN_TABLE_SIZE. Callers index this snapshot instead of iterating the map while they look
	 * packages up.
	 */
	public ArrayList<String> keyList(){
		if(_packageTableIndex == null){
			_packageTableIndex = new HashMap<String,ProgPackage>(MIN_TABLE_SIZE);
		}
		Iterator<String> it = _packageTableIndex.keySet().iterator();
		int sz = _packageTableIndex.size();
		if(sz < MIN_TABLE_SIZE) sz = MIN_TABLE_SIZE;
		ArrayList<String> retval = new ArrayList<String>(sz);
		if(it != null){
			while (it.hasNext()) {
				retval.add(it.next());
			}
		}
		return retval;
	}
	
	/**
	 * 모든 패키지를 Default File에 저장하고, 변경된 경우 인덱스 파일을 업데이트 한다.
	 */
	public void savePackagesAndIndex(Context context){
		// 패키지 파일 리스트를 확보한다. 
		ArrayList<String> list = keyList();
		// Equal to the key list length, since both come from the same map with nothing changed in
		// between.
		int size = this.size();
		String key;
		String filename;
		ProgPackage pkg;
		boolean errorFlag = false;
		for(int idx=0; idx < size; idx++){
			key = list.get(idx);
			pkg = lookupPackage(key);
			filename = pkg.writeToDefaultFileIfNeccesary();
			if(filename == null){
				errorFlag = true;
			}
		}
		if(errorFlag){
			Toast.makeText(context, R.string.viewer_error_external, Toast.LENGTH_SHORT).show();
		}else{
			if(isModified() ) {
				// saveIndexFile sets the saved state only on success; on failure the index stays
				// marked modified so a later save retries it.
				saveIndexFile(context);
			}
		}
	}
	
	/**
	 * Expected layout: a root element holding prog_cat elements, each with package_name and
	 * package_desc text children, as written by writeIndexXml. If no external file can be resolved
	 * or the file does not exist, nothing happens. A parse error is logged, and categories
	 * installed before it stay in the table.
	 */
	public void readIndexXml() throws IOException {
		File externalFile = Utils.getExternalStorageFileForMcCal(ProgPackageManager.DIR_NAME,ProgPackageManager.INDEX_FILE);
		if(externalFile != null){
			if(_packageTableIndex == null) _packageTableIndex = new HashMap<String,ProgPackage>(MIN_TABLE_SIZE + 4);
			ProgPackage item = null;
			if(externalFile.exists()){
				FileInputStream fileis = new FileInputStream(externalFile);
		        BufferedReader reader = new BufferedReader(new InputStreamReader(fileis, "UTF-8"));
		        XmlPullParser parser = Xml.newPullParser();


		        try {
		        	int event;
		        	// Holds the name of the most recent start or end tag, so text is assigned
		        	// according to the element just opened.
		        	String tag = null;
		            parser.setInput(reader);
		            event = parser.getEventType();
		            while (event != XmlPullParser.END_DOCUMENT) {
		                switch (event) {
		                    case XmlPullParser.START_DOCUMENT :
		                        break;
		                    case XmlPullParser.START_TAG :
		                        tag = parser.getName();            
		                        if (tag.equals(ProgPackageManager.XML_PROG_CATEGORY)) {
		                        	item = new ProgPackage();
		                        } // end if
		                        break;
		                    case XmlPullParser.TEXT :
		                    	// Text outside a prog_cat element, or text that is only whitespace
		                    	// such as indentation, is ignored.
		                    	if(item != null){
			                        if(parser.getText().trim().length() != 0) {
			                        	String text = parser.getText();
			                            if (tag.equals(ProgPackageManager.XML_PROG_CATEGORY_NAME)) {
			                            	item.setName(text);
				                        } else if (tag.equals(ProgPackageManager.XML_PROG_DESC)) {
				                            item.setDescription(text);
				                        }
				                    }
		                    	}
		                        break;
		                    case XmlPullParser.END_TAG :
		                        tag = parser.getName();            
		                        if (tag.equals(ProgPackageManager.XML_PROG_CATEGORY)) {
		                            // Installing here, at the category's closing tag, means a
		                            // package is registered only once both its name and
		                            // description have been read.
		                            install(item);
		                            item = null;
		                        } // end if
		                }
		                event = parser.next();
		            }
		            reader.close();
		        } 
		        catch (XmlPullParserException e) {
		            Log.e("readXml", "read exception");
		        }
		    }
		}
	}

	
	/**
	 * On success the state becomes INDEX_READ, so isModified turns false. When storage cannot be
	 * resolved a Toast is shown, and on an IOException nothing is shown, so in both cases the
	 * index stays marked modified.
	 */
	public void saveIndexFile(Context context){
		String fullPath = Utils.getExternalStorageFileNameForMcCal(DIR_NAME, INDEX_FILE);
		if(fullPath == null){ // External Storage Conditions few problems lead to Toast.
			Toast.makeText(context, R.string.viewer_error_external, Toast.LENGTH_SHORT).show();
		}else{
			try{
				if(writeIndexXml(fullPath) != null){
					_indexFileState = INDEX_STATE_INDEX_READ;
				}
			}catch (IOException e){
				;
			}
		}
	}
	
    /**
     * Overwrites the file, creating parent directories as needed, with a root element holding one
     * prog_cat per package in keyList order. Returns the absolute path, or null if any exception
     * occurred while writing.
     */
    protected String writeIndexXml(String fullPathName) throws IOException,FileNotFoundException {
    	File file = null;
    	XmlSerializer serializer;
        BufferedOutputStream bos;    	

    	boolean failedFlag = false;
    	file = new File(fullPathName);
    	if(file != null){
		    try{
		    	file.getParentFile().mkdirs();
		        bos = new BufferedOutputStream(new FileOutputStream(file,false));
		        serializer = Xml.newSerializer();
		        serializer.setOutput(bos, "UTF-8");
		        serializer.startDocument(null,true);
		        // Indent output makes the file carry whitespace text nodes, which readIndexXml
		        // skips by trimming.
		        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		        serializer.startTag(null,"root");

		        ArrayList<String> keys = keyList();
		        ProgPackage item;
		        int len = keys.size();
		        for(int idx=0; idx< len ;idx++){
		        	item = lookupPackage(keys.get(idx));
		        	serializer.startTag(null,XML_PROG_CATEGORY);
		        		serializer.startTag(null, ProgPackageManager.XML_PROG_CATEGORY_NAME);
		        			serializer.text(item.getName());
		        		serializer.endTag(null, ProgPackageManager.XML_PROG_CATEGORY_NAME);
		        		
		        		serializer.startTag(null, ProgPackageManager.XML_PROG_DESC);
			        		serializer.text(item.getDescription());
		        		serializer.endTag(null, ProgPackageManager.XML_PROG_DESC);
		        		
		            serializer.endTag(null,XML_PROG_CATEGORY);
		        }
		        serializer.endTag(null,"root");
		        
		        serializer.endDocument();
		        serializer.flush();
		        bos.close();
		    }catch (Exception e) {
		    	failedFlag = true;
		    }
    	}
	    if(failedFlag || file == null ){
	        return null;
	    }else{
	    	return file.getAbsolutePath();
	    }
	}
}
