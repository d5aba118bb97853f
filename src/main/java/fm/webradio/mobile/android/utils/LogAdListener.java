/*
 * Logs each ad lifecycle callback under one tag and adds no other behaviour. Only a failure to
 * load carries detail: its error code is turned into a short text for four known codes.
 */
package fm.webradio.mobile.android.utils;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class LogAdListener extends AdListener {
	
	private static final String TAG = "== LogAdListener - ";

	@Override
	public void onAdLoaded() {
		Log.i(TAG, "=== onAdLoaded()");
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		String message = "";

		// A code outside these four cases leaves the message empty, logging "onAdFailedToLoad()".
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			message = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			message = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			message = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			message = "No fill";
			break;
		}
		
		Log.i(TAG, "=== onAdFailedToLoad() => " + String.format("onAdFailedToLoad(%s)", message));
	}

	@Override
	public void onAdOpened() {
		Log.i(TAG, "=== onAdOpened()");
	}

	@Override
	public void onAdClosed() {
		Log.i(TAG, "=== onAdClosed()");
	}

	@Override
	public void onAdLeftApplication() {
		Log.i(TAG, "=== onAdLeftApplication()");
	} 
}
