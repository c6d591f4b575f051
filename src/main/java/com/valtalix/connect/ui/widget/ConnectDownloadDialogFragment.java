package com.valtalix.connect.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
import com.valtalix.connect.ui.devicebrowser.photos.ConnectPhotosViewerActivity;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;

/**
 * Dialog which shows up after download is completed to view files.
 *
 */
public class ConnectDownloadDialogFragment extends DialogFragment {

    /**
     * Fragment Tag.
     */
    public static final String FRAG_TAG
            = "fragment-" + ConnectDownloadDialogFragment.class.getName();
    /**
     * Message to display as title.
     */
    private String mMessage = null;
    /**
     * view button text.
     */
    private String mViewButton = null;
    /**
     * message for delete after download.
     */
    private String mCheckMessage = null;
    /**
     * whether delete is checked or not.
     */
    private boolean mShouldDelete = false;
    /**
     * Callback which is invoked when user closes the dialog.
     */
    private ConnectDownloadDialogFragmentCallback mCallback = null;

    /**
     * Returns new instance of the dialog.
     *
     * @param message title string
     * @param viewButton view button
     * @param checkMessage text of the delete option, or null to hide it
     * @param callback Callback
     * @return Download dialog fragment
     */
    public static final ConnectDownloadDialogFragment newInstance(final String message,
                                                                  final String viewButton,
                                                                  final String checkMessage,
                                                                  final ConnectDownloadDialogFragmentCallback callback) {
        // checkMessage null hides the delete option. callback may be null, in which case the
        // buttons only close the dialog.
        ConnectDownloadDialogFragment retval = new ConnectDownloadDialogFragment();
        retval.mMessage = message;
        retval.mViewButton = viewButton;
        retval.mCheckMessage = checkMessage;
        retval.mCallback = callback;
        return retval;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.wfd_ui_download_complete_dialog, null);
        ((TextView) view.findViewById(R.id.downloadDialog_message))
                .setTypeface(ConnectUIFactory.getRegularTypeface());
        ((TextView) view.findViewById(R.id.downloadDialog_message)).setText(mMessage);
        // The delete option is shown only when checkMessage is given and the host is not a viewer
        // screen. In every hidden case mShouldDelete stays false.
        if (mCheckMessage == null) {
            view.findViewById(R.id.downloadDialog_check).setVisibility(View.GONE);
        } else {
            Activity act = getActivity();

            // The delete option is not offered from the viewer screens.
            if (act instanceof ConnectPhotosViewerActivity ||
                    act instanceof ConnectVideoViewerActivity ||
                    act instanceof ConnectMusicSongDetailActivity) {
                ((CheckedTextView) view.findViewById(R.id.downloadDialog_check))
                        .setVisibility(View.GONE);
            } else {
                ((CheckedTextView) view.findViewById(R.id.downloadDialog_check))
                        .setTypeface(ConnectUIFactory.getRegularTypeface());
                ((CheckedTextView) view.findViewById(R.id.downloadDialog_check))
                        .setText(mCheckMessage);
                ((CheckedTextView) view.findViewById(R.id.downloadDialog_check))
                        .setOnClickListener(new View.OnClickListener() {

                            // Checked and selected are toggled together so the check mark and the
                            // selected look always agree. mShouldDelete mirrors them and is what
                            // both buttons report.
                            @Override public void onClick(final View v) {
                                CheckedTextView check = (CheckedTextView) view
                                        .findViewById(R.id.downloadDialog_check);
                                if (!check.isChecked()) {
                                    check.setChecked(true);
                                    check.setSelected(true);
                                    mShouldDelete = true;
                                } else {
                                    check.setChecked(false);
                                    check.setSelected(false);
                                    mShouldDelete = false;
                                }
                            }
                        });
            }
        }

        // OK reports viewPressed false, along with the current delete choice.
        Button b = (Button) view.findViewById(R.id.downloadDialog_okButton);
        b.setTypeface(ConnectUIFactory.getBoldTypeface());
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismiss comes first, then the callback is cleared after its one call, so a
                // second tap before the dialog goes away reports nothing.
                dismiss();
                // Inform the callback of button press.
                if (mCallback != null) {
                    mCallback.onAlertDismissed(false, mShouldDelete);
                    mCallback = null;
                }
            }
        });

        // View reports viewPressed true. Its label comes from mViewButton, and the layout's label
        // is replaced even when that is null.
        b = (Button) view.findViewById(R.id.downloadDialog_viewButton);
        b.setTypeface(ConnectUIFactory.getBoldTypeface());
        b.setText(mViewButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
                // Inform the callback of button press.
                if (mCallback != null) {
                    mCallback.onAlertDismissed(true, mShouldDelete);
                    mCallback = null;
                }
            }
        });


        // Create the alert dialog and return it.
        Dialog retval = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Requested before the dialog is shown, since window features can't be requested once its
        // content is set. The layout supplies its own message text in place of a title bar.
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps don't close it. Closing goes through the two buttons, which is
        // where the callback is reached.
        setCancelable(false);
        retval.setCanceledOnTouchOutside(false);
        return retval;
    }

    /**
     * The callback for download dialog to notify caller of alert completion.
     *
     */
    public interface ConnectDownloadDialogFragmentCallback {
        /**
         * Invoked when dialog is closed.
         */
        void onAlertDismissed(boolean viewPressed, boolean shouldDelete);
    }
}
