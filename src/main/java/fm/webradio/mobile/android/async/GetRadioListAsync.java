package fm.webradio.mobile.android.async;

import android.content.Context;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.helper.PreferenceHelper;
import fm.webradio.mobile.android.helper.RadioHelper;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.utils.IConstants;

import java.util.List;

public class GetRadioListAsync extends AbstractAsyncTask<List<Radio>, Integer, List<Radio>> {

	public interface AsyncListener<Result> {
		public void onPreExecute();
		public void onPostExecute(Result result);
	}

	private final Context mContext;
	private final AsyncListener<List<Radio>> mListener;

	public GetRadioListAsync(Context context, AsyncListener<List<Radio>> listener) {
		// Empty title and message; this task shows no loading text of its own.
		super(context, "", "");
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		// The listener is told that loading started before the parent may cancel the task when
		// offline and report its end.
		mListener.onPreExecute();
		super.onPreExecute();
	}

	@Override
	protected List<Radio> processDoInBackground(List<Radio>... params) {

		// Saved radios are written to the database only when exactly one list is passed; with no
		// argument this step is skipped.
		if (params != null && params.length == 1) {
			List<Radio> savedRadios = params[0];
			RadioHelper.instance.updateRadiosInDb(context, savedRadios);
		}

		// Check if we have latest list of radios
		long lastUpdateTime = PreferenceHelper.getLastRadiosUpdateTime(mContext);
		long currentTime = System.currentTimeMillis();
		// Refetch the remote list at most once an hour; a stored time of 0 always triggers a fetch.
		if (currentTime - lastUpdateTime > IConstants.RADIO_UPDATE_DELAY) {

			String url = mContext.getResources().getString(R.string.app_radios_url);
			List<Radio> radios = RadioHelper.instance.loadRadiosFromUrl(url);
			// An empty download leaves the database and the last update time untouched, so the
			// next run retries.
			if (!radios.isEmpty()) {
				RadioHelper.instance.addOrUpdateRadiosToDb(mContext, radios);
				PreferenceHelper.setLastRadiosUpdateTime(mContext, currentTime);
			}
		}

		// Always returns the database contents, whether or not the remote fetch ran or succeeded.
		return RadioHelper.instance.loadAllRadiosFromDb(mContext);
	}

	@Override
	protected void onPostExecute(List<Radio> radios) {
		super.onPostExecute(radios);
		mListener.onPostExecute(radios);
	}
}
