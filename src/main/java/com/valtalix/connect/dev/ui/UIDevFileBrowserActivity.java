/*
 * Developer screen that browses the device file system starting at the root. Each directory is
 * shown by its own fragment. Tapping a subdirectory replaces the current fragment with one for
 * that path and records the change on the back stack, so Back returns to the parent listing. Rows
 * show the name, the MIME type guessed from the extension, and the icon of the first app that can
 * view that type.
 */
package com.valtalix.connect.dev.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class UIDevFileBrowserActivity extends AbstractConnectActivity {
	
	private ViewGroup mFileBrowserFragmentContainer = null;
	
	
	/**
	 * Lowercases the path before extracting its extension, and returns null when no MIME type is
	 * mapped for that extension; url must not be null.
	 */
	public static String getMimeType(String url)
	{
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url.toLowerCase());
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_dev_file_browser_activity);
		mFileBrowserFragmentContainer = (ViewGroup)findViewById(R.id.fileBrowser_fragmentContainer);
		// On recreation the fragment manager restores the existing fragment, so adding one only on
		// a fresh start avoids stacking a second browser.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(mFileBrowserFragmentContainer.getId(), UIDevFileBrowserFragment.newInstance("/")).disallowAddToBackStack().commit();
		}
	}
	
	public static class UIDevFileBrowserFragment extends Fragment {
		
		public static final String FRAG_TAG = "fragment-" + UIDevFileBrowserFragment.class.getName();
		private String basePath = null;
		/**
		 * The path is stored both in the field and in the arguments; only the arguments survive
		 * when the system recreates the fragment, and onCreateView relies on that.
		 */
		public static final UIDevFileBrowserFragment newInstance(final String basePath) {
			final UIDevFileBrowserFragment retval = new UIDevFileBrowserFragment();
			retval.basePath = basePath;
			final Bundle args = new Bundle();
			args.putString("basePath", basePath);
			retval.setArguments(args);
			return retval;
		}
		public String getFragTag() {
			// The result is the class-based tag followed by a dash and the path, for example
			// ending in -/sdcard.
			return FRAG_TAG+"-"+basePath;
		}
		
		private TextView mCurrentPathTextView = null;
		private ListView mFileBrowserListView = null;
		private GridView mFileBrowserGridView = null;
		private FileBrowserAdapter mFileBrowserAdapter = null;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (basePath == null && getArguments() != null) {
				basePath = getArguments().getString("basePath");
			}
			final View retval = inflater.inflate(R.layout.ui_dev_file_browser_fragment, container, false);
			mCurrentPathTextView = (TextView)retval.findViewById(R.id.fileBrowser_currentPath);
			mCurrentPathTextView.setText(basePath);
			mFileBrowserListView = (ListView)retval.findViewById(R.id.fileBrowser_listView);
			mFileBrowserAdapter = new FileBrowserAdapter(inflater);
			mFileBrowserListView.setAdapter(mFileBrowserAdapter);
			File f = new File(basePath);
			// listFiles returns null for a non-directory or an unreadable path; Arrays.asList then
			// throws, and the catch leaves the adapter with no list, so it reports zero rows.
			try {
				mFileBrowserAdapter.setFileList(Arrays.asList(f.listFiles()));
			}catch(Exception e) {
				mFileBrowserAdapter.setFileList(null);
			}
			mFileBrowserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position,
						long id) {
					
					File f = mFileBrowserAdapter.getItem(position);
					// Only directories navigate; taps on files do nothing.
					if(f.isDirectory()) {
						UIDevFileBrowserFragment.this.getFragmentManager().beginTransaction()
						.replace(R.id.fileBrowser_fragmentContainer, UIDevFileBrowserFragment.newInstance(f.getAbsolutePath()))
						.addToBackStack("adf")
						.commit();
					}
				}
			});
			
			return retval;
			
			
		}
		
		
		
		
		protected class FileBrowserAdapter extends BaseAdapter {
			private LayoutInflater inflater = null;
			private List<File> fileList = null;
			public FileBrowserAdapter(final LayoutInflater inflater) {
				this.inflater = inflater;
			}
			public List<File> getFileList() {
				return fileList;
			}
			public void setFileList(List<File> fileList) {
				this.fileList = fileList;
			}
			@Override
			public int getCount() {
				// A null list counts as empty, which also keeps getItem from ever being called on
				// it.
				return fileList==null?0:fileList.size();
			}
			@Override
			public File getItem(int position) {
				return fileList.get(position);
			}
			@Override
			public long getItemId(int position) {
				// Every row reports id 0.
				return 0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getListViewItem(position, convertView, parent);
			}
			
			
			private View getListViewItem(int position, View convertView, ViewGroup parent) {
				final View retval = inflater.inflate(R.layout.dev_device_browser_list_item, parent, false);
				final File f = fileList.get(position);
				// A directory row reads List [/name] and a file row reads List [name][type], for
				// example List [a.txt][text/plain], with null in place of an unknown type.
				String text = "List [";
				if(f.isDirectory()) {
					text += "/"+f.getName()+"]";
				}else {
					text += f.getName()+"]["+getMimeType(f.getAbsolutePath())+"]";
				}
				((TextView)retval.findViewById(R.id.deviceBrowserText)).setText(text);  
				((ImageView)retval.findViewById(R.id.deviceBrowerIcon)).setImageDrawable(null);
				if(f.isFile()) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.fromFile(f));
					
					// setType clears the data set on the line above, so the lookup matches on the
					// action and MIME type only.
					intent.setType(getMimeType(f.getAbsolutePath()));
					final PackageManager packageManager = getActivity().getPackageManager();
					final List<ResolveInfo> matches = packageManager.queryIntentActivities(intent, 0);
					// When several apps match, the first one's icon is used.
					if(matches!=null && matches.size()>0) {
						ImageView iv = ((ImageView)retval.findViewById(R.id.deviceBrowerIcon));
						iv.setImageDrawable(matches.get(0).loadIcon(getActivity().getPackageManager()));
						
					}
					
				}

				return retval;
			}
			private View getGridViewItem(int position, View convertView, ViewGroup parent) {
				return convertView;
			}
		}
		
	}

}
