/*
 * Lists the entries of the application's shared HistoryManager, drawing each row through an inner
 * adapter as a rendered expression image plus its value. Every row position p is turned into the
 * offset -1-p before the manager is asked, both when drawing and when a click hands the entry to
 * the hosting M activity's history dialog.
 */
package com.belsator.mccal.mvx;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsator.mccal.cp.HistoryManager;
import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.MA;
import com.belsator.mccallite.main.R;

public class HistoryViewFragment extends ListFragment implements McViewFragmentInterface {
	private HistoryManager mHistory;
	/**
	 * Row of the last click, recorded even when it falls outside the list range; 0 before any
	 * click.
	 */
	private int mPositionInFocus;
	private MathBitmapBuilder mBuilder;
	
	public HistoryManager getHistoryManager() {
		return mHistory;
	}
	
	public int getCurrentPos() {
		return mPositionInFocus;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final MA app = (MA)getActivity().getApplicationContext();
		mHistory = app.getDefaultHistoryManager();
		HistoryAdapter adapter = new HistoryAdapter(getActivity(), mHistory);
		setListAdapter(adapter);
		ListView mListView = getListView();
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The cache hint matches the background so rows keep that colour while scrolling.
		int ebcol = Define.getInstance().editorBackColor;
		mListView.setBackgroundColor(ebcol);
		mListView.setCacheColorHint(ebcol);	
		
		// the builder is created lazily in getView, once the parent width is known
		mBuilder = null;
	}
	

	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		// Row 0 reads offset -1 and row 3 reads offset -4; both lookups run before the range
		// check, which only gates the dialog.
		String expString = mHistory.lastExpStringAt(-position-1);
		String result = mHistory.lastNumberAt(-position-1).toHexIfNescessaryString();
		mPositionInFocus = position;
		// show dialog
		if (position >= 0 && position < this.size()) {
			M ma = (M)getActivity();
			ma.showDialogWithId(M.DIALOG_HISTORY, expString, result);			
		}
	}


	@Override
	public void backupToSDCard() {
		// unsupported yet		
	}

	@Override
	public void importFromSDCard() {
		// unsupported yet
	}
	
	/**
	 * Returns 0 until onActivityCreated has set the manager.
	 */
	public int size() {
		return mHistory==null ? 0 : mHistory.numHistory();
	}

	public String expStrAt(int position) {
		return mHistory.lastExpStringAt(-1 - position);
	}
	
	// return history list's result
	public String answerAt(int position) {
		return mHistory.lastNumberAt(-1 - position).toString();
	}
	
	public class HistoryAdapter extends BaseAdapter {
		HistoryManager _historyManager;
		Context _context;
		LayoutInflater _inflater;

		public HistoryAdapter(Context context, HistoryManager H) {
			_context = context;
			_historyManager = H;
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return _historyManager.numHistory();
		}

		@Override
		public Object getItem(int position) {
			return _historyManager.lastExpStringAt(-1-position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public static final int NameFontSize = 18;
		public static final int ValueFontSize = 18;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryViewHolder holder;
			if (mBuilder == null) {
				// Takes the width of the first parent seen, so all rows share one image width
				// until onActivityCreated clears the field.
				mBuilder = new MathBitmapBuilder(parent.getWidth(), 90);
			}
			// A recycled row carries its holder as tag, so inflation and view lookups happen only
			// for new rows.
			if (convertView == null) {
				holder = new HistoryViewHolder();
				convertView = _inflater.inflate(R.layout.row_history, null);
				holder.posView = (TextView)convertView.findViewById(R.id.textViewPos);
				holder.expView = (ImageView)convertView.findViewById(R.id.imageHistMath);
				holder.ansView = (TextView)convertView.findViewById(R.id.textViewValue);
				
				holder.ansView.setTextSize(ValueFontSize);
				convertView.setTag(holder);
			} else {
				holder = (HistoryViewHolder)convertView.getTag();
			}
			bindViewData(holder, position);
			return convertView;
		}	
	}
	
	
	private static class HistoryViewHolder {
		TextView posView;
		ImageView expView;
		TextView ansView;
	}	
	
	public void bindViewData(HistoryViewHolder holder, int position) {		
		String itemString = mHistory.lastExpStringAt(-1 - position);
		
		// The label shows the offset itself: row 0 reads -1, row 4 reads -5.
		holder.posView.setText(Integer.toString(-1-position));
		holder.expView.setImageBitmap(mBuilder.compileAndBuild(itemString));
		// The value uses the number's toString form after a triangle mark, while the click handler
		// passes toHexIfNescessaryString to the dialog.
		holder.ansView.setText("\u25B6 " + mHistory.lastNumberAt(-1-position));
	}

}
