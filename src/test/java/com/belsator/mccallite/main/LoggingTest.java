/*
 * Drives logging end to end. It opens the logging screen from the main screen's menu, toggles
 * logging on, evaluates lines through the Screen helpers and toggles logging off. It then reads
 * the file back to check its bytes, encoding and delimiter. The application object carries the
 * writer state and the file name between the two screens, and the file's location depends on the
 * storage state set on ShadowEnvironment.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.belsator.mccal.ep.Define;
import com.belsator.mccal.main.LoggingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
	private static LoggingActivity openLogging(McCalActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_main_logging);
		// Robolectric records the startActivityForResult call but does not launch the activity, so
		// the recorded intent is replayed in a freshly built LoggingActivity.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Define.REQ_LOGGING_ACTIVITY, started.requestCode);
		return Robolectric.buildActivity(LoggingActivity.class, started.intent).setup().get();
	}

	private static void evaluate(McCalActivity main, String line, String result) throws Exception {
		((EditText) main.findViewById(R.id.editMain)).setText(line);
		Screen.press(main, R.id.buttonEval);
		// The evaluation runs on its own thread, so the method polls for the marker and the
		// expected result instead of reading the editor at once.
		Screen.waitFor(main, "\u25b6 " + result);
	}

	/** The file is attached to an ACTION_SEND offered through a chooser. */
	private static void assertSent(LoggingActivity log, File file) {
		Intent chooser = shadowOf(log).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void logsEvalsResultsAndPrintsAndSendsTheFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		McCalActivity main = Screen.start();
		MA app = (MA) main.getApplication();

		// UTF-16 and TAB, as the check boxes start.
		LoggingActivity log = openLogging(main);
		log.findViewById(R.id.buttonOnOff).performClick();
		// A single On/Off press both closes the logging screen and opens the writer on the
		// application.
		assertTrue(log.isFinishing() && app.isCSVWriterOpened());
		evaluate(main, "Print 1,\"a\"", "\"a\"");
		log = openLogging(main);
		log.findViewById(R.id.buttonOnOff).performClick();
		assertFalse(app.isCSVWriterOpened());
		File file = new File(app.getLogFileName());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "McCal/Log.csv"), file);
		assertSent(log, file);
		// Each evaluation is logged as a blank line, then the input as one quoted cell with its
		// inner quotes doubled, then a row with the printed values 1 and "a" and the result cell;
		// with TAB these are separated by tabs.
		assertEquals("\r\n\"Print 1,\"\"a\"\"\"\r\n1\t\"a\"\t\"\"\"a\"\"\"\r\n", new String(Files.readAllBytes(file.toPath()), "UTF-16"));

		log = openLogging(main);
		log.findViewById(R.id.buttonResendLog).performClick();
		assertSent(log, file);

		// Plain text with commas: the next log begins the file anew; cells holding a comma or a
		// quote are quoted.
		log.findViewById(R.id.checkBoxEncoding).performClick();
		log.findViewById(R.id.checkBoxDelimiter).performClick();
		log.findViewById(R.id.buttonOnOff).performClick();
		evaluate(main, "Print 2,3", "3");
		evaluate(main, "\"ab,c\"+\"d\"", "\"ab,cd\"");
		// d is refused, and the error message is logged as a quoted cell because it contains
		// commas.
		evaluate(main, "d=1", "Error");
		// The writer is closed before the file is read back, so all rows written so far are on
		// disk.
		app.closeCurrentWriter();
		assertEquals("\r\n\"Print 2,3\"\r\n2,3,3\r\n"
				+ "\r\n\"\"\"ab,c\"\"+\"\"d\"\"\"\r\n\"\"\"ab,cd\"\"\"\r\n"
				+ "\r\nd=1\r\n\"Error: Only variables a, b, c and k are allowed in the lite edition\"\r\n",
				new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		// Without external storage the log is written to the app's own files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With MEDIA_REMOVED the same relative path, McCal/Log.csv, is created under
		// getFilesDir().
		openLogging(main).findViewById(R.id.buttonOnOff).performClick();
		evaluate(main, "1+1", "2");
		app.closeCurrentWriter();
		assertTrue(new File(app.getFilesDir(), "McCal/Log.csv").exists());
	}
}
