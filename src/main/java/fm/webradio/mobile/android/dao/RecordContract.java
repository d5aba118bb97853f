/*
 * Holds the record table's name, its column names and the SQL that creates and drops it; each row
 * keeps a name, start and end times, a file path and the radio it belongs to.
 */
package fm.webradio.mobile.android.dao;

import android.provider.BaseColumns;

public final class RecordContract {

    /* Inner class that defines the table contents */
    public static abstract class RecordEntry implements BaseColumns {
        public static final String TABLE_NAME = "record";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_START_TIME = "startTime";
        public static final String COLUMN_NAME_END_TIME = "endTime";
        public static final String COLUMN_NAME_FILE_PATH = "filePath";
        public static final String COLUMN_NAME_RADIO_ID = "radio_id";
    }

    /**
     * Builds: CREATE TABLE record (_id INTEGER PRIMARY KEY,id INTEGER,name TEXT NOT NULL,startTime
     * TEXT NOT NULL,endTime TEXT NOT NULL,filePath TEXT NOT NULL,radio_id TEXT NOT NULL, FOREIGN
     * KEY(radio_id) REFERENCES radio(number) ).
     */
    public static final String SQL_CREATE_RECORD_TABLE = new StringBuffer()
            .append("CREATE TABLE ")
            .append(RecordEntry.TABLE_NAME)
            .append(" (")
            .append(RecordEntry._ID)
            .append(AppDbHelper.INTEGER_TYPE)
            .append(" PRIMARY KEY")
            .append(AppDbHelper.COMMA_SEP)
            .append(RecordEntry.COLUMN_NAME_ID)
            .append(AppDbHelper.INTEGER_TYPE)
            .append(AppDbHelper.COMMA_SEP)
            .append(RecordEntry.COLUMN_NAME_NAME)
            .append(AppDbHelper.TEXT_TYPE)
            .append(AppDbHelper.NOT_NULL)
            .append(AppDbHelper.COMMA_SEP)
            .append(RecordEntry.COLUMN_NAME_START_TIME)
            .append(AppDbHelper.TEXT_TYPE)
            .append(AppDbHelper.NOT_NULL)
            .append(AppDbHelper.COMMA_SEP)
            .append(RecordEntry.COLUMN_NAME_END_TIME)
            .append(AppDbHelper.TEXT_TYPE)
            .append(AppDbHelper.NOT_NULL)
            .append(AppDbHelper.COMMA_SEP)
            .append(RecordEntry.COLUMN_NAME_FILE_PATH)
            .append(AppDbHelper.TEXT_TYPE)
            .append(AppDbHelper.NOT_NULL)
            .append(AppDbHelper.COMMA_SEP)
            .append(RecordEntry.COLUMN_NAME_RADIO_ID)
            .append(AppDbHelper.TEXT_TYPE)
            .append(AppDbHelper.NOT_NULL)
            .append(AppDbHelper.COMMA_SEP)
            .append(" FOREIGN KEY(")
            .append(RecordEntry.COLUMN_NAME_RADIO_ID)
            .append(") REFERENCES ")
            .append(RadioContract.RadioEntry.TABLE_NAME)
            .append("(")
            .append(RadioContract.RadioEntry.COLUMN_NUMBER)
            .append(")")
            .append(" )")
            .toString();

    /**
     * AppDbHelper runs this on every version change; IF EXISTS keeps it from failing when the
     * table is absent.
     */
    public static final String SQL_DELETE_RECORD_TABLE =
            "DROP TABLE IF EXISTS " + RecordEntry.TABLE_NAME;
}
