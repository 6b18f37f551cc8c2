/*
 * For each SMS in a received broadcast whose body holds sms_sub_string, takes the trimmed text
 * after the first Str_SmsListenerMsgBodyPre as the code. It stores that code with the auto flag in
 * the default shared preferences, then broadcasts it as the Pin extra of CUSTOM_INTENT_FOR_AUTO.
 */
package com.velrelin.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.velrelin.main.Definitions;
import com.velrelin.main.R;

// Picks the sign-in code out of the provider's SMS, saves it and hands it on to SignInValidater.

public class SmsListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String pre = context.getString(R.string.Str_SmsListenerMsgBodyPre);
		for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			String body = sms.getMessageBody();
			if (body != null && body.contains(context.getString(R.string.sms_sub_string))) {
				// If pre is absent, indexOf returns -1, so the cut starts at pre.length() - 1
				// rather than just after the marker.
				String pinCode = body.substring(body.indexOf(pre) + pre.length()).trim();
				// commit() writes synchronously, so the code is stored before the broadcast goes
				// out.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString(Definitions.PREFERENCE_PIN_CODE, pinCode)
						.putBoolean(Definitions.PREFERENCE_DID_AUTO, true)
						.commit();
				Intent verified = new Intent(Definitions.CUSTOM_INTENT_FOR_AUTO);
				verified.putExtra("Pin", pinCode);
				context.sendBroadcast(verified);
			}
		}
	}
}
