/*
 * Smoke test: starts the main screen, presses 1, plus, 2 and Eval, and checks that the editor
 * shows both the input and the result 3.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class McCalActivityTest {
	@Test
	public void startsAndEvaluatesOnePlusTwo() throws Exception {
		McCalActivity activity = Screen.start();
		Screen.press(activity, R.id.buttonOne, R.id.buttonPlus, R.id.buttonTwo, R.id.buttonEval);
		String shown = Screen.waitFor(activity, "\u25b6 3");
		assertTrue(shown, shown.contains("1+2") && shown.contains("\u25b6 3"));
	}
}
