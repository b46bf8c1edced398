/*
 * Builds the calculator's pop-up dialogs from a single number. show() stores the number in the
 * fragment's arguments, onCreate reads it back into mNum, and onCreateDialog passes it to
 * createDialogView, which picks one of ten dialog kinds. Most dialogs list entries whose tap
 * inserts a string into the host activity's editor controller. The angle, layout and number-format
 * dialogs instead change settings on the host activity and its shared definition structure. Click
 * handlers look up the host at click time through a cast; a ClassCastException is caught and the
 * host is treated as absent.
 */
package com.belsator.mccal.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsator.mccal.cp.AbstractActivityInterface;
import com.belsator.mccal.cp.AbstractEditorController;
import com.belsator.mccal.ep.Define;
import com.belsator.mccallite.main.McCalActivity;
import com.belsator.mccallite.main.R;

/**
 * @file   McCalDialogFragment.java
 * @brief  McCalDialogFragment
 */
public class McCalDialogFragment extends DialogFragment {

	/**
	 * @brief mNum
	 */
	int mNum;

	/**
	 * @brief keyForNUM
	 */
	private static final String keyForNum = "num";

	/**
	 * <i>newInstance</i>
	 *
	 * @param num num
	 * @return McCalDialogFragment
	 */
	public static McCalDialogFragment newInstance(int num) {
		// The number goes into the argument bundle, not only a field, because onCreate reads it
		// from the arguments, and arguments are kept when the system recreates the fragment.
		McCalDialogFragment f = new McCalDialogFragment();
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt(keyForNum, num);
		f.setArguments(args);
		return f;
	}

	/**
	 * <i>getParentActivity</i>
	 *
	 * @return the hosting activity as AbstractActivityInterface
	 */
	private AbstractActivityInterface getParentActivity() {
		// The cast throws ClassCastException when the host does not implement
		// AbstractActivityInterface; each caller in this class wraps the call in a try and leaves
		// its editor or definition reference null in that case.
		AbstractActivityInterface act = (AbstractActivityInterface)getActivity();
		return act;
	}
	/**
	 * <i>show</i>
	 *
	 * @param fragmentManager FragmentManager
	 * @param num num
	 */
	final public static void show(FragmentManager fragmentManager, int num) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.
		McCalDialogFragment dialog = newInstance(num);
		// Show the dialog.
		dialog.show(fragmentManager, McCalDialogFragment.class.getSimpleName());
	}

	/*
	 * @see android.app.DialogFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on the fragment having been made through newInstance, which is what supplies this
		// argument bundle.
		mNum = getArguments().getInt(keyForNum);
		int style = DialogFragment.STYLE_NORMAL;
		// The style is set here in onCreate because setStyle must run before the dialog is created
		// in onCreateDialog.
		int theme = android.R.style.Theme_Holo;
		setStyle(style, theme);
	}
	/*
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// onCreate has already run at this point, so mNum holds the selector stored by
		// newInstance.
		Dialog dlg = createDialogView(mNum);
		return dlg;
	}
	/**
	 * <i>createDialogView</i>
	 *
	 * @param id id
	 * @return Dialog
	 */
	protected Dialog createDialogView(int id) {
		// A number with no case below, such as 10, leaves this null, and it is returned as is.
		Dialog ret = null;

		switch (id) {

			// ===============================================================
		case 1:
			// The help page is loaded from a URL kept in string resources and shown as the whole
			// dialog body.
			WebView webview = new WebView(getActivity());
			webview.loadUrl(getString(R.string.webview_url_help));

			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setView(webview)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				})
				.create();
			break;

			// ===============================================================
		case 2:
			// The two arrays are parallel. The tapped index into the displayed names picks the
			// string at the same index in the second array, so both resources must list entries in
			// the same order and have at least as many insert strings as names.
			final String[] DIALOG_ITEM = getResources().getStringArray(R.array.CompFunc);
			final String[] DIALOGRes_ITEM = getResources().getStringArray(R.array.CompFuncName);

			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_complexFunction_title)
				.setItems(DIALOG_ITEM,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// access the callback method of corresponding editor
						AbstractEditorController mCalcEditor = null;

						try {
							// The host is looked up at click time. If it is not an
							// AbstractActivityInterface, the cast fails, the editor stays null,
							// and the tap only dismisses.
							AbstractActivityInterface act = (AbstractActivityInterface)getActivity();
							mCalcEditor = act.getAssociatedEditorController();
						}
						catch(ClassCastException e) {

						}

						// Insertion is skipped while the editor reports its keys disabled, but the
						// dialog closes either way.
						if (mCalcEditor != null && !mCalcEditor.isKeysDisabled()) {
							mCalcEditor.insertStr(DIALOGRes_ITEM[which]);
						}
						dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;

			// ===============================================================
		case 3:
			final String[] puncNames = getResources().getStringArray(R.array.PuncName);
			final String[] puncStr = getResources().getStringArray(R.array.PuncString);

			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_punctuation_title)
				.setItems(puncNames,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AbstractEditorController mCalcEditor = null;

						try {
							AbstractActivityInterface act = (AbstractActivityInterface)getActivity();
							mCalcEditor = act.getAssociatedEditorController();
						} catch(ClassCastException e) {}

						if (mCalcEditor != null && !mCalcEditor.isKeysDisabled()) {
							mCalcEditor.insertStr(puncStr[which]);
							// When the inserted string is exactly this single character, the
							// cursor is also stepped one place right after insertion.
							if ("\u25a0".equals(puncStr[which]) ) {
								mCalcEditor.cursorMoveRight();
							}
						}
						dismiss();
					}
				})
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;
		// ===============================================================
		case 4:
			final String[] angles = getResources().getStringArray(R.array.AngleMode);
			// The preselected row falls back to 0 when the host is not McCalActivity.
			int current_anglemode = 0;
			{
				try {
					current_anglemode = ((McCalActivity)getActivity()).getAssociatedDefineStructure()._modeAngle;
				} catch(ClassCastException e) {}
			}

			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_angleMode_title)
				.setSingleChoiceItems(angles, current_anglemode, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// access the callback method of corresponding editor
						try {
							// The angle mode is applied as soon as a row is tapped, and OK only
							// closes the dialog. The range check keeps the index inside the
							// displayed array.
							if (which >= 0 && which < angles.length) {
								((McCalActivity)getActivity()).setAngleMode(which);
							}
						} catch(ClassCastException e) {
						}
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;

			// ===============================================================
		case 5:
			final String[] formatting = getResources().getStringArray(R.array.FormattingMode);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// The number-format dialog combines this custom view, which holds the decimal-places
			// slider and its value label, with the single-choice list of formatting modes added
			// below.
			View v = inflater.inflate(R.layout.dlg_num_format2, null);
			SeekBar seekbar = (SeekBar)v.findViewById(R.id.seekBarPlaces);
			final TextView places = (TextView)v.findViewById(R.id.viewNumPlacesValue);

			Define mDefine = null;
			try {
				mDefine = ((McCalActivity)getActivity()).getAssociatedDefineStructure();
			} catch (ClassCastException e) {
			}

			if (mDefine != null) {
				// The starting position and label are set before the listener is attached, so
				// setting this initial value does not run onProgressChanged.
				seekbar.setProgress(mDefine.formatDecimalPlaces);
				places.setText( Integer.toString(mDefine.formatDecimalPlaces));

				// The dialog is only built inside this block; if the definition structure could
				// not be obtained, ret stays null.
				seekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener () {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						AbstractEditorController mCalcEditor = null;
						Define mDefine = null;
						try {
							mCalcEditor = getParentActivity().getAssociatedEditorController();
							mDefine = ((McCalActivity)getActivity()).getAssociatedDefineStructure();
						} catch (ClassCastException e1) {
						}

						if (mCalcEditor != null && mDefine != null) {
							// A position of 0 is raised to 1. Dragging to the far left therefore
							// shows and stores 1 decimal place, while a position of 5 is stored as
							// 5.
							if (progress <= 0) {
								progress = 1;
							}
							if (! mCalcEditor.isKeysDisabled()) {
								places.setText( Integer.toString(progress) );
								// While dragging, only the stored count and the label change; the
								// formatting is reapplied once the touch ends.
								mDefine.formatDecimalPlaces = progress;
							}
						}

					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						AbstractEditorController mCalcEditor = null;
						Define mDefine = null;

						try {
							mCalcEditor = getParentActivity().getAssociatedEditorController();
							mDefine = getParentActivity().getAssociatedDefineStructure();
						} catch (ClassCastException e) {
						}

						if (mCalcEditor != null && mDefine != null) {
							// Feedback is given on every release, even when keys are disabled and
							// nothing else happens.
							mCalcEditor.feedbackUser();

							if (!mCalcEditor.isKeysDisabled()) {
								// Flags the formatter for update and then asks the activity to
								// reapply formatting. This is the step that acts on the count
								// stored during the drag.
								mDefine.formatterNeedsUpdate = true;

								((McCalActivity)getActivity()).setFormattingMode();
							}
						}

					}

				});

				ret = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dlg_numberFormatting_title)
					.setSingleChoiceItems(formatting, mDefine.MODE_FORMAT, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int selectedItem) {
							if (selectedItem >= 0 && selectedItem < formatting.length) {

								AbstractEditorController mCalcEditor = null;
								Define mDefine = null;

								try {
									mCalcEditor = getParentActivity().getAssociatedEditorController();
									mDefine = getParentActivity().getAssociatedDefineStructure();
								} catch (ClassCastException e1) {
								}

								if (mCalcEditor != null && mDefine != null) {
									if (! mCalcEditor.isKeysDisabled()) {
										final int indexOfFormattingStyle = selectedItem;
										// The tapped row index is stored directly as the format
										// mode. Row order in the FormattingMode array must
										// therefore match the mode values, and the activity is
										// told about the new mode immediately.
										mDefine.MODE_FORMAT = indexOfFormattingStyle;

										((McCalActivity)getActivity()).setFormattingMode(mDefine.MODE_FORMAT);
									}
								}

							}
						}
					})
					.setView(v)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dismiss();
						}
					})
					.create();
			}

			break;

			// ===============================================================
		case 6:
			// Clearing the variables happens only when the delete button is pressed; cancel just
			// closes the dialog.
			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_clearVar_title)
				.setIcon(android.R.drawable.ic_menu_delete)
				.setMessage(R.string.dlg_clearVar_body)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						AbstractEditorController mCalcEditor = null;

						try {
							mCalcEditor = getParentActivity().getAssociatedEditorController();
						} catch (ClassCastException e) {
						}

						// The dialog is dismissed only when an editor was found; if the host
						// lookup failed, it stays open after the tap.
						if (mCalcEditor != null) {
							mCalcEditor.clearFrontVariableTable();
							dismiss();
						}

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;

			// ===============================================================
		case 7:
			// Uses the same parallel-array lookup as the punctuation list, including the cursor
			// step after the single-character entry.
			final String[] minmaxName = getResources().getStringArray(R.array.minmaxName);
			final String[] minmaxStr = getResources().getStringArray(R.array.minmaxStr);

			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_minmax_functions_title)
				.setItems(minmaxName,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AbstractEditorController mCalcEditor = null;

						try {
							mCalcEditor = getParentActivity().getAssociatedEditorController();
						} catch(ClassCastException e) {}

						// Dismissal here happens only when an editor exists. With keys disabled,
						// the dialog closes without inserting anything.
						if ( mCalcEditor != null) {
							if (! mCalcEditor.isKeysDisabled() ) {
								mCalcEditor.insertStr(minmaxStr[which]);
								if ("\u25a0".equals(minmaxStr[which]) ) {
									mCalcEditor.cursorMoveRight();
								}
							}
							dismiss();
						}
					}
				})
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;
			// ===============================================================
		case 8:
			// The base-conversion list follows the same name-to-string lookup, cursor step and
			// dismissal rule as the min/max list.
			final String[] baseConvNames = getResources().getStringArray(R.array.BaseConvName);
			final String[] baseConvStr = getResources().getStringArray(R.array.BaseConvString);

			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_base_conv_title)
				.setItems(baseConvNames,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AbstractEditorController mCalcEditor = null;

						try {
							mCalcEditor = getParentActivity().getAssociatedEditorController();
						} catch(ClassCastException e) {}

						if ( mCalcEditor != null) {
							if ( ! mCalcEditor.isKeysDisabled() ) {
								mCalcEditor.insertStr(baseConvStr[which]);
								if ("\u25a0".equals(baseConvStr[which]) ) {
									mCalcEditor.cursorMoveRight();
								}
							}
							dismiss();
						}
					}
				})
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;
			// ===============================================================
		case 9:
			final String[] layoutItems = getResources().getStringArray(R.array.LayoutSelection);
			// Row 1 is preselected unless the host supplies its current display mode.
			int current_layout_id = 1;

			try {
				current_layout_id = ((McCalActivity)getActivity()).getAssociatedDefineStructure()._display_mode;
			} catch (ClassCastException e) {
			}

			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_layout_title)
				.setSingleChoiceItems(layoutItems, current_layout_id, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// access the callback method of corresponding editor
						try {
							// As in the angle dialog, the layout change is applied on tap, and OK
							// just closes the dialog.
							if (which >= 0 && which < layoutItems.length) {
								((McCalActivity)getActivity()).setDisplayMode(which);
							}
						} catch(ClassCastException e) {}
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;
			// ================================================================
		case 11:
			// Matrix functions are inserted without the cursor step used by the punctuation,
			// min/max and base-conversion lists.
			final String[] matrixFuncNames = getResources().getStringArray(R.array.MatrixFuncName);
			final String[] matrixFuncStr = getResources().getStringArray(R.array.MatrixFuncString);

			ret = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_matrixfunc_title)
				.setItems(matrixFuncNames,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AbstractEditorController mCalcEditor = null;

						try {
							mCalcEditor = getParentActivity().getAssociatedEditorController();
						} catch(ClassCastException e) {}

						if ( mCalcEditor != null) {
							if ( ! mCalcEditor.isKeysDisabled() ) {
								mCalcEditor.insertStr(matrixFuncStr[which]);
							}
							dismiss();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
			break;
			// ================================================================
		default:
			// do nothing
			break;
		}

		return ret;
	}
}
