/*
 * Shows one bundled HTML help page in a WebView, with a matching toolbar title. The page is chosen
 * from a tag string in the starting intent and from whether the default locale is Japan. The up
 * button ends the screen with RESULT_OK.
 */
package com.belsator.mccal.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;

import com.belsator.mccallite.main.R;

import java.util.Locale;

/**
 * Shows the help page selected by the calling screen's tag.
 **/
public class HelpActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden, since this screen only displays a page.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_help);
        WebView helpView = (WebView) findViewById(R.id.help_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar_viewer);
        // getSupportActionBar below returns this toolbar only after it has been installed here.
        setSupportActionBar(toolbar);

        Intent callingIntent = this.getIntent();
        // The starting intent must carry extras: getExtras returns null when it has none, and the
        // next line would then throw.
        Bundle helpbundle = callingIntent.getExtras();
        // The extras key is the value of the menu_help string resource, so callers must use the
        // same resource. A missing key yields a null tag, which selects the general page.
        String tag = helpbundle.getString(getString(R.string.menu_help));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Locale curLocale = Locale.getDefault();

        // Locale.equals compares both language and country. For example, ja_JP picks the ja pages,
        // while a plain ja locale or Japanese with another region falls through to the English
        // pages.
        if (curLocale.equals(Locale.JAPAN)) {

            // Putting the literal first lets a null tag fall safely to the final else branch.
            if ("MtV".equals(tag)) {
                helpView.loadUrl("file:///android_asset/ja/help-mv-ja.html");
                actionBar.setTitle(R.string.title_activity_mcv_help);
            } else if ("FnEditor".equals(tag)) {
                helpView.loadUrl("file:///android_asset/ja/help-ja-script.html");
                actionBar.setTitle(R.string.app_help_ed);
            } else if ("M".equals(tag)) {
                helpView.loadUrl("file:///android_asset/ja/help-ja-viewer.html");

                actionBar.setTitle(R.string.app_help_view);
            } else if ("fnvw".equals(tag)) {
                helpView.loadUrl("file:///android_asset/ja/help-ja-funcview.html");
                actionBar.setTitle(R.string.app_help_fnview);
            } else {
                // Any unknown or missing tag ends up on the general help page.
                helpView.loadUrl("file:///android_asset/ja/help-ja.html");
                actionBar.setTitle(R.string.app_help_name);
            }

        } else {
            if ("MtV".equals(tag)) {
                helpView.loadUrl("file:///android_asset/help-mv.html");
                actionBar.setTitle(R.string.title_activity_mcv_help);
            } else if ("FnEditor".equals(tag)) {
                helpView.loadUrl("file:///android_asset/help-script.html");
                actionBar.setTitle(R.string.app_help_ed);
            } else if ("M".equals(tag)) {
                helpView.loadUrl("file:///android_asset/help-viewer.html");

                actionBar.setTitle(R.string.app_help_view);
            } else if ("fnvw".equals(tag)) {
                helpView.loadUrl("file:///android_asset/help-funcview.html");
                actionBar.setTitle(R.string.app_help_fnview);
            } else {
                helpView.loadUrl("file:///android_asset/help.html");
                actionBar.setTitle(R.string.app_help_name);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // This is the up arrow enabled on the action bar in onCreate.
            case android.R.id.home:
                Intent intent = new Intent();
                // The result carries an empty intent, so callers receive RESULT_OK with no data.
                setResult(RESULT_OK, intent);
                finish();


                break;

            default:

                break;
        }
        // Every item still goes to super, including home after finish has been called.
        return super.onOptionsItemSelected(item);
    }


}
