/*
 * Routes app start-up to the right screen. It reads the AUTO_CONTACTS_DONE flag from the default
 * shared preferences, treating a missing flag as false. When the flag is true it opens
 * MainContactsScreen, otherwise the SignInValidater screen. It then finishes itself, so pressing
 * back from either screen does not return here.
 */
package com.velrelin.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velrelin.validaters.SignInValidater;

public class VelrelinContactsActivity extends Activity {

	private String TAG = VelrelinContactsActivity.class.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// check if we already did contacts
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isDone_Contacts = settings.getBoolean(Definitions.AUTO_CONTACTS_DONE, false);
		// if true open mainScreen
		if (isDone_Contacts) {
			Intent goToMainContactScreen = new Intent(VelrelinContactsActivity.this, MainContactsScreen.class);
			startActivity(goToMainContactScreen);
		}
		// else open welcome Screen
		else {
			Intent goToSignInPage = new Intent(VelrelinContactsActivity.this, SignInValidater.class);
			startActivity(goToSignInPage);
		}
		finish();
	}

}
