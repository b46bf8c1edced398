/*
 * Number-format preference dialog that edits the format mode and the count of decimal places
 * directly in the shared Define instance while it is open. Binding copies the current values into
 * the radio buttons and seek bar and snapshots them, then listeners write each change straight
 * back into Define. Releasing the seek bar marks the formatter for refresh. Closing without OK
 * restores the snapshot, so OK simply keeps what the listeners already wrote.
 */
package com.belsator.mccal.main;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

/**
 * 数の表示形式を決めるダイアログ
 */
public class Ce extends DialogPreference
{

	/**
	 * Shared settings object; the dialog writes into its fields live rather than through
	 * SharedPreferences.
	 */
	Define mDefine = null;
	View mDialogView = null;
	/**
	 * Values at the moment the dialog opened, restored if it is dismissed without OK.
	 */
	int mOldNumFormat;
	int mOldDecimalPlaces;

	public Ce(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public Ce(Context context, AttributeSet attrs,
			int defStyle)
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
		mOldNumFormat = mDefine.MODE_FORMAT;
		mOldDecimalPlaces = mDefine.formatDecimalPlaces;
		
		setDialogLayoutResource(R.layout.dlg_num_format);
	}

	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
		mDialogView = v;
		// Snapshot taken again on every bind because init runs only once, at construction, and
		// settings may change between openings.
		mOldNumFormat = mDefine.MODE_FORMAT;
		mOldDecimalPlaces = mDefine.formatDecimalPlaces;
		
		RadioGroup angleGroup = (RadioGroup)v.findViewById(R.id.radioGroup1);
		// Radio buttons radio0 to radio4 map to format modes 0 to 4; any other mode value leaves
		// no button checked.
		if(mDefine.MODE_FORMAT == 0) {
			angleGroup.check(R.id.radio0);
		} else if(mDefine.MODE_FORMAT == 1) {
			angleGroup.check(R.id.radio1);
		} else if(mDefine.MODE_FORMAT == 2) {
			angleGroup.check(R.id.radio2);
		} else if(mDefine.MODE_FORMAT == 3) {
			angleGroup.check(R.id.radio3);
		} else if(mDefine.MODE_FORMAT == 4) {
			angleGroup.check(R.id.radio4);
		}
		// Each selection is stored at once, so other code reading MODE_FORMAT sees it before OK is
		// pressed.
		angleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				if(checkedId == R.id.radio0) {
					mDefine.MODE_FORMAT = 0;
				} else if(checkedId == R.id.radio1) {
					mDefine.MODE_FORMAT = 1;
				} else if(checkedId == R.id.radio2) {
					mDefine.MODE_FORMAT = 2;
				} else if(checkedId == R.id.radio3) {
					mDefine.MODE_FORMAT = 3;
				} else if(checkedId == R.id.radio4) {
					mDefine.MODE_FORMAT = 4;
				}
				
			}
		});
	
		
		SeekBar placesSeekBar = (SeekBar)v.findViewById(R.id.seekBarPlaces);
		placesSeekBar.setProgress(mDefine.formatDecimalPlaces);
		final TextView numberPlacesView = (TextView)v.findViewById(R.id.viewNumPlacesValue);
		numberPlacesView.setText(Integer.toString(mDefine.formatDecimalPlaces));
		placesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The refresh flag is raised only when the finger lifts, not on every step of the
				// drag.
				Define.getInstance().formatterNeedsUpdate = true;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the stored value and label are clamped: dragging to 0 stores and shows 1
				// while the bar itself stays at 0.
				if(progress<=0)	progress = 1; // 最低でも1桁
				numberPlacesView.setText(Integer.toString(progress));
				mDefine.formatDecimalPlaces = progress;
			}
		});
	}

	protected void onDialogClosed(boolean positiveResult) {
		// On OK nothing needs saving here, since the listeners have already updated Define.
		if (!positiveResult) {
			// OKを押さないで終了した場合は、設定値を最初の値にもどす
			mDefine.MODE_FORMAT = mOldNumFormat;
			mDefine.formatDecimalPlaces = mOldDecimalPlaces;
		}
		super.onDialogClosed(positiveResult);
	}
}
