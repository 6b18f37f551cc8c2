/*
 * Base activity that gives its subclasses shared dialog helpers: a plain OK alert, two progress
 * dialogs, a network-problem alert and a custom message dialog pinned near the top. The progress
 * dialogs are kept in fields, so each stop method can dismiss what its matching start method last
 * showed. networkProblemDialog and signProblemDialog post their work through runOnUiThread, so
 * they can be called from any thread; the other helpers build dialogs directly and expect the UI
 * thread.
 */
package com.velrelin.validaters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrelin.main.R;

public class ValidatorBase extends Activity {
	private String TAG = "com.velrelin.validaters.baseValidator";

	/**
	 * Each field holds the latest dialog from its matching start method; the stop methods dismiss
	 * only that one and do nothing while the field is null.
	 */
	private ProgressDialog loadingDialog,loadingDialogWithCancel;

	protected void showAlertDialog(String head,String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(ValidatorBase.this).create();
		alertDialog.setTitle(head);
		alertDialog.setMessage(msg);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Indeterminate spinner that Back cannot close; if show throws, the exception is swallowed and
	 * loadingDialog keeps its previous value.
	 */
	protected void startLoadDialog() {
		try {
			loadingDialog = ProgressDialog	.show(ValidatorBase.this, "ממתין לאישור מהשרת", "",
					true);
			if(loadingDialog != null){
				loadingDialog.setCancelable(false);
			}
		} catch (Exception e) {

		}
	}    
	
	/**
	 * This dialog ignores Back through setCancelable(false), but its negative button dismisses it,
	 * which gives the user a way out.
	 */
	protected void startLoadDialogWithCancel() {
		Log.d("Yoni", "weweweweDialog cancel");
		loadingDialogWithCancel = new ProgressDialog(ValidatorBase.this);
		loadingDialogWithCancel.setMessage(getString(R.string.making_registration));
		loadingDialogWithCancel.setCancelable(false);
        // Set a click listener for progress dialog cancel button 
        loadingDialogWithCancel.setButton(ProgressDialog.BUTTON_NEGATIVE,"נסה שנית", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	loadingDialogWithCancel.show();
	}
	
	public void stopLoadDialogWithCancel() {
		Log.d("Yoni", "weweweweDialog cancel the loading");
		if(loadingDialogWithCancel != null){
			loadingDialogWithCancel.dismiss();
		}
	}
	
	public void stopLoadDialog() {
		// Any exception thrown while dismissing is swallowed, so callers never see a failure here.
		try{
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		}catch(Exception e){
			
		}
	}

	public void networkProblemDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ValidatorBase.this);
				// Because of setCancelable(false), only the OK button closes this alert.
				builder.setMessage(getString(R.string.network_problem)).setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										dialog.dismiss();
									}
								});

				final AlertDialog alert = builder.create();

				alert.show();
			}
		});
	}

	public void signProblemDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				final Dialog dialog = new Dialog(ValidatorBase.this,
						R.style.MyTheme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View v = inflater.inflate(R.layout.custom_alert_dialog,
						null, false);
				TextView textView = (TextView) v.findViewById(R.id.message);
				textView.setText(message);
				dialog.setContentView(v);

				// Gravity.TOP with y = 50 places the dialog 50 pixels below the top edge of the
				// window instead of centring it.
				WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
				wmlp.y = 50;
				wmlp.gravity = Gravity.TOP;
				dialog.getWindow().setAttributes(wmlp);
				// The transparent window background leaves the inflated custom layout as the only
				// thing drawn.
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));

				v.findViewById(R.id.ok_btn).setOnClickListener(
						new android.view.View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

				dialog.show();
			}
		});
	}
}
