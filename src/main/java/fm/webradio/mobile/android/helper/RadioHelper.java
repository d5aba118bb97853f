package fm.webradio.mobile.android.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseArray;

import fm.webradio.mobile.android.dao.AppDbHelper;
import fm.webradio.mobile.android.dao.RadioContract.RadioEntry;
import fm.webradio.mobile.android.model.Radio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless singleton; callers use the shared instance.
 */
public class RadioHelper implements IRadioHelper {

	public static final IRadioHelper instance = new RadioHelper();

	private RadioHelper() {
	}

	public static final String RADIO_WS_ENCODING = "UTF-8";

	/**
	 * 
	 * @param jSONUrl URL of the JSON radios list; logo paths are resolved against its directory
	 * @return list of radios
	 */
	@Override
	public List<Radio> loadRadiosFromUrl(String jSONUrl) {
		// Any network or parse failure leaves the empty immutable list, so callers cannot tell
		// failure from an empty feed and must not add to the result.
		List<Radio> radios = Collections.emptyList();

		final String baseUrl = jSONUrl.substring(0, jSONUrl.lastIndexOf("/")+1);
		
		try {
			final HttpClient httpClient = new DefaultHttpClient();
			final HttpUriRequest httpGet = new HttpGet(jSONUrl);
			final HttpResponse httpResponse = httpClient.execute(httpGet);

			String resultString = EntityUtils.toString(
					httpResponse.getEntity(), RADIO_WS_ENCODING);

			JSONObject jsonObject = new JSONObject(resultString);

			JSONArray jSonRadios = jsonObject.getJSONArray("radios");
			// A missing "radios" array or any missing required field throws, discarding every
			// radio parsed so far.
			radios = new ArrayList<Radio>(jSonRadios.length());

			for (int i = 0; i < jSonRadios.length(); i++) {
				JSONObject jSonRadio = jSonRadios.getJSONObject(i);

				int number = jSonRadio.getInt("number");

				String name = jSonRadio.getString("name");

				String description = jSonRadio.getString("description");

				String logo = baseUrl + jSonRadio.getString("logo");

				String streamUrl = jSonRadio.getString("streamUrl");

				// Absent or null yourmuzeId and state both become 0; state 0 later marks the radio
				// as disabled.
				int yourMuzeId = jSonRadio.isNull("yourmuzeId") ? 0
						: jSonRadio.getInt("yourmuzeId");

				int state = jSonRadio.isNull("state") ? 0 : jSonRadio
						.getInt("state");

				// Position -1 for fresh radios; addOrUpdateRadiosToDb replaces it with the stored
				// one for known numbers.
				Radio radio = new Radio(number, name, description, logo,
						streamUrl, yourMuzeId, state, -1);

				radios.add(radio);
			}

		} catch (Exception e) {
			e.printStackTrace();
			radios = Collections.emptyList();
		}

		return radios;
	}

	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public void addRadiosToDb(Context context, List<Radio> radios) {
		// Null list is a no-op; an empty list still opens and closes the database.
		if (radios != null) {
			AppDbHelper dbHelper = new AppDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			for (Radio radio : radios) {
				ContentValues values = new ContentValues();
				values.put(RadioEntry.COLUMN_NUMBER, radio.getNumber());
				values.put(RadioEntry.COLUMN_NAME, radio.getName());
				values.put(RadioEntry.COLUMN_DESCRIPTION, radio.getDescription());
				values.put(RadioEntry.COLUMN_LOGO, radio.getLogo());
				values.put(RadioEntry.COLUMN_STREAM_URL, radio.getStreamUrl());
				values.put(RadioEntry.COLUMN_YOURMUZE_ID, radio.getYourmuzeId());
				values.put(RadioEntry.COLUMN_STATE, radio.getState());
				values.put(RadioEntry.COLUMN_FAVORITE, radio.isFavorite() ? 1 : 0);
				values.put(RadioEntry.COLUMN_POSITION, radio.getPosition());

				db.insert(RadioEntry.TABLE_NAME, null, values);
			}

			dbHelper.close();
		}
	}

	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public List<Radio> loadAllRadiosFromDb(Context context) {
		return loadRadiosFromDb(context, false);
	}

	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public void removeRadiosFromDb(Context context) {
		AppDbHelper dbHelper = new AppDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Define 'where' part of query.
		String selection = null;
		// Specify arguments in placeholder order.
		String[] selectionArgs = null;
		// Issue SQL statement.
		db.delete(RadioEntry.TABLE_NAME, selection, selectionArgs);

		dbHelper.close();
	}

	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public void removeRadiosFromDb(Context context, List<Integer> disabledRadioNumbers) {
		AppDbHelper dbHelper = new AppDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Delete all radios whose number is in the list.
		String deleteSQL = String.format("DELETE FROM %s WHERE %s IN (%s)", RadioEntry.TABLE_NAME, RadioEntry.COLUMN_NUMBER, TextUtils.join(",", disabledRadioNumbers));
		db.execSQL(deleteSQL);

		dbHelper.close();
	}
	
	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public int updateRadiosInDb(Context context, List<Radio> radios) {
		
		AppDbHelper dbHelper = new AppDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;
		
		for (Radio radio : radios) {
			// New values for the columns
			ContentValues values = new ContentValues();
			values.put(RadioEntry.COLUMN_NAME, radio.getName());
			values.put(RadioEntry.COLUMN_DESCRIPTION, radio.getDescription());
			values.put(RadioEntry.COLUMN_LOGO, radio.getLogo());
			values.put(RadioEntry.COLUMN_STREAM_URL, radio.getStreamUrl());
			values.put(RadioEntry.COLUMN_YOURMUZE_ID, radio.getYourmuzeId());
			values.put(RadioEntry.COLUMN_STATE, radio.getState());
			values.put(RadioEntry.COLUMN_FAVORITE, radio.isFavorite() ? 1 : 0);
			values.put(RadioEntry.COLUMN_POSITION, radio.getPosition());

			// Which row to update, based on the radio number
			String selection = RadioEntry.COLUMN_NUMBER + " =?";
			String[] selectionArgs = { String.valueOf(radio.getNumber()) };

			 // Holds only the row count of the last radio updated, not a total; an empty list
			 // returns 0.
			 count = db.update(RadioEntry.TABLE_NAME, values, selection, selectionArgs);
		}
		
		dbHelper.close();
		
		return count;
	}
	
	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public void addOrUpdateRadiosToDb(Context context, List<Radio> radios) {
		// The favorite flag and position stored for an existing number are carried onto the
		// incoming radio so a feed refresh does not reset them.
		List<Radio> currentRadios = loadAllRadiosFromDb(context);
		
		SparseArray<Radio> currentRadiosMap = new SparseArray<Radio>(currentRadios.size());
		for (Radio currentRadio : currentRadios) {
			currentRadiosMap.put(currentRadio.getNumber(), currentRadio);
		}
		
		List<Radio> newRadios = new ArrayList<Radio>();
		List<Integer> disabledRadioNumbers = new ArrayList<Integer>();
		List<Radio> updatedRadios = new ArrayList<Radio>();
		
		for (Radio radio : radios) {
			Radio currentRadio = currentRadiosMap.get(radio.getNumber());
			
			if(currentRadio != null) {
				radio.setFavorite(currentRadio.isFavorite());
				radio.setPosition(currentRadio.getPosition());
				
				updatedRadios.add(radio);
			} else {
				newRadios.add(radio);
			}
			
			// Disabled radios are still inserted or updated first and then deleted, so a state-0
			// radio never remains in the table after this call.
			if(radio.getState() == 0) {
				disabledRadioNumbers.add(radio.getNumber());
			}
		}
		
		// Order matters: the delete must run last, or a newly inserted disabled radio would
		// survive.
		addRadiosToDb(context, newRadios);
		updateRadiosInDb(context, updatedRadios);
		// Skipped when empty because the IN clause cannot be empty.
		if(!disabledRadioNumbers.isEmpty()) {
			removeRadiosFromDb(context, disabledRadioNumbers);
		}
	}

	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public void addToFavorite(Context context, Radio radio) {
		// Mutates the caller's object before persisting, so the in-memory radio reflects the
		// change even if no row matches.
		radio.setFavorite(true);
		updateRadioInDb(context, radio);
	}

	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public void removeFromFavorite(Context context, Radio radio) {
		radio.setFavorite(false);
		updateRadioInDb(context, radio);
	}

	/**
	 * Call only from non-UI Thread
	 */
	@Override
	public List<Radio> loadAllFavorites(Context context) {
		return loadRadiosFromDb(context, true);
	}

	private List<Radio> loadRadiosFromDb(Context context, boolean favorites) {
		// Returns the immutable empty list when no row matches; results are ordered by number
		// ascending.
		List<Radio> radios = Collections.emptyList();

		AppDbHelper dbHelper = new AppDbHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { BaseColumns._ID, RadioEntry.COLUMN_NUMBER, RadioEntry.COLUMN_NAME,
				RadioEntry.COLUMN_DESCRIPTION, RadioEntry.COLUMN_LOGO, RadioEntry.COLUMN_STREAM_URL,
				RadioEntry.COLUMN_YOURMUZE_ID, RadioEntry.COLUMN_STATE, RadioEntry.COLUMN_FAVORITE,
				RadioEntry.COLUMN_POSITION };

		// Define 'where' part of query.
		String selection = null;
		// Specify arguments in placeholder order.
		String[] selectionArgs = null;

		if (favorites) {
			selection = RadioEntry.COLUMN_FAVORITE + " =?";
			selectionArgs = new String[] { "1" };
		}

		// How you want the results sorted in the resulting Cursor
		String sortOrder = RadioEntry.COLUMN_NUMBER + " ASC";

		Cursor cursor = db.query(RadioEntry.TABLE_NAME, // The table to query
				projection, // The array of columns to return (pass null to get all)
				selection, // The columns for the WHERE clause
				selectionArgs, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				sortOrder // The sort order
				);

		if (cursor.moveToFirst()) {
			radios = new ArrayList<Radio>();

			while (!cursor.isAfterLast()) {
				final Radio radio = new Radio();

				// Column indexes follow the projection order above; changing one requires changing
				// the other.
				radio.setId(cursor.getInt(0));
				radio.setNumber(cursor.getInt(1));
				radio.setName(cursor.getString(2));
				radio.setDescription(cursor.getString(3));
				radio.setLogo(cursor.getString(4));
				radio.setStreamUrl(cursor.getString(5));
				radio.setYourmuzeId(cursor.getInt(6));
				radio.setState(cursor.getInt(7));
				radio.setFavorite(cursor.getInt(8) == 1);
				radio.setPosition(cursor.getInt(9));

				radios.add(radio);

				cursor.moveToNext();
			}
		}

		cursor.close();
		dbHelper.close();

		return radios;
	}

	/**
	 * Updates by number, not _id; a null radio returns 0 without touching the database.
	 */
	private int updateRadioInDb(Context context, Radio radio) {
		int count = 0;
		
		if (radio != null) {
			AppDbHelper dbHelper = new AppDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// New values for the columns
			ContentValues values = new ContentValues();
			values.put(RadioEntry.COLUMN_NAME, radio.getName());
			values.put(RadioEntry.COLUMN_DESCRIPTION, radio.getDescription());
			values.put(RadioEntry.COLUMN_LOGO, radio.getLogo());
			values.put(RadioEntry.COLUMN_STREAM_URL, radio.getStreamUrl());
			values.put(RadioEntry.COLUMN_YOURMUZE_ID, radio.getYourmuzeId());
			values.put(RadioEntry.COLUMN_STATE, radio.getState());
			values.put(RadioEntry.COLUMN_FAVORITE, radio.isFavorite() ? 1 : 0);
			values.put(RadioEntry.COLUMN_POSITION, radio.getPosition());

			// Which row to update, based on the radio number
			String selection = RadioEntry.COLUMN_NUMBER + " =?";
			String[] selectionArgs = { String.valueOf(radio.getNumber()) };

			// updated row count
			count = db.update(RadioEntry.TABLE_NAME, values, selection, selectionArgs);

			dbHelper.close();
		}
		
		return count;
	}

}
