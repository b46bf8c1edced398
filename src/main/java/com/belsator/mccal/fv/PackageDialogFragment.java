/*
 * Builds one of several package dialogs, chosen by an integer type stored in the fragment
 * arguments: a manage menu, add-new, rename, copy, backup, and delete confirmation. setUpDialog
 * stores the type and package name, onCreate reads them back and caches the host
 * FunctionViewerActivity, and onCreateDialog turns the type into an AlertDialog. The manage dialog
 * dismisses itself and asks the activity to open a follow-up dialog for the same package. Rename,
 * copy, delete and backup call activity methods or ProgPackage XML reads and writes.
 * needDataUpdated records that a change went through the activity.
 */
package com.belsator.mccal.fv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.mvx.DialogCallBackInterface;
import com.belsator.mccallite.main.R;

import java.io.File;
import java.io.IOException;

public class PackageDialogFragment extends DialogFragment {
	/**
	 * Bundle keys that setUpDialog writes and onCreate reads back; both sides must use the same
	 * keys.
	 */
	final private static String keyForNum = "num";
	final private static String keyForPackageName = "st1";
	/**
	 * Dialog type codes passed to setUpDialog and switched on in createDialogView; MAX equals the
	 * last code, 5.
	 */
	public static final int DIALOG_FUNCPACKAGE_MANAGE=0;
	public static final int DIALOG_FUNCPACKAGE_ADDNEW=1;
	public static final int DIALOG_FUNCPACKAGE_RENAME=2;
	public static final int DIALOG_FUNCPACKAGE_COPY=3;
	public static final int DIALOG_FUNCPACKAGE_BACKUP=4;
	public static final int DIALOG_FUNCPACKAGE_DELETION_ACKNOWLEDGE=5;
	public static final int DIALOG_FUNCPACKAGE_MAX=DIALOG_FUNCPACKAGE_DELETION_ACKNOWLEDGE;
	
	/**
	 * Extension handed to Utils for backup file names, used by the backup dialog's path label and
	 * by export and import.
	 */
	public static final String Package_Extension="pk";
	
    /**
     * Copied from the activity's isEditable() in onCreate; it enables or disables the rename,
     * copy, backup and delete buttons of the manage dialog.
     */
    boolean gFlagEditEnabledProgram=false;
    /**
     * Stays -1 when there are no arguments, and then createDialogView hits the default case and
     * returns null.
     */
    int mDialogType=-1;
    TextView _titleView;
    TextView _valueView;
    /**
     * Set to true after a rename, delete or add through the activity; setUpDialog resets it to
     * false.
     */
    protected boolean needDataUpdated;
    /**
     * Reused for each button in turn; each listener is attached before the field is pointed at the
     * next button.
     */
    Button btn;
    
	EditText mPackageNameBox;
	EditText mPackageDescBox;
	/**
	 * Package every action works on, taken from the arguments; null when no name key was stored.
	 */
	String mStrPackageNameInFocus;
	String mStrPackageDescInFocus;
	FunctionViewerActivity mMainActivity;
	int mMode; 
	
	/* Stores the dialog type and the package name as fragment arguments */
	public PackageDialogFragment setUpDialog(int num, String _default) {
		// Returns this so the call can be chained right after construction; the type and name
		// reach onCreate only through these arguments.
		Bundle args = new Bundle();
		args.putInt(keyForNum, num);
		args.putString(keyForPackageName, _default);
		needDataUpdated=false;
		setArguments(args);
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset first so a fragment whose arguments hold no name key works with null.
		mStrPackageNameInFocus=null;
		Bundle args = getArguments();
		if(args!=null) {
			mMainActivity=((FunctionViewerActivity)getActivity());
			mDialogType =  args.getInt(keyForNum);
			if(args.containsKey(keyForPackageName)) {
				mStrPackageNameInFocus =	args.getString(keyForPackageName);
				// Whenever a name key is present, the activity's package mode is set to 1 before
				// any dialog is built.
				mMainActivity.setCurrentPackageMode(1);
			}

			gFlagEditEnabledProgram = ((DialogCallBackInterface)getActivity()).isEditable();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses the type read in onCreate, so a recreated dialog shows the same kind as before.
		return createDialogView(mDialogType);
	}

	/**
	 * Inflates the layout for the given type, wires listeners and returns an AlertDialog, or null
	 * for an unknown type; listeners read the fields at click time, not when the dialog is built.
	 */
	protected Dialog createDialogView(int curCreatingDialogId) {
		Dialog dialog = null;
		LayoutInflater inf = getActivity().getLayoutInflater();
		switch (curCreatingDialogId) {
			case DIALOG_FUNCPACKAGE_MANAGE: {
				View packageManageView = inf.inflate(
						R.layout.viewer_package_manage, null);
				TextView tv =
						(TextView)packageManageView.findViewById(R.id.tVPackageTitle);
				tv.setText(mStrPackageNameInFocus);
				btn =(Button)packageManageView.findViewById(R.id.buttonContent);
		
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The activity is fetched before dismiss(), so the call after it does not
						// rely on getActivity() once the dialog is closing; it receives this
						// fragment, 1 and the package name.
						FunctionViewerActivity act = (FunctionViewerActivity) getActivity();
						dismiss();
						act.onCategorySelected(PackageDialogFragment.this,
								1, mStrPackageNameInFocus);
					}
				});
				btn =(Button)packageManageView.findViewById(R.id.buttonChange);
		
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each action button closes this menu and asks the activity to open the
						// dialog of the matching type for the same package.
						dismiss();
						showDialogById(DIALOG_FUNCPACKAGE_RENAME, mStrPackageNameInFocus);
					}
				});
				// Rename, copy, backup and delete are all gated by the editable flag; the content
				// button is always enabled.
				btn.setEnabled(gFlagEditEnabledProgram);
				
				btn =(Button)packageManageView.findViewById(R.id.buttonCopy);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						showDialogById(DIALOG_FUNCPACKAGE_COPY, mStrPackageNameInFocus);
					}
				});
				btn.setEnabled(gFlagEditEnabledProgram);
				btn =(Button)packageManageView.findViewById(R.id.buttonBackup);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						showDialogById(DIALOG_FUNCPACKAGE_BACKUP, mStrPackageNameInFocus);
					}
				});
				btn.setEnabled(gFlagEditEnabledProgram);
				btn =(Button)packageManageView.findViewById(R.id.buttonDelete);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						showDialogById(DIALOG_FUNCPACKAGE_DELETION_ACKNOWLEDGE, mStrPackageNameInFocus);
					}
				});
				btn.setEnabled(gFlagEditEnabledProgram);
				
				//Build the dialog
				dialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.dlg_package_manage_title))
						.setView(packageManageView)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dismiss();
									}
								}).create();
			}
			break;
			case DIALOG_FUNCPACKAGE_COPY:
			case DIALOG_FUNCPACKAGE_RENAME:
			{
				View packageRenameView = null;
				// Rename and copy share this branch; only the inflated layout and the title string
				// differ.
				int resId=R.string.viewer_pkg_change;
				if(curCreatingDialogId == DIALOG_FUNCPACKAGE_RENAME) {
					packageRenameView = 
						inf.inflate(R.layout.viewer_funcpkg_rename,
								null);
				}
				else {
					packageRenameView = 
						inf.inflate(R.layout.viewer_funcpkg_copy,
								null);
					resId=R.string.copy;
				}
				mPackageNameBox = (EditText)packageRenameView.findViewById(R.id.dockEditTitle);
				// Both boxes are prefilled from the activity's current package name and
				// description, and the OK handler compares the edits against those same values.
				mPackageNameBox.setText(mMainActivity.getMcCalPackageName());
				mPackageDescBox = (EditText)packageRenameView.findViewById(R.id.dockEditExp);
				mPackageDescBox.setText(mMainActivity.getMcCalPackageDescription());
				// Final copy of the type so the anonymous listener can tell rename from copy.
				final int TO=curCreatingDialogId;
				TextView tv =
					(TextView)packageRenameView.findViewById(R.id.tVPackageTitle);
				tv.setText(mMainActivity.getMcCalPackageName());
				
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(resId))
					.setView(packageRenameView)
			   .setNegativeButton(R.string.cancel,
			           new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                   PackageDialogFragment.this.dismiss();
			               }
			           })
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName=mPackageNameBox.getText().toString();
						// The name goes through Utils.toCapitalizedString before the comparison,
						// so the check and the stored name use the same form.
						newName=Utils.toCapitalizedString(newName);
						String newDesc=mPackageDescBox.getText().toString();
						// flag turns true if either the name or the description differs from the
						// activity's values; for example, same name with a new description still
						// gives true, while both unchanged leaves it false and nothing happens.
						boolean flag=false;
						if(TO==DIALOG_FUNCPACKAGE_RENAME) {
						if(newName!=null && !newName.equals(mMainActivity.getMcCalPackageName())){
								flag=true;
						}
						if(newDesc!=null && !newDesc.equals(mMainActivity.getMcCalPackageDescription())){
								flag=true;
						}
								
						if(flag) {
							// reviseItem also skips an empty name, so clearing the name box
							// renames nothing even when the description changed.
							reviseItem(
									mStrPackageNameInFocus,
									newName,
									newDesc);
						}
						}
						else {
						if(newName!=null && !newName.equals(mMainActivity.getMcCalPackageName())){
							flag=true;
						}
						if(newDesc!=null && !newDesc.equals(mMainActivity.getMcCalPackageDescription())){
							flag=true;
						}
							
						if(flag) {
							// Copies from the focused package to the edited name and description.
							mMainActivity.copyMcCalPackage(
								mStrPackageNameInFocus,
								newName, newDesc);
							}
						// The boxes are cleared only on the copy path; dismiss() follows on both
						// paths.
						mPackageNameBox.setText(null);
						mPackageDescBox.setText(null);
						}
						dismiss();
					}
				}).create();

			}
			break;
			case DIALOG_FUNCPACKAGE_BACKUP: {
				View saveFunctionView = inf.inflate(
						R.layout.viewer_package_backup, null);
				TextView backupFileName = (TextView) saveFunctionView
						.findViewById(R.id.textViewFullPath);
				// Shows the file name Utils derives from the package name and the "pk" extension,
				// the name export and import resolve under pkgbackup.
				backupFileName.setText(Utils.getBackupPackageName(mStrPackageNameInFocus,
						Package_Extension));
						
				btn = (Button) saveFunctionView
						.findViewById(R.id.buttonSaveSD);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						// The dialog is dismissed before the export runs; failures are reported by
						// toasts from the export method.
						packageExportButtonPressed(mStrPackageNameInFocus);
					}
				});
				btn = (Button) saveFunctionView
						.findViewById(R.id.buttonLoadSD);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						packageImportButtonPressed(mStrPackageNameInFocus);
					}
				});
				// Build the dialog
				dialog = new AlertDialog.Builder(getActivity())
						.setTitle(
								R.string.dialog_func_export_title)
						.setView(saveFunctionView)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dismiss();
									}
								}).create();
			}
			break;
			case DIALOG_FUNCPACKAGE_DELETION_ACKNOWLEDGE:
				dialog=new AlertDialog.Builder(getActivity())
			     .setTitle(R.string.dlg_clearPackage_title)
			     .setIcon(android.R.drawable.ic_menu_delete)
			     .setMessage(R.string.dlg_clearVar_body)
			     .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
		               dismiss();
		               // Deletion runs only from the positive button; deleteItem also sets
		               // needDataUpdated.
		               deleteItem( mStrPackageNameInFocus);     
			         }
			     })
			     .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
		               dismiss();
			           /* User clicked Cancel */
		           }
			     })
			    .create();
			break;
			case DIALOG_FUNCPACKAGE_ADDNEW:
				View packageAddView = inf.inflate(
						R.layout.viewer_funcpkg_itemadd,
						null);
				_titleView = (TextView) packageAddView.findViewById(R.id.functionTitle);
				_valueView = (TextView) packageAddView
		.findViewById(R.id.functionDescription);
		
		dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dlg_package_addnew_title)
				.setView(packageAddView)
				// Add action buttons
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dismiss();
							}
						})
	      		.setPositiveButton(R.string.ok,
	      				         new DialogInterface.OnClickListener()
	      				         {
	      				             public void onClick(DialogInterface dialog, int id) {
			// The title is trimmed and the description is not; both fields are cleared, then the
			// activity's dialog_callback receives code 10 with the two strings.
			String titleString = _titleView.getText().toString().trim();
			String valueString = _valueView.getText().toString();

			// Clear the text field
			_titleView.setText(null);
			_valueView.setText(null);
			dismiss();
			((DialogCallBackInterface)getActivity()).dialog_callback(10, titleString, valueString);
			
	      				                  }
	      						            }).create();
			break;
		default:
		}
		return dialog;
	}

	/* FV specfic*/
    private void showDialogById(int id, String selectedItemName) {
		// Opening a follow-up dialog is left to the activity, which gets the type code and the
		// package name.
		mMainActivity.showPackageDialogByName(id, selectedItemName);
	}
    
	public void reviseItem(String preName,  String curName, String description) {
		// A null or empty new name changes nothing and leaves needDataUpdated unchanged.
		if (curName != null && curName.length() != 0) {
			mMainActivity.renameMcCalPackage(preName, curName, description);
			needDataUpdated=true;
		}
	}

	public void deleteItem(String pkName) {
		mMainActivity.deleteMcCalPackage(pkName);
		needDataUpdated=true;
	}
	protected void addItem(String titleString, String valueString) {
		mMainActivity.addMcCalPackageForName(titleString, valueString);
		needDataUpdated=true;
	}

	/*FV starts*/
	/**
	 * Export currently selected item to external storage.
	 */
	protected void packageExportButtonPressed(String pkName) {
		// The availability check also creates the backup directory; if storage cannot be resolved,
		// only a short toast is shown.
		if(!isBackupDirectoryAvailable()) {
			Toast.makeText(getActivity(), R.string.viewer_error_external, Toast.LENGTH_SHORT).show();
		}
		else {
			// The package is looked up by name, and the target file is the package name with the
			// "pk" extension in the pkgbackup location; a null file name gives the file-absent
			// toast.
			ProgPackage pk = mMainActivity.mExtendedProgPackageManager.getProgPackageByName(pkName);
			String fileName = Utils.getExternalStorageFileNameForMcCal("pkgbackup", pkName, Package_Extension);
			if(fileName==null) {
				Toast.makeText(getActivity() , R.string.viewer_error_file_absent, Toast.LENGTH_SHORT).show();
			}
			else {
				File file = new File(fileName);
				pk.writeXml(file);
			}
		}
	}

	/**
	 * Import currently selected item from external storage.
	 */
	protected void packageImportButtonPressed(String pkName) {
		// Import does nothing when no package has this name.
		ProgPackage pk = mMainActivity.mExtendedProgPackageManager.getProgPackageByName(pkName);
		if(pk !=null) {
			String fileName = Utils.getExternalStorageFileNameForMcCal("pkgbackup", pkName, Package_Extension);
			if(fileName==null) {
				Toast.makeText(getActivity(), R.string.viewer_error_file_absent, Toast.LENGTH_SHORT).show();
			}
			else {
				boolean errorFlag=false;
				File file = new File(fileName);
				// An unreadable file and an IOException both set errorFlag and give the same
				// toast; setAsNeedUpdate runs only after a successful read.
				if(file.canRead()){
					try {
						pk.readXmlFromFile(file);
						// The merged functions are to be saved with the package.
						pk.setAsNeedUpdate();
					} catch (IOException e) {
						errorFlag=true;
					}
				}
				else {
					errorFlag=true;
				}
				if(errorFlag) {
					Toast.makeText(getActivity(), R.string.viewer_error_file_absent, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	
	/**
	 * True only for MEDIA_MOUNTED; read-only and every other state give false.
	 */
	protected boolean isSDAvailable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable=false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}
	
	protected boolean isBackupDirectoryAvailable() {
		// Asks Utils for the pkgbackup location with no file name; the result depends only on
		// whether a File came back, and mkdirs creates the directory on first use.
		File file = Utils.getExternalStorageFileForMcCal("pkgbackup",(String)null);
		boolean ret = true;
		if (file == null)
			ret=false;
		else {
			// Creates the backup directory if it does not exist yet
			file.mkdirs();
		}
		return ret;
	}
	
	protected boolean isImportFileAvailable( String fileName) {
		// Looks for fileName plus ".pk" under pkgbackup and returns true only when it exists as a
		// regular file.
		File file = Utils.getExternalStorageFileForMcCal("pkgbackup", fileName+ ".pk");
		if (file == null || file.isFile()==false)
			return false;
		return true;
	}
	/*FV ends*/
}
