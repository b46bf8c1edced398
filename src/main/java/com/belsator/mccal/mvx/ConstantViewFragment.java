/*
 * Shows the constants held by a ConstantsManager as a single-choice list of name and value rows,
 * and hands a tapped constant's value to the hosting activity. The manager is created in
 * onActivityCreated because it reads resources and files through the activity. The adapter reads
 * counts and text from the manager, and update refreshes the list after the manager changes.
 * Pending user constants are written when the fragment pauses, and backup and restore go through
 * the manager's export and import.
 */
package com.belsator.mccal.mvx;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

/**
 *
 *	Constant Manager Fragment
 *
 */
public class ConstantViewFragment	extends	ListFragment 
		implements McViewFragmentInterface	{
	public static final String TAG = "ConstantViewFragment";
	//Managers
	public ConstantsManager dataModel;
	private ConstAdapter _adapter;
	
	public ConstantViewFragment(){
		super();
	}
	
	// override
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dataModel = new ConstantsManager(this);
		_adapter = new ConstAdapter(this.getActivity());
		this.setListAdapter(_adapter);
		ListView mListView=getListView();
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setBackgroundColor(Define.getInstance().editorBackColor);
		mListView.setCacheColorHint(Define.getInstance().editorBackColor);
	}	
	
	// override
	@Override
	public void onListItemClick(
			final ListView l,
			final View v,
			final int position,
			final long id) {
		// Clicks outside the manager's range do nothing. A valid click passes the value with
		// request id 1 and no array id.
		if (position < 0 || position >= dataModel.size())
			return;
		String value = dataModel.getValueAt(position);
		(	(M)getActivity()
		).dialog_callback(1, value, null);
	}
		
	// override
	@Override
	public void onPause(){
		super.onPause();
		// User constants are written only if the manager has marked them as changed.
		dataModel.preparePause();
	}
	
	private static class ConstViewHolder {
		public TextView title = null;
		public TextView valtext;
	}
	
	public class ConstAdapter	extends BaseAdapter {
		public static final int NameFontSize = 18;
		public static final int NameTextColor = 0xffffff00;
		public static final int ValueFontSize = 18;

		Context _context;
		LayoutInflater _inflater;
		
		public ConstAdapter(Context context) {
			_context = context;
			_inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return size();
		}

		@Override
		public Object getItem(int position) {
			return (Object)dataModel.getTitleAt(position);
		}

		@Override
		public long getItemId(int position) {
			return (long)position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConstViewHolder holder;
			// Views are inflated and styled only when the list has none to recycle; recycled rows
			// reuse the holder stored in their tag.
			if(convertView == null){
				holder = new ConstViewHolder();
				convertView = _inflater.inflate(R.layout.row, null);
				holder.title = (TextView)convertView.findViewById(R.id.textViewName);
				holder.title.setTextSize(NameFontSize);
				holder.title.setTextColor(NameTextColor);
				holder.valtext = (TextView)convertView.findViewById(R.id.textViewValue);
				holder.valtext.setTextSize(ValueFontSize);
				convertView.setTag(holder);
			}else{
				holder =  (ConstViewHolder) convertView.getTag();
			}
			
			bindViewData(holder, position);
			return convertView;
		}

	}

	//file export and import	
	@Override
	public void backupToSDCard() {
		String temp;
		temp = dataModel.exportConstants();
		// The toast shows the string returned by the export, which is the written file's path on
		// success.
		Toast.makeText(getActivity(), temp, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void importFromSDCard() {
		dataModel.importConstants();
	}

	/////////////////// dataModel instruction

	public int size() {
		return dataModel.size();
	}
	
	public void update(){
		_adapter.notifyDataSetChanged();
	}
	
	public void addNewConstantItem(String titleString, String valueString) {
		// At most five user constants can be added through this method. With 10 built-ins, sizes
		// 10 to 14 pass and size 15 is refused. An empty value is refused, but an empty title is
		// accepted.
		if(dataModel.size() <= dataModel.sizeOfBuiltin() + 4	&&
		   titleString != null	&&
		   valueString != null	&&
		   valueString.length() > 0){
			dataModel.add(titleString, valueString);
			update();
		}
	}
	
	public boolean isUserData(int position){
		// Built-in constants come first in the manager's lists, so user entries start at index
		// sizeOfBuiltin.
		return position >= dataModel.sizeOfBuiltin() && position < dataModel.size();
	}
	
	public void bindViewData(ConstViewHolder holder, int position){
		// Titles are rendered as HTML and values as plain text.
		holder.title.setText(Html.fromHtml(dataModel.getTitleAt(position)));
		holder.valtext.setText(dataModel.getValueAt(position));
	}
	
}
