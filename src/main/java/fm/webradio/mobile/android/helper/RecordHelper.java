/*
 * Stores recording metadata in the record table, reads it back joined with its radio, and keeps
 * recording files in step with those rows. Each public method opens its own AppDbHelper and closes
 * it before returning. purgeFiles compares loadAllRecords with a scan of the media storage
 * directory and deletes any .mp3 file whose absolute path is in no row.
 */
package fm.webradio.mobile.android.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fm.webradio.mobile.android.dao.AppDbHelper;
import fm.webradio.mobile.android.dao.RecordContract.RecordEntry;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Record;
import fm.webradio.mobile.android.utils.IConstants;
import fm.webradio.mobile.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class RecordHelper implements IRecordsHelper {

	/**
	 * Shared instance; the constructor is private, so this is the only one.
	 */
	public static final IRecordsHelper instance = new RecordHelper();

	private RecordHelper() {
	}

	@Override
	public void saveRecord(Context context, Record record) {
		// The duration is added to the start time's milliseconds, so it is used as milliseconds: a
		// start of 10:00:00 plus 90000 gives an end of 10:01:30.
		long duration = Utils.getAudioFileDuration(context,
				record.getFilePath());
		record.setEndTime(new Date(record.getStartTime().getTime() + duration));

		AppDbHelper dbHelper = new AppDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(RecordEntry.COLUMN_NAME_NAME, record.getName());
		// Times are stored as text in STORAGE_DATE_FORMATTER's format, and loadAllRecords parses
		// them back with the same formatter.
		values.put(RecordEntry.COLUMN_NAME_START_TIME,
				IConstants.STORAGE_DATE_FORMATTER.format(record.getStartTime()));
		values.put(RecordEntry.COLUMN_NAME_END_TIME,
				IConstants.STORAGE_DATE_FORMATTER.format(record.getEndTime()));
		values.put(RecordEntry.COLUMN_NAME_FILE_PATH, record.getFilePath());
		// Stores the radio's row id in radio_id, which loadAllRecords joins against radio._id.
		values.put(RecordEntry.COLUMN_NAME_RADIO_ID, record.getRadio().getId());

		db.insert(RecordEntry.TABLE_NAME, null, values);

		dbHelper.close();
	}

	@Override
	public List<Record> loadAllRecords(Context context) {
		List<Record> records = Collections.emptyList();

		AppDbHelper dbHelper = new AppDbHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Inner join on radio_id: a record whose radio row no longer exists is left out of the
		// result.
		Cursor cursor = db
				.rawQuery(
						"SELECT record._id, record.name, record.startTime, record.endTime, record.filePath, radio._id, radio.number, radio.name, radio.logo, record.radio_id FROM record , radio WHERE record.radio_id=radio._id",
						new String[] {});

		if (cursor.moveToFirst()) {
			records = new ArrayList<Record>();

			// The try wraps the whole loop, so a date that fails to parse ends it and the records
			// read so far are returned.
			try {
				while (!cursor.isAfterLast()) {
					final Record record = new Record();

					record.setId(cursor.getInt(0));
					record.setName(cursor.getString(1));

					record.setStartTime(IConstants.STORAGE_DATE_FORMATTER
							.parse(cursor.getString(2)));

					record.setEndTime(IConstants.STORAGE_DATE_FORMATTER
							.parse(cursor.getString(3)));

					record.setFilePath(cursor.getString(4));

					// Only id, number, name and logo are filled in on this radio.
					final Radio radio = new Radio();
					radio.setId(cursor.getInt(5));
					radio.setNumber(cursor.getInt(6));
					radio.setName(cursor.getString(7));
					radio.setLogo(cursor.getString(8));

					record.setRadio(radio);

					records.add(record);

					cursor.moveToNext();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		cursor.close();
		dbHelper.close();

		return records;
	}

	@Override
	public boolean deleteRecord(Context context, Record record) {
		boolean deleted = false;

		AppDbHelper dbHelper = new AppDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = RecordEntry.COLUMN_NAME_FILE_PATH + "=?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { record.getFilePath() };
		// Issue SQL statement.
		int rows = db.delete(RecordEntry.TABLE_NAME, selection, selectionArgs);

		dbHelper.close();
		
		// The file is removed only when a row with its path was deleted; the result is true only
		// if both the row and the file were removed.
		if(rows > 0) {
			File file = new File(record.getFilePath());
			deleted = file.delete();
		}

		return deleted;
	}

	private List<String> loadAllRecordsFilesPaths(Context context) {
		List<String> filesPaths = Collections.emptyList();

		try {
			final String mediaStorageDir = Utils
					.getMediaStorageDirPath(context);

			// listFiles returns null when the directory does not exist; the resulting exception is
			// caught and the empty list is returned.
			final File[] files = new File(mediaStorageDir).listFiles();

			filesPaths = new ArrayList<String>(files.length);
			
			for (File file : files) {
				// The suffix check is case-sensitive, so only names ending exactly in .mp3 are
				// listed.
				if(file.isFile() && file.getName().endsWith(".mp3")) {
					filesPaths.add(file.getAbsolutePath());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return filesPaths;
	}

	@Override
	public void purgeFiles(Context context) {
		
		// Since loadAllRecords leaves out records without a matching radio and stops at an
		// unparsable date, the files of such records are missing from this list and are deleted
		// below.
		List<Record> records = loadAllRecords(context);
		List<String> filesPathsInDB = new ArrayList<String>(records.size());
		for (Record record : records) {
			filesPathsInDB.add(record.getFilePath());
		}
		
		List<String> filesPathsInSD = loadAllRecordsFilesPaths(context);
		
		for (String filePathInSD : filesPathsInSD) {
			// Paths are compared as exact strings against getAbsolutePath, and deleteQuietly
			// ignores any failure to delete.
			if(!filesPathsInDB.contains(filePathInSD)) {
				FileUtils.deleteQuietly(new File(filePathInSD));
			}
		}
	}
}
