/*
 * Builds one of several modal dialogs picked by an integer id, for a host activity that receives
 * the user's choice as an action code plus up to two strings through dialog_callback or
 * dialog_callback2. show and newInstance pack the id and two optional strings into the fragment
 * arguments. onCreate unpacks them into mNum, mStr1st and mStr2nd, and onCreateDialog passes mNum
 * to createDialogView. Its switch then inflates a layout, fills it from those strings and wires
 * the buttons. Most handlers dismiss and report a fixed code, so the host activity must implement
 * the types the handlers cast it to.
 */
package com.belsator.mccal.mvx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belsator.mccallite.main.R;

public class McViewDialogFragment extends DialogFragment{
	private static final String TAG = "McViewDialogFragment";
	/**
	 * These keys are written in newInstance and read back in onCreate; if one side were renamed
	 * alone, onCreate would read 0 for the id and null for the strings.
	 */
	private static final String keyForNum = "num";
	private static final String keyFor1stStr = "st1";
	private static final String keyFor2ndStr = "st2";
	/**
	 * Stays -1 when there are no arguments, and -1 matches no case in createDialogView, which then
	 * returns null.
	 */
	int mNum = -1;
    String mStr1st, mStr2nd;

	/**
	 * Null strings are not stored, and onCreate's containsKey checks turn them back into null
	 * fields; for example newInstance(1, "2+3", null) stores num and st1 only, and mStr2nd ends up
	 * null.
	 */
	public static McViewDialogFragment newInstance(int num, String st1, String st2) {
		McViewDialogFragment f = new McViewDialogFragment();
		Bundle args = new Bundle();
		args.putInt(keyForNum, num);
		if (st1 != null) args.putString(keyFor1stStr, st1);
		if (st2 != null) args.putString(keyFor2ndStr, st2);
		f.setArguments(args);
		return f;
	}

	/**
	 * Every dialog shown this way uses the class's simple name as its fragment tag; userId becomes
	 * the dialog id that selects the branch in createDialogView.
	 */
	public static final void show(FragmentManager fm, int userId, String st1, String st2) {
		McViewDialogFragment df = McViewDialogFragment.newInstance(userId, st1, st2);
		df.show(fm, McViewDialogFragment.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment arguments are kept when the fragment is recreated, so after a rotation the same
		// dialog is rebuilt from the same id and strings.
		Bundle args = getArguments();
		if (args != null) {
			mNum = args.getInt(keyForNum);
            if (args.containsKey(keyFor1stStr)) mStr1st = args.getString(keyFor1stStr);
            else mStr1st = null;
            if (args.containsKey(keyFor2ndStr)) mStr2nd = args.getString(keyFor2ndStr);
            else mStr2nd = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialogView(mNum);
	}

	/**
	 * These fields are shared between the inflate step and the button handlers, and each case
	 * reassigns the ones it uses, so a handler reads the views of the dialog that is currently
	 * built.
	 */
	TextView _titleView, _valueView;
	EditText _editText1st;
	EditText _editText2nd;

    Button btn;
	/**
	 * Each case inflates a layout or builds a plain view, sets the strings, attaches handlers and
	 * creates an AlertDialog; the cases cover ids 0 to 8, and any other id leaves alertDialog
	 * null.
	 */
	protected Dialog createDialogView(int id) {
		Dialog alertDialog = null;
		LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
		View mDialogView;

		switch (id) {
		// Paste reports code 3 with both strings, the dock button reports code 7 with both
		// strings, and the answer button reports code 4 with mStr2nd alone and null as the second
		// string.
		case 1: // history item
            mDialogView = inflater.inflate(R.layout.viewer_hist_dialog, null);
            _titleView = (TextView) mDialogView.findViewById(R.id.textViewExp);
            _titleView.setText(mStr1st);

		    btn = (Button) mDialogView.findViewById(R.id.btnPasteExp);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
                    ((DialogCallBackInterface)getActivity())
                            .dialog_callback(3, mStr1st, mStr2nd);
				}
			});
			
			// The dock button gets a handler only when isEditable returns true; otherwise it is
			// shown but disabled, so code 7 cannot be sent.
			btn = (Button) mDialogView.findViewById(R.id.btnMoveDock);
			if (((DialogCallBackInterface)getActivity()).isEditable())
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						((DialogCallBackInterface)getActivity())
                                .dialog_callback(7, mStr1st, mStr2nd);
					}
				});
			else btn.setEnabled(false);

            _valueView = (TextView) mDialogView.findViewById(R.id.textViewAns);
			_valueView.setText(mStr2nd);
			// This handler calls back first and dismisses second, the reverse of the other two
			// buttons in this case.
			btn = (Button) mDialogView.findViewById(R.id.btnAnswer);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((DialogCallBackInterface)getActivity())
                            .dialog_callback(4, mStr2nd, null);
                    dismiss();
				}
			});

			alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_hist_title)
			.setView(mDialogView)
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dismiss();
				}
			})
			.create();
			break;
		// The OK button sends code 0 with the title trimmed and the value untrimmed; for example "
		// pi " and "3.14 " arrive as "pi" and "3.14 ".
		case 6: // add constant
			mDialogView = inflater.inflate(R.layout.viewer_const_itemadd, null);
			_titleView = (TextView) mDialogView.findViewById(R.id.constAddEditTitle);
			_valueView = (TextView) mDialogView.findViewById(R.id.constAddEditVal);
			
			alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_const_title)
			.setView(mDialogView)
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String titleString = _titleView.getText().toString().trim();
					String valueString = _valueView.getText().toString();
					dismiss();
					((M)getActivity()).dialog_callback(0,
							titleString, valueString);
				}
			})
			.create();
			break;

            // Here mStr1st is the variable name and mStr2nd its value. The buttons report code 9
            // (name plus new value text), 2 (paste name), 11 (view array) and 12 (delete).
            case 0: // view / edit an existing variable
                View varManageView = inflater.inflate(R.layout.viewer_var_dialog, null);
                _titleView = (TextView) varManageView.findViewById(R.id.textVarTitle);
                _titleView.setText(mStr1st);

                // _titleView is reassigned to the value view here, so after this case it refers to
                // textVarValue, not the title view.
                _titleView = (TextView) varManageView.findViewById(R.id.textVarValue);
                _titleView.setText(mStr2nd);

                _editText1st = (EditText) varManageView.findViewById(R.id.editValue);
                final Button evalNewValueButton = (Button) varManageView.findViewById(R.id.buttonVarEdit);
                evalNewValueButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       String newValueString =  _editText1st.getText().toString().trim();
                       dismiss();
                       ((M)getActivity()).dialog_callback(9,
                               mStr1st, newValueString);
                   }
                });
                // The evaluate button starts disabled and is turned on by the first text change,
                // which only happens when isEditableProgram is true; otherwise the edit field is
                // disabled and the button stays off. Nothing disables the button again, even if
                // the field is cleared, so code 9 can carry an empty trimmed string.
                evalNewValueButton.setEnabled(false);
                if (((M)getActivity()).isEditableProgram())
                    _editText1st.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // isEditableProgram is checked again on each change, so if it becomes
                            // false while the dialog is open, further edits no longer enable the
                            // button, though a button that is already on stays on.
                            if (((M)getActivity()).isEditableProgram()) evalNewValueButton.setEnabled(true);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                else _editText1st.setEnabled(false);

                btn = (Button) varManageView.findViewById(R.id.btnVarPaste);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ((M)getActivity()).dialog_callback(2, mStr1st, null);
                    }
                });

                btn = (Button) varManageView.findViewById(R.id.btnViewArray);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ((M)getActivity()).dialog_callback(11, mStr1st, null);
                    }
                });

                // Delete gets a handler only when isEditableProgram is true; otherwise the button
                // is disabled and code 12 is never sent.
                btn = (Button) varManageView.findViewById(R.id.btnVarDelete);
                if (((M)getActivity()).isEditableProgram())
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            ((M)getActivity()).dialog_callback(12, mStr1st, null);
                        }
                    });
                        else btn.setEnabled(false);

                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_var_title)
                        .setView(varManageView)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int userId) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();

                break;
            // Only editValue is read. The trimmed text is sent as code 10 with null as the second
            // string, and the button is enabled on the first text change without any editability
            // check.
            case 5: // add a new variable
                View varAddView = inflater.inflate(R.layout.viewer_var_add, null);

                final Button mAddVarEvalButton = (Button) varAddView.findViewById(R.id.buttonVarEdit);
                _editText1st = (EditText) varAddView.findViewById(R.id.editValue);
                mAddVarEvalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String valueExpression = _editText1st.getText().toString().trim();
                        dismiss();
                        ((M)getActivity())
                                .dialog_callback(10,
                                        valueExpression, null);
                    }
                });
                mAddVarEvalButton.setEnabled(false);
                _editText1st.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mAddVarEvalButton.setEnabled(true);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_var_add_title)
                        .setView(varAddView)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int userId) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();

                break;
            // OK calls dialog_callback2 with code 14 and the name held in mStr1st; cancel only
            // dismisses.
            case 8: // confirm turning a variable into an array
                TextView varToArrayView = new TextView(getActivity());
                varToArrayView.setText(R.string.dlg_var_turn2array);
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dlg_var_turn2array_title)
                        .setView(varToArrayView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismiss();
                                ((M)getActivity()).dialog_callback2(14, mStr1st);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismiss();
                            }
                        })
                        .create();
                break;

            // The title field starts empty and the expression field shows mStr1st. OK sends code 8
            // with the typed title and the original mStr1st, so any edits to the expression field
            // are not sent.
            case 3: // enter a title for a new dock entry
                mDialogView = inflater.inflate(R.layout.viewer_dock_dialog, null);
                _editText1st = (EditText) mDialogView.findViewById(R.id.dockEditTitle);
                _editText1st.setText("");
                _editText2nd = (EditText) mDialogView.findViewById(R.id.dockEditExp);
                _editText2nd.setText(mStr1st);

                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Enter title").setView(mDialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismiss();
                                String title = _editText1st.getText().toString();
                                ((M)getActivity())
                                        .dialog_callback(8, title, mStr1st);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismiss();
                            }
                        }).create();
                break;

            // Paste sends code 5 with mStr2nd, and delete sends code 13 with no strings. When
            // isEditable is false, delete is disabled, but its handler is still attached.
            case 2: // manage a dock entry
                mDialogView = inflater.inflate(R.layout.viewer_dock_manage, null);
                _editText1st = (EditText) mDialogView.findViewById(R.id.textDockTitle);
                _editText1st.setText(mStr1st);
                _editText2nd = (EditText) mDialogView.findViewById(R.id.textDockString);
                _editText2nd.setText(mStr2nd);

                btn = (Button) mDialogView.findViewById(R.id.btnPasteExp);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        (((M)getActivity())).dialog_callback(
                                5, mStr2nd, null);
                    }
                });

                btn = (Button) mDialogView.findViewById(R.id.btnUpdateExp);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The edited fields are written back into mStr1st and mStr2nd before the
                        // report, so code 6 carries the new text; for example, changing the title
                        // "Area" to "Circle area" sends "Circle area".
                        mStr1st = _editText1st.getText().toString();
                        mStr2nd = _editText2nd.getText().toString();
                        dismiss();
                        ((M)getActivity()).dialog_callback(6,
                                mStr1st, mStr2nd);
                    }
                });

                btn = (Button) mDialogView.findViewById(R.id.btnDockManDelete);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ((M)getActivity()).dialog_callback(
                                13, null, null);
                    }
                });
                btn.setEnabled(((DialogCallBackInterface)getActivity()).isEditable());

                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_dock_title)
                        .setView(mDialogView)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();

                break;

            // The web view loads the address held in a string resource and renders it at default
            // font size 22; OK only dismisses.
            case 4: // info page
                WebView webview1 = new WebView(getActivity());
                webview1.loadUrl(getString(R.string.webview_url_alertmacro));
                webview1.getSettings().setDefaultFontSize(22);
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.viewer_alert_title)
                        .setView(webview1)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        })
                        .create();

                break;
            // This builds a second, separate WebView with the same resource, font size and title
            // as case 4, so ids 4 and 7 show identical dialogs.
            case 7: // info page
                WebView webview = new WebView(getActivity());
                webview.loadUrl(getString(R.string.webview_url_alertmacro));
                webview.getSettings().setDefaultFontSize(22);
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.viewer_alert_title)
                        .setView(webview)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        })
                        .create();
                break;
        default:
			break;
		}
		return alertDialog;
	}
}
