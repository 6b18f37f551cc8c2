package com.velrelin.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrelin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProvider;
import standin.ProviderServer;

/**
 * Starts the app as Android would, with Robolectric as the host: the contacts stand-in and the
 * provider's stand-in server are brought up, the manifest's launcher activity is started, and
 * each screen the app opens is followed and printed. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ProviderServer server = new ProviderServer(0);
		server.pointAppHere();
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent comes from the manifest and is null if there is none.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Follows screens until none is started within about 10 s.
		while (intent != null) {
			// Each screen is built with the intent that opened it, so its extras reach it.
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("Screen: " + screen.getClass().getName());
			print(screen.getWindow().getDecorView());
			// getNextStartedActivity removes the intent from the queue, so no screen is followed
			// twice.
			intent = Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null) ? shadowOf(app).getNextStartedActivity() : null;
		}
		server.stop();
	}

	private static void print(View view) {
		// isShown also skips views under a hidden parent.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			// An empty field prints its hint instead, so empty inputs still show what they ask
			// for.
			System.out.println("  " + (text.length() > 0 ? text.getText() : text.getHint()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
