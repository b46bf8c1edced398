package com.belsator.mccal.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belsator.mccallite.main.MA;
import com.belsator.mccallite.main.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * enable to logging user calculation log.
 **/
public class LoggingActivity extends Activity {

    public static final String TAG = "Log";

    private static final String dirName = "/McCal";
    private static final String fileName = "/Log.csv";
    Button mBtnBack;
    Button mBtnLoggingOnOff;
    Button mBtnResend;
    CheckBox mCheckBoxEncoding;
    CheckBox mCheckBoxDelimiter;
    ListView mFileListView;
    TextView mStatusField;
    String mFileName;
    boolean mExternalStorageAvailable;
    String mLogDirectory;
    boolean mUTF16Flag;
    boolean mTABSeparatorFlag;
    MA _appContext;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logginglayout);
        _appContext = (MA) getApplicationContext();
        // Runs before the views are found, and it also sets mExternalStorageAvailable as a side
        // effect.
        mLogDirectory = getLogDirectory();

        mStatusField = (TextView) findViewById(R.id.textState);
        LogManager listener = new LogManager();
        mBtnLoggingOnOff = (Button) findViewById(R.id.buttonOnOff);
        mBtnLoggingOnOff.setOnClickListener(listener);
        mCheckBoxEncoding = (CheckBox) findViewById(R.id.checkBoxEncoding);
        mCheckBoxDelimiter = (CheckBox) findViewById(R.id.checkBoxDelimiter);
        mBtnResend = (Button) findViewById(R.id.buttonResendLog);
        mBtnResend.setOnClickListener(listener);
        mBtnBack = (Button) findViewById(R.id.buttonBackMcCal);
        mBtnBack.setOnClickListener(listener);
        // The buttons and check boxes are found above this call, because it sets their text and
        // enabled state.
        setLogOnOffButtonText(_appContext.isCSVWriterOpened());
        // These defaults are overwritten from the check boxes when logging is turned on.
        mUTF16Flag = true;
        mTABSeparatorFlag = true;
    }

    /**
     * While logging runs, the encoding, delimiter and resend controls are disabled, so the format
     * cannot change while the file is open.
     */
    private void setLogOnOffButtonText(boolean _logOnFlag) {
        if (_logOnFlag) {
            mStatusField.setText(getString(R.string.log_status_on));
            mBtnLoggingOnOff.setText(getString(R.string.log_logging_off));
            mCheckBoxEncoding.setEnabled(false);
            mCheckBoxDelimiter.setEnabled(false);
            mBtnResend.setEnabled(false);
        } else {
            mStatusField.setText(getString(R.string.log_status_off));
            mBtnLoggingOnOff.setText(getString(R.string.log_logging_on));
            mCheckBoxEncoding.setEnabled(true);
            mCheckBoxDelimiter.setEnabled(true);
            mBtnResend.setEnabled(true);

        }
    }


    protected void execFinish() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private String getLogDirectory() {

        String filename;
        mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // A read-only mount counts as unavailable, because the log must be written.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable) {
            // The mkdirs results are ignored, so an existing or uncreatable directory still
            // returns the same path.
            filename = Environment.getExternalStorageDirectory().getPath() + dirName;
            File file = new File(filename);
            file.mkdirs();
        } else {
            filename = getApplicationContext().getFilesDir().getPath() + dirName;
            File file = new File(filename);
            file.mkdirs();
        }
        return filename;
    }

    protected void prepareCSVWriter(String fileName, boolean utf16flag, boolean tabFlag) {
        _appContext.openWriter(fileName, utf16flag, tabFlag);
    }

    protected String getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        DateFormat dformat = DateFormat.getDateInstance();
        return dformat.format(date);
    }

    /**
     * Nothing happens when the file does not exist. The recipient list is empty so the user picks
     * it in the mail app.
     */
    protected void sendAsAttachment(String filename) {
        File ff = new File(filename);

        if (ff.exists()) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{});
            i.putExtra(Intent.EXTRA_SUBJECT, ff.getName());
            i.putExtra(Intent.EXTRA_TEXT, getCurrentDate());
            Uri uri = Uri.fromFile(new File(ff.getParent(), ff.getName()));
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.setType(getString(R.string.mimetype));
            startActivity(Intent.createChooser(i, "Send mail"));

        }
    }

    /**
     * This inner class will be responsible for handling this events.
     */
    public class LogManager implements View.OnClickListener {

        /**
         * This event will be launched when attached buttons be clicked.
         * This event will be attach to several buttons, so we have to find
         * out what button was clicked in order to respond properly
         * (Another option to avoid searching for the button instance will be
         * create a View.OnClickListener instance for every button).
         */
        @Override
        public void onClick(View view) {

            //Toggles logging; turning it off sends the log file
            if (view == mBtnLoggingOnOff) {
                // The button acts on the writer's current state rather than on the label, so both
                // stay in step with the app context.
                boolean isLoggingOn = _appContext.isCSVWriterOpened();
                if (isLoggingOn) {
                    // The name is read before closing, in case closing clears it.
                    String fn = _appContext.getLogFileName();
                    _appContext.closeCurrentWriter();
                    sendAsAttachment(fn);
                    execFinish();
                } else {
                    // The check box values are read only at the moment logging starts, and fixed
                    // for that file.
                    mUTF16Flag = mCheckBoxEncoding.isChecked();
                    mTABSeparatorFlag = mCheckBoxDelimiter.isChecked();
                    // Each start uses the same fixed file name in the log directory.
                    _appContext.openWriter(LoggingActivity.this.mLogDirectory + fileName, mUTF16Flag, mTABSeparatorFlag);
                    execFinish();
                }

            }
            //If the user wants to re-send log file
            else if (view == mBtnResend) {

                String fn = _appContext.getLogFileName();
                // The name may be null when no log was ever opened, so null is skipped.
                if (fn != null) {
                    sendAsAttachment(fn);
                }

            } else if (view == mBtnBack) {
                execFinish();
            }
        }
    }


}
