/*
 * Dialog that asks for a new name for a file or folder and checks it before reporting it. The
 * entered text is trimmed and must be non-empty. It must also be valid, either under the local
 * naming rule or under the format of the current device's first card. It must not match, ignoring
 * case, a name in the file list given to newInstance. A failed check opens an error dialog and
 * leaves this one open; on success the dialog closes and the callback gets the name. Back and
 * outside touches are blocked, so the dialog closes only through its two buttons.
 */
package com.valtalix.connect.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.lorberia.sdk.data.CardFormat;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;

import java.util.List;

public class ConnectRenameDialogFragment extends DialogFragment
{
	/**
	 * Each dialog calls its callback at most once, since the field is cleared after the first
	 * call.
	 */
	public interface ConnectRenameDialogFragmentCallback
	{
		public void onRenameDismissed(String newName);
		public void onRenameCancelled();
	}
	
	public static final String FRAG_TAG = "fragment-" + ConnectRenameDialogFragment.class.getName();
	/**
	 * Placeholder in the title string that is replaced by the old name.
	 */
	private static final String TITLE_FORMAT = "{old-name}";

	/**
	 * Names checked for duplicates; set by newInstance and read on every OK tap.
	 */
	private static List<FileEntry> mFileList = null;

	private EditText mNameView = null;
	private String mOldName = null;
	private ConnectRenameDialogFragmentCallback mCallback = null;
	
	private View mView = null;
	
	/**
	 * When true, the local naming rule is used instead of the device card format rule.
	 */
	private boolean mIsLocal = false;
	/**
	 * Chooses folder or file wording for the error messages.
	 */
	private boolean mIsDirectory = false;

	
	public static final ConnectRenameDialogFragment newInstance(String oldName, ConnectRenameDialogFragmentCallback callback, boolean isLocal, boolean isDirectory, List<FileEntry> fileList)
	{
		ConnectRenameDialogFragment retval = new ConnectRenameDialogFragment();
		retval.mOldName = oldName;
		retval.mCallback = callback;
		retval.mIsLocal = isLocal;
		retval.mIsDirectory = isDirectory;
		mFileList = fileList;

		return retval;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// A recreated fragment takes the old name back from the saved state.
		if (savedInstanceState != null)
		{
			mOldName = savedInstanceState.getString("oldName");
		}
		mView = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_rename_dialog, null);
		
		TextView headerView = (TextView) mView.findViewById(R.id.renameDialog_label);
		mNameView = (EditText) mView.findViewById(R.id.renameDialog_name);
		Button cancelButton = (Button) mView.findViewById(R.id.renameDialog_cancelButton);
		Button okButton = (Button) mView.findViewById(R.id.renameDialog_okButton);

		headerView.setTypeface(ConnectUIFactory.getRegularTypeface());
		okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
		cancelButton.setTypeface(ConnectUIFactory.getBoldTypeface());
		mNameView.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		mNameView.setText(mOldName);
		
		String header = getString(R.string.device_rename_title);
		// For example, a title such as "Rename {old-name}" with old name "a.txt" shows "Rename
		// a.txt".
		header = header.replace(TITLE_FORMAT, mOldName);
		headerView.setText(header);

		okButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// All checks run only while a callback is set, so after a success the OK button
				// does nothing.
				if (mCallback != null)
				{
					String name = mNameView.getText().toString().trim();
					
					// A blank or all-space entry trims to empty, shows a toast and keeps the
					// dialog open.
					if (name.equals(""))
					{
						Activity act = getActivity();
						Toast.makeText(act, act.getResources().getString(R.string.rename_empty_error), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (mIsLocal && !CardInfo.isValidLocalName(name))
						{
							Activity act = getActivity();
						
							complainBadName(mIsDirectory);
							return;
						}
						else if (!mIsLocal && WearableSDK.getInstance() != null)
						{
							Device device = WearableSDK.getInstance().getCurrentDevice();
							
							// The remote check needs a device with settings and a first card. If
							// any of these is missing, the format check is skipped and only the
							// duplicate check applies.
							if (device != null && device.getDeviceSettings() != null && device.getDeviceSettings().getCard(0) != null)
							{
								CardFormat cardFormat = device.getDeviceSettings().getCard(0).getFormat();
						
								if (!CardInfo.isValidNameForFormat(name, cardFormat))
								{
									Activity act = getActivity();
								
									complainBadName(mIsDirectory);
									return;
								}
							}
						}

						boolean duplicateFile = false;

						// Compares against display name joined with extension. For example, an
						// entry whose name and extension join to "a.txt" blocks "A.TXT".
						for (int i=0; i<mFileList.size(); i++) {
							FileEntry fe = mFileList.get(i);
							if(name.equalsIgnoreCase(fe.getDisplayName()+fe.getExtension())) {
								duplicateFile = true;
								break;
							}
						}

						if (duplicateFile) {
							complainDuplicateName(mIsDirectory);
							return;
						}

						// Dismisses, then reports the name, then clears the callback so a repeated
						// tap cannot report twice.
						dismiss();
						mCallback.onRenameDismissed(name);
						mCallback = null;
					}
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Cancel closes the dialog even when no callback is set.
				dismiss();
				if (mCallback != null)
				{
					mCallback.onRenameCancelled();
					mCallback = null;
				}
			}
		});

		Dialog retval = new AlertDialog.Builder(getActivity()).setView(mView).create();
		retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The dialog and the fragment are both non-cancelable and outside touches are ignored, so
		// the user must pick a button.
		retval.setCancelable(false);
		setCancelable(false);
		retval.setCanceledOnTouchOutside(false);
		
		return retval;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the key that onCreateDialog reads back on recreation.
		outState.putString("oldName", mOldName);
	}

	
	private void complainBadName(boolean isDir)
	{
		@SuppressWarnings("deprecation")
		ConnectBadFoldernameDialogFragment alert = ConnectBadFoldernameDialogFragment.newInstance(new ConnectBadFoldernameDialogFragment.ConnectBadFoldernameDialogFragmentCallback() 
			{
				
				@Override
				public void onDismiss()
				{
					// After the error dialog closes, all text in the name field is selected so the
					// user can type over it.
					EditText folderNameLabel = (EditText) mView.findViewById(R.id.renameDialog_name);
					
					folderNameLabel.selectAll();
				}
			}
			, isDir? getString(R.string.create_folder_error_badName) : getString(R.string.rename_file_error_badName));
		
		alert.show(getFragmentManager().beginTransaction(), ConnectBadFoldernameDialogFragment.FRAG_TAG);
	}

	private void complainDuplicateName(boolean isDir)
	{
		@SuppressWarnings("deprecation")
		ConnectBadFoldernameDialogFragment alert = ConnectBadFoldernameDialogFragment.newInstance(new ConnectBadFoldernameDialogFragment.ConnectBadFoldernameDialogFragmentCallback()
				{
					
					@Override
					public void onDismiss()
					{
						EditText folderNameLabel = (EditText) mView.findViewById(R.id.renameDialog_name);
						folderNameLabel.selectAll();
					}
				}
				, isDir? getString(R.string.duplicate_folder) : getString(R.string.duplicate_file));

		alert.show(getFragmentManager().beginTransaction(), ConnectBadFoldernameDialogFragment.FRAG_TAG);
	}

}
