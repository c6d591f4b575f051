/*
 * A settings row that shows a status text on the left, an optional summary text, a pause or
 * refresh image button, and a progress bar. update() stores the wanted state in fields, and
 * updateUI pushes that state to the views. The view references are set only in onBindView, so an
 * update made before the row is bound is kept and applied when onBindView calls updateUI. The
 * click handler is attached to the button on every updateUI, and the background color is applied
 * on bind, falling back to a resource color when none was set.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectBackupPreference extends Preference
{
    /**
     * Button states for update(): hidden, pause icon or refresh icon. Any other value leaves the
     * button as it was.
     */
    public static final int BUTTON_HIDDEN  = 0;
    public static final int BUTTON_PAUSE   = 1;
    public static final int BUTTON_REFRESH = 2;

    /**
     * Progress bar states; any other value leaves the bar as it was.
     */
    public static final int PROGRESS_HIDDEN  = 0;
    public static final int PROGRESS_VISIBLE = 1;


    private int      mButtonStatus       = BUTTON_HIDDEN;
    private int      mProgressStatus     = PROGRESS_HIDDEN;
    /**
     * Texts are kept in fields so they can be applied again whenever the row is rebound.
     */
    private CharSequence mLeftText        = null;
    /**
     * View references from the last onBindView; they stay null until then, and every update method
     * checks for that.
     */
    private TextView mLeftView          = null;
    private CharSequence mRightSummaryText= null;

    private TextView     mRightSummaryView= null;
    private ImageButton  mRightButton     = null;
    private ProgressBar  mProgressBar     = null;
    /**
     * Passed to ProgressBar.setProgress, and used only while the bar is visible.
     */
    private int          mProgress        = 0;

    /**
     * -1 means no color has been set, in which case onBindView uses
     * R.color.wfd_setting_background.
     */
    private int mBackgroundColor = -1;
    private View.OnClickListener mButtonHandler = null;

    public ConnectBackupPreference(Context context)
    {
        super(context);
    }

    public ConnectBackupPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ConnectBackupPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView (View view)
    {
        super.onBindView(view);

        mLeftView          = (TextView)  view.findViewById(R.id.leftSummary);
        mRightSummaryView  = (TextView)  view.findViewById(R.id.rightSummary);
        mRightButton       = (ImageButton)view.findViewById(R.id.rightButton);
        mProgressBar       = (ProgressBar)view.findViewById(R.id.progressBar);

        mLeftView.setTypeface(ConnectUIFactory.getRegularTypeface());
        mRightSummaryView.setTypeface(ConnectUIFactory.getRegularTypeface());

        if(mLeftText != null)
        {
            mLeftView.setText(mLeftText);
        }

        if(mRightSummaryText != null)
        {
            mRightSummaryView.setText(mRightSummaryText);
        }

        // Applies the button, text and progress state that was stored before binding.
        updateUI();


        if(mBackgroundColor != -1)
        {
            view.setBackgroundColor(mBackgroundColor);
        }
        else
        {
            view.setBackgroundColor(getContext().getResources().getColor(R.color.wfd_setting_background));
        }
    }


    /**
     * Only stored here; it takes effect at the next onBindView.
     */
    public void setBackgroundColor(int color)
    {
        mBackgroundColor = color;
    }
    ///////////////////////////////////////////////////////////////////////////
    // The following is used to change what is in view the block
    ///////////////////////////////////////////////////////////////////////////

    public void update(String status)
    {
        // Shows only the status text: the summary, button and progress are all cleared. Example:
        // update("Paused") leaves just the left text visible.
        mLeftText        = status;
        mRightSummaryText = null;
        mButtonStatus     = BUTTON_HIDDEN;
        mProgressStatus   = PROGRESS_HIDDEN;
        mProgress         = 0;

        updateUI();
    }
    public void update(String status, String summary, int buttonStatus, int progressStatus, int progress)
    {
        // Replaces the whole state at once; buttonStatus and progressStatus take the constants
        // above.
        mLeftText         = status;
        mRightSummaryText = summary;
        mButtonStatus     = buttonStatus;
        mProgressStatus   = progressStatus;
        mProgress         = progress;

        updateUI();
    }

    public void setOnClickHandler(View.OnClickListener handler)
    {
        // Only stored here; it is attached to the button at the next updateUI, which runs on
        // update() or on bind.
        mButtonHandler = handler;
    }

    private void updateUI()
    {
        updateButton();
        updateText();
        updateProgress();

        // A null handler leaves whatever listener the button already had.
        if(mRightButton != null)
        {
            if(mButtonHandler != null)
            {
                mRightButton.setOnClickListener(mButtonHandler);
            }
        }
    }

    private void updateButton()
    {
        if(mRightButton != null)
        {
            if(mButtonStatus == BUTTON_HIDDEN)
            {
                // INVISIBLE rather than GONE, so the button keeps its space in the row.
                mRightButton.setVisibility(View.INVISIBLE);
            }
            else if(mButtonStatus == BUTTON_PAUSE)
            {
                mRightButton.setImageResource(R.drawable.wfd_pause_icon);
                mRightButton.setVisibility(View.VISIBLE);
            }
            else if(mButtonStatus == BUTTON_REFRESH)
            {
                mRightButton.setImageResource(R.drawable.wfd_refresh_icon);
                mRightButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateText()
    {
        if(mRightSummaryView != null)
        {
            // A null text removes that view from the layout with GONE; the left text follows the
            // same rule below.
            if(mRightSummaryText == null)
            {
                mRightSummaryView.setVisibility(View.GONE);
            }
            else
            {
                mRightSummaryView.setText(mRightSummaryText);
                mRightSummaryView.setVisibility(View.VISIBLE);
            }
        }

        if(mLeftView != null)
        {
            if(mLeftText == null)
            {
                mLeftView.setVisibility(View.GONE);
            }
            else
            {
                mLeftView.setText(mLeftText);
                mLeftView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateProgress()
    {
        if(mProgressBar != null)
        {
            if(mProgressStatus == PROGRESS_HIDDEN)
            {
                // INVISIBLE keeps the bar's space reserved.
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            else if(mProgressStatus == PROGRESS_VISIBLE)
            {
                mProgressBar.setProgress(mProgress);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
