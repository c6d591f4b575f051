/*
 * Shows a full-window, translucent white overlay with a spinning image, an optional message and an
 * optional progress bar. The message and progress value are held in fields so they can be set
 * before or after the view exists. onCreateView reads them once, and the setters push later
 * changes to the live views. A progress value of -1 hides the bar.
 */
package com.valtalix.connect.ui.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectTransparentProgressDialogFragment extends DialogFragment {

    /**
     * Tag for callers to use when adding or finding this fragment, made unique by the class name.
     */
    public static final String FRAG_TAG = "fragment-" + ConnectTransparentProgressDialogFragment.class.getName();

    private String mProgressMessage = null;
    private TextView mProgressMessageView = null;
    private ConnectProgressDialogFragmentCallback mCallback = null;
    /**
     * -1 means no progress is known, and updateProgressBar then hides the bar; any other value is
     * passed to the bar as is.
     */
    private int mProgress = -1;
    private ProgressBar mProgressBar = null;

    public static final ConnectTransparentProgressDialogFragment newInstance(String progressMessage) {
        return newInstance(progressMessage, null);
    }

    /**
     * Both values are written straight into fields instead of an arguments bundle; the callback is
     * stored but not invoked in the code here.
     */
    public static final ConnectTransparentProgressDialogFragment newInstance(String progressMessage, ConnectProgressDialogFragmentCallback cancelHandler) {
        ConnectTransparentProgressDialogFragment retval = new ConnectTransparentProgressDialogFragment();
        retval.mProgressMessage = progressMessage;
        retval.mCallback = cancelHandler;
        return retval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only devices below API 20 get the custom dialog style; newer ones keep the default.
        if (Build.VERSION.SDK_INT < 20) {
            setStyle(
                    DialogFragment.STYLE_NORMAL,
                    R.style.MY_DIALOG);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() can be null, for example when the fragment is shown as a plain view, so the
        // window sizing is skipped then.
        Dialog d = getDialog();
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
            Drawable clr = new ColorDrawable(Color.WHITE);
            // Alpha 200 out of 255 makes the white backdrop mostly opaque, so the screen behind
            // shows through faintly.
            clr.setAlpha(200);
            d.getWindow().setBackgroundDrawable(clr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wfd_ui_transparent_progress_dialog_fragment, container, false);

        mProgressMessageView = (TextView) view.findViewById(R.id.uiProgressDialog_inProgessMessage);
        mProgressMessageView.setTypeface(ConnectUIFactory.getRegularTypeface());
        // A null message removes the text view from the layout with GONE, so it takes no space.
        if(mProgressMessage != null) {
            mProgressMessageView.setText(mProgressMessage);
        }
        else {
            mProgressMessageView.setVisibility(View.GONE);
        }
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressDialog_bar);
        // Applies any progress set before the view existed; before this point mProgressBar was
        // null and setProgress only stored the value.
        updateProgressBar();

        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.launch_rotate);
        view.findViewById(R.id.uiProgressDialog_animation).setAnimation(rotateAnimation);
        return view;
    }

    public void setProgressMessage(String progressMessage) {
        mProgressMessage = progressMessage;

        /* if onCreateView hasn't been called yet, just update to the new message
         * so that onCreateView has the correct message to display
         */
        if(mProgressMessageView != null) {
            if(mProgressMessage == null) {
                mProgressMessageView.setVisibility(View.GONE);
            }
            else {
                // Visibility is restored explicitly because an earlier null message may have set
                // the view to GONE.
                mProgressMessageView.setVisibility(View.VISIBLE);
                mProgressMessageView.setText(mProgressMessage);
            }
        }
    }

    public void setProgress(int progress) {
        mProgress = progress;
        updateProgressBar();
    }

    /**
     * No-op until onCreateView has found the bar; the stored mProgress is applied later from
     * there.
     */
    private void updateProgressBar() {
        if(mProgressBar != null) {
            if(mProgress == -1){
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(mProgress);
            }
        }

    }

    public interface ConnectProgressDialogFragmentCallback {
        public void onAlertCanceled();
    }
}
