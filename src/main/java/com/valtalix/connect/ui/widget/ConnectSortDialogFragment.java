/*
 * Dialog offering seven sort orders for the file list: title, date added and size, each ascending
 * or descending, plus type. Each button closes the dialog and stores its order through
 * ConnectUIFactory.setFileSortMode. It then notifies the callback once, so the callback already
 * sees the new mode. The mode is kept by ConnectUIFactory, not by this class. The dialog stays
 * cancelable, and cancelling it leaves the mode unchanged and calls no callback.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.photos.PhotoSortOptions;

public class ConnectSortDialogFragment extends DialogFragment
{
	public interface ConnectSortDialogFragmentCallback
	{
		public void onAlertDismissed();
	}
	
	public static final String FRAG_TAG = "fragment-" + ConnectSortDialogFragment.class.getName();
	
	/**
	 * Cleared after its first call, so onAlertDismissed runs at most once per dialog.
	 */
	private ConnectSortDialogFragmentCallback mCallback = null;

	
	public static final ConnectSortDialogFragment newInstance(ConnectSortDialogFragmentCallback callback)
	{
		ConnectSortDialogFragment retval = new ConnectSortDialogFragment();
		retval.mCallback = callback;
		
		return retval;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_sort_dialog, null);
		
		// The title uses the bold face, and the four group headers and all buttons use the regular
		// face.
		TextView titleView = (TextView) view.findViewById(R.id.sortDialog_title);
		TextView titleHeaderView = (TextView) view.findViewById(R.id.sortDialog_title_header);
		TextView addedHeaderView = (TextView) view.findViewById(R.id.sortDialog_added_header);
		TextView sizeHeaderView = (TextView) view.findViewById(R.id.sortDialog_size_header);
		TextView typeHeaderView = (TextView) view.findViewById(R.id.sortDialog_type_header);
		
		// Each AZ button maps to an ascending PhotoSortOptions value and each ZA button to a
		// descending one.
		Button titleAZButton = (Button) view.findViewById(R.id.sortDialog_titleAZButton);
		Button titleZAButton = (Button) view.findViewById(R.id.sortDialog_titleZAButton);
		Button addedAZButton = (Button) view.findViewById(R.id.sortDialog_addedAZButton);
		Button addedZAButton = (Button) view.findViewById(R.id.sortDialog_addedZAButton);
		Button sizeAZButton = (Button) view.findViewById(R.id.sortDialog_sizeAZButton);
		Button sizeZAButton = (Button) view.findViewById(R.id.sortDialog_sizeZAButton);
		Button typeAZButton = (Button) view.findViewById(R.id.sortDialog_typeAZButton);
		
		titleView.setTypeface(ConnectUIFactory.getBoldTypeface());
		titleHeaderView.setTypeface(ConnectUIFactory.getRegularTypeface());
		addedHeaderView.setTypeface(ConnectUIFactory.getRegularTypeface());
		sizeHeaderView.setTypeface(ConnectUIFactory.getRegularTypeface());
		typeHeaderView.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		titleAZButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		titleAZButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismiss is only requested here, and the mode is stored within the same click,
				// before the callback is reached.
				dismiss();
				ConnectUIFactory.setFileSortMode(PhotoSortOptions.TITLE_ASC);
				
				if (mCallback != null)
				{
					mCallback.onAlertDismissed();
					mCallback = null;
				}
			}
		});

		titleZAButton.setTypeface(ConnectUIFactory.getRegularTypeface());

		titleZAButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				ConnectUIFactory.setFileSortMode(PhotoSortOptions.TITLE_DES);
				
				if (mCallback != null)
				{
					mCallback.onAlertDismissed();
					mCallback = null;
				}
			}
		});
		
		addedAZButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		// Date added follows the same pattern as title and size: one ascending and one descending
		// button.
		addedAZButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				ConnectUIFactory.setFileSortMode(PhotoSortOptions.ADDED_ASC);
				
				if (mCallback != null)
				{
					mCallback.onAlertDismissed();
					mCallback = null;
				} 
			}
		});

		addedZAButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		addedZAButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				ConnectUIFactory.setFileSortMode(PhotoSortOptions.ADDED_DES);
				
				if (mCallback != null)
				{
					mCallback.onAlertDismissed();
					mCallback = null;
				}
			}
		});
		
		sizeAZButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		sizeAZButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				ConnectUIFactory.setFileSortMode(PhotoSortOptions.SIZE_ASC);
				
				if (mCallback != null)
				{
					mCallback.onAlertDismissed();
					mCallback = null;
				}
			}
		});

		sizeZAButton.setTypeface(ConnectUIFactory.getRegularTypeface());

		sizeZAButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				ConnectUIFactory.setFileSortMode(PhotoSortOptions.SIZE_DES);
				
				if (mCallback != null)
				{
					mCallback.onAlertDismissed();
					mCallback = null;
				}
			}
		});
		
		typeAZButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		// Type has a single button with no descending counterpart.
		typeAZButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				ConnectUIFactory.setFileSortMode(PhotoSortOptions.TYPE);
				
				if (mCallback != null)
				{
					mCallback.onAlertDismissed();
					mCallback = null;
				}
			}
		});

		// Built with only the custom view and no title feature, so the layout's buttons are the
		// only choices shown.
		Dialog retval = new AlertDialog.Builder(getActivity()).setView(view).create();
		retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return retval;
	}
}
