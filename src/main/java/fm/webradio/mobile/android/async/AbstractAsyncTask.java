/*
 * Base for the app's background tasks. Before starting, it checks connectivity; when offline it
 * shows a toast, cancels itself and calls onPostExecute with null. Subclasses put their work in
 * processDoInBackground, and any exception from it is printed and becomes a null result, so every
 * onPostExecute override must accept null.
 */
package fm.webradio.mobile.android.async;

import android.content.Context;
import android.os.AsyncTask;

import fm.webradio.mobile.android.utils.Utils;

/**
 * AsyncTask that cancels itself when offline and swallows background exceptions.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected final Context context;

	protected String loadingTitle;
	protected String loadingMessage;

	protected AbstractAsyncTask(Context context, String loadingTitle, String loadingMessage) {
		this.context = context;
		this.loadingTitle = loadingTitle;
		this.loadingMessage = loadingMessage;
	}

	protected AbstractAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		if (!Utils.isOnline(context)) {
			Utils.showConnectionErrorToast(context);
			super.cancel(false);
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this direct call
			// is how subclasses still see the end, with a null result.
			onPostExecute(null);
		}
	}

	@Override
	protected Result doInBackground(Params... params) {
		Result result = null;
		try {
			result = processDoInBackground(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
	}

	protected abstract Result processDoInBackground(Params... params);
}
