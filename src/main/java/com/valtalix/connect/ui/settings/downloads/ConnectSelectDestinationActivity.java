/*
 * Lets the user pick a folder on the connected device as the destination for a copy, move, upload
 * or backup, using a hosted files-browsing fragment. The entries to act on arrive through the
 * static entriesToTransfer field, which onCreate takes over and clears. The fragment reports
 * folder changes through the listener callback or updateActionBar; both set mCurrentDirectory and
 * rebuild the OK button label. Pressing OK runs selectDestination. For copy or move it rejects the
 * folder the entries already sit in, and for copy or upload it rejects totals that don't fit the
 * device's free space. It then either updates the backup target path or hands the entries to the
 * transfer activity, and it finishes when that activity returns result code 2.
 */
package com.valtalix.connect.ui.settings.downloads;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import com.lorberia.sdk.impl.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.files.ConnectDeviceBrowserFilesFragment;
import com.valtalix.connect.ui.devicebrowser.files.FilesAdapter;
import com.valtalix.connect.ui.devicebrowser.transfer.ConnectTransferFileTransferActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.WXDTypefaceSpan;
import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;

public class ConnectSelectDestinationActivity extends AbstractConnectActivity implements AbstractFileSystemBrowsingFragment.FileBrowsingListener<FileEntry> {

   /**
    * Operation codes passed under the DEST_TYPE extra. DEST_DOWNLOAD has no branch of its own
    * here: it gets the upload label, skips the same-folder and space checks, and goes to the
    * transfer activity.
    */
   public static final int DEST_COPY = 0;
   public static final int DEST_MOVE = 1;
   public static final int DEST_UPLOAD = 2;
   public static final int DEST_BACKUP = 3;
   public static final int DEST_DOWNLOAD = 4;

   /**
    * Placeholder in the space error strings, replaced by the drive type string before the alert is
    * shown.
    */
   private static final String DRIVE_TYPE_FORMAT = "{drive-type}";

   /**
    * Static hand-off from the launching code. onCreate copies it into mEntries and sets it back to
    * null, so a later launch can't pick up a stale list.
    */
   public static ArrayList<FileEntry> entriesToTransfer = null;

   /**
    * Extra keys. They are read from this activity's intent and also written to the intent that
    * starts the transfer activity.
    */
   public static String DEST_TYPE = "DEST_TYPE";
   public static String DEST_VALUE = "DEST_VALUE";

   /**
    * Stays DEST_COPY when the launching intent carries no DEST_TYPE extra.
    */
   private int mType = DEST_COPY;
   /**
    * May be null if the launcher never set entriesToTransfer. selectDestination then finishes at
    * once unless the operation is a backup.
    */
   private ArrayList<FileEntry> mEntries = null;

   private FragmentManager mFragmentManager = null;
   private ConnectDeviceBrowserFilesFragment mFileBrowsingFragment = null;
   private ViewGroup mFileBrowsingFragmentContainer = null;

   /**
    * Null stands for the drive root. The label then shows the drive type string, and the
    * same-folder check treats the root specially.
    */
   private FileEntry mCurrentDirectory = null;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setTheme(R.style.WFDAppThemeSelectGallery);
      setContentView(R.layout.wfd_select_destination_activity);
      Log.e("SDIN " + getClass().getSimpleName(), "onCreate");
      mType = this.getIntent().getIntExtra(DEST_TYPE, DEST_COPY);
      // Take ownership of the static list before clearing it.
      mEntries = entriesToTransfer;
      entriesToTransfer = null;

      mFragmentManager = getFragmentManager();
      mFileBrowsingFragmentContainer = (ViewGroup)findViewById(R.id.activity_content);
      // After a recreation the FragmentManager restores the fragment under its tag, so a new one
      // is added only when the lookup fails; otherwise a second copy would be added.
      mFileBrowsingFragment = (ConnectDeviceBrowserFilesFragment)mFragmentManager.findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);
      if (mFileBrowsingFragment == null) {
         mFileBrowsingFragment = ConnectDeviceBrowserFilesFragment.newInstance(false,true,true);
         mFragmentManager.beginTransaction().add(R.id.activity_content, mFileBrowsingFragment, ConnectDeviceBrowserFilesFragment.FRAG_TAG).disallowAddToBackStack().commit();
      }

      setTheme(R.style.WFDAppThemeSelectGallery);
      ViewGroup customActionBar = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
      ActionBar actionBar = getActionBar();
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(customActionBar);
      actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_select_bar_background_gallery)));
      // ActionBar.setElevation exists only from API 21, hence the version guard.
      if (android.os.Build.VERSION.SDK_INT >= 21)
         actionBar.setElevation(0);
      RelativeLayout layout = (RelativeLayout)customActionBar.findViewById(R.id.action_bar_layout);
      layout.setBackgroundColor(getResources().getColor(R.color.wfd_select_bar_background_gallery));

      Button okButton = null;
      Button customActionButton = (Button) customActionBar.findViewById(R.id.btn_action_bar_back);
      customActionButton.setBackgroundColor(getResources().getColor(R.color.wfd_select_bar_background_gallery));
      customActionButton.setTypeface(ConnectUIFactory.getRegularTypeface());
      customActionButton.setTextColor(getResources().getColor(R.color.wfd_select_color_text));
      customActionButton.setText("       " + getResources().getString(R.string.device_destination_select));
      customActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wfd_left_arrow_white, 0, 0, 0);
      // Delegates to onBackPressed, so this button first steps the browser up a folder and only
      // finishes the activity when the fragment can't go back.
      customActionButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });

      customActionButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

      TextView customActionText = (TextView) customActionBar.findViewById(R.id.txt_action_bar_right_title);
      customActionText.setTypeface(ConnectUIFactory.getRegularTypeface());
      customActionText.setText(R.string.emptyContentDescription);

      // other button
      okButton = (Button)findViewById(R.id.ok_button);
      // Builds the same label as updateOKButton and also wires the click to selectDestination.
      // onResume calls updateOKButton again later anyway.
      if (okButton != null) {
         String stext;
         if (mType == DEST_COPY) {
            stext = getString(R.string.device_copy_button);
         } else if (mType == DEST_MOVE) {
            stext = getString(R.string.device_move_button);
         } else if (mType == DEST_BACKUP) {
            stext = getString(R.string.backup_to);
         } else {
            stext = getString(R.string.device_upload_button);
         }
         String directory;
         String destinationText;
         if (mCurrentDirectory == null) {
            directory = ConnectUIFactory.getDriveTypeString();
         } else {
            directory = mCurrentDirectory.getDisplayName();
         }
         // The label is the action text followed by the folder name. For example, if stext is 8
         // characters long and the folder is "DCIM", the first typeface span covers 0–8 and the
         // second covers 8–12, and the whole text is centred.
         destinationText = stext + directory;
         SpannableString span = new SpannableString(destinationText);
         span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, span.length(), 0);
         span.setSpan(new WXDTypefaceSpan(), 0, stext.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
         span.setSpan(new WXDTypefaceSpan(true, false), stext.length(), stext.length() + directory.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
         okButton.setText(span);
         okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               selectDestination();
            }
         });
      }

      // Shows the coach mark only while the stored count is below 1. On the first launch the count
      // goes from 0 to 1 and is saved before the dialog opens, so later launches skip it.
      int count = ConnectUIFactory.getSelectDestinationLaunchCount();
      if (count < 1) {
         ConnectUIFactory.setSelectDestinationLaunchCount(++count);
         showCoachMark();
      }
   }

   public void showCoachMark() {
      // Full-screen dialog with no title and a transparent background over the activity. Tapping
      // the dimmed master view dismisses it and then calls doFirmwareUpdate.
      final Dialog dialog = new Dialog(this);

      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      Window window = dialog.getWindow();
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.setContentView(R.layout.wfd_select_destination_coach_marks);

      TextView coach1 = (TextView) dialog.getWindow().findViewById(R.id.coachText1);
      coach1.setTypeface(ConnectUIFactory.getRegularTypeface());
      dialog.setCanceledOnTouchOutside(true);

      View masterView = dialog.findViewById(R.id.coach_mark_master_view);
      masterView.setAlpha(.6f);
      masterView.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View view) {
            dialog.dismiss();
            doFirmwareUpdate();
         }
      });

      dialog.show();
      // Sets the window to full screen after show(), so the overlay covers the whole activity.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
   }

   /**
    * Rebuilds the OK label from mType and mCurrentDirectory. It is called from onResume,
    * updateActionBar and onRequestDirectoryChange, so the label follows the browsed folder.
    */
   private void updateOKButton() {
      Button okButton = (Button)findViewById(R.id.ok_button);
      if (okButton != null) {
         String stext;
         if (mType == DEST_COPY) {
            stext = getString(R.string.device_copy_button);
         } else if (mType == DEST_MOVE) {
            stext = getString(R.string.device_move_button);
         } else if (mType == DEST_BACKUP) {
            stext = getString(R.string.backup_to);
         } else {
            stext = getString(R.string.device_upload_button);
         }
         String directory;
         String destinationText;
         if (mCurrentDirectory == null) {
            directory = ConnectUIFactory.getDriveTypeString();
         } else {
            directory = mCurrentDirectory.getDisplayName();
         }
         destinationText = stext + directory;
         SpannableString span = new SpannableString(destinationText);
         span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, span.length(), 0);
         span.setSpan(new WXDTypefaceSpan(), 0, stext.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
         span.setSpan(new WXDTypefaceSpan(true, false), stext.length(), stext.length() + directory.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
         okButton.setText(span);
      }

   }

   @Override
   public void onResume() {
      // Refreshes the label, since the folder may have changed while the activity was in the
      // background.
      updateOKButton();
      super.onResume();
   }

   @Override
   public void onPause() {
      // Forwards the pause to the fragment created or found in onCreate, so this relies on
      // onCreate having set the field.
      mFileBrowsingFragment.onPause();
      super.onPause();
   }

   @Override
   public void onBackPressed() {
      // Back first asks the fragment to go back. The activity finishes only when goBack() reports
      // false or no fragment is found.
      AbstractConnectDeviceBrowserFragment frag = getCurrentFragment();
      if (frag == null || frag.goBack() == false)
         finish();
   }

   /**
    * Entry point for the browser to report the shown location. It only records the location and
    * refreshes the OK label.
    */
   public void updateActionBar(FileEntry location) {
      mCurrentDirectory = location;
      updateOKButton();
   }

   private void selectDestination() {
      // Only a backup may go ahead without entries, because the backup branch never reads
      // mEntries.
      if (mEntries == null && mType != DEST_BACKUP) {
         finish();
         return;
      }
      // The same-folder check looks only at the first entry. At the root, "/a.jpg" splits into
      // ["", "a.jpg"] (length 2), meaning the entry already sits in the root, so it is refused.
      // With the current folder "/DCIM" (["", "DCIM"]) and the entry "/DCIM/a.jpg" (3 parts, equal
      // prefix), the entry's parent is the chosen folder, so it is also refused.
      if ((mType == DEST_MOVE || mType == DEST_COPY) && mEntries.size() > 0) {
         FileEntry anEntry = mEntries.get(0);
         if (mCurrentDirectory == null) {
            String myPath = anEntry.getPath();
            String[] myDirectories = myPath.split("/");
            if (myDirectories.length == 2) {
               complainSamePath();
               return;
            }
         } else {
            String currentPath = mCurrentDirectory.getPath();
            String entryPath = anEntry.getPath();
            String[] currentDirectories = currentPath.split("/");
            String[] entryDirectories = entryPath.split("/");
            if ((currentDirectories.length + 1) == entryDirectories.length) {
               boolean match = true;
               for (int i = 0; i < currentDirectories.length; i++) {
                  if (!currentDirectories[i].equals(entryDirectories[i])) {
                     match = false;
                     break;
                  }
               }
               if (match) {
                  complainSamePath();
                  return;
               }
            }
         }
      }

      // Adds up the content lengths and refuses when the total is at least the device's free
      // space. For example, files of 300 and 200 with exactly 500 free are refused. The check is
      // skipped when there is no current device.
      if (mType == DEST_COPY || mType == DEST_UPLOAD) {
         long totalFileSizes = 0;
         for (FileEntry entry : mEntries) {
            totalFileSizes += entry.getContentLength();
         }
         if (mWearableSdk.getCurrentDevice() != null && totalFileSizes >= mWearableSdk.getCurrentDevice().getFreeSpace()) {
            // Passes true only for uploads, which selects the upload wording over the copy
            // wording.
            complainAboutSpaceOnDevice(mType == DEST_UPLOAD);
            return;
         }
     }

      if (mType == DEST_BACKUP) {

         // A backup needs a connected device. Without one the activity simply closes.
         if (mWearableSdk.getCurrentDevice() == null) {
            finish();
            return;
         }
         IAutoBackupManager auto_backup_manager = mWearableSdk.getCurrentDevice().getAutoBackupManager();
         String path = null;
         // The path stays null when the user is at the root, and it is passed on as null.
         if (mCurrentDirectory != null) {
            path = mCurrentDirectory.getPath();
         }

         final String photo_path = getString(R.string.photo_backup_default_path);
         final String video_path = getString(R.string.video_backup_default_path);

         // Passes the chosen path together with the default video and photo paths from resources.
         // The activity finishes on completion whatever the status.
         auto_backup_manager.updateTargetPath(path, video_path, photo_path, new IAutoBackupCompleteHandler() {

            @Override
            public void autoBackupOperationComplete(boolean status) {
                   finish();
            }
         });

       } else {
   // Start the file transfer activity
         FilesAdapter.stopThumbnailing();

         // Hands the entries over through the transfer activity's static field, the same way this
         // activity received them. DEST_VALUE carries the chosen folder, or null for the root. The
         // request code is 2.
         ConnectTransferFileTransferActivity.entriesToTransfer = mEntries;
         Intent intent = new Intent(this, ConnectTransferFileTransferActivity.class);
         intent.putExtra(DEST_TYPE, mType);
         intent.putExtra(DEST_VALUE, mCurrentDirectory);
         startActivityForResult(intent, 2);

      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only result code 2 is passed back, and the activity then closes, so the whole chain
      // returns to the caller. Any other result leaves the user here to pick again. requestCode is
      // not checked.
      if (resultCode == 2) {
         setResult(2);
         finish();
      }
   }

   /**
    * Shows the out-of-space warning. Any alert already shown under the same tag is removed in the
    * same transaction, so only one is visible. The text is chosen by operation and entry count,
    * and then {drive-type} is replaced.
    */
   private void complainAboutSpaceOnDevice(boolean aUpload) {
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction xact = fragmentManager.beginTransaction();
      Fragment prevFrag = fragmentManager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
      if (prevFrag != null) {
         xact.remove(prevFrag);
         xact.addToBackStack(null);
      }
      // Create and show the dialog
      String spaceMessage;
      if (aUpload) {
         if (mEntries.size() == 1) {
            spaceMessage = getResources().getString(R.string.device_upload_space_error_single);
         } else {
            spaceMessage = getResources().getString(R.string.device_upload_space_error_plural);
         }
      } else {
         if (mEntries.size() == 1) {
            spaceMessage = getResources().getString(R.string.device_copy_space_error_single);
         } else {
            spaceMessage = getResources().getString(R.string.device_copy_space_error_plural);
         }
      }
      spaceMessage = spaceMessage.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
      ConnectAlertDialogFragment newFragment = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, spaceMessage,
         new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
            @Override
            public void onAlertDismissed() {
            }
         });
      newFragment.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
      // Runs the transaction at once, so the dialog is attached before control returns to
      // selectDestination.
      fragmentManager.executePendingTransactions();
   }

   /**
    * Same dialog pattern as the space warning. Only copy or move reach this method, so every type
    * other than copy gets the move wording.
    */
   private void complainSamePath() {
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction xact = fragmentManager.beginTransaction();
      Fragment prevFrag = fragmentManager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
      if (prevFrag != null) {
         xact.remove(prevFrag);
         xact.addToBackStack(null);
      }
      // Create and show the dialog
      String spaceMessage;
      if (mType == DEST_COPY) {
         if (mEntries.size() == 1) {
            spaceMessage = getResources().getString(R.string.device_copy_destination_error_single);
         } else {
            spaceMessage = getResources().getString(R.string.device_copy_destination_error_plural);
         }
      } else {
         if (mEntries.size() == 1) {
            spaceMessage = getResources().getString(R.string.device_move_destination_error_single);
         } else {
            spaceMessage = getResources().getString(R.string.device_move_destination_error_plural);
         }
      }
      ConnectAlertDialogFragment newFragment = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, spaceMessage,
         new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
            @Override
            public void onAlertDismissed() {
            }
         });
      newFragment.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
      fragmentManager.executePendingTransactions();
   }

   /**
    * Always comes back with the files fragment, because findOrCreateFilesFragment creates one when
    * the tag lookup fails.
    */
   private AbstractConnectDeviceBrowserFragment getCurrentFragment() {
      AbstractConnectDeviceBrowserFragment retval = null;
      retval = findOrCreateFilesFragment();
      return retval;
   }

   private ConnectDeviceBrowserFilesFragment findOrCreateFilesFragment() {
      ConnectDeviceBrowserFilesFragment retval = (ConnectDeviceBrowserFilesFragment) mFragmentManager
         .findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);
      if (retval == null) {
         // This fallback instance is never added to the FragmentManager, so calls on it act on a
         // detached fragment.
         retval = ConnectDeviceBrowserFilesFragment.newInstance(true, true, true);
      }
      return retval;
   }

   //----------------------------------------------------------------------------------------------
   // FileBrowsingListener interface

   @Override
   public void onRequestAccessFile(FileEntry file) {
      // Nothing to do
   }

   @Override
   public void onRequestDirectoryChange(FileEntry directory) {
      // Records the new folder first, then forwards the change to the fragment if it implements
      // the listener interface, and finally refreshes the label.
      mCurrentDirectory = directory;
      AbstractConnectDeviceBrowserFragment frag = getCurrentFragment();
      if (frag instanceof AbstractFileSystemBrowsingFragment.FileBrowsingListener) {
         AbstractFileSystemBrowsingFragment.FileBrowsingListener listenerFrag = (AbstractFileSystemBrowsingFragment.FileBrowsingListener) frag;
         listenerFrag.onRequestDirectoryChange(directory);
      }
      updateOKButton();
   }

}
