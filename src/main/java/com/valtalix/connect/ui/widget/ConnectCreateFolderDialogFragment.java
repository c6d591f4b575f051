/*
 * Prompts for a new folder name and validates it before handing it to a callback. On OK the input
 * is trimmed and checked against rules in a set order: a case-insensitive clash with an existing
 * directory in the supplied file list, a name containing "...", then either local naming rules or
 * the format of card 0 on the SDK's current device. Any failure opens a separate error dialog,
 * leaves this one open, and selects all of the field's text once the error closes. A successful OK
 * and Cancel each dismiss the dialog, notify the callback once and clear it.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.lorberia.sdk.data.CardFormat;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;

import java.util.List;

public class ConnectCreateFolderDialogFragment extends
		DialogFragment {

	public static final String FRAG_TAG = "fragment-"
			+ ConnectCreateFolderDialogFragment.class.getName();
	private EditText mFolderNameView = null;
	private ConnectCreateFolderDialogFragmentCallback mCallback = null;
	private View mView = null;
    private boolean mIsLocal;
    /**
     * This field is static, so every instance shares it and each newInstance call replaces it. It
     * must be non-null when OK is clicked, because the duplicate loop calls size() on it.
     */
    private static List<FileEntry> mFileList = null;

	/**
	 * The list and mode must be supplied here before the dialog is shown. isLocal picks which
	 * naming rules apply on OK.
	 */
	public static final ConnectCreateFolderDialogFragment newInstance(
			ConnectCreateFolderDialogFragmentCallback callback, List<FileEntry> fileList, boolean isLocal) {

        mFileList = fileList;

		final ConnectCreateFolderDialogFragment retval = new ConnectCreateFolderDialogFragment();
		retval.mCallback = callback;
        retval.mIsLocal = isLocal;

		return retval;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The inflated view is kept in a field so the error-dialog callbacks can find the name
		// field again later.
		mView = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_create_folder_dialog, null);

		TextView headerView = (TextView) mView.findViewById(R.id.createFolderDialog_label);
		mFolderNameView = (EditText) mView.findViewById(R.id.createFolderDialog_folder);
		Button cancelButton = (Button) mView.findViewById(R.id.createFolderDialog_cancelButton);
		Button okButton = (Button) mView.findViewById(R.id.createFolderDialog_okButton);

		headerView.setTypeface(ConnectUIFactory.getRegularTypeface());
		okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
		cancelButton.setTypeface(ConnectUIFactory.getBoldTypeface());
		mFolderNameView.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are dropped, so "  Photos " is both checked and reported as
				// "Photos".
				final String folderName = mFolderNameView.getText().toString().trim();

                boolean duplicateFolder = false;

                // Only directories count as duplicates. For example, "photos" clashes with an
                // existing folder named "PHOTOS", but not with a plain file named "photos".
                for (int i = 0; i < mFileList.size(); i++){
                    FileEntry file = mFileList.get(i);
                    if (file.isDirectory() && folderName.equalsIgnoreCase(file.getDisplayName())) {
                        duplicateFolder = true;
                        break;
                    }
                }

                if (duplicateFolder){
                    complainFolderExists();
                    return;
                }
				
				// check for special characters supplied by user
				// and throw error messages accordingly
				
				if (folderName.contains("...")) {
					complainBadFolderName();
					return;
				}
				
				// check folder name against local or card naming rules
                if (mIsLocal && !CardInfo.isValidLocalName(folderName)) {
                    complainBadFolderName();
                    return;
                }
                else if (!mIsLocal && WearableSDK.getInstance() != null) {
                    // Card rules apply only when the SDK instance, its current device, that
                    // device's settings and card 0 all exist. If any of them is missing, the name
                    // skips this check.
                    Device device = WearableSDK.getInstance().getCurrentDevice();
                    if (device != null && device.getDeviceSettings() != null && device.getDeviceSettings().getCard(0) != null) {
                        CardFormat cardFormat = device.getDeviceSettings().getCard(0)
                                .getFormat();
                        if (!CardInfo.isValidNameForFormat(folderName, cardFormat)) {
                            complainBadFolderName();
                            return;
                        }
                    }
                }

				// success, so inform delegate
				dismiss();
				// The callback fires after dismissal and is then cleared, so a valid name is
				// reported only once.
				if (mCallback != null) {
					mCallback.onCreateFolderDismissed(folderName);
					mCallback = null;
				}
			}
		});
		
		// Cancel notifies through a separate method, so the delegate can tell it apart from a
		// confirmed name.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mCallback != null) {
					mCallback.onCreateFolderCancelled();
					mCallback = null;
				}
			}
		});
		
		Dialog retval = new AlertDialog.Builder(getActivity()).setView(mView).create();
		retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The dialog cannot be cancelled by back presses or outside touches, so only OK and Cancel
		// close it.
		retval.setCancelable(false);
		setCancelable(false);
		retval.setCanceledOnTouchOutside(false);
		
		return retval;
	}
	
	/**
	 * Shows the bad-name message in a separate dialog under that dialog's shared tag. When it
	 * closes, all text in the name field is selected so the user can retype it straight away.
	 */
	private void complainBadFolderName() {
		ConnectBadFoldernameDialogFragment alert = ConnectBadFoldernameDialogFragment.newInstance(new ConnectBadFoldernameDialogFragment.ConnectBadFoldernameDialogFragmentCallback() {

            @Override
            public void onDismiss() {

                EditText folderNameLabel = (EditText) mView
                        .findViewById(R.id.createFolderDialog_folder);

                folderNameLabel.selectAll();
            }
        },getString(R.string.create_folder_error_badName));
		alert.show(getFragmentManager().beginTransaction(), ConnectBadFoldernameDialogFragment.FRAG_TAG);
	}

    /**
     * Works the same way as complainBadFolderName but shows the duplicate-folder message instead.
     */
    private void complainFolderExists() {
        ConnectBadFoldernameDialogFragment alert = ConnectBadFoldernameDialogFragment.newInstance(new ConnectBadFoldernameDialogFragment.ConnectBadFoldernameDialogFragmentCallback() {

            @Override
            public void onDismiss() {

                EditText folderNameLabel = (EditText) mView
                        .findViewById(R.id.createFolderDialog_folder);

                folderNameLabel.selectAll();
            }
        },getString(R.string.duplicate_folder));
        alert.show(getFragmentManager().beginTransaction(), ConnectBadFoldernameDialogFragment.FRAG_TAG);
    }

	/**
	 * onCreateFolderDismissed receives the trimmed, validated name, and onCreateFolderCancelled
	 * comes only from the Cancel button.
	 */
	public interface ConnectCreateFolderDialogFragmentCallback {
		void onCreateFolderDismissed(String folderName);
		void onCreateFolderCancelled();
	}

}
