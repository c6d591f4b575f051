/*
 * Settings row with a check box whose state is kept in mSwitchEnabled, so the state survives a
 * rebind of the view. onBindView styles the title and applies the stored state to the check box.
 * It then attaches a listener that stores each change and forwards it to the handler from
 * setSwitchHandler. setSwitchChecked changes the stored state and the bound check box, if there is
 * one.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectSwitchPreference extends Preference
{
	private CheckBox mSwitchView = null;
	/**
	 * Applied to the check box on every bind.
	 */
	private boolean mSwitchEnabled = false;
	
	private CompoundButton.OnCheckedChangeListener mHandler = null;
	
	public ConnectSwitchPreference(Context context) 
	{
		super(context);
	}
	
	public ConnectSwitchPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
    public ConnectSwitchPreference(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    protected void onBindView(View view)
    {
    	super.onBindView(view);
    	
    	TextView titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null) 
		{
			titleView.setTypeface(ConnectUIFactory.getRegularTypeface());
			// Uses the system display density rather than the context's. At 1.5, 20*1.5+0.5=30.5
			// truncates to 30 px, so adding 0.5 rounds to the nearest pixel.
			float scale = Resources.getSystem().getDisplayMetrics().density;
			// convert the dps to pixels, based on density scale
			int dpAsPixels = (int) (20 * scale + 0.5f);
			titleView.setPadding(dpAsPixels, 0, 0, 0);
			titleView.setTextColor(getContext().getResources().getColor(R.color.wfd_setting_text));
			// The dimension is already in pixels, so the size is set in px units to avoid scaling
			// it a second time.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.setting_text_size));

		}
   	
    	mSwitchView = (CheckBox) view.findViewById(R.id.rightSwitch);
		if (mSwitchView != null)
		{
			// The stored state is applied before the listener below is attached, so restoring it
			// does not reach this bind's listener.
			mSwitchView.setChecked(mSwitchEnabled);
			
			mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					mSwitchEnabled = isChecked;
					
					if (mHandler != null)
					{
						mHandler.onCheckedChanged(buttonView, isChecked);
					}
				}
			});
		}
		view.setBackgroundColor(getContext().getResources().getColor(R.color.wfd_setting_background));

    
    }
    
    public void setSwitchHandler(CompoundButton.OnCheckedChangeListener handler)
    {
    	mHandler = handler;
    }
    
    /**
     * Works before any bind, and the stored value is applied when the row is bound.
     */
    public void setSwitchChecked(boolean on)
    {
    	mSwitchEnabled = on;
    	
    	if (mSwitchView != null)
    	{
    		mSwitchView.setChecked(mSwitchEnabled);
    	}
    }

}
