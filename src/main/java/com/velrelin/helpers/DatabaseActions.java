/*
 * Single shared access point to the velrelin_contacts table, holding one writable SQLiteDatabase
 * opened through DatabaseHelper when the instance is first created; callers insert, list, update
 * and delete rows keyed by _id.
 */
package com.velrelin.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseActions{
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private String TAG = "com.velrelin.RequestHelper.DatabaseActions";
	
	private static DatabaseActions instance=null;
	private DatabaseActions(Context context) {
		dbHelper = new DatabaseHelper(context);
	    database = dbHelper.getWritableDatabase(); 
	   
	}
	/**
	 * Creates the instance lazily; on later calls the context argument is ignored and the database
	 * opened on first use is reused.
	 */
	public static DatabaseActions SharedInstance(Context context){
		if(instance==null){
			instance = new DatabaseActions(context);
		}
		return instance;
	}
	
	public void deleteDB(){
		database.delete("velrelin_contacts",null,null);
	}
	/**
	 * The caller's id is written as _id, the primary key; insert returns the new row id, or -1
	 * when it fails, for example on a duplicate id or a null name.
	 */
	public long createNewRow(String name, String phone, long id) {

	   ContentValues initialValues = new ContentValues();
	   initialValues.put("name", name);
	   initialValues.put("phone", phone);
	   initialValues.put("_id", Long.valueOf(id));
	 
	   return database.insert("velrelin_contacts", null, initialValues);
	}

	/**
	 * Distinct query over all rows; the returned cursor is already positioned on its first row
	 * when the table is non-empty.
	 */
	public Cursor fetchAllContacts() {
		
		String cols[]={"name", "phone","_id"};
   	Cursor mCursor = database.query(true, "velrelin_contacts",cols, null, null, null,
   			null, null, null);
   	if (mCursor != null) {
   		mCursor.moveToFirst();
   	}
   	return mCursor;
   }

   public boolean delete(String rowId) {
	    return database.delete("velrelin_contacts", "_id=?", new String[]{rowId}) > 0;
	}

	 public int updateContact(String name,String phone, String _id) {
	    ContentValues args = new ContentValues();
	    args.put("name", name);
	    args.put("phone", phone);
	    return database.update("velrelin_contacts", args, "_id=?", new String[]{_id});
	}
	
}
