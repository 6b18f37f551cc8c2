/*
 * Checks where the two entry activities send the user, based on the AUTO_CONTACTS_DONE preference.
 * While it is unset both open sign-in; once it is true, the splash opens ContactListActivity and
 * VelrelinContactsActivity opens MainContactsScreen.
 */
package com.velrelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.velrelin.Host;
import com.velrelin.validaters.SignInValidater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the entry and waits, sleeping and idling the main looper, until the application has a
	 * started activity, then takes that intent off the queue and returns its class name.
	 */
	private String nextScreen(Class<? extends Activity> entry) throws InterruptedException {
		Robolectric.buildActivity(entry).setup();
		assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private void contactsDone() {
		// commit() writes at once, so the next activity built already reads the flag as true.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Definitions.AUTO_CONTACTS_DONE, true).commit();
	}

	@Test
	public void splashOpensSignInThenTheContactListOnceContactsAreDone() throws Exception {
		assertEquals(SignInValidater.class.getName(), nextScreen(SplashScreen.class));
		contactsDone();
		assertEquals(ContactListActivity.class.getName(), nextScreen(SplashScreen.class));
	}

	@Test
	public void entryActivityRoutesAndFinishes() throws Exception {
		assertEquals(SignInValidater.class.getName(), nextScreen(VelrelinContactsActivity.class));
		contactsDone();
		// No wait here: the route must already be taken by the end of setup, and the entry
		// activity must be finishing.
		Activity entry = Robolectric.buildActivity(VelrelinContactsActivity.class).setup().get();
		assertEquals(MainContactsScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(entry.isFinishing());
	}
}
