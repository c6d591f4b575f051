/*
 * Base fragment that fetches the Wearable SDK singleton in onCreate and keeps it in a protected
 * field for subclasses.
 */
package com.valtalix.connect;

import android.app.Fragment;
import android.os.Bundle;

import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * Base of the app's plain (non-preference) fragments: gives them the Wearable SDK, the way
 * AbstractConnectSettingsFragment does for the settings screens.
 */
public abstract class AbstractConnectFragment extends Fragment {

	/**
	 * Alias to the Wearable SDK (a singleton). It is set in onCreate, so subclasses use it from
	 * onCreate on.
	 */
	protected IWearableSDK mWearableSdk = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set only after super.onCreate; code that runs earlier, such as onAttach or a
		// constructor, still sees null.
		mWearableSdk = WearableSDK.getInstance();
	}
}
