/*
 * Shows a blocking dialog chosen by an integer code from the launching intent. Code 3 reports a
 * license error with only a quit button. Code 1 offers a retry that relaunches the main activity,
 * and any other code offers buying the app. Every button ends by finishing this activity.
 */
package com.belsator.mccal.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belsator.mccallite.main.McCalActivity;
import com.belsator.mccallite.main.R;

/**
 * Simple activity that blocks the user from opening the program UI, displaying a dialog
 * showing what went wrong.
 */
public class Sf extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sf);

		// With no extras or no "code" key, the code stays 0, which leads to the buy dialog. getInt
		// falls back to 1 only if the key maps to a non-int value.
		int code = 0;
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("code")) {
			code = b.getInt( "code", 1);
		}
		showDialog( code );
	}

	/*
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Only id 1 counts as a retry; id 3 is handled separately before this flag is used.
		final boolean bRetry = id == 1;

		Dialog dlg = null;
		if (id == 3) {
			//  license error
			dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.license_error_dialog_title)
				.setMessage(R.string.license_error_dialog_body)
				.setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create();
		}
		else {
			dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.unlicensed_dialog_title)
				.setMessage(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
				.setPositiveButton( bRetry ? R.string.retry_button : R.string.buy_button, new DialogInterface.OnClickListener() {
					// The final flag is copied into the listener, so the click chooses between
					// relaunching the app and opening the store.
					boolean mRetry = bRetry;
					public void onClick(DialogInterface dialog, int which) {
						if (mRetry) {
							// Retry starts the main activity again and finishes this one, so it
							// does not remain on the back stack.
							Intent i = new Intent(getApplicationContext(), McCalActivity.class);
							startActivity(i);
							finish();
						} else {
							// Opens the store page built from this package's name and then
							// finishes.
							Intent marketIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://market.android.com/details?id=" + getPackageName()));
							startActivity(marketIntent);     
							finish();
						}
					}
				})
				.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create();
		}
		return dlg;
	}
}

// eof sf.java
