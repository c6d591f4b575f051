/*
 * Stand-in for the phone's contacts provider (Robolectric has none): a small ContentProvider for the authority
 * "com.android.contacts" that keeps raw contacts and their data rows in an in-memory SQLite database.
 * Not Android's contacts provider: one contact per raw contact (contact _id = raw contact _id), no accounts,
 * no aggregation, no update or delete.
 *
 *   query   contacts       _id, display_name (the name of the raw contact's StructuredName row)
 *   query   data           _id, raw_contact_id, contact_id, mimetype, data1 .. data15
 *   query   raw_contacts   _id, account_type, account_name, display_name
 *   insert  raw_contacts   account_type, account_name -> content://com.android.contacts/raw_contacts/<id>
 *   insert  data           raw_contact_id, mimetype, data1 .. data15 -> content://com.android.contacts/data/<id>
 *   applyBatch             ContentProvider's own: each operation in turn, back references resolved
 *
 * Tests and the app's start register it: Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
 * Each registration is a new, empty phone.
 */
package com.valtalix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS 		= 1;
	private static final int RAW_CONTACTS 	= 2;
	private static final int DATA 			= 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only these three exact paths match, so item URIs such as contacts/<id> or data/<id>
		// throw in query, while Android's contacts provider serves them.
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
	}

	private SQLiteOpenHelper database;

	@Override
	public boolean onCreate() {
		database = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder dataColumns = new StringBuilder();
				for (int i = 1; i <= 15; i++) {
					dataColumns.append(", data").append(i).append(" TEXT");
				}
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
						+ " account_name TEXT, display_name TEXT)");
				db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER"
						+ " NOT NULL, mimetype TEXT NOT NULL" + dataColumns + ")");
				db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name FROM raw_contacts");
				db.execSQL("CREATE VIEW data AS SELECT *, raw_contact_id AS contact_id FROM data_rows");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				table = "contacts";
				break;
			case RAW_CONTACTS:
				table = "raw_contacts";
				break;
			case DATA:
				table = "data";
				break;
			default:
				throw new IllegalArgumentException("not supported: " + uri);
		}
		return database.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = database.getWritableDatabase();
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, values));
			case DATA:
				long id = db.insertOrThrow("data_rows", null, values);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
					ContentValues name = new ContentValues();
					name.put("display_name", displayName(values));
					db.update("raw_contacts", name, "_id = ?", new String[] { values.getAsString("raw_contact_id") });
				}
				return ContentUris.withAppendedId(uri, id);
			default:
				throw new IllegalArgumentException("not supported: " + uri);
		}
	}

	/** The row's display name, else "given family". */
	private static String displayName(ContentValues values) {
		String name = values.getAsString(StructuredName.DISPLAY_NAME);
		if (name != null && !name.isEmpty()) {
			return name;
		}
		String given = values.getAsString(StructuredName.GIVEN_NAME);
		String family = values.getAsString(StructuredName.FAMILY_NAME);
		// Middle name, prefix and suffix are left out here; Android's contacts provider builds the
		// display name from all the structured name parts.
		return ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not supported: update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not supported: delete " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; Android's contacts provider returns the MIME type of the directory or
		// item, such as vnd.android.cursor.dir/contact.
		return null;
	}
}
