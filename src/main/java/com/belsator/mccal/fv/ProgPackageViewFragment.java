/*
 * Shows a two-group expandable list inside a FunctionViewerActivity: group 0 lists the system
 * function categories from the activity's SysFunctionDocs, and group 1 lists the user packages
 * held by the ProgPackageManager singleton, addressed through a cached list of package keys.
 * onCreateView builds the list and its FuncPackageAdapter, sends row taps to the activity's
 * onCategorySelected and row-button taps to its package dialog. After the manager changes,
 * update() must run so the cached keys match the manager again. A flag is set by needDataUpdated()
 * and deleteItem(), cleared by update() and view creation, and read through isDataUpdated();
 * saveData writes the packages and index back through a Context.
 */
package com.belsator.mccal.fv;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ProgPackageViewFragment extends Fragment {
    private static final boolean DEBUG_LIFECYCLE = false;
    private static final String TAG = "PkgViewFragment";
    private ExpandableListView mProgPackageListView = null;
    public static final int DefaultHeight = 90;
    public static final int FUNCTION_VIEW_REQCODE = 1;
    FunctionViewerActivity mMainActivity;
    private FuncPackageAdapter _adapter;
    private boolean needDataUpdated;

    /**
     * The host must be a FunctionViewerActivity, otherwise the cast throws ClassCastException;
     * before attach or after detach getActivity() gives null.
     */
    private FunctionViewerActivity getParentActivity()
    {
        final FunctionViewerActivity act = (FunctionViewerActivity)getActivity();
        return act;
    }

    /**
     * Sets the flag and refreshes the rows at once if the view has been built; before onCreateView
     * only the flag changes.
     */
    public void needDataUpdated(){
        needDataUpdated = true;
        if( _adapter!= null ){
            _adapter.updateKeyList();
            _adapter.notifyDataSetChanged();
        }
    }

    public boolean isDataUpdated(){ return needDataUpdated; }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Resets per-attachment state so onCreateView builds a new adapter for the new host
        // activity.
        mMainActivity = null;
        _adapter = null;
        needDataUpdated = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if( mMainActivity == null) {
            mMainActivity = getParentActivity();
        }
        View view = inflater.inflate(R.layout.fragment_function_package_view, container, false);
        ExpandableListView lv = view.findViewById(R.id.lvExp);
        // A new adapter is made on every view creation, so any key list cached by an earlier
        // adapter is dropped.
        _adapter = new FuncPackageAdapter( getParentActivity());
        lv.setAdapter( _adapter );
        mProgPackageListView = lv;
        // collapseGroup returns false when the group was already collapsed, in which case it is
        // expanded instead, so each tap toggles it; returning true stops the list's own group
        // handling from running as well.
        lv.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // toggle the group: expand it if it was not collapsed
                boolean state = mProgPackageListView.collapseGroup(groupPosition);
                if( !state ) {
                    mProgPackageListView.expandGroup(groupPosition);
                }
                return true;
            }
        });

        lv.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group and child positions are passed unchanged, so the activity must read
                // position 0 as a system category and 1 as a user package index. Returning false
                // leaves the click unconsumed.
                getParentActivity().onCategorySelected( ProgPackageViewFragment.this, groupPosition, childPosition );
                return false;
            }
        });

        lv.setBackgroundColor(Define.getInstance().editorBackColor);
        lv.setCacheColorHint(Define.getInstance().editorBackColor);
        // getGroupCount is always 2, so both groups exist and start expanded.
        lv.expandGroup(0);
        lv.expandGroup(1);
        needDataUpdated = false;
        return view;
    }

    private void showDialogPackageManage(int packageId){
        getParentActivity().showDialogPackageManage( packageId );
    }

    /**
     * The adapter exists only after onCreateView, so calling this earlier throws
     * NullPointerException. It reloads the keys from the manager and redraws, then clears the
     * flag.
     */
    public void update()
    {
        _adapter.updateKeyList();
        _adapter.notifyDataSetChanged();
        needDataUpdated = false;
    }

    /**
     * Persists whatever the manager currently holds; the fragment keeps no package data of its
     * own.
     */
    public void saveData(Context context)
    {
        ProgPackageManager _manager = ProgPackageManager.getInstance();
        _manager.savePackagesAndIndex( context );
    }

    public void preparePause(Context context)
    {
        saveData( context );
    }


    protected void showDialogWithId(int id)
    {
    }

    /**
     * update() clears the flag, so it is set again afterwards and isDataUpdated() stays true after
     * a delete.
     */
    public void deleteItem(String packageKeyString)
    {
        final ProgPackageManager manager = ProgPackageManager.getInstance();
        manager.remove(packageKeyString);
        needDataUpdated = true;
        update();
        needDataUpdated = true;
    }

    /**
     * Cached row views. The image button's listener is this holder, and groupId and childId are
     * rewritten on each bind, so a tap acts on whatever row the recycled view now shows.
     */
    private class ViewHolder implements View.OnClickListener
    {
        TextView firstView;
        TextView secondView;
        protected int groupId;
        protected int childId;
        ImageButton imageButton;

        @Override
        public void onClick(View v) {
            // Only user package rows react; in group 0 bindViewData also disables the button.
            // childId, the row's position in the key list, is what the dialog receives as the
            // package id.
            if( groupId != 0 ) {
                showDialogPackageManage(childId);
            }
        }

    }

    /**
     * Group 0 reads from SysFunctionDocs by category index; group 1 reads a key from _keyList by
     * row position, then the package from the manager.
     */
    protected class FuncPackageAdapter extends BaseExpandableListAdapter {

        public static final int ValueFontSize = 16;
        public static final int NameFontSize = 18;
        public static final int PosTextColor = Color.BLUE;
        /**
         * Filled lazily from the manager and refreshed only by updateKeyList(), so it can lag
         * behind the manager until update() runs.
         */
        ArrayList<String> _keyList = null;
        SysFunctionDocs _sysFuncDocs;
        LayoutInflater _inflater;
        ProgPackageManager _manager;
        Drawable _selectedBackground;
        Drawable _unselectedBackground;

        public FuncPackageAdapter(FunctionViewerActivity context)
        {
            _inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _manager = ProgPackageManager.getInstance();
            _sysFuncDocs = context.getFuncDoc();
            Resources resources = context.getResources();
            _selectedBackground = resources
                    .getDrawable(R.drawable.listitem_selector);
            _unselectedBackground = resources.getDrawable(R.drawable.list_selector);
        }

        /**
         * Replaces the cached key list with whatever the manager's keyList() returns now.
         */
        protected ArrayList<String> updateKeyList(){
            _keyList = _manager.keyList();
            return _keyList;
        }

        public void bindViewData( ViewHolder h, int groupId, int childId )
        {
            h.groupId = groupId;
            h.childId = childId;
            if( groupId == 0 ) {
                h.firstView.setText( _sysFuncDocs.getCategoryNameAt(childId) );
                h.secondView.setText( _sysFuncDocs.getCategoryDescAt(childId) );
                h.imageButton.setEnabled(false);
            } else {
                // Lazy load for the first user row bound before any update() call.
                if( _keyList == null ){
                    updateKeyList();
                }
                String key = _keyList.get(childId);
                ProgPackage vp = _manager.lookupPackage(key);
                // Editing through the button is allowed only when the activity reports an editable
                // program.
                if( getParentActivity().isEditableProgram() ){
                    h.imageButton.setEnabled(true );
                } else {
                    h.imageButton.setEnabled(false);
                }
                // A key whose package lookup gives null shows as a blank row rather than failing.
                if( vp != null ) {
                    h.firstView.setText(vp.getName());
                    h.secondView.setText(vp.getDescription());
                } else {
                    h.firstView.setText("");
                    h.secondView.setText("");
                }
            }
        }

        /**
         * Out-of-range positions give null; with three keys, position 3 or -1 returns null.
         */
        protected String getKeyAt( int position ){
            if( _keyList == null ){
                _keyList = _manager.keyList();
            }
            return (((position >= 0)&&(position < _keyList.size()))? _keyList.get(position): null);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            Object child;
            if( groupPosition == 0 ) {
                child = _sysFuncDocs.getFuncCategoryAt( childPosition );
            } else {
                /// if groupPosition == 1
                final String key = _keyList.get( childPosition );
                child = _manager.lookupPackage(key);
            }
            return child;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent)
        {
            ViewHolder h;
            // Inflates and wires a row only when there is no view to recycle; the holder travels
            // in the view's tag.
            if (convertView == null) {
                h = new ViewHolder();
                convertView = _inflater.inflate(R.layout.row_func_package, null);
                h.firstView = convertView.findViewById(R.id.textViewName);
                h.firstView.setTextSize(NameFontSize);
                h.secondView = convertView.findViewById(R.id.textViewValue);
                h.secondView.setTextSize(ValueFontSize);
                h.imageButton = convertView.findViewById(R.id.imageButton1);
                h.imageButton.setOnClickListener(h);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }
            bindViewData( h, groupPosition, childPosition );
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Group 1's count comes straight from the manager while its rows read _keyList, so the
            // two agree only after updateKeyList() has run since the last change.
            int count =
                    (groupPosition == 0) ? _sysFuncDocs.size() : _manager.size();

            return count;
        }
        @Override
        public Object getGroup(int groupPosition)
        {
            String name = null;
            if (groupPosition == 0) {
                name = getActivity().getString(R.string.function_viewer_systemfunction);
            } else {
                name = getActivity().getString(R.string.function_viewer_userfunction);
            }
            return name;
        }

        @Override
        public int getGroupCount()
        {
            return 2;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent)
        {
            String cellName = (String) getGroup( groupPosition );

            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.row_func_package_header, null);
            }

            TextView groupTitle = convertView.findViewById(R.id.listHeaderName);
            groupTitle.setTypeface(null, Typeface.BOLD);
            groupTitle.setText(cellName);
            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

}
