/*
 * Holds a named set of user functions keyed by name, loaded lazily from an XML file in the app's
 * external storage and written back to it when changed. An int state records how far the package
 * has got: empty, name known but table unread, load failed, fully loaded, or modified. lookup,
 * contains, remove, keyList and size go through checkAndLoadTable, which reads the package file
 * whenever the state is below fully loaded. install, remove and rename mark the package modified,
 * and writeToDefaultFileIfNeccesary saves only then. readXmlFromFile and writeXml share one tag
 * layout, so the XML tag constants must stay the same on both sides.
 */
package com.belsator.mccal.fv;

import android.util.Log;
import android.util.Xml;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.en.UserFunction;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProgPackage {
	/**
	 * The state values are ordered, because needUpdate and isLoaded compare with >=, so any new
	 * state must keep this order.
	 */
	public static final int STATE_EMPTY = 0;
	public static final int STATE_INDEX_READ = 1;
	public static final int STATE_CANNOT_LOAD_FUNCS_FROM_PKG = 2;
	public static final int STATE_FULLY_LOADED = 3;
	public static final int STATE_MODIFIED = 4;
	//
	public static final String FuncCategoryDefKeyWord = "DefPackage";
	//
	String _pkgName;
	String _description;
	/**
	 * The table stays null until a load, a copy or an install creates it.
	 */
	HashMap<String, UserFunction> _progTable;
	//
	private static final String TAG = "ProgPackage";
	//
	int _state;
	//
	protected boolean needUpdate() {
		return _state >= STATE_MODIFIED;
	}

	public boolean isLoaded() {
		// Both fully loaded and modified count as loaded, so a modified table is never reread from
		// disk and its edits are not lost.
		return _state >= STATE_FULLY_LOADED;
	}

	public boolean isEmpty() {
		return _state == STATE_EMPTY;
	}

	public void setAsIndexRead() {
		_state = STATE_INDEX_READ;
	}

	public void setAsFullyLoaded() {
		_state = STATE_FULLY_LOADED;
	}

	public void setAsCannotLoad() {
		_state = STATE_CANNOT_LOAD_FUNCS_FROM_PKG;
	}

	public void setAsNeedUpdate() {
		_state = STATE_MODIFIED;
	}
	//
	public ProgPackage() {
		clear();
	}

	public ProgPackage(String pkgName, String pkgDesc) {
		clear();
		String name;
		// A null or empty name falls back to "Usr"; any other name is capitalized by Utils.
		if (pkgName == null || pkgName.length() == 0) {
			name = "Usr";
		} else {
			name = Utils.toCapitalizedString(pkgName);
		}
		_pkgName = name;
		_description = pkgDesc;
		// The table is left null and the state set to index read, so the first lookup loads
		// functions from the package file.
		_progTable = null;
		setAsIndexRead();
	}

	public ProgPackage(ProgPackage sourcePkg) {
		this(); // doesn't do setAsXXXX
		// fail
		if (sourcePkg == null) {
			return;
		}
		_pkgName = sourcePkg.getName();
		_description = sourcePkg.getDescription();
		// The state is copied as is, and each function is deep-copied and reparented to this
		// package. Calling keyList on the source can make the source load its own file first.
		_state = sourcePkg._state;
		_progTable = new HashMap<String, UserFunction>();
		// populate the program table with User Functions
		ArrayList<String> keylist = sourcePkg.keyList();
		for (String key : keylist) {
			UserFunction uf = sourcePkg.lookup(key);
			UserFunction nuf = new UserFunction(uf);
			nuf.setParentPackage(this);
			_progTable.put(key, nuf);
		}
	}

	private void clear() {
		_pkgName = null;
		_description = null;
		_progTable = null;
		_state = STATE_EMPTY;
	}

	public void install(String key, UserFunction func) {
		if (_progTable == null) {
			_progTable = new HashMap<String, UserFunction>(20);
		}
		//
		if (key == null || key.length() <= 0) {
			setAsNeedUpdate();
			return;
		}
		// keep at most one existing entry before adding a new key
		if (_progTable.size() >= 2 && !_progTable.containsKey(key)) {
			Iterator<String> iterator = _progTable.keySet().iterator();
			while (_progTable.size() >= 2) {
				String functionKey = iterator.next();
				_progTable.remove(functionKey);
			}
		}
		_progTable.put(key, func); // = install
		setAsNeedUpdate();
	}

	public int size() {
		if (_progTable == null) {
			checkAndLoadTable(); // table required !
		}
		// The count is 0 while the state is empty, even if a table object exists.
		return (!isEmpty()) && _progTable != null ? _progTable.size() : 0;
	}

	private void checkAndLoadTable() {
		// Without a name there is no file to read, so the package is set to empty.
		if (_pkgName == null || _pkgName.length() == 0) {
			_state = STATE_EMPTY;
		} else {
			if (!isLoaded()) {
				try {
					readXml(false /* not ReloadMode */);
				} catch (IOException e) {
					if (_progTable == null) {
						_progTable = new HashMap<String, UserFunction>(20);
					}
					_state = STATE_CANNOT_LOAD_FUNCS_FROM_PKG;
				}
			}
		}
	}

	public UserFunction lookup(String key) {
		checkAndLoadTable();
		return _progTable == null ? null : _progTable.get(key);
	}

	public boolean contains(String key) {
		checkAndLoadTable();
		return _progTable == null ? false : _progTable.containsKey(key);
	}

	public UserFunction remove(String key) { // removes the function and returns it, or null
		checkAndLoadTable();
		if (_progTable == null) {
			return null;
		} else {
			// The package is marked modified even when the key was absent.
			setAsNeedUpdate();
			return _progTable.remove(key);
		}
	}

	// returns the renamed function
	public UserFunction rename(String oldKey, String newKey) {
		// Rename works as lookup, remove, then install under the new name. It returns null if the
		// old key is missing. If the new key is empty, install stores nothing, so the function
		// ends up removed.
		UserFunction uf = lookup(oldKey);

		if (uf == null) {
			return null;
		}
		// rename function in this package
		remove(oldKey);
		uf.setFuncNameSimply(newKey);
		install(newKey, uf);

		return uf;
	}
	

	public final HashMap<String, UserFunction> getTable() {
		// Returns the live map, or null. No load is triggered here.
		return _progTable;
	}

	public ArrayList<String> keyList() {
		checkAndLoadTable();
		ArrayList<String> list = new ArrayList<String>();
		if (_progTable != null) {
			Iterator<String> it = _progTable.keySet().iterator();
			while (it.hasNext()) {
				list.add(it.next());
			}
		}
		return list;
	}

	public void surrenderMemoryForCompiledCode(){
		// Iterates the table directly, so the table must already exist. Each function releases
		// memory held for its compiled code.
		Iterator<String> it = _progTable.keySet().iterator();
		while (it.hasNext()) {
			UserFunction uf = lookup(it.next());
			uf.surrenderMemoryForCompiled();
		}
	}
	
	public String getName() {
		return _pkgName;
	}
	// FILE IO
	public File getFile() {
		if (_pkgName == null || _pkgName.length() == 0) {
			return null;
		}
		// The path comes from Utils, under the "programs" folder with the "pk" extension.
		String fullPathName = Utils.getExternalStorageFileNameForMcCal("programs", _pkgName, "pk");
		return fullPathName == null ? null : new File(fullPathName);
	}

	protected void setName(String packageName) {
		_pkgName = packageName;
	}

	protected void setDescription(String newDesc) {
		_description = newDesc;
	}

	public String getDescription() {
		// Never returns null, so writeXml always has text to serialize.
		return _description == null ? "" : _description;
	}
	// XML tags
	protected static final String XML_PROG_CATEGORY = "prog_cat"; // root
	protected static final String XML_PROG_CATEGORY_NAME = "package_name";
	protected static final String XML_PROG_DESC = "package_desc";
	//
	protected static final String XML_FUNCTION = "function"; // tag
	protected static final String XML_FUNCTION_TITLE = "func_name";
	protected static final String XML_FUNCTION_ARGS = "func_args";
	protected static final String XML_FUNCTION_BODY = "func_body";
	protected static final String XML_FUNCTION_DESC = "func_desc";

	public void readXml(boolean reloadFlag) throws IOException { // readXmlFromDefaultFile
		File file = getFile(); // actual file path
		if (file != null) {
			// clearBeforeRead is true, so a fully loaded or modified table is left untouched.
			// Nothing happens when the package has no name.
			readXmlFromFile(file, reloadFlag, true);
		}
	}

	public void readXmlFromFile(File file) throws IOException {
		// Reads without clearing, so parsed functions are added to whatever the table already
		// holds.
		readXmlFromFile(file, false, false);
	}

	public void readXmlFromFile(File file, boolean reloadFlag, boolean clearBeforeRead) throws IOException {
		if (_progTable == null) {
			_progTable = new HashMap<String, UserFunction>(20);
		} else if (reloadFlag) {
			writeToDefaultFileIfNeccesary(); // 만일 고쳐진 package이면, File 로 Save 하여 오도록 한다 ... ^^
			_progTable.clear();
		} else if (clearBeforeRead) {
			if (_state == STATE_FULLY_LOADED || _state == STATE_MODIFIED) {
				// NOT CLEAR Modified Table !!
				return; // DON'T READ XML AGAIN !
			}
			_progTable.clear();
		}

		// A missing or unreadable file throws here and reaches the caller before any state change.
		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
		/*
		 * TAG LIST <root> <prog_cat> <package_name> <package_desc> <function> <func_name> <func_desc> <func_args> <func_body>
		 */

		XmlPullParser xpp = Xml.newPullParser();
		try {
			// parser OBJ
			UserFunction item = null; // tag 공용 variable

			String tag = null;
			xpp.setInput(reader);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// tag keeps the name of the most recent start or end tag, so the text that
					// follows is routed by it.
					tag = xpp.getName();
					if (tag.equals(XML_FUNCTION)) {
						item = new UserFunction(null, null, null, null, null);
					}
					break;

				case XmlPullParser.TEXT: // 해석된 xml 값 세팅 - StartFunction과 EndFunction 내부면
					// Text is handled only while inside a function element. The package name and
					// description elements that writeXml puts before the functions are therefore
					// not read back by this loop.
					if (item != null) {
						String text = xpp.getText();
						// skip whitespace-only text
						if (text.trim().length() == 0) {
							break;
						}
						if (tag.equals(XML_PROG_CATEGORY_NAME)) {
							setName(text);
						} else if (tag.equals(XML_PROG_DESC)) {
							setDescription(text);
						} else if (tag.equals(XML_FUNCTION_TITLE)) {
							item.setFuncNameSimply(text);
						} else if (tag.equals(XML_FUNCTION_DESC)) {
							item.setDescription(text);
						} else if (tag.equals(XML_FUNCTION_ARGS)) {
							item.setArgList(text);
						} else if (tag.equals(XML_FUNCTION_BODY)) {
							item.setFuncBody(text);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					tag = xpp.getName();
					if (tag.equals(XML_FUNCTION)) {
						item.setParentPackage(this);
						// Each parsed function goes through install, so install's eviction rule
						// also applies while loading a file.
						install(item.getKeyName(), item);
						item = null;
					}
					break;
				}
				eventType = xpp.next();
			}
			reader.close();
			// Set even when the file holds no functions. This overrides the modified state that
			// install left behind.
			setAsFullyLoaded();
		} catch (XmlPullParserException e) {
			Log.e("readXml", "read exception");
			// Functions installed before the parse error stay in the table.
			setAsCannotLoad();
			if (_progTable == null) {
				_progTable = new HashMap<String, UserFunction>(20);
			}
		}
	}

	public String writeXml(File fullPathFile) {
		boolean failedFlag = false;
		BufferedOutputStream bos = null;
		if (fullPathFile != null) {
			try {
				// Creates missing parent folders. The stream then overwrites any existing file,
				// because append is false.
				fullPathFile.getParentFile().mkdirs();
				// output writer
				bos = new BufferedOutputStream(new FileOutputStream(fullPathFile, false));
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(bos, "UTF-8");
				serializer.startDocument(null, true);
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

				serializer.startTag(null, "root");
				serializer.startTag(null, XML_PROG_CATEGORY);
				serializer.startTag(null, XML_PROG_CATEGORY_NAME);
				serializer.text(getName());
				serializer.endTag(null, XML_PROG_CATEGORY_NAME);
				serializer.startTag(null, XML_PROG_DESC);
				serializer.text(getDescription());
				serializer.endTag(null, XML_PROG_DESC);
				{
					// keyList may load the package file first if the state is below loaded, so
					// unread functions are written too.
					ArrayList<String> keys = keyList();

					for (int i = 0, len = keys.size(); i < len; i++) {
						UserFunction item = lookup(keys.get(i));
						serializer.startTag(null, XML_FUNCTION);

						serializer.startTag(null, XML_FUNCTION_TITLE);
						serializer.text(item.getKeyName());
						serializer.endTag(null, XML_FUNCTION_TITLE);

						serializer.startTag(null, XML_FUNCTION_DESC);
						serializer.text(item.getDescription());
						serializer.endTag(null, XML_FUNCTION_DESC);

						serializer.startTag(null, XML_FUNCTION_ARGS);
						serializer.text(item.getArgList());
						serializer.endTag(null, XML_FUNCTION_ARGS);

						serializer.startTag(null, XML_FUNCTION_BODY);
						serializer.text(item.getFuncBody());
						serializer.endTag(null, XML_FUNCTION_BODY);

						serializer.endTag(null, XML_FUNCTION);
					}
				}
				serializer.endTag(null, XML_PROG_CATEGORY);
				serializer.endTag(null, "root");
				serializer.endDocument();
				serializer.flush();
				bos.close();

			} catch (java.io.IOException e) {
				failedFlag = true;
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e1) {
					}
				}
			}
		}
		// returns the written file's path, or null on failure
		String name;
		// A null path or an I/O error sets the cannot-load state, although the table in memory is
		// unchanged.
		if (failedFlag || fullPathFile == null) {
			name = null;
			_state = STATE_CANNOT_LOAD_FUNCS_FROM_PKG;
		} else {
			name = fullPathFile.getAbsolutePath();
			// Only the package's own file marks it saved; a backup written elsewhere does not.
			if (fullPathFile.equals(getFile())) {
				_state = STATE_FULLY_LOADED;
			}
		}
		return name;
	}

	public String writeToDefaultFileIfNeccesary() {
		// Returns the package name when nothing needs saving. Otherwise it returns the written
		// path on success, or null if saving failed or there is no file path.
		if (needUpdate()) {
			File file = getFile();
			return file == null ? null : writeXml(file);
		} else {
			return _pkgName;
		}
	}
}
