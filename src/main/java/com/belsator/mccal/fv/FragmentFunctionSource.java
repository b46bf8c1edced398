/*
 * Renders the activity's selected function as an HTML page in a WebView, with buttons to use the
 * function or to edit it. Rendering is guarded by a flag: onCreateView sets it, and redrawSource
 * clears it and rebuilds the page only while it is set, so repeated calls do nothing until
 * setNeedUpdateFlag(true) is called again. getView is overridden to call redrawSource, so any call
 * to getView draws a pending update. Packages in mode 0 get a description body; other packages get
 * a numbered, HTML-escaped source listing.
 */
package com.belsator.mccal.fv;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.belsator.mccallite.main.R;

public class FragmentFunctionSource extends Fragment{
	
	///////////////////////////////////////////////////////////////////////////////
	// For debug.
	///////////////////////////////////////////////////////////////////////////////
	public static final String TAG = "FragmentFunctionSource";
	private static final boolean DEBUG_LIFECYCLE = false;
	///////////////////////////////////////////////////////////////////////////////

	private FunctionViewerActivity mParentActivity;
	private WebView mSourceView;
	Button mButtonEditIt = null;
	
	// Webview update flag
	private boolean NeedUpdateFlag;
	//
	
	private FunctionViewerActivity getParentActivity() {
    	FunctionViewerActivity act = (FunctionViewerActivity)getActivity();
    	return act;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if( mParentActivity == null ) {
			mParentActivity = getParentActivity();
		}
	}

	/**
	 * Each getView call may rebuild and reload the page, but only when the update flag is set.
	 */
	@Override
	public View getView() {
		View view = super.getView();
		redrawSource();
		return view;
	}
	
	@Override
	public View onCreateView(
	        LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
    	mParentActivity = getParentActivity();
    	
    	View view = inflater.inflate(R.layout.fragment_function_source_view, container, false);
    	
    	mSourceView = (WebView)view.findViewById(R.id.viewFuncSource);
    	mSourceView.getSettings().setDefaultFontSize(12);
    	
    	Button mButtonUseIt = (Button)view.findViewById(R.id.mPasteButton);
    	mButtonUseIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mParentActivity.goBackToMcCalUsingCurrent();
				
			}
		});
    	
    	mButtonEditIt = (Button)view.findViewById(R.id.startEditButton);
    	// No listener is attached when the program is not editable; redrawSource later sets the
    	// button's enabled state again from the package mode alone.
    	if( ((FunctionViewerActivity)getParentActivity()).isEditableProgram() ) {
    		mButtonEditIt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getParentActivity().startFunctionEditorActivity();
				}
			});
    	} else {
    		mButtonEditIt.setEnabled(false);
    	}
    	// Update if this view has created.
    	setNeedUpdateFlag(true);
    	
    	return view;
    }
	
	public void setNeedUpdateFlag(boolean flag) {
		NeedUpdateFlag = flag;
	}


	public void redrawSource() {
		if( mSourceView != null && NeedUpdateFlag ) {
			// The flag is cleared before the page is built, so a further call during this redraw
			// does not build it again.
			setNeedUpdateFlag(false);
			String header = getString(R.string.htmlheader);
						
			StringBuilder sb = new StringBuilder();
			sb.append(header);
			
			// モード 0 はシステム組み込み関数
			if( mParentActivity.getCurrentPackageMode() == 0 ) {
				sb.append(getString(R.string.htmlbodyheader));
			} else {
				sb.append(getString(R.string.html_style_source));
				sb.append(getString(R.string.htmlbodyheader));				
			}
			
			String name = mParentActivity.getMcCalFunctionFullName();
			sb.append(name);

			sb.append(getString(R.string.html_short_desc));
			
			sb.append(mParentActivity.getMcCalFunctionDesc());

			if( mParentActivity.getCurrentPackageMode() == 0 ) {
				if( mButtonEditIt != null ){
					mButtonEditIt.setEnabled(false);
				}
				outSysFuncBody(sb);
			} else {
				if( mButtonEditIt != null ){
					mButtonEditIt.setEnabled(true);
				}
				outUserFuncBody(sb);
			}
			
			String html = sb.toString();
			// The page is passed as a string with no base URL and declared as UTF-8 HTML.
			mSourceView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}
	
	/** システムに組み込みの関数の場合の表示
	 * @param sb
	 */
	private void outSysFuncBody(StringBuilder sb) {
		sb.append(getString(R.string.html_full_desc));
		String source = mParentActivity.getMcCalFunctionBody();
		sb.append(source);
		
		String footer = getString(R.string.htmlfooter);
		sb.append(footer);
	}

	/** ユーザ作成の関数の場合の表示
	 * @param sb
	 */
	private void outUserFuncBody(StringBuilder sb) {
		String source = mParentActivity.getMcCalFunctionBody();
		// A null body appends nothing, not even the footer, so the page is left without its
		// closing part.
		if( source != null ) {
			sb.append(getString(R.string.html_full_source));

			// Line numbers and code are written as two pre blocks from the same split array, so
			// their line counts match; for "a\nb\n" split drops the trailing empty string, giving
			// numbers 1 and 2.
			sb.append("<div class=\"SrcCode\"><pre class=\"Num\">");
			String[] strArray = source.split("\n");
			for( int i = 0; i < strArray.length; i++ ) {
				sb.append(Integer.toString(i+1));
				sb.append('\n');
			}
			sb.append("</pre>");

			sb.append("<pre>");
			for( int i = 0; i < strArray.length; i++ ) {
				// Each line is HTML-escaped so characters such as < or & in the source show as
				// text rather than markup.
				sb.append(TextUtils.htmlEncode(strArray[i]));
				sb.append('\n');
			}
			sb.append("</pre>");

			sb.append("</div>");

			String footer = getString(R.string.htmlfooter);
			sb.append(footer);
		}
	}
}
