/*
 * Shows the functions of the hosting FunctionViewerActivity's current package as a list, each row
 * holding a name, a description and an edit button. The adapter keeps no function data of its own:
 * count, names and descriptions are fetched from the activity on each call, so the list shows
 * whatever package the activity reports when notifyDataSetChanged runs. The adapter is created
 * lazily in onResume, which also stores the parent activity that the rows read. Row clicks open a
 * function through the activity, and edit-button clicks report the row position through
 * onListItemFunctionSelection.
 */
package com.belsator.mccal.fv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

import java.util.ArrayList;

public class FragmentFunctionList extends ListFragment
{
	///////////////////////////////////////////////////////////////////////////////
	// For debug.
	///////////////////////////////////////////////////////////////////////////////
	public static final boolean DEBUG_FUNCVIEW_LIFECYCLE = false;
	public static final String TAG = "FragmentFunctionViwer";
	
    public static final int NameFontSize = 18;
    public static final int NameTextColor = Color.YELLOW;
    public static final int PosTextColor = Color.BLUE;
    public static final int ValueFontSize = 16;
    
    TextView mView_packageName;
    
    private FunctionListAdapter _adapter;
    FunctionViewerActivity mParentActivity = null;
    
	/**
	 * Per-row holder stored in the row's tag, so a recycled row skips the findViewById lookups;
	 * mPosition is rewritten on each bind so onClick reports the row currently shown, not the one
	 * the view was first created for.
	 */
	private class ViewHolder implements View.OnClickListener
    {
    	int mPosition = -1;
    	TextView firstView;
    	TextView secondView;
    	ImageButton ib;
    	
		public  ViewHolder(){
		}
		
		public ViewHolder(View convertView) {
			this();
			
			firstView = (TextView)(convertView.findViewById(R.id.textViewName));
			secondView = (TextView)(convertView.findViewById(R.id.textViewValue));
			secondView.setTextSize(ValueFontSize);
			ib = (ImageButton)(convertView.findViewById(R.id.imageButton1));
			ib.setOnClickListener(this);
		}

		/**
		 * Uses mParentActivity without a null check, so rows can be bound only after onResume or
		 * getParentActivity has set it.
		 */
		public void bindViewData(int position) {
			mPosition = position;
			firstView.setText(getMcCalFunctionName(position));
			secondView.setText(getMcCalFunctionDesc(position));
			
			// モード 0 はシステム組み込み関数で編集不可
			if( mParentActivity.getCurrentPackageMode() == 0 ) {
				ib.setEnabled(false);
			} else {
				if( mParentActivity.isEditableProgram() ) {
					ib.setEnabled(true);
				} else {
					ib.setEnabled(false);
				}
			}
		}
		
		@Override
		public void onClick(View v) {
			mParentActivity.onListItemFunctionSelection(mPosition);
		}
    };
    
	protected class FunctionListAdapter extends BaseAdapter 
	{
		private static final String TAG = "FunctionListAdapter";
		
	    LayoutInflater _inflater;
	    ArrayList<String> _keyList;
	    ProgPackage _package;
	    
	    
		public FunctionListAdapter(Context context) {
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
        public int getCount() {
			
			// Returns 0 while mParentActivity is still null, as during setListAdapter inside
			// makeAdapter before onResume assigns it.
			int count = mParentActivity == null? 
        					0 : 
        					mParentActivity.getMcCalFunctionCountOf(
        						mParentActivity.getMcCalCurrentPackageIndex());
        	
        	return count;
		}
			
		@Override
        public void notifyDataSetChanged() 
        {
            String title;
            // getParentActivity also refreshes mParentActivity here; a negative package index, or
            // a null name, leaves the previous title in place, and setTitle needs
            // mView_packageName from onCreateView.
            int id = getParentActivity().getMcCalCurrentPackageIndex();
            
            if( id >= 0 ) {
                title = getParentActivity().getMcCalPackageName(id);
                if( title != null )    setTitle(title);
            }

        	super.notifyDataSetChanged();
        }


        @Override
        public Object getItem(int position) {
        	
        	String key = getMcCalFunctionName(position);
        	
            return key;
        }
        
        public String getKeyForItem(int position) {
        	String key = position < 0 || position >= getCount() ?
        					null :
        					_keyList.get(position);
        	
            return key;
        }

        @Override
		public long getItemId(int position) {
			return position;
		}
    
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder h;
			// A null convertView gets a newly inflated row with its holder saved as the tag; a
			// recycled row reuses that saved holder.
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.row_func_package, null);
				h = new ViewHolder(convertView);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}
	
			h.bindViewData(position);
			return convertView;
		}

	}	//	end of FunctionListAdapter
    
    protected String getMcCalPackageName() {
    	return mParentActivity.getMcCalPackageName();
    }
    
    protected String getMcCalFunctionName(int funcId) {
    	return mParentActivity.getMcCalFunctionFullName(funcId);
    }
    
    protected String getMcCalFunctionDesc(int funcId) {
    	return mParentActivity.getMcCalFunctionDesc(funcId);
    }
    
    /**
     * Besides returning the activity, this overwrites the mParentActivity field, so any caller
     * also refreshes the reference the rows and getCount use.
     */
    private FunctionViewerActivity getParentActivity() {
    	mParentActivity = (FunctionViewerActivity)getActivity();
    	return mParentActivity;
    }
    
    private FunctionListAdapter makeAdapter() {
        _adapter = new FunctionListAdapter(getActivity());
        setListAdapter(_adapter);
    	return _adapter; 
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.func_view_funclist, container, false);

        mView_packageName = (TextView)view.findViewById(R.id.tv_func_pkg_name);

        return view;
    }

    public void setTitle(String title) {
    	mView_packageName.setText(title);
    }

    @Override
    public void onResume() {
    	super.onResume();

		// The adapter is built only once per fragment instance; later resumes just refresh it so a
		// changed package or title is picked up.
		if( _adapter == null ) {
			makeAdapter();
			mParentActivity = getParentActivity();
		}
		_adapter.notifyDataSetChanged();

		ListView lv;

		lv = getListView();
    	// The cache color hint is set to the same editor color so the list keeps that background
    	// while scrolling.
    	lv.setBackgroundColor(Define.getInstance().editorBackColor);
    	lv.setCacheColorHint(Define.getInstance().editorBackColor);
    }
    
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) 
	{
		getParentActivity().onFunctionSelectedForOpen(position);
    }
	
	/** パッケージの内容が更新されたことを通知する　
	 */
	public void needDataUpdated()
	{
		// Ignored until onResume has created the adapter.
		if( _adapter != null ) 	_adapter.notifyDataSetChanged();
	}
}
