/*
 * Declares fetching radios from a JSON URL and storing, updating, deleting and favoriting them in
 * a local database through a Context.
 */
package fm.webradio.mobile.android.helper;

import android.content.Context;

import fm.webradio.mobile.android.model.Radio;

import java.util.List;

public interface IRadioHelper {

	List<Radio> loadRadiosFromUrl(String jSONUrl);

	void addRadiosToDb(Context context, List<Radio> radios);

	List<Radio> loadAllRadiosFromDb(Context context);

	void removeRadiosFromDb(Context context);

	void removeRadiosFromDb(Context context, List<Integer> disabledRadioNumbers);

	/**
	 * RadioHelper returns the row count of the last radio updated, or 0 for an empty list.
	 */
	int updateRadiosInDb(Context context, List<Radio> radios);

	void addOrUpdateRadiosToDb(Context context, List<Radio> radios);

	void addToFavorite(Context context, Radio radio);

	void removeFromFavorite(Context context, Radio radio);

	List<Radio> loadAllFavorites(Context context);

}
