/*
 * Opens the app's SQLite database and, on first use, creates the radio table and then the record
 * table, whose foreign key names radio.
 */
package fm.webradio.mobile.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "WebRadio.db";
	public static final int DATABASE_VERSION = 1;

	static final String COMMA_SEP = ",";
	static final String INTEGER_TYPE = " INTEGER";
	static final String TEXT_TYPE = " TEXT";
	static final String NOT_NULL = " NOT NULL";

	public AppDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(RadioContract.SQL_CREATE_RADIO_TABLE);
		db.execSQL(RecordContract.SQL_CREATE_RECORD_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change, up or down, drops both tables and recreates them, so all stored
		// radios and records are lost; change DATABASE_VERSION only with that in mind.
		db.execSQL(RadioContract.SQL_DELETE_RADIO_TABLE);
		db.execSQL(RecordContract.SQL_DELETE_RECORD_TABLE);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

}
