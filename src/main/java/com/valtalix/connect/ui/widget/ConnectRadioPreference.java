/*
 * Settings row that shows a radio group of backup choices and keeps the chosen option as an int: 1
 * for photo, 2 for video, 3 for all. onCreateView sizes the row and sets the label fonts.
 * onBindView finds the group, restores the stored option and attaches a listener. setChecked
 * changes the option from outside. A choice made by the user is stored first and then passed on to
 * the handler set through setHandler.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectRadioPreference extends Preference
{
	/**
	 * Group from the latest bind, through which setChecked reaches the view. Before the first bind
	 * it is null, so setChecked only stores the int.
	 */
	private static RadioGroup radioGroup = null;
	/**
	 * Option code from 1 to 3. With 0 or any other value, this class checks no button.
	 */
	private int optionEnabled = 0;
	private RadioGroup.OnCheckedChangeListener handler = null;

	public ConnectRadioPreference(Context context)
	{
		super(context);
	}

	public ConnectRadioPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ConnectRadioPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		@SuppressWarnings("unused")
		Resources resources = this.getContext().getResources();
		View v = super.onCreateView(parent);

		// Fixes the row height at 120 dp, given as list layout params for a row in the preference
		// list.
		v.setLayoutParams(new AbsListView.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(120)));

		Typeface typeface = ConnectUIFactory.getRegularTypeface();

		TextView textView;

		// All four labels must exist in the inflated layout, or setTypeface is called on null.
		textView = (TextView) v.findViewById(R.id.what_backup_text);
		textView.setTypeface(typeface);

		textView = (TextView) v.findViewById(R.id.photo_backup_text);
		textView.setTypeface(typeface);

		textView = (TextView) v.findViewById(R.id.video_backup_text);
		textView.setTypeface(typeface);

		textView = (TextView) v.findViewById(R.id.all_backup_text);
		textView.setTypeface(typeface);

		return v;
	}

	/**
	 * Converts dp to pixels with the screen density and truncates the float result. At density
	 * 2.0, 120 dp gives 240 px.
	 */
	public int dpToPx(int dp){
		DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		return px;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		radioGroup = (RadioGroup) view.findViewById(R.id.backup_radio_group);

		if (radioGroup != null) {
			// The stored option is restored before the listener below is attached, so the restore
			// does not go through this bind's listener.
			if(optionEnabled == 1)
				radioGroup.check(R.id.photo_backup);
			if(optionEnabled == 2)
				radioGroup.check(R.id.video_backup);
			if(optionEnabled == 3)
				radioGroup.check(R.id.all_backup);
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					// A checked id that matches none of the three buttons, such as the -1 of a
					// cleared group, leaves the stored option as it was. The handler is still
					// called.
					if(checkedId == R.id.photo_backup)
						optionEnabled = 1;
					else if(checkedId == R.id.video_backup)
						optionEnabled = 2;
					else if(checkedId == R.id.all_backup)
						optionEnabled = 3;

					if (ConnectRadioPreference.this.handler != null)
					{
						ConnectRadioPreference.this.handler.onCheckedChanged(group, checkedId);
					}
				}
			});
		}

		view.setBackgroundColor(getContext().getResources().getColor(R.color.wfd_setting_background));
	}

	public void setHandler(RadioGroup.OnCheckedChangeListener handler)
	{
		this.handler = handler;
	}
	
	/**
	 * The option is stored even when no view is bound yet, and onBindView applies it later.
	 */
	public void setChecked(int val)
	{
		optionEnabled = val;
		if (radioGroup != null)
		{
			if(optionEnabled == 1)
				radioGroup.check(R.id.photo_backup);
			if(optionEnabled == 2)
				radioGroup.check(R.id.video_backup);
			if(optionEnabled == 3)
				radioGroup.check(R.id.all_backup);
		}
	}
}
