/*
 * Feedback settings dialog for vibration and beep: on/off flags plus a vibration length and a beep
 * value, all held in the shared Define instance. Binding snapshots the four settings, fills the
 * check boxes, bars and labels, and attaches listeners that write each change into Define at once.
 * Releasing the vibration bar vibrates for the chosen time, and releasing the beep bar or checking
 * beep plays a test tone. Closing restores the snapshot on cancel, copies the check box states on
 * OK, and releases any tone generator.
 */
package com.belsator.mccal.main;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

/**
 * ﾊﾞｲﾌﾞとかﾋﾞｰﾌﾟに関する設定のダイアログ
 */
public class Dd extends DialogPreference implements
		View.OnClickListener
{
	/**
	 * Bound dialog view; stored here but not read elsewhere in this class.
	 */
	View mDialogView = null;
	CheckBox vibCheckBox;
	CheckBox soundCheckBox;
	TextView vibDurationText;
	TextView soundDurationText;
	SeekBar vibBar;
	SeekBar soundBar;
	/**
	 * At most one generator is held: playTestTone releases the previous one, and onDialogClosed
	 * releases the last.
	 */
	ToneGenerator mToneGenerator = null;

	Define mDefine = null;

	// 最初の値をキープ
	boolean oldVibFlag;
	boolean oldBeepFlag;
	int oldVibTime;
	int oldBeepTime;

	public Dd(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public Dd(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 画面表示するのに必要な色々を初期化する
	 */
	protected void init(Context context)
	{
		setPositiveButtonText("OK");
		setNegativeButtonText("Cancel");
		setPersistent(false); // SharedPreferenceではなく別の方法で個別に管理する
		mDefine = Define.getInstance();
		oldVibFlag = mDefine.modeVibratorOn;
		oldBeepFlag = mDefine.modeBeeperOn;
		oldVibTime = mDefine.paramVibratorDuration;
		oldBeepTime = mDefine.paramBeeperVolume;
		setDialogLayoutResource(R.layout.feedbacksetting);
	}

	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
		mDialogView = v;
		// Snapshot refreshed on each opening because init runs once, at construction.
		oldVibFlag = mDefine.modeVibratorOn;
		oldBeepFlag = mDefine.modeBeeperOn;
		oldVibTime = mDefine.paramVibratorDuration;
		oldBeepTime = mDefine.paramBeeperVolume;
		
		vibCheckBox = (CheckBox)v.findViewById(R.id.checkBox1);
		vibCheckBox.setChecked(mDefine.modeVibratorOn);
		// Click listeners, not change listeners, so only user taps reach onClick; setChecked just
		// above triggers none.
		vibCheckBox.setOnClickListener(this);

		soundCheckBox = (CheckBox)v.findViewById(R.id.checkBox2);
		soundCheckBox.setChecked(mDefine.modeBeeperOn);
		soundCheckBox.setOnClickListener(this);

		vibDurationText = (TextView) v.findViewById(R.id.viewVibDuration);
		soundDurationText = (TextView) v.findViewById(R.id.viewVolume);

		vibBar = (SeekBar) v.findViewById(R.id.seekBarVib);
		soundBar = (SeekBar) v.findViewById(R.id.seekBarBeeper);

		vibBar.setProgress(mDefine.paramVibratorDuration);
		vibDurationText.setText(Integer.toString(mDefine.paramVibratorDuration)
				+ " ms");
		vibBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Gives a test buzz of exactly the stored duration, e.g. 200 after dragging to
				// 200.
				Vibrator _vibrator = (Vibrator) getContext().getSystemService(
						Context.VIBRATOR_SERVICE);
				_vibrator.vibrate(mDefine.paramVibratorDuration);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				vibDurationText.setText(Integer.toString(progress) + " ms");
				// Written live; the cancel path restores oldVibTime.
				mDefine.paramVibratorDuration = progress;
			}
		});

		// The beep value is labelled in ms because playTestTone also uses it as the tone length.
		soundBar.setProgress(mDefine.paramBeeperVolume);
		soundDurationText.setText(Integer.toString(mDefine.paramBeeperVolume)
				+ " ms");
		soundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				playTestTone();
				
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				soundDurationText.setText(Integer.toString(progress) + " ms");
				// Written live so the following test tone uses the new value.
				mDefine.paramBeeperVolume = progress;
			}
		});
		
	}

	
	protected void onDialogClosed(boolean positiveResult)
	{
		if (!positiveResult)
		{
			// OKを押さないで終了した場合は、設定値を最初の値にもどす
			mDefine.modeVibratorOn = oldVibFlag;
			mDefine.modeBeeperOn = oldBeepFlag;
			mDefine.paramVibratorDuration = oldVibTime;
			mDefine.paramBeeperVolume = oldBeepTime;
		}
		else
		{
			// On OK the flags come from the boxes themselves, matching what onClick already wrote.
			mDefine.modeVibratorOn = vibCheckBox.isChecked();
			mDefine.modeBeeperOn = soundCheckBox.isChecked();
		}
		// Runs for OK and cancel alike, so no generator outlives the dialog.
		if (mToneGenerator != null)
		{
			mToneGenerator.release();
			mToneGenerator = null;
		}
		super.onDialogClosed(positiveResult);
	}

	/** Plays the beep at the current volume, releasing the tone generator of the previous one. */
	private void playTestTone()
	{
		if (mToneGenerator != null)
		{
			mToneGenerator.release();
		}
		// The same value is both the generator volume and, in startTone, the tone length in
		// milliseconds: 50 plays at volume 50 for 50 ms.
		mToneGenerator = new ToneGenerator(
				AudioManager.STREAM_SYSTEM,
				mDefine.paramBeeperVolume);
		mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, mDefine.paramBeeperVolume);
	}

	/**
	 * チェックボックスをクリックした場合の反応
	 */
	public void onClick(View v)
	{
		if (v == vibCheckBox)
		{
			if (vibCheckBox.isChecked())
			{
				mDefine.modeVibratorOn = true;
			}
			else
			{
				mDefine.modeVibratorOn = false;
			}
		}
		else if (v == soundCheckBox)
		{
			if (soundCheckBox.isChecked())
			{
				mDefine.modeBeeperOn = true;
				// The tone sounds only when beeping is switched on, not when it is switched off.
				playTestTone();
			}
			else
			{
				mDefine.modeBeeperOn = false;
			}
		}
	}

}
