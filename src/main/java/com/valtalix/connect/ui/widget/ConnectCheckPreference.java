/*
 * A settings row with a styled title and a check image on the right. When mChecked is true the
 * check is hidden and the row uses the normal background; when it is false the check is shown on
 * the checked background. hideCheck and showCheck set the field, and updateCheck applies it to the
 * views stored by onBindView, both when the state changes and on every bind.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectCheckPreference extends Preference
{
    ////////////////////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////////////
    private ImageView                mCheckView           = null;
    private boolean                  mChecked             = false;
    private View                     mView                = null;


    public ConnectCheckPreference(Context context)
    {
        super(context);
    }

    public ConnectCheckPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ConnectCheckPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView (View view)
    {
        super.onBindView(view);

        TextView titleView = (TextView)view.findViewById(android.R.id.title);

        if(titleView != null)
        {
            titleView.setTypeface(ConnectUIFactory.getRegularTypeface());
            // Converts 20dp to pixels, rounding to the nearest value. At density 2.0, 20*2+0.5 =
            // 40.5, which truncates to 40 px of left padding.
            float scale = Resources.getSystem().getDisplayMetrics().density;
            int dpAsPixels = (int) (20*scale + 0.5f);
            titleView.setPadding(dpAsPixels, 0, 0, 0);
            titleView.setTextColor(getContext().getResources().getColor(R.color.wfd_setting_text));
            // COMPLEX_UNIT_PX because getDimension already returns pixels.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.setting_text_size));
        }
        mCheckView = (ImageView)view.findViewById(R.id.rightCheck);
        // The row view is kept so that updateCheck can color its background.
        mView = view;
        updateCheck();
    }

    public void hideCheck()
    {
        mChecked = true;
        updateCheck();

    }

    public void showCheck()
    {
         mChecked = false;
         updateCheck();
    }

    private void updateCheck()
    {
        // Before the first bind mCheckView is null, so only the flag changes; onBindView applies
        // it later.
        if(mCheckView != null)
        {
            if(mChecked)
            {
                mView.setBackgroundColor(getContext().getResources().getColor(R.color.wfd_setting_background));
                mCheckView.setVisibility(View.INVISIBLE);
            }
            else
            {
                mView.setBackgroundColor(getContext().getResources().getColor(R.color.wfd_setting_background_checked));
                mCheckView.setVisibility(View.VISIBLE);
            }
        }
    }
}
