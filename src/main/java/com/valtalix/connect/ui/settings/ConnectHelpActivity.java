/*
 * Shows the help screen: the activity installs a custom action bar and hosts one preference
 * fragment, and each entry in that fragment opens a help destination when tapped. The destinations
 * are the first-run walkthrough, a localized getting-started PDF copied out of the app assets, an
 * online support page, a more-info screen, the in-app message center, or one of five tips pages.
 * When the static isDataSharingOn flag is set, each resume and most taps open an analytics
 * session, tag a screen name and upload. The two web destinations first probe the network. If
 * neither the probe nor the mobile-network check passes, they show a no-internet alert dialog
 * instead.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.Preference;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectFirstRunActivity;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.files.RealStoragePathLibrary;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Hosts ConnectHelpFragment in the activity_content container and replaces the action bar with a
 * custom layout whose left button closes the screen.
 */
public class ConnectHelpActivity extends AbstractConnectActivity {


	/**
	 * Looked up in onCreate; its id is the target of the fragment add, so the layout must provide
	 * activity_content before the transaction runs.
	 */
	private ViewGroup mHelpSettingsFragmentContainer = null;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_help_activity);
		mHelpSettingsFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);
		FragmentManager fm = getFragmentManager();
		// On recreation the fragment manager restores the fragment under FRAG_TAG, so this lookup
		// finds it and the add is skipped; adding unconditionally would stack a second copy in the
		// container.
		Fragment settingsFragment = fm
				.findFragmentByTag(ConnectHelpFragment.FRAG_TAG);
		if (settingsFragment == null) {
			// disallowAddToBackStack keeps the add off the back stack, so Back leaves the activity
			// instead of popping the fragment and leaving an empty container.
			fm.beginTransaction()
					.add(mHelpSettingsFragmentContainer.getId(),
							new ConnectHelpFragment(),
							ConnectHelpFragment.FRAG_TAG)
					.disallowAddToBackStack().commit();
		}

		// Inflated with a null parent because the action bar takes it as its custom view below.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.wfd_actionbar_left_right_title_custom_view, null);
		ActionBar actionBar = getActionBar();
		// Home icon and title are hidden so the custom view is the only content of the bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));

        // setElevation on the action bar exists only from Lollipop; zero removes the bar's shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }



		Button backButton = (Button) actionBarLayout
				.findViewById(R.id.btn_action_bar_back);
		backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		// The back button carries the help label and finishes this activity, returning to whatever
		// started it.
		backButton.setText(R.string.menu_help);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        // A transparent background leaves only the button text visible in the bar.
        backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		TextView rightText = (TextView) actionBarLayout
				.findViewById(R.id.txt_action_bar_right_title);
		rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
		rightText.setText(R.string.emptyContentDescription);



	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the PDF viewer or a help page, so the
		// Help screen is tagged again each time while sharing is on.
		if (LocalyticsConstants.isDataSharingOn) {
			Localytics.openSession(); // open the Localytics session
			Localytics.tagScreen("Help");
			Localytics.upload();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The engagement event is sent on every start, whatever the value of isDataSharingOn.
		LocalyticsConstants.engage(this, "help_screen_opened");
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * Preference fragment built from wfd_settings_help; onCreate binds a click listener to each
	 * entry by its key string, and the private helpers below run inside those listeners.
	 */
	public static class ConnectHelpFragment extends
			AbstractConnectSettingsFragment {
		/**
		 * Example value:
		 * "fragment-com.valtalix.connect.ui.settings.ConnectHelpActivity$ConnectHelpFragment",
		 * since getName uses '$' for a nested class.
		 */
		public static final String FRAG_TAG = "fragment-"
				+ ConnectHelpFragment.class.getName();


		@Override
		public boolean overrideAnimations() {
			return false;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Preferences must be loaded before the findPreference calls below; each key has to
			// exist in this XML, since findPreference returns null for an unknown key and the
			// chained setOnPreferenceClickListener would then throw.
			addPreferencesFromResource(R.xml.wfd_settings_help);

			findPreference(
					getString(R.string.settings_help_openingWalkthough_prefKey))
					.setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {
									// Opens the first-run walkthrough; this entry sends no
									// analytics tag.
									Intent firstRunIntent = new Intent(
											getActivity(),
											ConnectFirstRunActivity.class);
									startActivity(firstRunIntent);

									// Returning true marks the click as handled, which every
									// listener here does.
									return true;
								}
							});
			findPreference(
					getString(R.string.settings_help_gettingStarted_prefKey))
					.setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {


                                    // Tagging comes before the copy, so the event is recorded even
                                    // if copying or opening the PDF fails.
                                    if (LocalyticsConstants.isDataSharingOn) {
                                        Localytics.openSession(); // open the Localytics session
                                        Localytics.tagScreen("Getting Started");
                                        Localytics.upload();
                                    }

                                    RealStoragePathLibrary realPath = new RealStoragePathLibrary(getActivity());
                                    String copyPath = null;

                                    // Destination folder choice: from KitKat the app-specific
                                    // directory on built-in storage is preferred, then the one on
                                    // the microSD card; before KitKat the storage roots themselves
                                    // are tried in the same order.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        String inBuiltAppSpecificPath = realPath.getInbuiltStorageAppSpecificDirectoryPath();

                                        if (inBuiltAppSpecificPath != null) {
                                            copyPath = inBuiltAppSpecificPath;
                                        } else {
                                            String microSDAppSpecificPath = realPath.getMicroSDStorageAppSpecificDirectoryPath();
                                            copyPath = microSDAppSpecificPath;
                                        }

                                    } else {
                                        String inBuiltPath = realPath.getInbuiltStoragePath(); //Write to inbuilt storage card.
                                        if (inBuiltPath != null) {
                                            copyPath = inBuiltPath;
                                        } else {
                                            copyPath = realPath.getMicroSDStoragePath();
                                        }
                                    }
                                    // If every storage lookup returned null, the system data
                                    // directory is the last fallback, so copyPath is never null
                                    // below.
                                    if (copyPath == null) {
                                        copyPath = Environment.getDataDirectory().getAbsolutePath();
                                    }

                                    // Language to asset suffix: "en" gives gsg_en.pdf, "zh" gives
                                    // gsg_ch_se.pdf but Taiwan's gsg_ch_tr.pdf, any code starting
                                    // with "es" gives gsg_es.pdf, and an unlisted language falls
                                    // back to gsg_en.pdf.
                                    String local_code = null;

                                    String lan = Locale.getDefault().getLanguage();
                                    // The language code has no region; the two regional guides
                                    // are chosen by language and country together.
                                    String lanRegion = lan + "_" + Locale.getDefault().getCountry();
                                    // Example: a pt_BR locale gives lan "pt" and lanRegion
                                    // "pt_BR", which matches neither, so lan stays "pt" and
                                    // gsg_pt.pdf is used; zh_TW instead replaces lan with "zh_TW"
                                    // and selects ch_tr.
                                    if (lanRegion.equalsIgnoreCase("zh_TW") || lanRegion.equalsIgnoreCase("fr_CA")) {
                                        lan = lanRegion;
                                    }
                                    Log.e("SDIN", "lan = " + lan);
                                    if (lan.equalsIgnoreCase("en")) {
                                        local_code = "en";
                                    } else if (lan.equalsIgnoreCase("zh_CN") || lan.equalsIgnoreCase("zh")) {
                                        local_code = "ch_se";
                                    } else if (lan.equalsIgnoreCase("zh_TW")) {
                                        local_code = "ch_tr";
                                    } else if (lan.equalsIgnoreCase("de")) {
                                        local_code = "de";
                                    } else if (lan.equalsIgnoreCase("fr") || lan.equalsIgnoreCase("fr_FR")) {
                                        local_code = "fr";
                                    } else if (lan.equalsIgnoreCase("fr_CA")) {
                                        local_code = "fr_ca";
                                    } else if (lan.equalsIgnoreCase("it") || lan.equalsIgnoreCase("it_IT")) {
                                        local_code = "it";
                                    } else if (lan.equalsIgnoreCase("ko") || lan.equalsIgnoreCase("ko_KR")) {
                                        local_code = "ko";
                                    } else if (lan.equalsIgnoreCase("ru")) {
                                        local_code = "ru";
                                    } else if (lan.startsWith("es")) {
                                        local_code = "es";
                                    } else if (lan.equalsIgnoreCase("pt")) {
                                        local_code = "pt";
                                    } else {
                                        local_code = "en";
                                    }


                                    try {
                                        // Every language is written to the same name,
                                        // getting_started.pdf, so each tap overwrites the previous
                                        // copy and the viewer below always opens one fixed path.
                                        copyFile(getActivity().getAssets().open("gsg_" + local_code + ".pdf"), new FileOutputStream(new File(copyPath, "getting_started" + ".pdf")));
                                    } catch (IOException e) {

                                        // A failed copy is only printed; the code still goes on to
                                        // open the file at that path.
                                        e.printStackTrace();
                                    }

                                    try {
                                        File pdfFile = new File(copyPath, "getting_started" + ".pdf");
                                        Uri path = Uri.fromFile(pdfFile);


                                        // The file URI with the application/pdf type lets any
                                        // installed PDF viewer take the intent; if none can,
                                        // startActivity throws and the catch shows the
                                        // viewer-not-found toast.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);

                                        // setFlags replaces any other flags on the intent with
                                        // FLAG_ACTIVITY_CLEAR_TOP alone.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.setDataAndType(path, "application/pdf");
                                        startActivity(intent);
                                    } catch (Exception e) {

                                        // The same toast appears for any exception thrown while
                                        // building or starting the view intent.
                                        Toast.makeText(getActivity(), getResources().getString(R.string.pfd_viewer_not_found), Toast.LENGTH_LONG).show();
                                    }

									return true;


								}
							});
			findPreference(
					getString(R.string.settings_help_onlineSupport_prefKey))
					.setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {


                                    if (LocalyticsConstants.isDataSharingOn) {
                                        Localytics.openSession(); // open the Localytics session
                                        Localytics.tagScreen("Online Support");
                                        Localytics.upload();
                                    }


                                    // The probe runs first and blocks for up to its timeouts; only
                                    // when it fails does the mobile check run, and an active
                                    // mobile-type network alone is enough to open the page without
                                    // a successful probe.
                                    if (isURLReachable("http://support.example/app/answers/detail/a_id/17367") || isMobileNWConnected()) {


                                        Intent onlineSupportIntent = new Intent(
                                                Intent.ACTION_VIEW, Uri
                                                .parse("http://support.example/app/answers/detail/a_id/17367"));
                                        // Opens the support page in whichever app handles the http
                                        // URL.
                                        startActivity(onlineSupportIntent);
                                    } else {
                                        complainNoInternet();
                                    }




									return true;
								}
							});

			findPreference(
					getString(R.string.settings_help_moreinfo_prefKey))
					.setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {

                                    if (LocalyticsConstants.isDataSharingOn) {
                                        Localytics.openSession(); // open the Localytics session
                                        Localytics.tagScreen("More Info");
                                        Localytics.upload();
                                    }
									Intent onlineSupportIntent = new Intent(
                                            getActivity(),
                                            ConnectMoreInfoActivity.class);
									// The More Info entry opens ConnectMoreInfoActivity with no
									// extras.
									startActivity(onlineSupportIntent);

									return true;
								}
							});

            Preference messageCenterPreference = findPreference
                    (getString(R.string.settings_apptentive_message_center_prefKey));
            // isDataSharingOn is read once, when the fragment is created: when it is off, the
            // entry is disabled and gets no listener, so the tap handler below tags analytics
            // without checking the flag again.
            if (LocalyticsConstants.isDataSharingOn) {


                messageCenterPreference.setEnabled(true);
                messageCenterPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Localytics.openSession(); // open the Localytics session
                                Localytics.tagScreen("Message Center");
                                Localytics.upload();



                                // Same reachability rule as online support, probing a different
                                // host before the message center is shown.
                                if (isURLReachable("http://apptentive.com") || isMobileNWConnected()) {

                                    Apptentive.showMessageCenter(getActivity());
                                } else {
                                    complainNoInternet();
                                }

                                return true;
                            }
                        });
            } else {
                messageCenterPreference.setEnabled(false);
            }

			findPreference(
					getString(R.string.settings_help_tips1_prefKey))
					.setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(
										Preference preference) {

                                    if (LocalyticsConstants.isDataSharingOn) {
                                        Localytics.openSession(); // open the Localytics session
                                        Localytics.tagScreen("Tips & Tricks");
                                        Localytics.upload();
                                    }


									Intent intent = new Intent(getActivity(), ConnectTipsActivity.class);
                                    // The INDEX extra, 1 to 5 across the five tips entries, is the
                                    // only value that differs between these five listeners.
                                    intent.putExtra("INDEX", 1);
									startActivity(intent);

									return true;
								}
							});

            findPreference(
                    getString(R.string.settings_help_tips2_prefKey))
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {

                                    if (LocalyticsConstants.isDataSharingOn) {
                                        Localytics.openSession(); // open the Localytics session
                                        Localytics.tagScreen("Tips & Tricks");
                                        Localytics.upload();
                                    }


                                    Intent intent = new Intent(getActivity(), ConnectTipsActivity.class);




                                    intent.putExtra("INDEX", 2);

                                    startActivity(intent);

                                    return true;
                                }
                            });

            findPreference(
                    getString(R.string.settings_help_tips3_prefKey))
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {

                                    if (LocalyticsConstants.isDataSharingOn) {
                                        Localytics.openSession(); // open the Localytics session
                                        Localytics.tagScreen("Tips & Tricks");
                                        Localytics.upload();
                                    }


                                    Intent intent = new Intent(getActivity(), ConnectTipsActivity.class);

                                    intent.putExtra("INDEX", 3);


                                    startActivity(intent);

                                    return true;
                                }
                            });

            findPreference(
                    getString(R.string.settings_help_tips4_prefKey))
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {

                                    if (LocalyticsConstants.isDataSharingOn) {
                                        Localytics.openSession(); // open the Localytics session
                                        Localytics.tagScreen("Tips & Tricks");
                                        Localytics.upload();
                                    }


                                    Intent intent = new Intent(getActivity(), ConnectTipsActivity.class);


                                    intent.putExtra("INDEX", 4);

                                    startActivity(intent);

                                    return true;
                                }
                            });

            findPreference(
                    getString(R.string.settings_help_tips5_prefKey))
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {

                                    if (LocalyticsConstants.isDataSharingOn) {
                                        Localytics.openSession(); // open the Localytics session
                                        Localytics.tagScreen("Tips & Tricks");
                                        Localytics.upload();
                                    }


                                    Intent intent = new Intent(getActivity(), ConnectTipsActivity.class);

                                    intent.putExtra("INDEX", 5);


                                    startActivity(intent);

                                    return true;
                                }
                            });






         }


		/**
		 * Returns true only when an active connected network exists and a GET to urlString answers
		 * HTTP 200 within the timeouts; any other status, a malformed URL or an I/O error gives
		 * false.
		 */
		private boolean isURLReachable(String urlString) {


			// The toast is shown because the call below blocks the calling thread for up to the
			// connect and read timeouts.
			Toast.makeText(getActivity(), getResources().getString(R.string.progress_message_please_wait), Toast.LENGTH_SHORT).show();

			// permitAll lifts the StrictMode thread policy on the calling thread, the UI thread in
			// these listeners, so the request below is allowed there; the relaxed policy stays on
			// that thread after this method returns.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			final ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo netInfo = cm.getActiveNetworkInfo();

			// Without an active connected network no request is attempted and false is returned at
			// once.
			if (netInfo != null && netInfo.isConnected()) {
				try {



					URL url = new URL(urlString);
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					// The connect and read timeouts are 5000 ms each, so a stalled server cannot
					// hold the screen.
					urlc.setConnectTimeout(5000); //choose your own timeframe
					urlc.setReadTimeout(5000);
					urlc.connect();
					if (urlc.getResponseCode() == 200) { // 200 = "OK" code (http connection is fine).
						Log.wtf("Connection", "Success !");


						return true;
					} else {
						return false;
					}
				} catch (MalformedURLException e1) {
					return false;
				} catch (IOException e) {
					return false;
				}


			}
			return false;
		}


        /**
         * True when the active network is of mobile type, whether or not it reports being
         * connected; no active network gives false.
         */
        private boolean isMobileNWConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null
                    && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        }


         /**
          * Shows the no-internet warning as a dialog fragment. Any dialog already under the same
          * tag is removed in the same transaction so at most one is shown, and only in that case
          * is the transaction added to the back stack.
          */
         private void complainNoInternet() {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction xact = fm.beginTransaction();
            Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
            if (oldFrag != null) {
                xact.remove(oldFrag);
                xact.addToBackStack(null);
            }
           final String message = getResources().getString(R.string.no_internet);
            ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
                    ConnectAlertDialogTypes.AlertWarn,
                    message);
            // show adds the dialog to xact and commits it; executePendingTransactions applies it
            // right away, so a quick second call finds this dialog and replaces it rather than
            // stacking another.
            alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
            fm.executePendingTransactions();

        }

        /**
         * Copies until read returns -1, writing only the count just read, so a final chunk shorter
         * than 1024 bytes is written at its true length.
         */
        private void copyFile(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        }



		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// The base class builds the view; the list with the standard android.R.id.list id is
			// then restyled in place.
			View view = super.onCreateView(inflater, container,
					savedInstanceState);
			ListView list = (ListView) view.findViewById(android.R.id.list);

			list.setDivider(getResources().getDrawable(
					R.drawable.wfd_perference_separator));
			// Divider height is given in pixels, so it is 2 px on every screen density.
			list.setDividerHeight(2);
			list.setVerticalScrollBarEnabled(false);
			// Zero padding lets rows and dividers run to the edges of the list.
			list.setPadding(0, 0, 0, 0);

			return view;

		}


	}

}
