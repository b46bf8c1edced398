/*
 * Keeps a fixed-size ring buffer of recent evaluated expressions and their answers. The buffer has
 * 5 slots when built by the public constructor. saveResult writes at the cursor, moves the cursor
 * forward with wrap-around and caps the entry count at the capacity. lastNumberAt and
 * lastExpStringAt read backwards from the cursor using negative offsets. The same data can be
 * saved through Java serialization, read from a Parcel, or exported to and imported from XML files
 * on external storage. An import replaces the current arrays via replaceContent.
 */
package com.belsator.mccal.cp;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccallite.main.MA;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HistoryManager implements Serializable{
	
	public static final String TAG="HisMan";
	/**
	 * The Parcel constructor reads this value first; a different version gives an empty 5-slot
	 * history instead of reading further.
	 */
	public static final int PARCELABLE_VERSION=1;
  
  public static final Parcelable.Creator<HistoryManager> CREATOR
  = new Parcelable.Creator<HistoryManager>() {
    public HistoryManager createFromParcel(Parcel in) {
      return new HistoryManager(in);
    }
    
    public HistoryManager[] newArray(int size) {
      return new HistoryManager[size];
    }
  };
  
  /**
   * The stream holds capacity, cursor and count, then mNum_Buffer expression strings, then
   * mNum_Buffer answers; readObject reads them back in this order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    
    out.writeInt(mNum_Buffer);
    out.writeInt(_cursor);
    out.writeInt(_numHistory);
    
    for (int i = 0; i < mNum_Buffer; i++) {
      out.writeObject(_expressionStrings[i]);
    }

    for (int i = 0; i < mNum_Buffer; i++) {
      MathValue filtered = filterArray(_answers[i]);
      out.writeObject(filtered);
    }
    
  }
  
  // array answers are not serialized; they are replaced by zero
  private MathValue filterArray(MathValue arg) {
    // Non-array values are written as the same reference; only array values are swapped for a new
    // MathValue holding 0.
    MathValue answer = arg;
    if (arg.isArrayType()) {
      answer = new MathValue();
      answer.setRealAndLong(0L);
    }
    return answer;
  }
  
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    this.mNum_Buffer = in.readInt();
    this._cursor = in.readInt();
    this._numHistory = in.readInt();
    
    // Only the capacities 50 or 5 are accepted; any other value fails the whole deserialization
    // before arrays are sized from it.
    if ((this.mNum_Buffer == NUM_BUFFER_FULL)
        || (this.mNum_Buffer == NUM_BUFFER_LITE)) {
    } else {
      throw new IOException();
    }
    
    // The arrays are transient and so null after defaultReadObject; allocBuffer sizes them, and
    // the loops below overwrite the fresh answers.
    if (this._expressionStrings == null) {
      this.allocBuffer(this.mNum_Buffer);
    }
    
    for (int i = 0; i < mNum_Buffer; i++) {
      this._expressionStrings[i] = (String) in.readObject();
    }
    
    for (int i = 0; i < mNum_Buffer; i++) {
      this._answers[i] = (MathValue) in.readObject();
    }
    
  }
	
	/**
	 * Temporary holder for one expression and answer while XML is read, handed to
	 * saveResult(HisPair).
	 */
	protected class HisPair {
		String exp;
		MathValue num;
		
		public HisPair(){
			
		}
		
		public void setNumber(MathValue val){
			num = val;
		}
		
		public void setExp(String expString){
			exp = expString;
		}
		
		public MathValue getNumber(){
			return num;
		}
		
		public String getExp(){
			return exp;
		}
		
		public void clear(){
			exp = null;
			num = null;
		}
	}
	
	
	
	
	/**
	 * _cursor is the next slot to write; _numHistory counts filled slots and never exceeds
	 * mNum_Buffer.
	 */
	protected transient MathValue[] _answers = null;
	protected transient String[] _expressionStrings = null;
	protected transient int _cursor;
	protected transient int _numHistory;
	public transient int mNum_Buffer;
	
	private static final int NUM_BUFFER_LITE = 5;
	private static final int NUM_BUFFER_FULL = 50;
	
	private static final long serialVersionUID = 1L;

	public HistoryManager(){
		_cursor = 0;
		_numHistory = 0;
		setBufferSizeOnMcCalType();
	}
	
	/**
	 * The Parcel layout is: version, capacity, cursor, count, then mNum_Buffer answers read via
	 * MathValue.CREATOR, then mNum_Buffer strings.
	 */
	private HistoryManager(Parcel in){
		int version = in.readInt();
		if(version != PARCELABLE_VERSION){
			_cursor = 0;
			_numHistory = 0;
			allocBuffer(NUM_BUFFER_LITE);
		}else{
			mNum_Buffer = in.readInt();
			_cursor = in.readInt();
			_numHistory = in.readInt();
			
			_answers = new MathValue[mNum_Buffer];
			for(int i = 0; i<mNum_Buffer; i++){
				_answers[i] = MathValue.CREATOR.createFromParcel(in);
			}
			
			_expressionStrings = new String[mNum_Buffer];
			for(int i = 0; i< mNum_Buffer; i++){
				_expressionStrings[i] = in.readString();
			}
			
		}
	}
	
	private void setBufferSizeOnMcCalType(){
    allocBuffer(NUM_BUFFER_LITE);
	}

  /**
   * The arrays are shared with _x rather than copied, so later saves through either object show up
   * in both.
   */
  public void replaceContent(HistoryManager _x) {

    _answers = _x._answers;
    _cursor = _x._cursor;
    _expressionStrings = _x._expressionStrings;
    _numHistory = _x._numHistory;
    mNum_Buffer = _x.mNum_Buffer;

  }

	/**
	 * Every answer slot gets its own MathValue so that saveResult can set or clear it in place.
	 * Expression slots start as null, which marks them as never written.
	 */
	private void allocBuffer(int num){
		_answers = new MathValue[num];
		_expressionStrings = new String[num];
		mNum_Buffer = num;
		for(int i = 0; i<_answers.length; i++){
			_answers[i] = new MathValue();
		}
	}
	
	 /**
   * Returns the n th answer from the last one,  <BR>
   * where n is specified as a negative number.
   * If n is out of range or no expression is stored at that position,
   * null is returned.
   * @param n
   *        the negative integer in which its absolute value  <BR>
   *        indicates the position backwards from the very last <BR>
   *        answer in this history.
   * @return 
   *                 a reference to the MathValue that is specified by <BR>
   *                 the position within this History specified by n, or null.
   */
	public MathValue lastNumberAt(int n){
		MathValue ret = null;
		// n runs from -1 to -capacity, and -1 is the newest entry. For example, with capacity 5
		// and cursor 1, n=-1 gives index 0, and n=-2 gives -1+5=4.
		if(n < 0 && n >= -_answers.length){
			n = _cursor + n;
			if(n < 0){
				n += mNum_Buffer;	
			}
			
			// A slot that was never written has a null expression, so null is returned even though
			// the slot holds a MathValue.
			if(_expressionStrings[n] != null){
				ret = _answers[n];
			}
		}
		return ret;
	}
	
	/**
	 * Uses the same index arithmetic as lastNumberAt, but returns the string directly, which is
	 * null for an unwritten slot.
	 */
	public String lastExpStringAt(int n){
		String ret = null;
		if(n < 0 && n>= -mNum_Buffer){
			n = _cursor + n;
			if(n< 0){
				n+= mNum_Buffer;
			}
			ret = _expressionStrings[n];
		}
		
		return ret;
	}
	
	 /**
   * Appends an evaluated expression and its answer to this History object.
   * @param exp
   *            SAJExpression that was evaluated.
   * @param answer
   *            MathValue type data to be associated to exp.
   */
	public void saveResult(SAJExpression exp, MathValue answer){
		// A zero capacity would make the modulo below divide by zero, so the 5-slot buffer is
		// allocated first.
		if(mNum_Buffer == 0){
			setBufferSizeOnMcCalType();
		}
		
		_expressionStrings[_cursor] =  exp.sourceString();
		if(answer != null){
			// The answer's value is copied into the slot's existing MathValue, so the caller keeps
			// its own object.
			_answers[_cursor].setNumber(answer);
		}else{
			_answers[_cursor].clear();
		}
		
		// For example, with capacity 5 and cursor 4, the cursor wraps to 0, and the next save
		// overwrites the oldest entry; the count stays at 5.
		_cursor = (_cursor + 1) % mNum_Buffer;
		_numHistory = _numHistory + 1;
		
		if(_numHistory > mNum_Buffer){
			_numHistory = mNum_Buffer;
		}
	}
	
	/**
	 * Same ring-buffer write as saveResult(SAJExpression, MathValue), but it takes both parts from
	 * a HisPair; readXmlFrom uses this overload.
	 */
	public void saveResult(HistoryManager.HisPair hisItem){
		if(mNum_Buffer == 0){
			setBufferSizeOnMcCalType();
		}
		
		_expressionStrings[_cursor] =  hisItem.getExp();
		MathValue answer = hisItem.getNumber();
		if(answer != null){
			_answers[_cursor].setNumber(answer);
		}else{
			_answers[_cursor].clear();
		}
		
		_cursor = (_cursor + 1) % mNum_Buffer;
		_numHistory = _numHistory + 1;
		
		if(_numHistory > mNum_Buffer){
			_numHistory = mNum_Buffer;
		}

	}
	
	public int numHistory(){
		return _numHistory;
	}

	public void log(){
		
	}


  /**
   * Writes history.xml in "databackup", while saveToDefaultXMLFile writes to "user_data". Both
   * return the absolute path, or null on failure.
   */
  public String export(Context context) {
    File file = com.belsator.mccal.csv.Utils.getExteralStorageFile(context, "databackup", "history.xml");
    return exportToXMLFile(context, file);
  }
	
	public String saveToDefaultXMLFile(Context context) {
	  File file = com.belsator.mccal.csv.Utils.getExteralStorageFile(context, "user_data", "history.xml");
	  return exportToXMLFile(context, file);
	}

  public static boolean doesDefaultXMLFileExist(Context context) {
    File file = com.belsator.mccal.csv.Utils.getExteralStorageFile(context, "user_data", "history.xml");
    if (file != null) {
      return file.exists();
    } else {
      return false;
    }
    
  }
	
	private String exportToXMLFile(Context context, File file) {
		String savedPath = null;
		boolean failedFlag = false;
	    
	    try{
	        //make directory if there is no one.
	    	file.getParentFile().mkdirs();
	    	
	        // Opened with append false, so any existing file is overwritten. writeXMLTo returns 0
	        // on an IOException, which marks the export as failed.
	        BufferedOutputStream bos_X = new BufferedOutputStream( new FileOutputStream( file, false));
	    	int writeResult = writeXMLTo(bos_X, "UTF-8");
	        bos_X.close();
	    	failedFlag = (writeResult == 0);
	    }catch(Exception e){
	    	failedFlag = true;
	    }
	    if(!failedFlag){
	    	if(file != null){
	    		savedPath = file.getAbsolutePath();
	    	}
	    }
	    return savedPath;
		
	}


	
	  /**
	   * With no backup file present, returns true and leaves the history untouched; otherwise it
	   * returns loadFromXMLFile's result.
	   */
	  public boolean importHistoryFromBackup(MA ca) {
	    boolean sucessFlag;
	    File xmlFile = com.belsator.mccal.csv.Utils.getExteralStorageFile(ca, "databackup", "history.xml");
	    if (xmlFile != null && xmlFile.exists()) {
	      sucessFlag = loadFromXMLFile(ca, xmlFile);
	    } else {
	      sucessFlag = true;
	    }
	    return sucessFlag;
	  }
  
	public boolean importFromDefaultXML(MA ca) {
    boolean sucessFlag;
    File xmlFile = com.belsator.mccal.csv.Utils.getExteralStorageFile(ca, "user_data", "history.xml");
    if (xmlFile != null && xmlFile.exists()) {
      sucessFlag = loadFromXMLFile(ca, xmlFile);
    } else {
      sucessFlag = true;
    }
    return sucessFlag;
	}
	
  // returns true when reading the file failed
  protected boolean loadFromXMLFile(MA ca, File file) {
    BufferedReader reader;
    try {
      FileInputStream fileis = new FileInputStream(file);
      reader = new BufferedReader(new InputStreamReader(fileis, "UTF-8"));
    } catch (Exception e) {
      return true;
    }

    boolean sucessFlag = false;

    // readXmlFrom catches parse errors itself, so a partly read history still replaces this one;
    // only exceptions that reach here leave the content unchanged.
    try {
      HistoryManager history = readXmlFrom(reader);
      replaceContent(history);
    } catch (Exception e) {
      Log.e(TAG, "read failed");
      sucessFlag = true;
    }

    return sucessFlag;
  }
	
	/**
	 * Items are saved into a new 5-slot HistoryManager, so when the file holds more items only the
	 * last five survive, in file order.
	 */
	private HistoryManager readXmlFrom(BufferedReader reader) throws IOException, FileNotFoundException{
		XmlPullParser parser = Xml.newPullParser();
		
		HisPair item = null;
		HistoryManager history = new HistoryManager();
		
		try {
			parser.setInput(reader);
			int event = parser.getEventType();

			// Holds the most recent start or end tag name, so text is taken as the expression only
			// when the last tag seen was hname.
			String tag = null;
			
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if (tag.equals("hisitem")) {
						// One HisPair is reused for every item; saveResult copies its number into
						// the slot's own MathValue and then clear() empties it, so the reuse does not
						// share state between slots.
						if(item == null) item = new HisPair();
					} else if (tag.equals("Num")) {
						MathValue num = new MathValue();
						num.readFromXML(parser);
						item.setNumber(num);
					}
					break;
				case XmlPullParser.TEXT:
					if (item != null) {
						String str = parser.getText().trim();
						// Whitespace-only text between tags is trimmed to nothing and ignored.
						if (str.length() != 0) {
							if (tag.equals("hname")) {
								item.setExp(str);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// The pair is saved only when its hisitem element closes, after both hname and
					// Num have been seen.
					if (tag.equals("hisitem")) {
						history.saveResult(item);
						item.clear();
					}
					break;
				}
				event = parser.next();
			}
			
			reader.close();
		} catch (XmlPullParserException e) {
			// parse exception
			Log.e("readXml","read exception");
		}
		return history;
	}
	
	/**
	 * Returns 1 on success and 0 if the serializer throws an IOException.
	 */
	private int writeXMLTo( OutputStream stream, String encoding){
		XmlSerializer serializer = Xml.newSerializer();
		boolean failedFlag = false;
		try 
		{
			serializer.setOutput( stream, encoding );
			serializer.startDocument(null,true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
			
			// Document start
			serializer.startTag(null,"root");
			{
				serializer.startTag(null,"McCalData");
				{
					// History list
					serializer.startTag(null,"hislist");
					{
						String string;
						MathValue val;
						// i runs from -_numHistory up to -1, which writes the oldest entry first.
						// For example, with 3 entries it writes -3, -2, -1, so reloading through
						// saveResult restores the same order.
						for(int i = -this._numHistory; i < 0; i++){
							string = this.lastExpStringAt(i);
							val = this.lastNumberAt(i);
							serializer.startTag(null, "hisitem");
							{
								serializer.startTag(null,"hname");
								{
									// A null expression is written as empty text and a null answer
									// as 0, so every item carries both parts.
									if(string == null){
										string = "";
									}
									serializer.text(string);
								}
								serializer.endTag(null, "hname");

								if(val == null){
									val = new MathValue();
									val.setRealAndLong(0L); 
								}
								val.writeToXMLserializer(serializer);
							}
							serializer.endTag(null, "hisitem");
						} 
					}
					serializer.endTag(null,"hislist");
				}
				serializer.endTag(null, "McCalData");
			}
			serializer.endTag(null,"root");
			
			serializer.endDocument();
			
			serializer.flush();
		} catch (IOException e) {
			failedFlag = true;
		}

		return failedFlag? 0 : 1;
	}
}
