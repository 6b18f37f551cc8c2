package com.velrelin.validaters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrelin.helpers.ContactsUpdaterService;
import com.velrelin.helpers.RequestHandler;
import com.velrelin.logs.Logger;
import com.velrelin.main.ContactListActivity;
import com.velrelin.main.R;
import com.velrelin.main.ShowPdfActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.ksoap2.transport.HttpTransportSE;

/**
 * The user accepts the terms, submits a 10-digit number and then waits for a pin. Once both
 * "dialog_done" and "contacts_done" are marked in MoveToContactsActivity, the screen moves to
 * ContactListActivity.
 */
public class SignInValidater extends ValidatorBase {
	private String TAG = "com.velrelin.validaters.SignInValidator";
	public Boolean TestApprovedForward = false;

	// Flags that decide when to move to the contacts activity.
	private Hashtable<String, Boolean> MoveToContactsActivity = new Hashtable<String, Boolean>();

	// The main HttpTransportSE
	HttpTransportSE ht;
	private BroadcastReceiver mySmsLis;
	private BroadcastReceiver myContactsUpdateListener;
	IntentFilter smsIntent;

	/**
	 * Holds the first pin handled, so a repeated broadcast with the same pin is ignored. An empty
	 * value means no pin has been handled yet.
	 */
	String _lastPinCode = "";

	/**
	 * The pin receiver is registered only while the activity is resumed.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(mySmsLis);
		super.onPause();
	}

	@Override
	protected void onResume() {
		registerReceiver(mySmsLis, smsIntent);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_validate);

		// Start listening to an intent filter contains the action that we will
		// send when we get pin.
		smsIntent = new IntentFilter("com.velrelin.custom.intent.action.is_verified");
		// Instantiate the broadcast receiver.
		mySmsLis = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Check if the action is as we expected.
				if (intent.getAction().equals("com.velrelin.custom.intent.action.is_verified")) {
					try {
						// Pass on the received pin.
						if (intent.getStringExtra("Pin") != null) {
							// A pin is passed on only when the "Pin" extra is present.
							justRecivedSms(intent.getStringExtra("Pin"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		// Listens for the contacts update on the server to finish,
		// so we can move to the next activity.
		IntentFilter contactsIntent = new IntentFilter("com.velrelin.custom.intent.conatcts.server.done");
		myContactsUpdateListener = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Check if the action is as we expected.
				if (intent.getAction().equals("com.velrelin.custom.intent.conatcts.server.done")) {
					try {
						// Mark the contacts as done.
						MoveToContactsActivity.put("contacts_done", true);
						// Try to move on to the next activity.
						AllDone();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Registered here and released in onDestroy, so the upload result is still caught while
		// the activity is paused.
		registerReceiver(myContactsUpdateListener, contactsIntent);

		// A CheckBox that if clicked and is checked mean agreement to the terms.
		((CheckBox) findViewById(R.id.chkIos)).setOnClickListener(new View.OnClickListener() {
			// Alphe the button if the CheckBox checked.
			public void onClick(View v) {
				if (((CheckBox) findViewById(R.id.chkIos)).isChecked()) {
					// The submit button is fully opaque and clickable only while the terms box is
					// checked. Otherwise it sits at 0.45 alpha and is not clickable.
					setAlpheForButton((Button) findViewById(R.id.submitSignIn), 1.00f, true);
				} else {
					setAlpheForButton((Button) findViewById(R.id.submitSignIn), 0.45f, false);
				}
			}
		});

		// Show the pdf.
		((Button) findViewById(R.id.signInLink)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SignInValidater.this, ShowPdfActivity.class);
				startActivity(intent);
			}
		});

		// submit the number and validate it.
		((Button) findViewById(R.id.submitSignIn)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Logger.log(Logger.LogLevel.INFO, "Just got submited");
				if (((CheckBox) findViewById(R.id.chkIos)).isChecked()) {// Signing
					Logger.log(Logger.LogLevel.INFO, "is checked");

					// onClick already runs on the UI thread, so each runOnUiThread call in this
					// handler runs at once, in written order.
					runOnUiThread(new Runnable() {
						public void run() {
							startLoadDialog();
						}
					});

					// The number must be non-empty, exactly 10 characters and digits only. For
					// example "0123456789" passes, while "012-345678" and "012345678" fail.
					if (!((TextView) findViewById(R.id.signInPhone)).getText().toString().equals("")) {
						if (((TextView) findViewById(R.id.signInPhone)).getText().toString().length() == 10
								&& ((TextView) findViewById(R.id.signInPhone)).getText().toString().matches("[0-9]+")) {
							// if everything looks alright we approved to send
							// the information to the server.
							TestApprovedForward = true;

							// Send to server
							RequestHandler.SharedInstance().SendRequestForSignIn(
									((TextView) findViewById(R.id.signInPhone)).getText().toString(),
									SignInValidater.this);
							// Swaps the plain loading dialog for the one with a retry button while
							// the server answers.
							runOnUiThread(new Runnable() {
								public void run() {
									stopLoadDialog();
									startLoadDialogWithCancel();
								}
							});

						} else {
							// alerting for invalid input
							runOnUiThread(new Runnable() {
								public void run() {
									showAlertDialog(getString(R.string.invalid_number),
											getString(R.string.please_insert_valid_number));
								}
							});
						}
					} else {
						// alerting for invalid input
						runOnUiThread(new Runnable() {
							public void run() {
								showAlertDialog(getString(R.string.details),
										getString(R.string.fill_all_details));
							}
						});
					}

					// finish all the loads
					runOnUiThread(new Runnable() {
						public void run() {
							stopLoadDialog();
						}
					});

				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							showAlertDialog(getString(R.string.conditions),
									getString(R.string.accept_conditions));
						}
					});

				}
			}
		});

		// set to always disable button till the CheckBox not checked
		setAlpheForButton((Button) findViewById(R.id.submitSignIn), 0.45f, false);

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// if the user already signed in, go on with the saved pin.
		if (sharedPrefs.getBoolean("didAuto", false)) {
			Log.d(TAG, "Using the saved pin code");
			// Reuses the pin saved under "picCode". An empty default goes through justRecivedSms
			// like any other value.
			justRecivedSms(sharedPrefs.getString("picCode", ""));
		}
	}

	/**
	 * Null pins and pins equal to the last handled one are ignored. The contacts upload starts
	 * only when the pin equals RequestHandler.autorizationCode. _lastPinCode is set only once, so
	 * a later, different pin is still checked against the code.
	 */
	public void justRecivedSms(String the_pinCode) {

		// if we got to the sms fast we may get in some rare occasions the
		// server response after.
		// so if the server was faster(we can get that by validating that the
		// static variable 'autorizationCode' changed.
		if (the_pinCode != null && (!_lastPinCode.equals(the_pinCode))) {

			// in case we are the faster means we have autorizationCode ready
			// and then we got here so we will check that the _lastPinCode is still ""
			// because this mean we are the first.
			if (_lastPinCode.equals("")) {
				// Save the code so we won't execute twice
				_lastPinCode = the_pinCode;
			}

			// if autorizationCode is written already (the server responded fast
			// and not the sms), we move onto the next piece.
			if (the_pinCode.equals(RequestHandler.autorizationCode)) {
				// Start to update the contacts on the server.
				startService(new Intent(this, ContactsUpdaterService.class));

			}
		}

	}

	/**
	 * Shows the registration result. Success and "already registered" results let the user move on
	 * through OK.
	 */
	public void successDialog(final String message, final boolean isSuccess) {
		runOnUiThread(new Runnable() {
			public void run() {
				Logger.log(Logger.LogLevel.INFO, "Trying to stop dialog with cancel");
				stopLoadDialogWithCancel();
				final Dialog dialog = new Dialog(SignInValidater.this,
						R.style.MyTheme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View v = inflater.inflate(R.layout.custom_alert_dialog,
						null, false);
				TextView textView = (TextView) v.findViewById(R.id.message);
				// A null or empty message falls back to the default success text.
				if (message != null && !message.equals("")) {
					textView.setText(message);
				}else{
					textView.setText(getResources().getString(R.string.sucsses_registration));					
				}
				
				dialog.setContentView(v);
				
				ImageView numImage = (ImageView) v.findViewById(R.id.num_image);

				//if already exist
				if(( message != null) && message.contains(getResources().getString(R.string.alredy_registrat))){
					// An "already registered" message marks the dialog stage done as soon as the
					// dialog is built.
					MoveToContactsActivity.put("dialog_done", true);
					numImage.setVisibility(View.GONE);
				}
				
				
				// Success dialogs sit near the top on a transparent background and can't be
				// cancelled, so OK is the only way forward.
				if (isSuccess) {
					WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
					wmlp.y = 50;
					wmlp.gravity = Gravity.TOP;
					dialog.getWindow().setAttributes(wmlp);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(android.graphics.Color.TRANSPARENT));
					dialog.setCancelable(false);
				}

				v.findViewById(R.id.ok_btn).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								if (isSuccess || (( message != null) && message.contains(getResources().getString(R.string.alredy_registrat)))) {
									// Done with number: //
									// We pass to the next stage.
									MoveToContactsActivity.put("dialog_done", true);
									MoveToContactsActivity
											.put("contacts_done", true);

									// if newly registered, send the sign-in phone number to the server.
									if((message == null)||!message.contains(getResources().getString(R.string.alredy_registrat))){
										Logger.sendSpecificMessageToServer(getApplicationContext(), ( (TextView) SignInValidater.this
												.findViewById(R.id.signInPhone))
												.getText().toString());
									}
									
									// If there is already a caller for AllDone
									// it will go to the next stage.
									AllDone();
								} 
							}
						});
				dialog.show();
			}
		});

	}

	// this method is used to check if we finished the things we needed to
	// check and to load the next corresponding activity.
	public void AllDone() {
		// "dialog_done" must be TRUE, while "contacts_done" only needs to be present. The code
		// shown only ever stores true for both.
		if (Boolean.TRUE.equals(MoveToContactsActivity.get("dialog_done"))
				&& MoveToContactsActivity.get("contacts_done") != null) {
			startLoadDialog();

			// set the start sign in process done for the next time.
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putBoolean("contacts_done", true)
					.commit();


			// go to the main activity.
			Intent goToMainContacts = new Intent(this,
					ContactListActivity.class);
			startActivity(goToMainContacts);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();

		}
	}

	/**
	 * Joins lines without separators, so "a\nb" becomes "ab". Returns null for a null stream or an
	 * IOException.
	 */
	private static String readResponse(InputStream in) {
		try {
			if (in != null) {
				StringBuilder sb = new StringBuilder();
				BufferedReader r = new BufferedReader(new InputStreamReader(in),
						1000);
				for (String line = r.readLine(); line != null; line = r.readLine()) {
					sb.append(line);
				}
				in.close();
				return sb.toString();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myContactsUpdateListener);
		super.onDestroy();
	}

	public void setAlpheForButton(Button btn, float value, boolean isClickable) {
		if (btn != null) {
			// Equal start and end values with setFillAfter hold the button at that opacity. Alpha
			// alone does not block clicks, so clickability is set separately.
			AlphaAnimation alphaUp = new AlphaAnimation(value, value);
			alphaUp.setFillAfter(true);
			btn.startAnimation(alphaUp);
			btn.setClickable(isClickable);
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation before finishing the activity.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.exit))
				.setMessage(getString(R.string.you_sure_you_want_to_exit_the_application_))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.show();
	}

}
