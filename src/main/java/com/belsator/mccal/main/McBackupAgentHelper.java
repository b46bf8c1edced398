package com.belsator.mccal.main;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class McBackupAgentHelper extends BackupAgentHelper {

    // The name of the SharedPreferences file
    static final String PREFS = "com.belsator.mccal_preferences";

    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "McCalBackupPrefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // The helper backs up the shared preferences file named by PREFS.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS, "McCalPrefs");
        // The key must stay the same across releases, or earlier backups will not restore.
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
