/*
 * Imports the device's phone-number contact rows into the local velrelin_contacts table when the
 * service is created, then sets a contacts_done preference and broadcasts a completion action.
 * onCreate runs these steps in order on the calling thread: AddNumbersToDB filters and rewrites
 * numbers and inserts them through the shared DatabaseActions instance, and showNumbers then logs
 * what the table holds.
 */
package com.velrelin.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.velrelin.logs.Logger;
import com.velrelin.logs.Logger.LogLevel;

public class ContactsUpdaterService extends Service {

	private String TAG="com.velrelin.validaters.SignInValidator";
	private SharedPreferences preferences;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// commit below writes synchronously, so the contacts_done flag is stored before the
		// broadcast tells receivers the import is done.
		AddNumbersToDB();
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("contacts_done",true);
        editor.commit();
		MoveToMainContatcsScreen();
	}
	private void MoveToMainContatcsScreen(){
		try {
				Intent temp= new Intent();
				temp.setAction("com.velrelin.custom.intent.conatcts.server.done");
				sendBroadcast(temp);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	}
	private void AddNumbersToDB(){
		// If no instance exists yet, this call creates it with the application context; the later
		// call in showNumbers gets this same instance whatever context it passes.
		DatabaseActions currDB =DatabaseActions.SharedInstance(getApplicationContext());
		// Restricts Data rows to the phone item type, so each returned row is one phone number and
		// a contact with several numbers yields several rows.
		String select = String.format(" %s='%s'",
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	    // restrict the contacts to those who has phone numbers
	    
	    final String[] projection = new String[] {
	    		ContactsContract.Data.RAW_CONTACT_ID,
	    		ContactsContract.CommonDataKinds.Phone.NUMBER,
	    		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
	    	final Cursor c = getContentResolver().query(
	    	ContactsContract.Data.CONTENT_URI,
	    	projection, 
	    	select,
	    	null,
	    	null );
	    // the query returns all contacts and their phones
	    	if (c.moveToFirst() )
	    	{
	    		do	                
	    		{
	    			long c_id = c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
	    			String number  = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    			Logger.log(LogLevel.INFO, "Working on phone number = "+number);
	    			// Any number containing +972 is skipped before the prefix checks, even one
	    			// that starts with +.
	    			if(number.contains("+972")){
	    				Logger.log(LogLevel.INFO, "Working on phone number = "+number+ "PHONE FAILED DUE TO +972");
	    			}else if(number.startsWith("012") || number.startsWith("013") || number.startsWith("014") || number.startsWith("015")
	    							|| number.startsWith("018") || number.startsWith("019") || number.startsWith("+")){
		    				String verifyNuber = "";
		    				// Both branches force a 014 prefix: +123456 drops the + and becomes
		    				// 014123456, while 0191234567 drops its first three characters and
		    				// becomes 0141234567.
		    				if(number.startsWith("+")){
		    					 verifyNuber = "014"+number.substring(1);
		    				}else{
		    					verifyNuber = "014"+number.substring(3);
		    				}
		    				Logger.log(LogLevel.INFO, "starting Display ="+c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))+ "And Number = "+verifyNuber +"And raw id="+c_id);
		    				// The raw contact id becomes the primary key, so a second number of
		    				// the same raw contact makes insert return -1 and that number is not
		    				// stored; the result is ignored here.
		    				currDB.createNewRow(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)), verifyNuber,c_id);
	    			}else {
    					Logger.log(LogLevel.INFO, "Working on phone number = "+number+ "PHONE FAILED DUE TO not having on of the cratieria");
    				}
	    		}
	    		while ( c.moveToNext() );
	    	}
	    	else {		    		
	    			// Reached when the query returns no phone rows at all.
	    			Logger.log(LogLevel.INFO, "PlusListner: Failed setting Number");  			
	    	}
		
	    	Logger.log(LogLevel.INFO, "Starting show all datat in DB");
	    	showNumbers();
		c.close();
	}
	
	private void showNumbers(){
		DatabaseActions currDB =DatabaseActions.SharedInstance(this);
		Cursor c = currDB.fetchAllContacts();
		if (c.moveToFirst() )
    	{
    		do	                
    		{
    			Logger.log(LogLevel.INFO, "CELL IN DB ="+c.getString(c.getColumnIndex("name")));
    		}
    		while ( c.moveToNext() );
    	}
		c.close();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
