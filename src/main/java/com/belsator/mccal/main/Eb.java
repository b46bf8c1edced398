/*
 * Color-picker dialog for drawingColorNormal in the shared Define instance. Binding splits the
 * stored color into four channels, moves one seek bar per channel, and only afterwards attaches
 * listeners, so setup fires no callbacks. Each drag recombines the channels into mColor and
 * repaints the new-color sample. Releasing a bar or pressing Default stores the color in Define
 * and raises colorNormalNeedsUpdate. Closing without OK writes back the color captured at bind.
 */
package com.belsator.mccal.main;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

/**
 * 数式の表示色の選択
 */
public class Eb extends DialogPreference implements
		View.OnClickListener
{

	SeekBar mAlphaSeekBar = null;
	SeekBar mRedSeekBar = null;
	SeekBar mGreenSeekBar = null;
	SeekBar mBlueSeekBar = null;
	TextView mOldColorView = null;
	TextView mNewColorView = null;

	/**
	 * Color at the start of this opening; restored on cancel.
	 */
	int mOldColor;
	/**
	 * Working color derived from mAlpha, mRed, mGreen and mBlue after each bar change.
	 */
	int mColor;
	int mAlpha;
	int mRed;
	int mGreen;
	int mBlue;
	Define mDefine = null;
	View mDialogView = null;
	Button defaultButton;

	public Eb(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public Eb(Context context, AttributeSet attrs, int defStyle)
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
		mOldColor = mDefine.drawingColorNormal;
		setDialogLayoutResource(R.layout.dlg_colorpicker);
	}

	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
		mDialogView = v;
		// Refreshed on each bind because init runs once per preference object.
		mOldColor = mDefine.drawingColorNormal;
		mColor = mDefine.drawingColorNormal;

		mAlphaSeekBar = (SeekBar) v.findViewById(R.id.seekBarAlpha);
		mRedSeekBar = (SeekBar) v.findViewById(R.id.seekBarRed);
		mGreenSeekBar = (SeekBar) v.findViewById(R.id.seekBarGreen);
		mBlueSeekBar = (SeekBar) v.findViewById(R.id.seekBarBlue);
		mOldColorView = (TextView) v.findViewById(R.id.colorSampleOld);
		mOldColorView.setBackgroundColor(mDefine.drawingColor);
		mNewColorView = (TextView) v.findViewById(R.id.colorSampleNew);
		mNewColorView.setBackgroundColor(mDefine.drawingColor);
		mOldColorView = (TextView) v.findViewById(R.id.colorSampleOld);
		mOldColorView.setBackgroundColor(mDefine.drawingColorNormal); // 元データの色を設定
		mNewColorView = (TextView) v.findViewById(R.id.colorSampleNew);
		mNewColorView.setBackgroundColor(mDefine.drawingColorNormal); // 元データの色を設定

		defaultButton = (Button)v.findViewById(R.id.buttonDefault);
		defaultButton.setOnClickListener(this);

		// Bars are set before setListener, so the channel fields keep exact values such as 0
		// rather than the clamped 1.
		updateSeekBars(mDefine.drawingColorNormal);

		// 各色のseekbarに反応させる
		setListener(mAlphaSeekBar);
		setListener(mRedSeekBar);
		setListener(mGreenSeekBar);
		setListener(mBlueSeekBar);
	}

	// 何度も使うので関数化
	protected void setListener(SeekBar sb)
	{
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Define.getInstance().colorNormalNeedsUpdate = true;
				// Commits at each release rather than on OK; the flag tells readers of
				// drawingColorNormal to refresh.
				Define.getInstance().drawingColorNormal = mColor;
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// A dragged channel is stored as at least 1: progress 0 gives 1.
				if (progress <= 0)
					progress = 1;
				if (seekBar == mAlphaSeekBar)
				{
					// The 8-bit mask bounds each channel to 0 to 255, e.g. 256 & 0xFF = 0.
					mAlpha = (progress & 0x000000FF);
				}
				else if (seekBar == mRedSeekBar)
				{
					mRed = (progress & 0x000000FF);
				}
				else if (seekBar == mGreenSeekBar)
				{
					mGreen = (progress & 0x000000FF);
				}
				else if (seekBar == mBlueSeekBar)
				{
					mBlue = (progress & 0x000000FF);

				}
				// Example: alpha 200, red 10, green 20, blue 30 packs to 0xC80A141E.
				mColor = Color.argb(mAlpha, mRed, mGreen, mBlue);
				mNewColorView.setBackgroundColor(mColor);
			}
		});
	}

	protected void onDialogClosed(boolean positiveResult)
	{
		// On OK the value already stored by the listeners or Default stays as is.
		if (!positiveResult)
		{
			// OKを押さないで終了した場合は、設定値を最初の値にもどす
			mDefine.drawingColorNormal = mOldColor;
		}
		super.onDialogClosed(positiveResult);
	}

	protected void breakUpColor(int color)
	{
		// 0xC80A141E splits into blue 30, green 20, red 10, alpha 200; the mask after >> 24 drops
		// sign bits, so alpha stays 200.
		mBlue = color & 0x000000FF;
		mGreen = (color >> 8) & 0x000000FF;
		mRed = (color >> 16) & 0x000000FF;
		mAlpha = (color >> 24) & 0x000000FF;
	}

	// defaultなColorにする
	public void onClick(View view)
	{
		// Stored in Define at once; Cancel still reverts to mOldColor.
		mColor = Define.defaultDrawingColorNormal;
		Define.getInstance().colorNormalNeedsUpdate = true;
		Define.getInstance().drawingColorNormal = mColor;
		// With listeners attached, each bar that moves fires onProgressChanged, rebuilding mColor
		// and the new sample.
		updateSeekBars(mColor);
	}

	private void updateSeekBars(int newColor)
	{
		breakUpColor(newColor);
		mAlphaSeekBar.setProgress(mAlpha);
		mRedSeekBar.setProgress(mRed);
		mGreenSeekBar.setProgress(mGreen);
		mBlueSeekBar.setProgress(mBlue);
	}
}
