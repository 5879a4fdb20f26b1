/*
 * Creates and versions the SQLite file that holds register backups as one row per value.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when DB_VERSION rises.
 */
package com.sysato.dosingpump.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Backup of the register images: one row per value (sn, versionNum, register, num, data).
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "dosingpump.db";
	private static final int DB_VERSION = 1;
	public static final String table_name = "register_backup";

	public SQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table_name + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " sn TEXT, versionNum INTEGER, register TEXT, num INTEGER, data INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table with every saved row before recreating it, so raising
		// DB_VERSION discards existing backups.
		db.execSQL("DROP TABLE IF EXISTS " + table_name);
		onCreate(db);
	}
}
