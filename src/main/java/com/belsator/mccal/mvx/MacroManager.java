/*
 * Keeps the list of title/expression macros shown by the macro list view and persists it.
 * Construction loads user_data/macro.xml from external storage when that file exists, and
 * otherwise reads the serialized dockcontent.txt from app-private storage. Each edit (add,
 * deleteItem, reviseItem, import) changes the list, sets needDataSaved and calls the owning
 * fragment's update() so the list redraws. preparePause later writes the XML file only if that
 * flag is set. Backup and import use a separate databackup/macro.xml, and all XML goes through
 * readXml and writeToXml.
 */
package com.belsator.mccal.mvx;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccallite.main.MA;
import com.belsator.mccallite.main.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/*
 * Data model 
*/
public class MacroManager {
	/**
	 * Entries in display order, so a row position from the view is an index here; each load
	 * replaces the list rather than clearing it.
	 */
	private ArrayList<ExpressionEntry> _list;

	
	@SuppressWarnings("unused")
	private static final String TAG = "Dock";
	/**
	 * Set by every change to the list, and cleared after loading and after preparePause writes, so
	 * an unchanged list is not rewritten.
	 */
	private boolean needDataSaved;
	MacroViewFragment parentController;
	
	
	public MacroManager(MacroViewFragment parent) {
		parentController = parent;
		_list = new ArrayList<ExpressionEntry>();
		loadFromFile();
		// Cleared after loading because a freshly loaded list only reproduces what is already
		// stored.
		needDataSaved = false;
	}
	
	public void preparePause() {
		// The flag is cleared whatever the write returns; after a failed write, shown as a toast,
		// nothing is written again until another edit sets it.
		if (needDataSaved) {
			writeMacrosToDefaultXML();
			needDataSaved = false;
		}
	}
	
	public void notifyDataSetChanged() {
		parentController.update();
	}
	
	public int size() {
		return _list.size();
	}
	
	public String getTitleAt(int pos) {
		// Out-of-range positions give an empty string instead of throwing, so callers may ask for
		// any index.
		return ((pos >= 0 && pos < size()) ? _list.get(pos).getTitle() : "");
	}
	
	public String getValueAt(int pos) {
		return ((pos >= 0 && pos < size()) ? _list.get(pos).getExpression() : "");
	}
	
	public void add(String title, String value) {
		ExpressionEntry item = new ExpressionEntry(title, value);
		_list.add(item);
		needDataSaved = true;
		notifyDataSetChanged();
	}
	
	public void deleteItem(int pos) {
		// No range check here: ArrayList.remove throws IndexOutOfBoundsException for a position
		// outside 0..size()-1.
		_list.remove(pos);
		needDataSaved = true;
		notifyDataSetChanged();
	}
	
	public void reviseItem(int position, String titleString, String expString) {
		if (position >= 0 && position < size()) {
			ExpressionEntry item = _list.get(position);
			
			String origTitle = item.getTitle();
			String origExp = item.getExpression();
			// Fields, save flag and redraw change only when the title or expression differs, so
			// resubmitting unchanged text leaves needDataSaved as it was.
			boolean updateFlag = !(origTitle.equals(titleString) && origExp.equals(expString));
			if (updateFlag) {
				item.setTitle(titleString);
				item.setExpression(expString);
				needDataSaved = true;
				this.notifyDataSetChanged();
			}
		}
	}
	
	private Activity getActivity() {
		return parentController.getActivity();
	}
	
	private void loadFromFile() {
		// The XML file wins when both exist; the serialized file is read only when no
		// user_data/macro.xml is found.
		if (doesDefaultXMLFileExist()) {
			readMacrosFromDefaultXML();
		}
		else {
			loadFromSerializedFile();
		}
	}
	
	private void loadFromSerializedFile() {
		synchronized (MA.sDataLock) {
			// Create list afresh
			FileInputStream fis;
			try {
				// A missing file is the normal empty case and yields an empty list.
				fis = getActivity().openFileInput("dockcontent.txt");
			} catch (FileNotFoundException e) {
				_list = new ArrayList<ExpressionEntry>();
				return;
			}
			
			// The stream holds an int count followed by that many ExpressionEntry objects. Capacity is
			// at least 20, or count + 5 for larger files, e.g. 30 items gives 35.
			try {
				// Create object
				ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
				
				// First read number of items
				final int count = ois.readInt();
				// Create array list
				_list = new ArrayList<ExpressionEntry>(count >= 20 ? (count + 5) : 20);
				// Now read items one by one
				for (int i = 0; i < count; ++i) {
					ExpressionEntry item = (ExpressionEntry) ois.readObject();
					_list.add(item);
				}
				
				ois.close();
				needDataSaved = false;
			} catch (IOException e) {
				// A read or cast failure discards any items already read and starts from an empty
				// list.
				_list = new ArrayList<ExpressionEntry>();				
			} catch (ClassNotFoundException e) {
				_list = new ArrayList<ExpressionEntry>();				
			}
		}
	}
	
	public void backupToSDCard() {
		exportMacrosToSD(false);
	}
	
	private String exportMacrosToSD(boolean tempFlag) {
		String filename = null;
		try {
			File file;
			if (tempFlag) {
				file = Utils.getExteralStorageFile(getActivity(), "databackup", "tmp_macro.xml");
			}
			else {
				file = Utils.getExteralStorageFile(getActivity(), "databackup", "macro.xml");
			}
			// writeToXml shows its own toast and returns null on failure; this catch covers
			// exceptions raised while locating the file.
			filename = writeToXml(file, _list);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT).show();    						
		}
		return filename;
	}
	
	public String writeMacrosToDefaultXML() {
		String result = null;
		if (_list == null) {
			return result;
		}
		
		try {
			// Same path that doesDefaultXMLFileExist and readMacrosFromDefaultXML use, so what is
			// written here is what the next MacroManager loads.
			File file = Utils.getExteralStorageFile(getActivity(), "user_data", "macro.xml");
			result = writeToXml(file, _list);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT).show();
		}
		return result;
	}		
	
	public void importMacrosFromSD_Backup() {
		ArrayList<ExpressionEntry> list = null;
		try {
			File xmlfile = Utils.getExteralStorageFile(getActivity(), "databackup", "macro.xml");
			list = readXml(xmlfile);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT).show();    						
		}
		if (list != null && list.size() > 0) {
			// Imported items are appended after the current ones, not merged, so importing the
			// same backup twice lists each item twice; an empty or unreadable backup changes
			// nothing.
			_list.addAll(list);
			notifyDataSetChanged();
			needDataSaved = true;
		}
	}	
	
	public void readMacrosFromDefaultXML() {
		try {
			File xmlfile = Utils.getExteralStorageFile(getActivity(), "user_data", "macro.xml");
			// On failure a toast is shown and _list keeps its previous value, which during
			// construction is the fresh empty list.
			_list = readXml(xmlfile);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.toast_import_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean doesDefaultXMLFileExist() {
		File xmlfile = Utils.getExteralStorageFile(getActivity(), "user_data", "macro.xml");
		return xmlfile != null && xmlfile.exists();
	}
	
	/**
	 * Parses the macro XML into a new list. tag holds the name of the most recent start or end
	 * tag, so text goes to the title or the expression according to the element it follows, and
	 * whitespace-only text is skipped. Example:
	 * <macroitem><macro>Area</macro><exp>w*h</exp></macroitem> creates an item at the macroitem
	 * start, sets title "Area" and expression "w*h", and adds the item at the macroitem end.
	 */
	private ArrayList<ExpressionEntry> readXml(File newxmlfile) throws IOException, FileNotFoundException {
		FileInputStream fileInput = new FileInputStream(newxmlfile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput, "UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<ExpressionEntry> list = new ArrayList<ExpressionEntry>(20);
		ExpressionEntry item = null;
		
		try {
			parser.setInput(reader);
			int event = parser.getEventType();
				
			String tag = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equals("macroitem")) {
							item = new ExpressionEntry();
						}
						break;
		
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if (tag.equals("macroitem")) {
							list.add(item);
							item = null;
						}
						break;
		
					case XmlPullParser.TEXT:
						// Text outside a macroitem is ignored because item is null there.
						if (item != null) {
							String text = parser.getText();
							if (text.trim().length() != 0) {
								if (tag.equals("macro")) {
									item.setTitle(text);
								}
								else if (tag.equals("exp")) {
									item.setExpression(text);
								}
							}
						}
						break;
				
				}
				event = parser.next();
			}
			reader.close();
		} catch (XmlPullParserException e) {
			// A malformed document is only logged, and the items completed before the error are
			// still returned.
			Log.e("readXml", "read exception");
		}
		
		return list;
	}
	
	/**
	 * Writes root/McCalData/macrolist with one macroitem per entry, holding macro (title) and exp
	 * (expression), and replaces any existing file. Returns the absolute path, or null after a
	 * toast when file is null or any step fails.
	 */
	private String writeToXml(File file, ArrayList<ExpressionEntry> _list)  throws IOException, FileNotFoundException {
		boolean failedFlag = false;
		if (file != null) {
			try {
				// Creates the databackup or user_data directory on first use, since opening the
				// output stream needs it to exist.
				file.getParentFile().mkdirs();
		        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, false));
		        XmlSerializer serializer = Xml.newSerializer();
		        
		        serializer.setOutput(bos, "UTF-8");
		        
				serializer.startDocument(null, true);
				
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				serializer.startTag(null, "root");
				
				serializer.startTag(null, "McCalData");
				
				serializer.startTag(null, "macrolist");
				
				final int len = _list.size();
				for (int i = 0; i < len; ++i) {
					ExpressionEntry item = _list.get(i);
					serializer.startTag(null, "macroitem");
					serializer.startTag(null, "macro");
					serializer.text(item.title);
					serializer.endTag(null, "macro");
					serializer.startTag(null, "exp");
					serializer.text(item.expressionString);
					serializer.endTag(null, "exp");				
					serializer.endTag(null, "macroitem");
				}
				
				serializer.endTag(null, "macrolist");
				serializer.endTag(null, "McCalData");
				
				serializer.endTag(null, "root");
				serializer.endDocument();
				serializer.flush();
				bos.close();
			}
			catch (Exception e) {
				failedFlag = true;
			}
		}
		
		String path = null;
		if (failedFlag || file == null) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT).show();    						
		}
		else {
			path = file.getAbsolutePath();
		}
        
        return path;
	}
	
}
