package com.belsator.mccal.main;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.belsator.mccallite.main.MA;

import java.io.IOException;

/**
 * <b>McFilesBackupAgent</b>
 * @brief An helper to backup editor data files and preferences
 *
 */
public class McFilesBackupAgent extends BackupAgentHelper {
	/**
	 * <b>PREFS</b>
	 * @brief preference for backup
	 */
	final static String PREFS = "com.belsator.mccal_preferences";

	/**
	 * <b>FILES_BACKUP_KEY</b>
	 * @brief Key for backup files
	 */
	final static String FILES_BACKUP_KEY = "McCalBackupFiles";

	/**
	 * <b>PREFS_BACKUP_KEY</b>
	 * @brief Key for backup the preference
	 */
	// A key to uniquely identify the set of backup data
	final static String PREFS_BACKUP_KEY = "McCalBackupPrefs";

	// Allocate a helper and add it to the backup agent
	/*(non-Javadoc) @see {@link android.app.backup.BackupAgent#onCreate()}*/
	@Override
	public void onCreate() {
		// These file names must match the files the editor writes in the app's files directory, or
		// they are left out of backup.
		FileBackupHelper files = new FileBackupHelper(this,
				"constcontent.txt",
				"dockcontent.txt",
				"editorpref.txt");

		addHelper(FILES_BACKUP_KEY,files);

		// PREFS is the default shared preferences name for this package; "McCalPrefs" is a second
		// preferences file backed up under the same key.
		SharedPreferencesBackupHelper prefhelper = new SharedPreferencesBackupHelper(
				this, PREFS,"McCalPrefs");

		addHelper(PREFS_BACKUP_KEY,prefhelper);
	}
	/*(non-Javadoc) @see {@link android.app.backup.BackupAgent#onBackup(ParcelFileDescriptor, BackupDataOutput, ParcelFileDescriptor)}*/
	@Override
	public void onBackup(ParcelFileDescriptor oldState,
			BackupDataOutput data, ParcelFileDescriptor newState)
	throws IOException {
		// Hold the lock while the FileBackupHelper performs backup
		synchronized (MA.sDataLock) {
			// The shared lock keeps backup from reading the files while the app writes them.
			super.onBackup(oldState, data, newState);
		}
	}
	/*(non-Javadoc) @see {@link android.app.backup.BackupAgent#onRestore(BackupDataInput, int, ParcelFileDescriptor)}*/
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
	throws IOException {
		// Restore takes the same lock so the app does not read half-written files.
		synchronized (MA.sDataLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}
}; // end-of-class
