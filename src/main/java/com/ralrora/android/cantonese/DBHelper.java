/*
 * Stores app settings as integer-keyed string rows in one SYSPROP table and seeds default rows
 * when the database is first created. getSysProp reads the first row for a key, and the typed
 * getters parse that value, falling back when it is missing or unparsable. setSysProp replaces a
 * key's row. Every read and write opens and closes its own database handle.
 */
package com.ralrora.android.cantonese;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	static final int _version = 1;
	static final String _dbfilename = "sysprops.sqlite";
	//Place holder Context
	Context parent = null;
	//Database key
	static final int _PROP_PHONESYSTEM_ = 0;
	static final int _PROP_FONTSIZE_ = 1;
	static final int _PROP_AUTO_SRCH_ = 2;

	public DBHelper(Context context) {
		super(context, _dbfilename, null, _version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		//Create Database
		String strSQL = "CREATE TABLE SYSPROP (PKEY NUMBER NOT NULL, PVAL VARCHAR(30) NOT NULL)";
		db.execSQL(strSQL);
		
        //Initialize Default Values
		ContentValues cv = new ContentValues();
		// The same ContentValues is reused for both inserts, so only PKEY changes and the
		// font-size row also gets PVAL "1"; _PROP_AUTO_SRCH_ gets no row.
		cv.put("PKEY", Integer.toString(_PROP_PHONESYSTEM_));
		cv.put("PVAL", Integer.toString(1));
		db.insert("SYSPROP", null, cv);
		cv.put("PKEY", Integer.toString(_PROP_FONTSIZE_));
		db.insert("SYSPROP", null, cv);
		
		db.setTransactionSuccessful();
		db.endTransaction();     
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A missing row gives null, and Integer.parseInt(null) throws NumberFormatException, so absent
	 * and non-numeric values both return defaultval.
	 */
	public int getIntSysProp(int propkey, int defaultval) {
		try {
			return Integer.parseInt(getSysProp(propkey));
		} catch (Exception ex) {
		}
		return defaultval;
	}	

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so null, "1" or other text reads
	 * as false.
	 */
	public boolean getBooleanSysProp(int propkey) {
		try {
			return Boolean.parseBoolean(getSysProp(propkey));
		} catch (Exception ex) {
		}
		return false;
	}	

	/**
	 * Returns the first matching PVAL, or null when no row exists; the cursor and database are
	 * closed on both paths.
	 */
	public String getSysProp(int propkey) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT PKEY, PVAL FROM SYSPROP WHERE PKEY=?", new String[] {Integer.toString(propkey)}); 
        if (c != null && c.moveToNext()) {
        	String ret = c.getString(1);
        	c.close();
        	db.close();
        	return ret;
        }
		if (c != null)
			c.close();
		db.close();
		return null;
	}

	public void setSysProp(int propkey, String propvalue) {
        SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		
		// Deleting before inserting, in one transaction, keeps each key to at most one row, since
		// the table has no unique constraint.
		db.delete("SYSPROP", "PKEY=?", new String[] {Integer.toString(propkey)});

		ContentValues values = new ContentValues();
		values.put("PKEY", Integer.toString(propkey));
		values.put("PVAL", propvalue);

		db.insert("SYSPROP", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
}
