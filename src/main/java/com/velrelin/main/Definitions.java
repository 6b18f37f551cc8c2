/*
 * Holds shared constants: the contacts table and column names, intent action strings, activity
 * request codes and preference keys. VelrelinContactsActivity reads AUTO_CONTACTS_DONE as a
 * boolean from the default shared preferences, with false as the default.
 */
package com.velrelin.main;

public class Definitions {

	// ***************** DATA BASE keys *********************
	public static final String DB_TABLE_NAME = "velrelin_contacts";
	public static final String DB_CONTACT_ID = "_id";
	/**
	 * MainContactsScreen passes these names to getColumnIndex when reading rows, so they must
	 * match the table's real column names.
	 */
	public static final String DB_CONTACT_NAME = "name";
	public static final String DB_CONTACT_PHONE = "phone";

	// ***************** auto-relative *********************
	public static final String CUSTOM_INTENT_FOR_CONTACTS_DONE = "com.velrelin.custom.intent.conatcts.server.done";
	public static final String AUTO_PROVIDER = "בזק בינלאומי";
	public static final String AUTO_DIALOG_DONE = "dialog_done";
	public static final String AUTO_CONTACTS_DONE = "contacts_done";
	public static final int REQUEST_CODE_SIGN_IN_VALIDATOR = 111;
	public static final int REQUEST_CODE_WAITING_AUT = 222;
	public static final String CUSTOM_INTENT_FOR_AUTO = "com.velrelin.custom.intent.action.is_verified";

	// ***************** General *********************
	public static final String PREFERENCE_NAME = "com.velrelin.main";
	public static final String PREFERENCE_PIN_CODE = "picCode";
	public static final String PREFERENCE_DID_AUTO = "didAuto";

}
