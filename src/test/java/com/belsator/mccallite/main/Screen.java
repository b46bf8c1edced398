package com.belsator.mccallite.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.belsator.mccal.ep.Define;
import com.belsator.mccal.fv.ProgPackageManager;

import org.robolectric.Robolectric;

/** Test helper: starts the calculator, presses its keys and waits for the evaluation thread. */
public class Screen {
	/** Drops the settings and packages a test changed, so the next test's app starts afresh. */
	public static void reset() {
		// The Define instance is static and survives between tests in one JVM. Clearing it makes
		// the next getInstance start from defaults.
		Define.clearDefaultInstance();
		ProgPackageManager.surrenderMemory();
	}

	public static McCalActivity start() {
		return Robolectric.buildActivity(McCalActivity.class).setup().get();
	}

	public static void press(McCalActivity activity, int... ids) {
		for (int id : ids) {
			// Idling after every click runs the posted work before the next key is pressed.
			activity.findViewById(id).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static String text(McCalActivity activity) {
		return ((EditText) activity.findViewById(R.id.editMain)).getText().toString();
	}

	/** Idles the main looper until the editor text contains the expected part, for 5 s at most. */
	public static String waitFor(McCalActivity activity, String part) throws InterruptedException {
		// Evaluation runs on its own thread: sleeping lets it post output, and idling runs the
		// posts. 250 × 20 ms is 5 s.
		for (int i = 0; i < 250 && !text(activity).contains(part); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text(activity);
	}
}
