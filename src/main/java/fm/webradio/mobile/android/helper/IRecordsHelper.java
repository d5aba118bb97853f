/*
 * Declares saving, listing and deleting recordings, plus deleting recording files that no stored
 * record points to.
 */
package fm.webradio.mobile.android.helper;

import android.content.Context;

import fm.webradio.mobile.android.model.Record;

import java.util.List;

public interface IRecordsHelper {

	void saveRecord(Context context, Record record);

	List<Record> loadAllRecords(Context context);

	boolean deleteRecord(Context context, Record record);

	void purgeFiles(Context context);
}
