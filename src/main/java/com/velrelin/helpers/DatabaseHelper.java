/*
 * Opens or creates the movieDB SQLite file at schema version 2, running the velrelin_contacts
 * create statement when the file is first created.
 */
package com.velrelin.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrelin.logs.Logger;
import com.velrelin.logs.Logger.LogLevel;

public class DatabaseHelper extends SQLiteOpenHelper{

	
	private static final String DATABASE_CREATE =
	  		  "create table velrelin_contacts ( _id integer primary key,"
	  		+ "name text not null, phone text not null);";

	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "movieDB";
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		 
		// Called only when the stored schema version is older than DATABASE_VERSION; it logs,
		// drops the favorite_movie table if present, then reruns the create statement.
		Logger.log(LogLevel.INFO, "Upgrading database from version " + oldVersion + " to "
	      + newVersion + ", which will destroy all old data");
 
		database.execSQL("DROP TABLE IF EXISTS favorite_movie");
		onCreate(database);

	}

}
