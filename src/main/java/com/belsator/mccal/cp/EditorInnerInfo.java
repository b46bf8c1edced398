/*
 * Holds the editor's state: two flags, the text, a push counter, a selection start and end, and a
 * data file name. The same fields can be saved in three ways: as SharedPreferences entries under
 * short keys, as a Parcel with a leading version number, and through Java serialization. All
 * fields are transient, so the private writeObject and readObject write and read them by hand, in
 * one fixed order.
 */
package com.belsator.mccal.cp;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EditorInnerInfo implements  Parcelable, Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * These fields are transient, so defaultWriteObject skips them and writeObject/readObject
	 * below must write and read them in the same order.
	 */
	public transient boolean recFlag;
	public transient boolean newFlag;
	public transient String str;
	public transient int consecutivePush;
	public transient int startp;
	public transient int endp;
	public transient String serializedDataFileName;
	public static final String TAG = "EditorInnerInfo";
	public static final String dataFileName = "ea";
	
	/**
	 * save this editorData to the given shared preferences.
	 * @param _sharedPref
	 * @see #loadFromPref(SharedPreferences)
	 * 
	 */
	public void writeToPref(SharedPreferences _sharedPref){
		SharedPreferences.Editor mprefEd = _sharedPref.edit();
		mprefEd.putBoolean(editRecord, this.recFlag);
		mprefEd.putBoolean(editNew, this.newFlag);
		mprefEd.putString(editString, this.str);
		mprefEd.putInt(editPush, this.consecutivePush);
		mprefEd.putInt(editStartp, this.startp);
		mprefEd.putInt(editEndp, this.endp);
		
		// A null file name is stored as an empty string. loadFromPref also defaults to an empty
		// string, so after a save and load a null name comes back as "" rather than null.
		if (this.serializedDataFileName == null) {
			mprefEd.putString(dataFileName, "");
		} else {
			mprefEd.putString(dataFileName, this.serializedDataFileName);
		}
		

		mprefEd.commit();
	}

	// preferences settings
	public static final String editRecord = "rf";
	public static final String editNew = "nf";
	public static final String editString = "ec";
	public static final String editPush = "cp";
	public static final String editStartp="es";
	public static final String editEndp="ee";
	
	/**
	 * Keys that are missing fall back to defaults: recFlag false, newFlag true, text "", and 0 for
	 * the counter and both positions.
	 */
	public void loadFromPref(SharedPreferences _sharedPref){
		recFlag = _sharedPref.getBoolean(editRecord,false);
		newFlag = _sharedPref.getBoolean(editNew,true);
		str = _sharedPref.getString(editString, "");
		consecutivePush = _sharedPref.getInt(editPush, 0);
		startp =_sharedPref.getInt(editStartp, 0);
		endp = _sharedPref.getInt(editEndp, 0);
		
		serializedDataFileName = _sharedPref.getString(dataFileName, "");
	}
	
	public static final Parcelable.Creator<EditorInnerInfo> CREATOR
	= new Parcelable.Creator<EditorInnerInfo>() {
		public EditorInnerInfo createFromParcel(Parcel in) {
			return new EditorInnerInfo(in);
		}
		
		public EditorInnerInfo[] newArray(int size) {
			return new EditorInnerInfo[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// The Parcel layout is: the version int, one byte each for recFlag and newFlag (1 for
		// true, 0 for false), the text, three ints, then the file name. The Parcel constructor
		// reads in exactly this order.
		out.writeInt(PARCELABLE_VERSION);
		
		if(this.recFlag){
			out.writeByte((byte)0x01);
		}else{
			out.writeByte((byte)0x00);
		}
		
		if(this.newFlag){
			out.writeByte((byte)0x01);
		}else{
			out.writeByte((byte)0x00);
		}
		
		out.writeString(this.str);
		out.writeInt(this.consecutivePush);
		out.writeInt(this.startp);
		out.writeInt(this.endp);
		
		out.writeString(this.serializedDataFileName);
	}
	
	private static final int PARCELABLE_VERSION = 0;
	
	/**
	 * default constructor
	 */
	public EditorInnerInfo(){
		recFlag = false;
	};
	
	/**
	 * Parcel constructor for Intent
	 * @param in
	 */
	public EditorInnerInfo(Parcel in){
		int version = in.readInt();
		// If the version does not match, nothing more is read and every field keeps its Java
		// default: false, null or 0.
		if(version == PARCELABLE_VERSION){
			byte incomingRecFlag = in.readByte();
			// Only the byte 0x01 counts as true; any other byte value restores false.
			if(incomingRecFlag == 0x01){
				this.recFlag = true;
			}else{
				this.recFlag = false;
			}
			
			byte incomingNewFlag = in.readByte();
			if(incomingNewFlag == 0x01){
				this.newFlag = true;
			}else{
				this.newFlag = false;
			}
			
			this.str = in.readString();
			this.consecutivePush = in.readInt();
			this.startp = in.readInt();
			this.endp = in.readInt();
			
			this.serializedDataFileName = in.readString();
			
			
		}
	}
	
	/**
	 * defaultWriteObject runs first even though it has no non-transient fields to write, so that
	 * readObject's defaultReadObject finds matching stream data before the hand-written values.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
		out.writeBoolean(this.recFlag);
		out.writeBoolean(this.newFlag);
		out.writeObject(this.str);
		out.writeInt(this.consecutivePush);
		out.writeInt(this.startp);
		out.writeInt(this.endp);
		
		out.writeObject(this.serializedDataFileName);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		this.recFlag = in.readBoolean();
		this.newFlag = in.readBoolean();
		this.str = (String) in.readObject();
		this.consecutivePush = in.readInt();
		this.startp = in.readInt();
		this.endp = in.readInt();
		
		this.serializedDataFileName = (String) in.readObject();
		
		// A null restored text counts as length 0; after reading, start and end are clamped into
		// 0..length, so "abc" with startp 9 becomes 3.
		int strlen = this.str == null ? 0 : this.str.length();
		
		// keep the selection within the restored text
		if(this.startp < 0 ) this.startp = 0;
		else if ( this.startp > strlen ) this.startp = strlen;
		
		if(this.endp < 0)this.endp = 0;
		else if (this.endp > strlen) this.endp = strlen;
	}
}
