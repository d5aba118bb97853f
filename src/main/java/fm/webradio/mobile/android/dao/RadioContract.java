/*
 * Holds the radio table's name, its column names and the SQL that creates and drops it, which
 * AppDbHelper runs.
 */
package fm.webradio.mobile.android.dao;

import android.provider.BaseColumns;

public final class RadioContract {

	// Inner class that defines the table contents
	public static abstract class RadioEntry implements BaseColumns {
        public static final String TABLE_NAME = "radio";
        public static final String COLUMN_NAME_ID = "id";
        /**
         * The record table's foreign key points at this column, not at _id, so a record's radio_id
         * refers to a radio number.
         */
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_LOGO = "logo";
        public static final String COLUMN_STREAM_URL = "streamUrl";
        public static final String COLUMN_YOURMUZE_ID = "yourmuzeId";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_FAVORITE = "favorite";
        public static final String COLUMN_POSITION = "position";
    }

	/**
	 * Builds, in this order: CREATE TABLE radio (_id INTEGER PRIMARY KEY,number INTEGER,name TEXT
	 * NOT NULL,description TEXT NOT NULL,logo TEXT NOT NULL,streamUrl TEXT,yourmuzeId
	 * INTEGER,state INTEGER,favorite INTEGER,position INTEGER ). The type constants carry their
	 * own leading space, so only the comma is added between columns.
	 */
	public static final String SQL_CREATE_RADIO_TABLE = new StringBuffer()
			.append("CREATE TABLE ")
			.append(RadioEntry.TABLE_NAME)
			.append(" (")
			.append(RadioEntry._ID).append(AppDbHelper.INTEGER_TYPE).append(" PRIMARY KEY")
			.append(AppDbHelper.COMMA_SEP)
			.append(RadioEntry.COLUMN_NUMBER).append(AppDbHelper.INTEGER_TYPE)
			.append(AppDbHelper.COMMA_SEP)
			.append(RadioEntry.COLUMN_NAME).append(AppDbHelper.TEXT_TYPE).append(AppDbHelper.NOT_NULL)
			.append(AppDbHelper.COMMA_SEP)
			.append(RadioEntry.COLUMN_DESCRIPTION).append(AppDbHelper.TEXT_TYPE).append(AppDbHelper.NOT_NULL)
			.append(AppDbHelper.COMMA_SEP)
			.append(RadioEntry.COLUMN_LOGO).append(AppDbHelper.TEXT_TYPE).append(AppDbHelper.NOT_NULL)
			.append(AppDbHelper.COMMA_SEP)
			.append(RadioEntry.COLUMN_STREAM_URL).append(AppDbHelper.TEXT_TYPE)
			.append(AppDbHelper.COMMA_SEP)
			.append(RadioEntry.COLUMN_YOURMUZE_ID).append(AppDbHelper.INTEGER_TYPE)
			.append(AppDbHelper.COMMA_SEP)
			.append(RadioEntry.COLUMN_STATE).append(AppDbHelper.INTEGER_TYPE)
			.append(AppDbHelper.COMMA_SEP)
            .append(RadioEntry.COLUMN_FAVORITE).append(AppDbHelper.INTEGER_TYPE)
            .append(AppDbHelper.COMMA_SEP)
            .append(RadioEntry.COLUMN_POSITION).append(AppDbHelper.INTEGER_TYPE)
			.append(" )")
			.toString();

	public static final String SQL_DELETE_RADIO_TABLE =
        "DROP TABLE IF EXISTS " + RadioEntry.TABLE_NAME;

}
