/*
 * Shows a title-less splash screen, installs the logger's uncaught exception handler, and reads
 * the default shared preferences to pick the next screen. A worker thread then fills the progress
 * bar in 300 steps of about 10 ms each, roughly three seconds in total, before it starts the
 * chosen activity and closes the splash.
 */
package com.velrelin.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ProgressBar;

import com.velrelin.logs.Logger;
import com.velrelin.validaters.SignInValidater;

public class SplashScreen extends Activity {

	ProgressBar _progressbar;
	int _counter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		_progressbar = (ProgressBar) findViewById(R.id.splashprogressbar);
		// The max of 300 matches the worker loop count, so the bar is exactly full when the loop
		// ends.
		_progressbar.setMax(300);
		_progressbar.setProgress(0);
		_counter = 0;

		// Set exception handler
		Logger.registerUncaughtExceptionHandler(getApplicationContext());

		Intent goToHomePage;
		// "contacts_done" sends launches after the finished sign-in flow straight to the contact
		// list; both other branches open SignInValidater.
		if (sharedPrefs.getBoolean("contacts_done", false)) {
			// Already complete initial last automation stages so go to main
			// activity
			goToHomePage = new Intent(SplashScreen.this,
					ContactListActivity.class);
		} else if (sharedPrefs.getBoolean("didAuto", false)) {
			goToHomePage = new Intent(SplashScreen.this,
					SignInValidater.class);
		} else {
			// Sign-in stage
			goToHomePage = new Intent(SplashScreen.this,
					SignInValidater.class);
		}

		// A final copy, so that the anonymous Runnable can capture the chosen intent.
		final Intent intent = goToHomePage;

		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 300; i++) {
					// Views may only be changed on the UI thread, so each step is posted there,
					// and _counter is only incremented inside these posted runnables.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							_progressbar.setProgress(++_counter);

						}
					});

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// finish() takes the splash off the back stack, so Back on the next screen does
				// not return here.
				startActivity(intent);
				finish();

			}
		}).start();

	}

}
