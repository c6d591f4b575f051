/*
 * Holds two separate sides. The drive side has the folder name, drive MAC, whether card 0 is
 * mounted, and the newest-first backup list that a worker thread fills. The phone side has
 * contacts grouped under letter headers plus the selection array that each Contact updates.
 * fetchContacts fills the phone side, writeContactsToVCF turns a selection into a file in the
 * cache folder, and doContactRestore parses a VCF and inserts each missing contact as one batch.
 * These jobs run on the caller's thread, poll IContactProgressHandler to stop early, and leave
 * their counts in fields read through the getters.
 */
package com.lorberia.sdk.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import com.lorberia.sdk.impl.Log;
import android.util.LongSparseArray;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The phone's contacts and their VCF backups in the contacts folder of the current drive.
 * Creating a manager lists the backups on the drive and then tells the context, when it is an
 * IContactBackupsLoadedHandler. The phone's contacts are read by ContactFetchTask, written to a
 * VCF by ContactBackupTask and restored from a VCF by ContactRestoreTask. The parcel carries the
 * backups, not the phone's contacts.
 */
public class ContactManager implements Parcelable {

	/**
	 * Writing a VCF also reports under PHASE_READ.
	 */
	private static final int PHASE_READ 			= 1;
	private static final int PHASE_RESTORE 			= 2;
	/**
	 * The drive's MAC is appended, so each drive keeps its own last-backup time.
	 */
	private static final String LAST_BACKUP_KEY 	= "contacts.lastBackup.";
	private static final String[] CONTACT_PROJECTION = { Contacts._ID, Contacts.DISPLAY_NAME };
	// Data columns by index: 2 = DATA1 .. 7 = DATA6.
	private static final String[] DATA_PROJECTION 	= { Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
			Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6 };

	private final String _folderName;
	private final String _deviceKey;
	private volatile boolean _supportsContacts 				= false;
	/**
	 * These fields are volatile because the constructor's worker thread sets them while other
	 * threads read them. The list is always replaced whole, never changed in place.
	 */
	private volatile boolean _backupsLoaded 				= false;
	private volatile ArrayList<ContactBackup> _backups 		= new ArrayList<ContactBackup>();

	/**
	 * Owned here and handed to every Contact, which puts or removes itself by id; the reference
	 * never changes.
	 */
	private final LongSparseArray<Contact> _selectedContacts = new LongSparseArray<Contact>();
	private ArrayList<String> _contactKeys 					= new ArrayList<String>();
	private Map<String, ArrayList<Contact>> _contactData 	= new TreeMap<String, ArrayList<Contact>>();

	/**
	 * Results of the last write and restore, set on the job's thread and read afterwards through
	 * the getters.
	 */
	private int _lastBackupTotal 							= 0;
	private int _restoredTotal 								= 0;
	private int _restoredRestored 							= 0;
	private int _restoredSkipped 							= 0;

	/**
	 * Works on the current drive. Its card must be mounted for contacts; the backups are then
	 * listed from "/"+contactsFolderName on a worker thread.
	 */
	public ContactManager(Context context, String contactsFolderName) {
		if(context == null)
			throw new IllegalArgumentException("context");
		if(contactsFolderName == null)
			throw new IllegalArgumentException("contactsFolderName");

		_folderName = contactsFolderName;
		// The manager stays bound to the drive that is current at construction; later changes of
		// the current drive do not affect it.
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		_deviceKey = (device == null) ? null : device.getMAC();

		ISettingsManager settings = (device == null) ? null : device.getDeviceSettings();
		// Only card 0 is checked. A missing device, settings or card, or any status other than
		// CS_Mounted, leaves contacts unsupported. Then no listing runs and hasLastBackupInfo
		// stays false.
		CardInfo card = (settings == null) ? null : settings.getCard(0);
		_supportsContacts = (card != null) && (card.getStatus() == CardStatus.CS_Mounted);
		if(!_supportsContacts) {
			return;
		}

		// Only the context itself can be told, and only when it implements the interface; other
		// contexts can poll hasLastBackupInfo.
		final IContactBackupsLoadedHandler handler = (context instanceof IContactBackupsLoadedHandler)
				? (IContactBackupsLoadedHandler) context : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadBackups(device);
				if(handler != null) {
					// loadBackups has already published the list and the flag, so the handler sees
					// the final list on the main thread.
					WearableSDK.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.contactBackupsLoaded();
						}
					});
				}
			}
		}, "contact backups").start();
	}

	/**
	 * Reads must follow the exact order that writeToParcel writes: folder, MAC, the two flags as
	 * ints, then the backup entries. Contacts, the selection and the counts are not carried, and
	 * no listing thread starts.
	 */
	protected ContactManager(Parcel in) {
		_folderName = in.readString();
		_deviceKey = in.readString();
		_supportsContacts = in.readInt() != 0;
		_backupsLoaded = in.readInt() != 0;
		ArrayList<ContactBackup> backups = new ArrayList<ContactBackup>();
		for(FileEntry entry : in.createTypedArrayList(FileEntry.CREATOR)) {
			backups.add(new ContactBackup(entry));
		}
		_backups = backups;
	}

	public static final Parcelable.Creator<ContactManager> CREATOR = new Parcelable.Creator<ContactManager>() {
		@Override
		public ContactManager createFromParcel(Parcel in) {
			return new ContactManager(in);
		}

		@Override
		public ContactManager[] newArray(int size) {
			return new ContactManager[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_folderName);
		dest.writeString(_deviceKey);
		dest.writeInt(_supportsContacts ? 1 : 0);
		dest.writeInt(_backupsLoaded ? 1 : 0);
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		for(ContactBackup backup : _backups) {
			entries.add(backup.getFileEntry());
		}
		// Only each backup's FileEntry travels; the receiving side wraps the entries in new
		// ContactBackup objects.
		dest.writeTypedList(entries);
	}

	// ---- backups on the drive --------------------------------------------------------------

	/**
	 * Lists the VCF files of the contacts folder, newest first. A missing folder means no backups.
	 */
	private void loadBackups(Device device) {
		// The list is built locally and published with one assignment, so readers never see it
		// half filled.
		ArrayList<ContactBackup> backups = new ArrayList<ContactBackup>();
		try {
			String address = device.getAddress();
			// A device without an address ends in the IOException branch: the error is logged and
			// an empty list is published.
			if(address == null)
				throw new IOException("drive not found");

			String folder = "/" + _folderName;
			// The folder name is URI-encoded only for the request; the FileEntry path below keeps
			// it raw.
			JSONArray listing = DriveClient.getArray(address, "/card/" + Uri.encode(_folderName));
			for(int i = 0; i < listing.length(); i++) {
				JSONObject item = listing.optJSONObject(i);
				String name = (item == null) ? "" : item.optString("name");
				// Null items, directories and names not ending in .vcf (compared in lower case)
				// are skipped, so "Backup.VCF" is kept while "notes.txt" or a folder named "x.vcf"
				// is not. Missing size or time fields read as 0.
				if(item == null || item.optBoolean("dir") || !name.toLowerCase(Locale.US).endsWith(".vcf"))
					continue;

				FileEntry entry = new FileEntry();
				entry.setContentType(FileEntry.getMimeType(name));
				entry.setFullUrl(address, folder + "/" + name, false, false);
				entry.setContentLength(item.optLong("size"));
				entry.setCreationDate(item.optLong("created"));
				entry.setLastModifiedDate(item.optLong("modified"));
				backups.add(new ContactBackup(entry));
			}
			Collections.sort(backups, new Comparator<ContactBackup>() {
				@Override
				public int compare(ContactBackup a, ContactBackup b) {
					// Comparing b to a gives descending order: files modified at 200 and 100 come
					// out as 200, then 100.
					return b.getFileEntry().getLastModifiedDate().compareTo(a.getFileEntry().getLastModifiedDate());
				}
			});
		}
		catch(DriveClient.DriveException e) {
			// A 404 means the folder does not exist; it is not logged, and the empty list stands
			// for no backups.
			if(e.status != 404) {
				Log.e("WearableSDK", "Listing contact backups failed: " + e.getMessage());
			}
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Listing contact backups failed: " + e.getMessage());
		}
		// Reached after success and after either failure, so a failed listing also counts as
		// loaded, with an empty list.
		_backups = backups;
		_backupsLoaded = true;
	}

	public boolean getSupportsContacts() {
		return _supportsContacts;
	}

	/**
	 * True once the backups on the drive have been listed.
	 */
	public boolean hasLastBackupInfo() {
		return _backupsLoaded;
	}

	public boolean hasAtLeastOneBackup() {
		// Also false while the listing is still running, because the list starts empty.
		return !_backups.isEmpty();
	}

	public ContactBackup getMostRecentContactBackup() {
		ArrayList<ContactBackup> backups = _backups;
		// The volatile field is read once, so the empty check and get(0) see the same list.
		return backups.isEmpty() ? null : backups.get(0);
	}

	/**
	 * Newest first.
	 */
	public ArrayList<ContactBackup> getContactBackups() {
		// The live list: loadBackups replaces it rather than changing it, so a reference held by a
		// caller keeps its contents.
		return _backups;
	}

	/**
	 * "<date and time>|<ms>" of the last backup this phone made to the drive; null when none.
	 */
	public String getLastBackupInfo() {
		// The missing-key default 0 means no backup was recorded for this drive.
		long ms = WearableSDK.getInstance().getPreferences().getLong(LAST_BACKUP_KEY + _deviceKey, 0);
		if(ms == 0)
			return null;

		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(ms)) + "|" + ms;
	}

	/**
	 * Remembers now as the last backup to this drive.
	 */
	public void saveLastBackupDate() {
		WearableSDK.getInstance().getPreferences().edit()
				.putLong(LAST_BACKUP_KEY + _deviceKey, System.currentTimeMillis()).apply();
	}

	// ---- the phone's contacts --------------------------------------------------------------

	/**
	 * Reads the phone's contacts, grouped by first letter ("#" for others), all selected.
	 * Returns their number, or -1 when they can't be read or the reading was stopped.
	 */
	public int fetchContacts(Context context, IContactProgressHandler progress) {
		Cursor cursor = null;
		try {
			// The query is sorted by display name, so contacts keep alphabetical order within each
			// letter group.
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null,
					Contacts.DISPLAY_NAME + " ASC");
			if(cursor == null)
				return -1;

			// New maps are built locally and swapped in only on success, so a stopped or failed
			// read leaves the previous contacts and selection untouched.
			TreeMap<String, ArrayList<Contact>> data = new TreeMap<String, ArrayList<Contact>>();
			ArrayList<Contact> all = new ArrayList<Contact>();
			int total = cursor.getCount();
			while(cursor.moveToNext()) {
				if(!progress.shouldContinue())
					return -1;

				// Each Contact gets the shared selection array but joins it only when it is
				// selected below.
				Contact contact = new Contact(cursor.getLong(0), cursor.getString(1), _selectedContacts);
				String key = headerFor(contact.getDisplayName());
				ArrayList<Contact> group = data.get(key);
				if(group == null) {
					group = new ArrayList<Contact>();
					data.put(key, group);
				}
				group.add(contact);
				all.add(contact);
				progress.reportContactProgress(PHASE_READ, all.size(), total);
			}

			// The groups, headers and selection change together under the same lock that the
			// getters and setAllSelected use. Clearing the selection first drops contacts left
			// over from an earlier read.
			synchronized(this) {
				_contactData = data;
				_contactKeys = new ArrayList<String>(data.keySet());
				_selectedContacts.clear();
				for(Contact contact : all) {
					contact.setSelected(true);
				}
			}
			return all.size();
		}
		catch(RuntimeException e) {
			// e.g. a SecurityException without the contacts permission
			Log.e("WearableSDK", "Reading contacts failed: " + e);
			return -1;
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * The first character is upper-cased: "anna" goes under "A", "émile" under "É", and "42 Pizza"
	 * or "" under "#". As TreeMap keys, "#" sorts before the letters and accented letters sort
	 * after "Z".
	 */
	private static String headerFor(String name) {
		if(name.length() == 0)
			return "#";

		char first = Character.toUpperCase(name.charAt(0));
		return Character.isLetter(first) ? String.valueOf(first) : "#";
	}

	/**
	 * The sorted section headers of getContactData().
	 */
	public synchronized ArrayList<String> getContactKeys() {
		return _contactKeys;
	}

	public synchronized Map<String, ArrayList<Contact>> getContactData() {
		return _contactData;
	}

	/**
	 * The selected contacts by id; the same array all along, changed as contacts are selected.
	 */
	public LongSparseArray<Contact> getSelectedContacts() {
		return _selectedContacts;
	}

	public void selectAllContacts() {
		setAllSelected(true);
	}

	public void deselectAllContacts() {
		setAllSelected(false);
	}

	private synchronized void setAllSelected(boolean selected) {
		// Shares the lock with the swap in fetchContacts, so it always walks the current groups.
		for(ArrayList<Contact> group : _contactData.values()) {
			for(Contact contact : group) {
				contact.setSelected(selected);
			}
		}
	}

	// ---- backup ----------------------------------------------------------------------------

	/**
	 * Writes the contacts (name, phones, e-mails) as vCard 3.0 into a new file in the cache
	 * folder. Returns its path, or null when it failed or was stopped (no file is left then).
	 */
	public String writeContactsToVCF(Context context, LongSparseArray<Contact> contacts, IContactProgressHandler progress) {
		// Reset first, so after a failure the getter shows how many cards were written before it.
		_lastBackupTotal = 0;
		String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
		File file = new File(context.getCacheDir(), "contacts_" + stamp + ".vcf");
		Writer out = null;
		try {
			LongSparseArray<String> names = new LongSparseArray<String>();
			LongSparseArray<StringBuilder> details = new LongSparseArray<StringBuilder>();
			// Names and details are read before the file is opened, so a failed query happens
			// before any file exists.
			readContactDetails(context, contacts, names, details);

			out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			int total = contacts.size();
			// LongSparseArray keeps its keys sorted, so cards come out in ascending contact id,
			// not by name.
			for(int i = 0; i < total; i++) {
				if(!progress.shouldContinue())
					break;

				long id = contacts.keyAt(i);
				out.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
				out.write("FN:" + escape(contacts.valueAt(i).getDisplayName()) + "\r\n");
				// A contact without a structured-name row still gets an empty N line.
				out.write(names.get(id, "N:;;;;\r\n"));
				StringBuilder lines = details.get(id);
				if(lines != null)
					out.write(lines.toString());
				out.write("END:VCARD\r\n");

				_lastBackupTotal++;
				progress.reportContactProgress(PHASE_READ, _lastBackupTotal, total);
			}
			out.close();
			out = null;

			// A stop leaves fewer cards than contacts: 3 selected and stopped after 2 gives 2 < 3,
			// so the partial file is deleted. An empty selection writes no cards and still returns
			// the path.
			if(_lastBackupTotal < total) {
				file.delete();
				return null;
			}
			return file.getAbsolutePath();
		}
		catch(IOException | RuntimeException e) {
			// RuntimeException covers provider errors such as a SecurityException; the writer is
			// closed before the partial file is deleted.
			Log.e("WearableSDK", "Writing contacts failed: " + e);
			if(out != null) {
				try {
					out.close();
				}
				catch(IOException ignored) {
				}
			}
			file.delete();
			return null;
		}
	}

	/**
	 * Fills the N line and the TEL/EMAIL lines of each of the contacts from the phone's data rows.
	 */
	private static void readContactDetails(Context context, LongSparseArray<Contact> contacts,
			LongSparseArray<String> names, LongSparseArray<StringBuilder> details) throws IOException {
		// One query covers name, phone and e-mail rows of every phone contact; rows of contacts
		// not in the selection are skipped below.
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION,
				Data.MIMETYPE + " IN (?,?,?)",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE },
				Data.CONTACT_ID + " ASC");
		if(cursor == null)
			throw new IOException("no contacts provider");

		try {
			while(cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String mimeType = cursor.getString(1);
				if(contacts.get(id) == null)
					continue;

				if(StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// family (DATA3); given (DATA2); middle (DATA5); prefix (DATA4); suffix (DATA6)
					names.put(id, "N:" + escape(cursor.getString(4)) + ";" + escape(cursor.getString(3)) + ";"
							+ escape(cursor.getString(6)) + ";" + escape(cursor.getString(5)) + ";"
							+ escape(cursor.getString(7)) + "\r\n");
					continue;
				}

				// DATA1 holds the number or address; an empty value adds no line.
				String value = cursor.getString(2);
				if(value == null || value.length() == 0)
					continue;

				StringBuilder lines = details.get(id);
				// Created on a contact's first phone or e-mail, so a contact with neither has no
				// entry and the writer skips its details.
				if(lines == null) {
					lines = new StringBuilder();
					details.put(id, lines);
				}
				if(Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// Index 3 is DATA2, the type column for both phones and e-mails, mapped to a
					// vCard TYPE by the helpers below.
					lines.append("TEL;TYPE=").append(phoneTypeName(cursor.getInt(3)));
				}
				else {
					lines.append("EMAIL;TYPE=").append(emailTypeName(cursor.getInt(3)));
				}
				lines.append(':').append(escape(value)).append("\r\n");
			}
		}
		finally {
			cursor.close();
		}
	}

	public int getLastBackupTotal() {
		return _lastBackupTotal;
	}

	// ---- restore ---------------------------------------------------------------------------

	/**
	 * Adds the VCF's contacts to the phone, skipping those whose name is already there.
	 * Progress: phase 1 while the phone's contacts are read, phase 2 per contact of the VCF.
	 * The counts are kept for getRestored*(); false when it failed or was stopped.
	 */
	public boolean doContactRestore(Context context, File vcfFile, IContactProgressHandler progress) {
		// The counts are zeroed here and set only after the whole loop. A stop or failure leaves
		// them at 0 even when some contacts were already inserted.
		_restoredTotal = 0;
		_restoredRestored = 0;
		_restoredSkipped = 0;
		ContentResolver resolver = context.getContentResolver();
		try {
			// The phone's names are read before the VCF is parsed; a missing provider or an
			// unreadable file ends in the catch with false.
			HashSet<String> names = readDisplayNames(resolver, progress);
			ArrayList<ContactCard> cards = readVCF(vcfFile);
			int restored = 0;
			int skipped = 0;
			for(int i = 0; i < cards.size(); i++) {
				if(!progress.shouldContinue())
					return false;

				ContactCard card = cards.get(i);
				// Matching is by exact display name, and cards without a name are never skipped.
				// An inserted name joins the set, so a second card named "Ann" in the same file is
				// skipped.
				if(card.name.length() > 0 && names.contains(card.name)) {
					skipped++;
				}
				else {
					insertContact(resolver, card);
					names.add(card.name);
					restored++;
				}
				progress.reportContactProgress(PHASE_RESTORE, i + 1, cards.size());
			}
			_restoredTotal = cards.size();
			_restoredRestored = restored;
			_restoredSkipped = skipped;
			return true;
		}
		catch(Exception e) {
			Log.e("WearableSDK", "Restoring contacts failed: " + e);
			return false;
		}
	}

	/**
	 * This read does not poll shouldContinue; it reports phase 1 per row from the cursor position,
	 * so 3 rows give 1/3, 2/3 and 3/3.
	 */
	private static HashSet<String> readDisplayNames(ContentResolver resolver, IContactProgressHandler progress) throws IOException {
		Cursor cursor = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, null, null, null);
		if(cursor == null)
			throw new IOException("no contacts provider");

		HashSet<String> names = new HashSet<String>();
		try {
			int total = cursor.getCount();
			while(cursor.moveToNext()) {
				if(cursor.getString(0) != null)
					names.add(cursor.getString(0));
				progress.reportContactProgress(PHASE_READ, cursor.getPosition() + 1, total);
			}
		}
		finally {
			cursor.close();
		}
		return names;
	}

	/**
	 * One phone contact: a raw contact (no account) and its data rows.
	 */
	private static void insertContact(ContentResolver resolver, ContactCard card)
			throws RemoteException, OperationApplicationException {
		// Each data row's back reference to index 0 gives it the raw contact id from the first
		// insert, and applyBatch sends all the operations together. A card with no rows still
		// creates an empty raw contact.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		for(ContentValues row : card.rows) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValues(row)
					.build());
		}
		resolver.applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/**
	 * The cards of a VCF (FN, N, TEL and EMAIL; folded lines joined).
	 */
	private static ArrayList<ContactCard> readVCF(File vcfFile) throws IOException {
		ArrayList<ContactCard> cards = new ArrayList<ContactCard>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(vcfFile), StandardCharsets.UTF_8));
		try {
			ContactCard card = null;
			String line = in.readLine();
			while(line != null) {
				// The reader stays one line ahead. Following lines that start with a space or tab
				// are joined to this one without that first character, so "TEL:12" followed by "
				// 34" becomes "TEL:1234".
				String next = in.readLine();
				while(next != null && (next.startsWith(" ") || next.startsWith("\t"))) {
					line = line + next.substring(1);
					next = in.readLine();
				}

				int colon = line.indexOf(':');
				// Lines without ':' or starting with it are ignored.
				if(colon > 0) {
					String head = line.substring(0, colon).toUpperCase(Locale.US);
					// The property is the head up to the first ';', with any group prefix cut at
					// the last '.', so "ITEM1.TEL;TYPE=CELL" gives "TEL". The value keeps
					// everything after the first colon.
					String property = head.split(";")[0];
					property = property.substring(property.lastIndexOf('.') + 1);
					String value = line.substring(colon + 1);

					// BEGIN starts a new card and drops an unfinished one. Lines outside a card
					// are ignored, and a card without END is never added.
					if(property.equals("BEGIN")) {
						card = new ContactCard();
					}
					else if(card != null && property.equals("END")) {
						card.finish();
						cards.add(card);
						card = null;
					}
					else if(card != null) {
						card.add(property, head, value);
					}
				}
				line = next;
			}
		}
		finally {
			in.close();
		}
		return cards;
	}

	public int getRestoredTotal() {
		return _restoredTotal;
	}

	public int getRestoredRestored() {
		return _restoredRestored;
	}

	public int getRestoredSkipped() {
		return _restoredSkipped;
	}

	// ---- vCard values ----------------------------------------------------------------------

	private static String escape(String value) {
		if(value == null)
			return "";

		// Backslashes are doubled first so the ones added afterwards stay single. Carriage returns
		// are dropped, so CR LF becomes a backslash and n, and "Smith; Jr." becomes "Smith\; Jr.".
		return value.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,");
	}

	/**
	 * The value unescaped, cut at unescaped ';' when split.
	 */
	private static ArrayList<String> unescape(String value, boolean split) {
		// A backslash makes the next character literal, except n or N, which become a newline; a
		// lone trailing backslash is kept. Each part is trimmed, so splitting "Doe;John;;;" gives
		// ["Doe", "John", "", "", ""], and without split there is exactly one element.
		ArrayList<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if(c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				part.append((next == 'n' || next == 'N') ? '\n' : next);
			}
			else if(c == ';' && split) {
				parts.add(part.toString().trim());
				part.setLength(0);
			}
			else {
				part.append(c);
			}
		}
		parts.add(part.toString().trim());
		return parts;
	}

	private static String phoneTypeName(int type) {
		// Types other than mobile, home and work are written as VOICE; on restore that head
		// matches none of CELL, HOME or WORK and becomes TYPE_OTHER.
		switch(type) {
			case Phone.TYPE_MOBILE:	return "CELL";
			case Phone.TYPE_HOME:	return "HOME";
			case Phone.TYPE_WORK:	return "WORK";
			default:				return "VOICE";
		}
	}

	private static String emailTypeName(int type) {
		// Other types are written as INTERNET, which restores as TYPE_OTHER.
		switch(type) {
			case Email.TYPE_HOME:	return "HOME";
			case Email.TYPE_WORK:	return "WORK";
			default:				return "INTERNET";
		}
	}

	/**
	 * One contact read from a VCF: its name and the data rows to insert.
	 */
	private static final class ContactCard {
		String name 							= "";
		/**
		 * Parts of the N value in the order family, given, middle, prefix, suffix; null when the
		 * card has no N line.
		 */
		ArrayList<String> n 					= null;
		final ArrayList<ContentValues> rows 	= new ArrayList<ContentValues>();

		/** head is the upper-case part before ':', with the parameters (TYPE=CELL or CELL). */
		void add(String property, String head, String value) {
			// FN, TEL and EMAIL use the unsplit, unescaped value. An empty TEL or EMAIL adds no
			// row, and other properties are ignored.
			String text = unescape(value, false).get(0);
			ContentValues row = new ContentValues();
			if(property.equals("FN")) {
				name = text;
			}
			else if(property.equals("N")) {
				n = unescape(value, true);
			}
			else if(property.equals("TEL") && text.length() > 0) {
				row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				row.put(Phone.NUMBER, text);
				// The type is matched as a substring anywhere in the head, checked as CELL, then
				// HOME, then WORK, so "TEL;TYPE=WORK,CELL" becomes mobile.
				row.put(Phone.TYPE, head.contains("CELL") ? Phone.TYPE_MOBILE : head.contains("HOME") ? Phone.TYPE_HOME
						: head.contains("WORK") ? Phone.TYPE_WORK : Phone.TYPE_OTHER);
				rows.add(row);
			}
			else if(property.equals("EMAIL") && text.length() > 0) {
				row.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				row.put(Email.ADDRESS, text);
				row.put(Email.TYPE, head.contains("HOME") ? Email.TYPE_HOME : head.contains("WORK") ? Email.TYPE_WORK
						: Email.TYPE_OTHER);
				rows.add(row);
			}
		}

		/** Puts the name row first; without FN the name is built from N. */
		void finish() {
			String family = part(0);
			String given = part(1);
			// Without FN, the N value "Doe;John;;;" gives "John Doe"; with only a family name,
			// trim removes the space.
			if(name.length() == 0)
				name = (given + " " + family).trim();
			// A card with no name at all gets no name row, but its phone and e-mail rows are still
			// inserted.
			if(name.length() == 0)
				return;

			ContentValues row = new ContentValues();
			row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			row.put(StructuredName.DISPLAY_NAME, name);
			putIfSet(row, StructuredName.FAMILY_NAME, family);
			putIfSet(row, StructuredName.GIVEN_NAME, given);
			putIfSet(row, StructuredName.MIDDLE_NAME, part(2));
			putIfSet(row, StructuredName.PREFIX, part(3));
			putIfSet(row, StructuredName.SUFFIX, part(4));
			// Index 0 puts the name row ahead of the phone and e-mail rows in the batch.
			rows.add(0, row);
		}

		private String part(int index) {
			// Missing parts read as empty, so an N of just "Doe" yields family "Doe" and all other
			// parts empty.
			return (n != null && index < n.size()) ? n.get(index) : "";
		}

		private static void putIfSet(ContentValues row, String key, String value) {
			if(value.length() > 0)
				row.put(key, value);
		}
	}
}
