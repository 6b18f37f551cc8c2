/*
 * Lists the device's phone contacts whose numbers start with one of a set of dialing prefixes,
 * rewrites each such number to begin with 014 both in the list and in the contacts provider, and
 * places a direct call when a row is tapped. onCreate fills _areaCodes before calling
 * getContactDetails, because getContactDetails reads it. getContactDetails does the main work: for
 * each matching phone row it fetches a photo through queryContactImage and writes the new number
 * back through updateContact. ContactsAdapter renders the sorted result and rounds photos with
 * getRoundedBitmap.
 */
package com.velrelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactListActivity extends Activity {

	LinearLayout _contactsLayout;
	ListView _listview;
	TextView _messageNoContacts;

	/**
	 * Prefixes are tried in this array order and the first match wins, so the two-character 00 and
	 * the one-character + are reached only after every three-digit code has failed.
	 */
	String[] _areaCodes;
	List<UserDetails> _contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactlist_layout);
		_areaCodes = new String[] { "012", "013", "015", "014", "018", "019", "00", "+" }; // Initialize

		_listview = (ListView) findViewById(R.id.contactslistview);
		_contactsLayout = (LinearLayout) findViewById(R.id.contact_list_layout);
		_messageNoContacts = (TextView) findViewById(R.id.no_contacts_text);
		// create array of contacts for database update
		_contacts = getContactDetails(getContentResolver());
		// With no matching numbers, the list layout is hidden and only the no-contacts message
		// shows.
		if (_contacts.size() != 0) {
			ContactsAdapter adapter = new ContactsAdapter(_contacts);
			_listview.setAdapter(adapter);
		} else {
			_messageNoContacts.setVisibility(View.VISIBLE);
			_contactsLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Reads every phone data row and keeps only numbers that start with a prefix from _areaCodes
	 * but not with +972 or 00972. The matched prefix is replaced with 014: 0123456789 becomes
	 * 0143456789, 00441234 becomes 014441234, and +441234 becomes 014441234. A display name made
	 * only of digits is replaced by the number as read. Each kept row also updates the stored
	 * contact as a side effect.
	 */
	public List<UserDetails> getContactDetails(ContentResolver cr) {
		String prefix = "";
		List<UserDetails> contacts = new ArrayList<UserDetails>();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (phones.moveToNext()) {
			String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			String originalNumber = phoneNumber;
			int photoId = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
			// If Name same to Phone number
			if (name.matches("[0-9]+"))
				name = phoneNumber;

			// Checking if the prefix supported
			if (!phoneNumber.startsWith("+972") && !phoneNumber.startsWith("00972")) {
				// prefix is always empty here, because it is reset after every match and a row
				// that matches nothing leaves it empty, so no prefix carries over to the next row.
				for (int i = 0; i < _areaCodes.length; i++) {
					if (phoneNumber.startsWith(_areaCodes[i])) {
						prefix = _areaCodes[i];
						break;
					}
				}
			}

			// Setting Contact
			if (!prefix.equals("")) {
				// substring drops exactly the matched prefix length, so a number that already
				// starts with 014 stays the same, e.g. 0145551234 stays 0145551234.
				phoneNumber = "014" + phoneNumber.substring(prefix.length());
				contacts.add(new UserDetails(phoneNumber, name, queryContactImage(photoId)));
				// The lookup key and the number as originally stored let updateContact find this
				// same phone row and overwrite it.
				String lookupKey = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
				updateContact(lookupKey, phoneNumber, originalNumber);
				prefix = "";

			}
		}
		phones.close();

		// Sort array alphabetically
		Collections.sort(contacts);
		return contacts;
	}

	/**
	 * Decodes the photo blob of the Data row whose _ID equals the given id. Returns null when the
	 * cursor is null, no row matches, or the blob is null.
	 */
	private Bitmap queryContactImage(int imageDataRow) {
		Bitmap bitmap = null;
		byte[] imageBytes = null;
		Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data._ID + "=?",
				new String[] { Integer.toString(imageDataRow) }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				imageBytes = c.getBlob(0);
			}

			c.close();
		}

		if (imageBytes != null) {
			bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}
		return bitmap;
	}

	/**
	 * Resolves the lookup key to the raw contact id of the first matching Data row. It then finds
	 * that raw contact's phone row whose NUMBER matches originalNumber under SQL LIKE, and sets
	 * its NUMBER in a one-operation batch. Only the first raw contact and its first matching row
	 * are touched. Errors in the second stage are printed and swallowed, so the list may show a
	 * number the provider never stored.
	 */
	public void updateContact(String loopkupKey, String newNumber, String originalNumber) {

		// -1 means no raw contact was found, and the update stage is then skipped.
		Long contactID = -1L;
		// Get Raw ID
		Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.RAW_CONTACT_ID }, ContactsContract.Data.LOOKUP_KEY + "=?",
				new String[] { loopkupKey }, null);
		try {

			if (c.moveToFirst()) {

				contactID = c.getLong(0);

			}

		} finally {

			c.close();
		}

		if (contactID != -1) {
			try {
				Cursor crsr = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.TYPE, BaseColumns._ID }, ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
								+ ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?", new String[] { Long.toString(contactID), originalNumber }, null);

				if (crsr.moveToFirst()) {
					long rowID = crsr.getLong(crsr.getColumnIndex(BaseColumns._ID));
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					ops.add(ContentProviderOperation
							.newUpdate(ContactsContract.Data.CONTENT_URI)
							.withSelection(BaseColumns._ID + "=?", new String[] { String.valueOf(rowID) })
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumber)
							.build());

					getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				}
				crsr.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sets NUMBER on every phone-type Data row of the given raw contact in one batch; unlike
	 * updateContact, provider errors propagate to the caller.
	 */
	public void updateContactPhone(String contactId, String newNumber) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[] { contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE })
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumber)
				.build());

		getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

	}

	/** The ContactsAdapter class */
	public class ContactsAdapter extends BaseAdapter {

		List<UserDetails> contacts;

		// Constructor
		public ContactsAdapter(List<UserDetails> ud) {
			// Stores the reference passed in rather than a copy.
			contacts = ud;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.contactlist_row_layout, parent, false);
			}

			((TextView) row.findViewById(R.id.callername)).setText(contacts.get(position).getName());

			// If There is a picture set it - else set the default
			if (contacts.get(position).getPicture() != null) {
				// Photos get an 8-pixel corner radius at the source bitmap's own size.
				Bitmap bitmap = getRoundedBitmap(contacts.get(position).getPicture(), 8);
				((ImageView) row.findViewById(R.id.callericon)).setImageBitmap(bitmap);
			} else
				((ImageView) row.findViewById(R.id.callericon)).setImageResource(R.drawable.contactlistrow_row_layout_image_nopic);

			row.findViewById(R.id.phoneicon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored numbers already start with 014, so the else branch strips those three
					// characters and adds them back: 0143456789 dials 0143456789. The + branch
					// would drop the plus and prepend 014.
					String newNumber;
					if (contacts.get(position).getPhoneNumber().startsWith("+"))
						newNumber = "014" + contacts.get(position).getPhoneNumber().substring(1);
					else
						newNumber = "014" + contacts.get(position).getPhoneNumber().substring(3);

					// user phone call code
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + newNumber));
					// ACTION_CALL starts the call at once rather than opening the dialer, and it
					// needs the CALL_PHONE permission.
					startActivity(intent);
				}
			});

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same number mapping as the phone-icon handler, so tapping anywhere on the
					// row places the same call.
					String newNumber;
					if (contacts.get(position).getPhoneNumber().startsWith("+"))
						newNumber = "014" + contacts.get(position).getPhoneNumber().substring(1);
					else
						newNumber = "014" + contacts.get(position).getPhoneNumber().substring(3);

					// user phone call code
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + newNumber));
					startActivity(intent);
				}
			});
			return row;
		}
	}

	@Override
	public void onBackPressed() {
		// Yes finishes this activity; no only closes the dialog.
		new AlertDialog.Builder(this).setTitle(getString(R.string.exit))
				.setMessage(getString(R.string.you_sure_you_want_to_exit_the_application_))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();

					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * Draws the source into a new ARGB_8888 bitmap with corners of radius pixels. width and height
	 * replace the canvas size only when positive. The rounded mask always spans the source's own
	 * bounds, so a larger canvas leaves transparent margins and a smaller one crops. Null input or
	 * any exception returns null.
	 */
	public Bitmap getRoundedBitmap(Bitmap bitmap, int width, int height, int pixels) {
		Bitmap result = null;
		try {
			if (bitmap == null)
				return null;
			int w;
			if (width > 0)
				w = width;
			else
				w = bitmap.getWidth();

			int h;
			if (height > 0)
				h = height;
			else
				h = bitmap.getHeight();

			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			int color = 0xff424242;
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(rect);
			float roundPx = pixels;

			paint.setAntiAlias(true);
			// Clears the canvas to fully transparent so everything outside the rounded rect stays
			// see-through.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// SRC_IN keeps source pixels only where the mask is opaque, that is inside the rounded
			// rect; the mask colour matters only through its alpha.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

		} catch (Exception e) {
			return null;
		}

		return result;
	}

	/**
	 * Passing 0 for both sizes makes the result match the source dimensions.
	 */
	public Bitmap getRoundedBitmap(Bitmap bitmap, int pixels) {
		return getRoundedBitmap(bitmap, 0, 0, pixels);
	}



	/**
	 * Reads the id of the first raw contact that belongs to the given aggregate contact id;
	 * finally closes the cursor even if the read throws.
	 */
	public void updateContact(long contactId, String newNumber, ContentResolver cr) {

		Long contactID = -1l;
		// Get Raw ID
		Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, null);
		try {
			if (c.moveToFirst()) {
				contactID = c.getLong(0);

			}

		} finally {
			c.close();
		}

	}

}
