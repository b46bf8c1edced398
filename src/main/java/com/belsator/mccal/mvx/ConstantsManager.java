/*
 * Keeps constants as two parallel lists of names and values. The first mFixedLength entries come
 * from the Constants and ValueOfConstants resource arrays, and the rest are user constants read
 * from user_data/const.xml in external storage. Changes set a dirty flag, and preparePause writes
 * the user entries back only when that flag is set. exportConstants writes the user entries to
 * databackup/const.xml, and importConstants appends entries read from that file. Resource and file
 * access goes through the owning fragment's activity, and the user file is read and written while
 * holding MA.sDataLock.
 */
package com.belsator.mccal.mvx;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccallite.main.MA;
import com.belsator.mccallite.main.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
*	Data manager class for constant management
*/
public class ConstantsManager {
	public static final String TAG = "ConstantManager";
	private ArrayList<String> mConstName;
	private ArrayList<String> mConstVal;
	/**
	 * Count of built-in constants, taken from the length of the names resource array.
	 */
	private int mFixedLength;
	
	ConstantViewFragment parentController;
	
	// dirty flag
	private boolean needDataSaved;
	
	public ConstantsManager(ConstantViewFragment parent) {
		parentController = parent;
		// load
		loadData();
		// The flag is cleared after loading so that a freshly loaded list is not written back on
		// pause.
		needDataSaved = false;
	}
	
	public void preparePause() {
		if(needDataSaved) {
			saveToUserConstFile();
		}
	}
	
	public void notifyDataSetChanged() {
		parentController.update();
	}
	
	public int size() {
		return mConstName.size();
	}
	
	public int sizeOfBuiltin(){
		return mFixedLength;
	}

	public String getTitleAt(int pos) {
		// Out-of-range positions return an empty string instead of throwing.
		return pos >= 0 && pos < mConstName.size() ? mConstName.get(pos): "";
	}
	
	public String getValueAt(int pos) {
		return pos >= 0 && pos < mConstVal.size() ? mConstVal.get(pos): "";
	}
	
	
	/////////////////// Add User Constants
	public void add(String title, String value) {
		// There is no limit or duplicate check here; callers decide what may be added.
		mConstName.add(title);
		mConstVal.add(value);
		needDataSaved = true;
	}
	

	
	//file export and import
	public String exportConstants() {
		String s = null;
		
		try{
			// Returns the written file's path, or null when writeXml fails, in which case writeXml
			// shows its own toast.
			s = writeBackupXml(mConstName, mConstVal);
		}catch(Exception e){
			Toast.makeText(getActivity(),
					getActivity().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT)
					.show();
		}
		return s;
	}

	public void importConstants() {
		ArrayList<ExpressionEntry> list=null;
		try{
			list = readBackupXml();
		}catch(Exception e){
			Toast.makeText(getActivity(),
					getActivity().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT)
					.show();
		}
		if(list!=null && list.size() > 0){
			int n = list.size();
			for(int i=0; i<n; ++i){
				ExpressionEntry itemDl = list.get(i);
				// Entries without a title or a value are skipped, and both strings are trimmed. An
				// entry whose value is empty after trimming is dropped, while an empty title is
				// kept. Entries are appended after the existing ones with no duplicate check, so
				// importing the same file twice adds them twice.
				if(itemDl.title != null	&&
				   itemDl.expressionString != null){
					String t = itemDl.title.trim();
					String e = itemDl.expressionString.trim();
					if(e.length() > 0){
						mConstName.add(t);
						mConstVal.add(e);
					}
				}
			}
			
			// data changed - update UI
			this.notifyDataSetChanged();
		}
		// The flag is set even when nothing was read, so the next pause rewrites the user file.
		needDataSaved = true;
	}
	
	///////// private method

	private Activity getActivity() {
		return this.parentController.getActivity();
	}
	
	private void loadData(){
		mConstName = new ArrayList<String>();
		mConstVal = new ArrayList<String>();

		String[] c_name = getActivity().getResources().getStringArray(
				R.array.Constants);
		
		mFixedLength = c_name.length;
		// add these constants
		for(int i = 0 ; i< mFixedLength ; i ++)
			mConstName.add(c_name[i]);

		String[] c_val = 
			getActivity()
			.getResources()
			.getStringArray(R.array.ValueOfConstants);
		
		// If the two resource arrays differ in length, both lists stay empty and the user file is
		// not read.
		if (mFixedLength != c_val.length){ //length mismatch
			mConstName.clear();
		} else {
			for(int i=0; i<mFixedLength; ++i)
				mConstVal.add(c_val[i]);

			// 1. add data which is saved in xml file
			loadFromUserConstFile(mFixedLength,	mConstName,	mConstVal);
		}
	}

	private int loadFromUserConstFile(
			int fixedLen,
			ArrayList<String> mConstName,
			ArrayList<String> mConstVal
			) {
		ArrayList<String> arrayName = new ArrayList<String>();
		ArrayList<String> arrayVal = new ArrayList<String>();

		synchronized (MA.sDataLock) {	
			ArrayList<ExpressionEntry> userdata;
			try {
				// A missing or unreadable file surfaces as an IOException and leaves the lists
				// holding only the built-ins.
				userdata = readUserXml();
			} catch (IOException e) {
				return 0;	//with each of 0 size
			}
			if (userdata == null)
				return 0;
			int len = userdata.size();
			for (int i=0; i<len; ++i) {
				arrayName.add(userdata.get(i).getTitle());
				arrayVal.add(userdata.get(i).getExpression());
			}
			needDataSaved = false;
		}

		// transfer into class attributes
		if (arrayName.size() > 0 && arrayName.size() == arrayVal.size()) {
			mConstName.addAll(arrayName);
			mConstVal.addAll(arrayVal);
		} else if (arrayName.size() == arrayVal.size()) {
		}

		return arrayName.size();
	}
	
	
	private void saveToUserConstFile() {
		// Nothing is written unless both lists exist and have the same length, and write errors
		// are ignored here.
		if(	mConstName == null	||
			mConstVal == null	||
			mConstName.size() != mConstVal.size() )
		{	//exception
			return;
		}

		synchronized (MA.sDataLock) {
			try {
				writeUserXml(mConstName, mConstVal);
			} catch (IOException e) {
				//do nothing so far.
			}
		}
	}
	
	
	private ArrayList<ExpressionEntry> readBackupXml() throws IOException {
		return readXml("databackup", 	"const.xml");
	}
	
	private ArrayList<ExpressionEntry> readUserXml() throws IOException {
		return readXml("user_data", 	"const.xml");
	}
	
	
	/**
	 * Reads the XML file as UTF-8 with a pull parser into ExpressionEntry objects. A constitem
	 * start tag opens a new entry and its end tag appends that entry. Text inside a const element
	 * becomes the title and text inside cv becomes the expression. tag holds the most recent start
	 * tag, and whitespace-only text between elements is skipped so it never overwrites a field.
	 * Other elements, such as root or constlist, are passed over. On a parse error, the entries
	 * collected so far are returned.
	 */
	private ArrayList<ExpressionEntry> readXml(
			String dirname,
			String filename) throws IOException {
		File newxmlfile = Utils.getExteralStorageFile(
				getActivity(), dirname, filename);

		FileInputStream fileis = new FileInputStream(newxmlfile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileis, "UTF-8"));
		XmlPullParser parser = Xml.newPullParser();

		ArrayList<ExpressionEntry> list = new ArrayList<ExpressionEntry>(20);
		ExpressionEntry item = null;
		try {
			parser.setInput(reader);
			
			int event = parser.getEventType();
			String tag = null;
			
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
					
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if (tag.equals("constitem")) {
						item = new ExpressionEntry();
					}
					break;
							
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (tag.equals("constitem")) {
						list.add(item);
						item = null;
					}
					break;	
						
				case XmlPullParser.TEXT:
					if (item == null)
						break;

					String text = parser.getText();
					if(text.trim().length() == 0){
						break;
					}

					if (tag.equals("const")) {
						item.setTitle(text);
					} else if (tag.equals("cv")) {
						item.setExpression(text);
					}
					break;
				} // switch
				event = parser.next();
			} // while

			reader.close();

		} catch (XmlPullParserException e) {
			// Exception
			Log.e("readXml", "read exception");
		}

		return list;
	}
	
	private String writeBackupXml(
			ArrayList<String> arrayName,
			ArrayList<String> arrayVal)
	throws IOException {
		return writeXml(
				"databackup",
				"const.xml",
				arrayName,
				arrayVal);
	}
	
	private String writeUserXml(
			ArrayList<String> arrayName,
			ArrayList<String> arrayVal) throws IOException {
		return writeXml("user_data", "const.xml", arrayName, arrayVal);
	}
	
	private String writeXml(
			String dirname,
			String filename,
			ArrayList<String> arrayName,
			ArrayList<String> arrayVal) throws IOException {
		
		File file = Utils.getExteralStorageFile(
				getActivity(), dirname, filename);
		
		boolean failedFlag = false;
		int numSystemConst = getActivity()
				.getResources().getStringArray(R.array.Constants).length;
		
		// Mismatched list lengths or a missing target file produce a failure toast and return null
		// before anything is written.
		if(! (arrayName.size() == arrayVal.size() && file != null)){
			Toast.makeText(getActivity(), getActivity().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT).show();
			return null;
		}
			
		if (file != null) {
			failedFlag = false;		//reset
			BufferedOutputStream bos = null;
			try {
				// Creates the parent directory if needed; the file is then truncated rather than
				// appended to.
				file.getParentFile().mkdirs();
				
				bos = new BufferedOutputStream(
						new FileOutputStream(file, false));

				XmlSerializer serializer = Xml.newSerializer();

				serializer.setOutput(bos, "UTF-8");
				serializer.startDocument(null, Boolean.valueOf(true));
				serializer.setFeature(
						"http://xmlpull.org/v1/doc/features.html#indent-output",
						true);

				// Produces root, McCalData and constlist holding one constitem per user constant,
				// each with a const child for the name and a cv child for the value, which is the
				// layout readXml expects.
				serializer.startTag(null, "root");				
				serializer.startTag(null, "McCalData");			
				serializer.startTag(null, "constlist");
				
				int len = arrayName.size();
				// do not output built-in constants, index = 0 to numSystemConst-1
				for(int i=numSystemConst; i<len; ++i){
					String n = arrayName.get(i).trim();		//title
					String v = arrayVal.get(i).trim();		//expression
					// Entries whose name or value is empty after trimming are left out of the
					// file.
					if(n==null || v==null || 
						n.length()==0 || v.length()==0){
						continue;
					}
					
					serializer.startTag(null, "constitem");
					
					serializer.startTag(null, "const");
					serializer.text(n);
					serializer.endTag(null, "const");
					
					serializer.startTag(null, "cv");
					serializer.text(v);
					serializer.endTag(null, "cv");
					
					serializer.endTag(null, "constitem");
				}	// for
								
				serializer.endTag(null, "constlist");			
				serializer.endTag(null, "McCalData");	
				serializer.endTag(null, "root");		
				serializer.endDocument();
				serializer.flush();
				bos.close();
			} catch (Exception e) {
				// Any failure while writing, including one from the serializer, leads to a toast
				// and a null result below.
				failedFlag = true;
			} finally {
				if (bos != null)
					bos.close();
			}
		}	
		
		if (failedFlag || file == null) { //failed
			Toast.makeText(getActivity(),
					getActivity().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT)
					.show();
			return null;
		}
		// ok ends here
		return file.getAbsolutePath();
		
	}
	
}
