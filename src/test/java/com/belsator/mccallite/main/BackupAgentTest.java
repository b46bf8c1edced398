/*
 * Checks, under Robolectric, that the manifest names McFilesBackupAgent as the backup agent and
 * that the agent registers one helper for the app's files and one for its shared preferences. The
 * calculator is set up and paused before the test checks that the preferences file actually holds
 * entries.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupHelper;
import android.content.Context;

import com.belsator.mccal.ep.Define;
import com.belsator.mccal.main.McFilesBackupAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {
	@Test
	public void agentBacksUpTheFilesAndPreferencesTheAppUses() {
		ActivityController<McCalActivity> controller = Robolectric.buildActivity(McCalActivity.class).setup();
		controller.pause();
		MA app = (MA) controller.get().getApplication();
		assertTrue(app.getSharedPreferences(Define.SHARED_PREFS, Context.MODE_PRIVATE).getAll().size() > 0);

		assertEquals(McFilesBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
		McFilesBackupAgent agent = Robolectric.setupBackupAgent(McFilesBackupAgent.class);
		// The helpers are read from private framework fields by name and looked up by the prefixes
		// the agent registered them under. Renaming a field or a prefix breaks the test.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		String[] files = ReflectionHelpers.getField(helpers.get("McCalBackupFiles"), "mFiles");
		// assertArrayEquals compares element by element, so the agent must list the two stores
		// before the editor's data file, in this order.
		assertArrayEquals(new String[] {Define.FILE_NAME_CONSTANT_STORE, Define.FILE_NAME_MACRO_STORE,
				app._editorInfo.serializedDataFileName}, files);
		String[] prefs = ReflectionHelpers.getField(helpers.get("McCalBackupPrefs"), "mPrefGroups");
		assertTrue(Arrays.asList(prefs).contains(Define.SHARED_PREFS));
	}
}
