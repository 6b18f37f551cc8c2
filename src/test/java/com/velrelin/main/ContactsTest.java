/*
 * Robolectric tests of the contact screens against a ContactsProvider registered under the
 * contacts authority and filled by addPhones. They check which of four numbers ContactListActivity
 * and MainContactsScreen list, how numbers are rewritten both in the list and in the provider,
 * that a row click dials, and the views shown when nothing matches.
 */
package com.velrelin.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void registerContacts() {
		// Registered before each test, so each test's queries go to a new in-memory table.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	private void addPhones() {
		// Only the first two are expected to be rewritten (0125551234 to 0145551234, +442012345 to
		// 014442012345); the +972 and 052 numbers stay as they are and out of the list.
		String[][] phones = { { "Dana", "0125551234" }, { "Avi", "+442012345" }, { "Chen", "+972501234567" }, { "Ben", "0521234567" } };
		for (int i = 0; i < phones.length; i++) {
			ContentValues row = new ContentValues();
			// Ben's row gets both _id and raw contact id 4, and updateContactPhone("4", ...) below
			// changes that row.
			row.put(ContactsContract.Data.RAW_CONTACT_ID, i + 1);
			row.put(ContactsContract.Data.LOOKUP_KEY, "key" + i);
			row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			row.put(Phone.DISPLAY_NAME, phones[i][0]);
			row.put(Phone.NUMBER, phones[i][1]);
			resolver.insert(ContactsContract.Data.CONTENT_URI, row);
		}
	}

	private List<String> storedNumbers() {
		List<String> numbers = new ArrayList<String>();
		// Ordering by raw contact id returns the numbers in insertion order: Dana, Avi, Chen, Ben.
		Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, ContactsContract.Data.RAW_CONTACT_ID);
		while (c.moveToNext()) {
			numbers.add(c.getString(0));
		}
		c.close();
		return numbers;
	}

	@Test
	public void contactListRewritesSortsStoresAndDials() throws Exception {
		addPhones();
		ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.contactslistview);
		ListAdapter adapter = list.getAdapter();

		// Only the two rewritten numbers are listed, sorted by name, so Avi comes before Dana.
		assertEquals(2, adapter.getCount());
		UserDetails first = (UserDetails) adapter.getItem(0);
		UserDetails second = (UserDetails) adapter.getItem(1);
		assertEquals("Avi 014442012345", first.getName() + " " + first.getPhoneNumber());
		assertEquals("Dana 0145551234", second.getName() + " " + second.getPhoneNumber());
		// Opening the activity has also written the rewritten numbers back to the provider.
		assertEquals(List.of("0145551234", "014442012345", "+972501234567", "0521234567"), storedNumbers());
		activity.updateContactPhone("4", "0140000000");
		assertEquals(List.of("0145551234", "014442012345", "+972501234567", "0140000000"), storedNumbers());

		// Row 1 is Dana's, so its click should start a dial intent with her rewritten number.
		adapter.getView(1, null, list).performClick();
		assertEquals("tel:0145551234", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void contactListWithoutMatchingNumbersSaysSo() {
		// With no rows added the query finds nothing, so the empty text shows and the list layout
		// is gone.
		ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_contacts_text).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.contact_list_layout).getVisibility());
	}

	@Test
	public void mainContactsScreenListsTheRewrittenContacts() {
		addPhones();
		MainContactsScreen activity = Robolectric.buildActivity(MainContactsScreen.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.contactslistview);

		assertEquals(2, list.getAdapter().getCount());
		// This screen keeps Dana first and Avi second, unlike the name order of
		// ContactListActivity.
		assertEquals("Dana", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.callername)).getText().toString());
		assertEquals("Avi", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.callername)).getText().toString());
	}
}
