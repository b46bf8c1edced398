/*
 * Shows the macros as a list whose rows pair a title with a rendered image of the first line of
 * its expression. onActivityCreated creates the MacroManager and the adapter; the adapter reads
 * count, titles and values through this fragment, which forwards to the manager, and the manager
 * calls update() after each change. Tapping a row asks the hosting activity for a dialog and
 * remembers the row, so deleteCurrentItem and updateUsing act on it afterwards. onPause saves
 * pending changes.
 */
package com.belsator.mccal.mvx;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

public class MacroViewFragment extends ListFragment implements McViewFragmentInterface {
	public static final String TAG = "MacV";
	static private class ViewHolder {
		TextView firstView;
		ImageView secondView;
	}
	
	/**
	 * Height in pixels of each row's expression image, passed to MathBitmapBuilder.
	 */
	public static final int DefaultHeight = 90;
	MathBitmapBuilder mBuilder;
	
	MacroManager _dataModel;
	CustomAdapter _adapter;
	
	EditText mTitle, mExp;
	Button mOK, mCancel;
	/**
	 * Row last tapped; it stays 0 until the first tap.
	 */
	int mPositionForCurrent;
	
	
	// Called when the activity is first created. 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The manager loads stored macros on construction and reaches the activity through
            // this fragment, so it is created once the activity exists.
            _dataModel = new MacroManager(this);
            _adapter = new CustomAdapter(getActivity());
            setListAdapter(_adapter);
            ListView lv = getListView();
            
            lv.setBackgroundColor(Define.getInstance().editorBackColor);
            lv.setCacheColorHint(Define.getInstance().editorBackColor);
            
            // Left null so that the first getView builds it from the list's measured width.
            mBuilder = null;
    }    
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	if (position >= 0 && position < _dataModel.size()) {
    		String name = _dataModel.getTitleAt(position);
    		String value = _dataModel.getValueAt(position);
    		((M)getActivity()).showDialogWithId(2, name, value);
    		// Kept for the dialog's follow-up actions; an add or delete before then can change
    		// which item this index names.
    		mPositionForCurrent = position;
    	}
    }    

    @Override
    public void onPause() {
    	super.onPause();
    	// Writes the macros only if something changed since the last save.
    	_dataModel.preparePause();
    }
    
    public void addItem(String title, String exp) {
    	_dataModel.add(title, exp);
    }

    public String itemAt(int position) {
    	return _dataModel.getTitleAt(position);
    }
    
    public void deleteCurrentItem() {
    	_dataModel.deleteItem(mPositionForCurrent);
    }
    
    public void updateUsing(String strTitle, String strExp) {
    	_dataModel.reviseItem(mPositionForCurrent, strTitle, strExp);
    }
    
    public void deleteItem(int position) {
    	_dataModel.deleteItem(position);
    }
    
    public void reviseItem(int position, String titleString, String expString) {
    	_dataModel.reviseItem(position, titleString, expString);
    }
  
    public void update() {
    	// Called by the manager after each change so the adapter rereads count and rows.
    	_adapter.notifyDataSetChanged();
    }
    
	public void backupToSDCard() {
		_dataModel.backupToSDCard();
	}
	
	public void importFromSDCard() {
		_dataModel.importMacrosFromSD_Backup();
	}		


	public int size() {
		return _dataModel.size();
	}
	
	public String getFirstItemAt(int position) {
		return _dataModel.getTitleAt(position);
	}
	
	public String getSecondItemAt(int position) {
		return _dataModel.getValueAt(position);
	}
	
	public void preparePause() {
		_dataModel.preparePause();
	}    
     
    protected class CustomAdapter extends BaseAdapter {
    	public static final int NameFontSize = 18;
    	public static final int ValueFontSize = 18;
    	public static final int NameTextColor = 0xFFFFFF00;
    	public static final int PosTextColor = 0xFF0000FF;
    	
    	Context _context;
    	LayoutInflater _inflater;
    	
    	public CustomAdapter(Context context) {
			super();
			_context = context;
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    	
    	public int getCount() {
    		return size();
    	}
    	
    	public Object getItem(int position) {
    		return getFirstItemAt(position);
    	}
    	
    	public long getItemId(int position) {
    		return position;
    	}    	
  
    	public View getView(int position, View convertView, ViewGroup parent) {
    		if (mBuilder == null) {
    			// Built once and reused for every row, with width taken from the list at the first
    			// getView and height from DefaultHeight.
    			mBuilder = new MathBitmapBuilder(parent.getWidth(), DefaultHeight);	
    		}
    		ViewHolder h;
    		
    		if (convertView == null) {
    			// The ViewHolder stored as the row's tag caches both child views, so recycled rows
    			// skip findViewById.
    			h = new ViewHolder();
    			convertView = _inflater.inflate(R.layout.row_dock, null);
    			h.firstView = (TextView)convertView.findViewById(R.id.textDockTitle);
    			h.firstView.setTextSize(NameFontSize);    	
    			h.firstView.setTextColor(NameTextColor);    	
    			h.secondView = (ImageView)convertView.findViewById(R.id.imageViewMath);
    			convertView.setTag(h);
    		}
    		else {
    			h = (ViewHolder)convertView.getTag();
    		}
    		
    		bindViewData(h, position);
    		
        	return convertView;
        }
    }
    
    public void bindViewData(ViewHolder h, int position) {
    	h.firstView.setText(_dataModel.getTitleAt(position));
    	
    	final String expstr = _dataModel.getValueAt(position);
    	if (expstr != null) {
    		// compileAndBuild returns a new bitmap on each call, blank for an empty expression, so
    		// a recycled row never keeps its previous image.
    		h.secondView.setImageBitmap(mBuilder.compileAndBuild(expstr));
    	}
    }
    
    
}
