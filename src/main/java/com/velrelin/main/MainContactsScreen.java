/*
 * Copies the device phone numbers that start with certain dialing prefixes into a local database,
 * rewriting each to start with 014. It then reads every stored row back and lists them. onCreate
 * runs AddNumbersToDB before showNumbers so the list reflects the current contacts. Both steps use
 * the shared DatabaseActions instance.
 */
package com.velrelin.main;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.velrelin.Contacts.Contact;
import com.velrelin.Contacts.MainContactsAdapter;
import com.velrelin.helpers.DatabaseActions;

import java.util.ArrayList;

public class MainContactsScreen extends Activity {

	private ListView listOfContacts;
	private String TAG = "com.velrelin.main.MainContacts";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactlist_layout);
		AddNumbersToDB(); // Add contacts to DB. if already in DB, replace data with new data.

		// Get arrayList of all contacts from database to show in the listView.
		ArrayList<Contact> contactList = showNumbers();

		MainContactsAdapter adapter = new MainContactsAdapter(this, R.layout.contactlist_row_layout, contactList.toArray(new Contact[contactList.size()]));
		listOfContacts = (ListView) findViewById(R.id.contactslistview);
		listOfContacts.setAdapter(adapter);
	}

	/**
	 * Turns each database row into a Contact of name and phone. An empty table gives an empty
	 * list, and the adapter then receives an empty array.
	 */
	public ArrayList<Contact> showNumbers() {
		ArrayList<Contact> mycontacts = new ArrayList<Contact>();
		DatabaseActions currDB = DatabaseActions.SharedInstance(this);
		Cursor c = currDB.fetchAllContacts();
		if (c.moveToFirst()) {
			do {
				mycontacts.add(new Contact(c.getString(c.getColumnIndex(Definitions.DB_CONTACT_NAME)), c.getString(c.getColumnIndex(Definitions.DB_CONTACT_PHONE))));
			} while (c.moveToNext());
		}
		c.close();
		return mycontacts;
	}

	private void AddNumbersToDB() {
		DatabaseActions currDB = DatabaseActions.SharedInstance(getApplicationContext());
		currDB.deleteDB();
		// Query all phone number rows
		final String select = String.format(" %s='%s'", ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		final String project[] = new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
		Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, project, select, null, null);
		if (c.moveToFirst()) {
			do {
				long contactId = c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Numbers containing +972 anywhere are skipped. Of the rest, only those starting
				// with 012, 013, 014, 015, 018, 019 or + are kept, and 00 is not among them. A
				// leading + is replaced by 014, and so are the first three digits otherwise:
				// 0191234567 becomes 0141234567, and +441234 becomes 014441234.
				if (!phoneNumber.contains("+972")) {
					if (phoneNumber.startsWith("012") || phoneNumber.startsWith("013") || phoneNumber.startsWith("014") || phoneNumber.startsWith("015") || phoneNumber.startsWith("018")
							|| phoneNumber.startsWith("019") || phoneNumber.startsWith("+")) {
						String newNumber;
						if (phoneNumber.startsWith("+"))
							newNumber = "014" + phoneNumber.substring(1);
						else
							newNumber = "014" + phoneNumber.substring(3);

						// Each row stores the display name, the rewritten number and the raw
						// contact id.
						currDB.createNewRow(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)), newNumber, contactId);
					}
				}
			} while (c.moveToNext());
		}
		showNumbers();
		c.close();
	}

}
