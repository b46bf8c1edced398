package com.belsator.mccal.vmv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.main.Aa;
import com.belsator.mccal.main.ArrayViewController;
import com.belsator.mccallite.main.MA;
import com.belsator.mccallite.main.R;

/**
 * Viewer of a 1-D or 2-D array variable. It lists and edits the elements as Aa does, copies the
 * array as the region, pastes the region that came in under "Cpd", and hands the region back.
 */
public class Mxa extends Aa {
  public static final String TAG = "Mxa";
  public static final String KeyCopied = "Cpd";

  private MathValue mRegion;
  private String mName;
  private Button mCopyButton;
  private Button mPasteButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bun = getIntent().getExtras();
    // The launch intent must carry extras. The region under "Cpd" may be absent, and then paste
    // starts disabled.
    mName = bun.getString(KeyName);
    mRegion = (MathValue) bun.getParcelable(KeyCopied);

    mCopyButton = (Button) findViewById(R.id.btnCopyRegion);
    mCopyButton.setVisibility(View.VISIBLE);
    mCopyButton.setOnClickListener(this);
    mPasteButton = (Button) findViewById(R.id.btnPasteRegion);
    mPasteButton.setVisibility(View.VISIBLE);
    mPasteButton.setOnClickListener(this);
    mPasteButton.setEnabled(mRegion != null);
  }

  /** Every return carries the region, so the caller keeps it for the next launch. */
  @Override
  public void execFinish(Intent intent) {
    intent.putExtra(KeyCopied, (Parcelable) mRegion);
    super.execFinish(intent);
  }

  @Override
  public void onClick(View v) {
    Evaluator evalEnv = ((MA) getApplicationContext()).getDefaultEvalEnv();
    // Looked up on every click, so it follows the current table. If the name is gone, copy and
    // paste do nothing.
    MathValue array = evalEnv.getVariableTable().lookupLocal(mName);
    if (v == mCopyButton) {
      if (array != null) {
        mRegion = new MathValue(array);
        mPasteButton.setEnabled(true);
      }
    } else if (v == mPasteButton) {
      if (array != null && mRegion != null) {
        array.setNumber(mRegion);
        // The list is rebuilt so it shows the pasted values.
        mArrayViewCont = new ArrayViewController(this, mListView, evalEnv, mName);
      }
    } else if (v == mBackButton) {
      // Back goes through execFinish so the region is handed back.
      execFinish(new Intent());
    } else {
      super.onClick(v);
    }
  }
}
