/*
 * Checks that each help entry point loads an HTML page that is shipped in the assets and is not
 * empty. HelpActivity is built from an intent whose extra, keyed by the menu_help string, carries
 * the caller's tag. The test maps each tag to an English page and, under the Japanese locale, to a
 * page under ja/. It also follows the main menu's help and quick-help items; quick help shows its
 * page in a WebView inside an AlertDialog.
 */
package com.belsator.mccallite.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.belsator.mccal.fv.FunctionViewerActivity;
import com.belsator.mccal.main.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/**
	 * Prefix of asset URLs; stripping it gives the path that AssetManager opens.
	 */
	private static final String ASSET = "file:///android_asset/";

	/** The page the WebView loaded, after checking that the asset is shipped and not empty. */
	private static String loadedPage(Context context, WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.startsWith(ASSET));
		try (InputStream in = context.getAssets().open(url.substring(ASSET.length()))) {
			// open throws if the asset is missing, and a first read of -1 would mean the asset is
			// empty.
			assertTrue(url, in.read() >= 0);
		}
		return url.substring(ASSET.length());
	}

	private static String helpPageFor(McCalActivity main, String tag) throws Exception {
		// The extra's key is the menu_help string, not a constant; a null tag is put as a null
		// extra.
		Intent intent = new Intent(main, HelpActivity.class).putExtra(main.getString(R.string.menu_help), tag);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		return loadedPage(help, (WebView) help.findViewById(R.id.help_view));
	}

	@Test
	public void menuHelpAndQuickHelpShowShippedPages() throws Exception {
		McCalActivity main = Screen.start();
		shadowOf(main).clickMenuItem(R.id.action_main_help);
		Intent started = shadowOf(main).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
		assertEquals("help-mv.html", loadedPage(help, (WebView) help.findViewById(R.id.help_view)));

		shadowOf(main).clickMenuItem(R.id.action_main_quickhelp);
		shadowOf(Looper.getMainLooper()).idle();
		// Quick help does not start an activity; its WebView is the content view of the latest
		// AlertDialog.
		WebView quick = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("help.html", loadedPage(main, quick));
	}

	@Test
	public void eachCallersTagHasItsPageInEnglishAndJapanese() throws Exception {
		McCalActivity main = Screen.start();
		// A null tag, meaning a caller that passes none, maps to the general help page.
		String[] tags = {"FnEditor", "M", FunctionViewerActivity.TAG, null};
		String[] pages = {"help-script.html", "help-viewer.html", "help-funcview.html", "help.html"};
		String[] jaPages = {"ja/help-ja-script.html", "ja/help-ja-viewer.html", "ja/help-ja-funcview.html", "ja/help-ja.html"};
		Locale saved = Locale.getDefault();
		try {
			for (int i = 0; i < tags.length; i++) {
				assertEquals(pages[i], helpPageFor(main, tags[i]));
			}
			Locale.setDefault(Locale.JAPAN);
			// MtV is checked only under Japan; its page name puts -ja after mv, unlike
			// help-ja-script and the others.
			assertEquals("ja/help-mv-ja.html", helpPageFor(main, "MtV"));
			for (int i = 0; i < tags.length; i++) {
				assertEquals(jaPages[i], helpPageFor(main, tags[i]));
			}
		} finally {
			// Restores the locale even if an assertion fails, so later tests run in the default
			// locale.
			Locale.setDefault(saved);
		}
	}
}
