package com.belsator.mccal.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belsator.mccallite.main.R;

/**
 * Shows the setting preferences; each writes its value into Define, and the main screen applies
 * the changed colours when it resumes.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen holds only the preferences from R.xml.settings, with no views or listeners of
		// its own.
		addPreferencesFromResource(R.xml.settings);
	}
}
