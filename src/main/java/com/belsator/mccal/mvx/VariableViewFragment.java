/*
 * Shows the variables held by a VariablesManager as a list of name and value rows, and forwards
 * add, delete, export and import calls to that manager. onActivityCreated creates the manager and
 * the adapter, so it must run before any method that uses them. The adapter asks the fragment for
 * the row count and names, and bindViewData looks up each value by name. Tapping a row passes that
 * name and its value string to the host activity's showDialogWithId.
 */
package com.belsator.mccal.mvx;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

public class VariableViewFragment extends ListFragment
	implements McViewFragmentInterface {
	public static final String TAG="VarView";
	public static final int ARRAY_VIEW = 1;
	CustomAdapter _cadapter;
	VariablesManager _dataModel;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // Both fields are set before setListAdapter, so the adapter's first getCount already has a
	    // manager to query.
	    _dataModel = new VariablesManager(this);
	    _cadapter = new CustomAdapter(getActivity());
	    setListAdapter(_cadapter);
	    ListView lv = getListView();
	    // The cache colour hint matches the background, so rows are drawn in the same colour while
	    // the list scrolls.
	    lv.setBackgroundColor(Define.getInstance().editorBackColor);
	    lv.setCacheColorHint(Define.getInstance().editorBackColor);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		int len = size();
		// A position outside 0 to size()-1 returns without opening any dialog.
		if (position < 0 || position >= len) return;
		String key = _dataModel.getTitleAt(position);
		String val = _dataModel.getValueWithKey(key);
		// 0: variable view / edit dialog
		((M)getActivity()).showDialogWithId(0, key, val);
	}

	public void update() {
		// The adapter reads straight from _dataModel, so callers must call this after add, delete
		// or import to refresh the list; the key array is rebuilt first so new rows have names.
		_dataModel.rebuildKeyArray();
		_cadapter.notifyDataSetChanged();
	}
	
	public void deleteItemWithName(String key) {
		_dataModel.deleteItemWithName(key);
	}
	
	public void preparePause() {
		_dataModel.preparePause();
	}
	
	public boolean isArray(String key) {
		return _dataModel.isArray(key);
	}
	
	public void add(String key, String val) {
		_dataModel.add(key, val);
	}
	
	public String exportVariables(boolean temp) {
		return _dataModel.exportVariables(temp);
	}
	
	public void importVariables() {
		_dataModel.importVariables();
	}

	@Override
	public void backupToSDCard() {
		// This passes false for temp and ignores the string that exportVariables returns.
		_dataModel.exportVariables(false);
	}
	
	@Override
	public void importFromSDCard() {
		_dataModel.importVariables();
	}

	public int size() {
		return _dataModel.size();
	}

	public String getFirstItemAt(int i) {
		return _dataModel.getTitleAt(i);
	}
	
	/**
	 * The value column shows getNumberWithKey's result, not the stored string; when the lookup
	 * returns null, the row shows the name and an empty value.
	 */
	public void bindViewData(ViewHolder holder, int position) {
		String key = getFirstItemAt(position);
		MathValue val = _dataModel.getNumberWithKey(key);
		if (val != null) {
			holder.firstView.setText(key);
			holder.secondView.setText(val.toString());
		} else {
			holder.firstView.setText(key);
			holder.secondView.setText("");
		}
	}
	
	private static class ViewHolder {
		TextView firstView;
		TextView secondView;
	}
	
	protected class CustomAdapter extends BaseAdapter {
		
		/**
		 * setTextSize with a plain number uses scaled pixels, so both columns show at 18sp.
		 */
		public static final int NameFontSize = 18, ValueFontSize= 18;
		public static final int NameTextColor = 0xFFFFFF00, PosTextColor = 0xFF0000FF;
		
		Context _context;
		LayoutInflater _inflater;
		
		public CustomAdapter(Context context) {
			_context = context;
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return size();
		}

		@Override
		public Object getItem(int position) {
			return getFirstItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so a row's id changes whenever rows before it are added or
			// deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its styling and its ViewHolder in the tag, so only new rows are
			// inflated and styled. Every row, new or reused, is then rebound to its position.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = _inflater.inflate(R.layout.row_variable, null);
				
				holder.firstView = (TextView) convertView.findViewById(R.id.textFirst);
				holder.firstView.setTextSize(NameFontSize);
			    holder.firstView.setTextColor(NameTextColor);
				
				holder.secondView = (TextView) convertView.findViewById(R.id.textSecond);
				holder.secondView.setTextSize(ValueFontSize);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			bindViewData(holder, position);
			return convertView;
		}
	}
}
