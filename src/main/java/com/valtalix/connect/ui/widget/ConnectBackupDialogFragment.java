/*
 * Shows backup progress as a looping video, "done/total files" counts for photos and videos, and a
 * status line, with Hide and Cancel buttons. onCreateDialog inflates the view and stores the count
 * and status views, the count templates and the video in static fields, so they are shared by
 * every instance of the class. updateStatusDialog and updateStatus implement
 * ConnectDeviceBackupActivity.IBackupStatusDialog and write into those views from outside. The
 * photo and video flags travel in the arguments bundle, so they survive recreation, and they
 * decide which count rows are shown.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.settings.ConnectDeviceBackupActivity;
import com.valtalix.connect.video.VideoView;

public class ConnectBackupDialogFragment extends DialogFragment implements ConnectDeviceBackupActivity.IBackupStatusDialog
{
    /*********************************************************************************************************************
     * Constants
     ********************************************************************************************************************/
    public static final String FRAG_TAG = "fragment-" + ConnectBackupDialogFragment.class.getName();

    /*********************************************************************************************************************
     * Variables
     ********************************************************************************************************************/
    private static TextView photoCount;
    private static TextView videoCount;
    private static TextView backupStatus;
    /**
     * Templates with {pic-c}/{pic-t} and {vid-c}/{vid-t} placeholders, filled in by
     * updateStatusDialog.
     */
    private static String photoText;
    private static String videoText;
    /**
     * Last counts passed to updateStatusDialog, read later by the Runnable on the UI thread.
     */
    private static int completed_photo;
    private static int total_photo;
    private static int completed_video;
    private static int total_video;
    /**
     * Overwritten from the arguments in onCreateDialog.
     */
    private boolean mPhotoEnabled;
    private boolean mVideoEnabled;
    private static VideoView videoView;
    private static Uri videoUri;
    /**
     * Looked up only once the video is prepared, then hidden.
     */
    private static View placeholder;


    //Interfaces
    public interface ConnectBackupDialogFragmentCallback
    {
        void onHide();
        void onCancel();
    }
    /**
     * Kept only on this instance and cleared after either button fires it.
     */
    private ConnectBackupDialogFragmentCallback mCallback = null;

    public static ConnectBackupDialogFragment newInstance(ConnectBackupDialogFragmentCallback callback, boolean backupPhotos, boolean backupVideos)
    {
        ConnectBackupDialogFragment retval = new ConnectBackupDialogFragment();
        retval.mCallback = callback;
        retval.mPhotoEnabled = backupPhotos;
        retval.mVideoEnabled = backupVideos;
        // The flags are copied into the arguments because the framework keeps arguments across
        // recreation.
        Bundle args = new Bundle();
        args.putBoolean("backupPhotos", backupPhotos);
        args.putBoolean("backupVideos", backupVideos);
        retval.setArguments(args);
        return retval;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Flags survive recreation through the arguments.
        if (getArguments() != null)
        {
            // Using the current field as the default keeps newInstance's value if a key is
            // missing.
            mPhotoEnabled = getArguments().getBoolean("backupPhotos", mPhotoEnabled);
            mVideoEnabled = getArguments().getBoolean("backupVideos", mVideoEnabled);
        }

        // Create a Dialog to use.  Note we are inflating this to the activity...
        final View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_backup_status_dialog,
                null);

        // For example, if R.string.files were "files", photoText would be "{pic-c}/{pic-t} files",
        // which updateStatusDialog later turns into a string such as "3/10 files".
        photoText = "{pic-c}/{pic-t} " + getString(R.string.files);
        videoText = "{vid-c}/{vid-t} " + getString(R.string.files);

        // video placeholder image & video
        videoView = (VideoView)view.findViewById(R.id.backup_video);
        videoView.setZOrderOnTop(true);
        videoUri = Uri.parse("android.resource://" + view.getContext().getPackageName() + "/" + R.raw.backup_video);
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        videoView.start();
        // Once the media is prepared, the clip is set to loop and the placeholder view is hidden.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                mediaPlayer.setLooping(true);
                placeholder = view.findViewById(R.id.placeholder);
                placeholder.setVisibility(View.GONE);
            }
        });


        // Set up the hide button...
        Button hideButton = (Button)view.findViewById(R.id.backupStatusDialog_HideButton);
        hideButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        hideButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Hide and Cancel both dismiss first, then call their callback method once and
                // clear it; they differ only in which method they call.
                ConnectBackupDialogFragment.this.dismiss();
                if(mCallback != null)
                {
                    mCallback.onHide();
                    mCallback = null;
                }
            }
        });

        // Set up the cancel button...
        Button cancelButton = (Button)view.findViewById(R.id.backupConfirmDialog_CancelButton);
        cancelButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ConnectBackupDialogFragment.this.dismiss();
                if(mCallback != null)
                {
                    mCallback.onCancel();
                    mCallback = null;
                }
            }
        });

        photoCount = (TextView)view.findViewById(R.id.photo_count);
        // Shown until the first updateStatusDialog call fills in the templates.
        photoCount.setText("...");

        videoCount = (TextView)view.findViewById(R.id.video_count);
        videoCount.setText("...");

        backupStatus = (TextView)view.findViewById(R.id.backup_status);

        // Hide photos/videos counts if needed
        View layout1 = view.findViewById(R.id.photo_layout);
        View ruler1 = view.findViewById(R.id.view2);
        View layout2 = view.findViewById(R.id.video_layout);
        View ruler2 = view.findViewById(R.id.view3);

        // With photos off, the photo row and its ruler are hidden and the video row is shown, even
        // if videos are off too. With only videos off, the video row is hidden. With both on, the
        // layout's own visibility is kept.
        if (mPhotoEnabled == false) {
            layout1.setVisibility(View.GONE);
            ruler1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
            ruler2.setVisibility(View.VISIBLE);
        } else if (mVideoEnabled == false) {
            layout1.setVisibility(View.VISIBLE);
            ruler1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.GONE);
            ruler2.setVisibility(View.GONE);
        }

        // Create the dialog...
        Dialog retval = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        retval.setTitle(R.string.backup_dialog_header);
        // Outside touches do not close it, but cancelable is not turned off, so back can dismiss
        // it without calling either callback method.
        retval.setCanceledOnTouchOutside(false);

        // Return the dialog...
        return retval;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void updateStatusDialog(int completedPhoto, int totalPhoto, int completedVideo, int totalVideo) {
        // Counts are stored before the attach check, so they are kept even while the fragment has
        // no activity; the text itself is only refreshed while attached.
        completed_photo = completedPhoto;
        total_photo = totalPhoto;
        completed_video = completedVideo;
        total_video = totalVideo;

        if (this.getActivity() == null) {
            return;
        }

        // View text must be set on the UI thread, so the text is built and applied in a Runnable
        // there. Example: (3, 10, 1, 4) yields "3/10 …" and "1/4 …".
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Null until onCreateDialog has run at least once.
                if (photoCount != null) {
                    CharSequence photoContent = photoText.replace("{pic-c}",
                                    Integer.toString(completed_photo));
                    // The placeholders are replaced one at a time: the completed count first, then
                    // the total.
                    photoContent = photoContent.toString().replace("{pic-t}",
                                    Integer.toString(total_photo));
                    photoCount.setText(photoContent);
                }
                if (videoCount != null) {
                    CharSequence videoContent = videoText.replace("{vid-c}",
                                    Integer.toString(completed_video));
                    videoContent = videoContent.toString().replace("{vid-t}",
                                    Integer.toString(total_video));
                    videoCount.setText(videoContent);
                }
            }
        });
    }

    @Override
    public void updateStatus(String status) {
        // Sets the text on the calling thread without posting to the UI thread, which Android
        // requires for view updates. Does nothing before onCreateDialog has stored backupStatus.
        if (backupStatus != null) {
            backupStatus.setText(status);
        }
    }
}
