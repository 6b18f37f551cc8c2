package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's contacts provider, which is the host's part and which Robolectric
 * lacks. One SQLite table of data rows, with the columns of ContactsContract.Data that the app
 * asks for. Phone.CONTENT_URI reads the phone rows; Data.CONTENT_URI reads, inserts and updates
 * any row. Registered under ContactsContract.AUTHORITY by the start and the tests.
 */
public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		database = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, lookup text,"
						+ " display_name text, mimetype text, data1 text, data2 integer, photo_id integer, data15 blob)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
			selection = DatabaseUtils.concatenateWhere(selection, ContactsContract.Data.MIMETYPE + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
		}
		return database.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, database.insert("data", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return database.update("data", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return database.delete("data", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives a null type in this stub, unlike Android's contacts provider, which
		// returns MIME types for its URIs.
		return null;
	}
}
