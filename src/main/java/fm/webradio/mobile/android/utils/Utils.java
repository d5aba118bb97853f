/*
 * Static helpers shared across the app for connectivity checks, dialogs and toasts, share, mail
 * and store intents, time and progress conversion, and record file paths. getRecordFilePath builds
 * on getMediaStorageDirPath, and any IOException from either reaches the caller, as in
 * RecordService.onBind. The share helpers chain: shareApplication and shareListeningRadio both go
 * through getShareApplicationIntent, which picks its message by whether a radio is given.
 */
package fm.webradio.mobile.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.gms.ads.AdRequest;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.model.Radio;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Utils {

	public static final String DEVELOPER_MAIL = "feedback@radioapp.example";
	/**
	 * The %s is filled with the application package name, giving the store link used by sharing
	 * and openAppInStore.
	 */
	public static final String APP_URL = "https://market.android.com/details?id=%s";

	/**
	 * Returns whether the network connection is available.
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online; no active network gives false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Show a progress dialog with standard title and text.
	 */
	public static ProgressDialog showLoadingProgressDialog(Context ctx) {
		return ProgressDialog.show(ctx, ctx.getString(R.string.app_dialog_loading_title),
		        ctx.getString(R.string.app_dialog_loading_text));
	}

	public static void showConnectionErrorToast(Context ctx) {
		Toast.makeText(ctx, ctx.getString(R.string.app_connection_error), Toast.LENGTH_LONG).show();
	}

	public static Intent getShareApplicationIntent(Context ctx) {
		return getShareApplicationIntent(ctx, null);
	}
	
	public static Intent getShareApplicationIntent(Context ctx, Radio radio) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
				
		// Both branches use the same app name and link; only the message resource differs, and the
		// radio name is inserted only when a radio is given.
		if (radio != null) {
			String appName = ctx.getString(R.string.app_name);
			String appLink = String.format(Utils.APP_URL, ctx.getPackageName());
			String sharingMessage = ctx.getString(R.string.app_sharing_listening_radio_message, radio.getName(),
			        appName, appLink);
			
			intent.putExtra(android.content.Intent.EXTRA_TEXT, sharingMessage);
		} else {
			String appName = ctx.getString(R.string.app_name);
			String appLink = String.format(Utils.APP_URL, ctx.getPackageName());
			String sharingMessage = ctx.getString(R.string.app_sharing_listening_message, appName, appLink);
			
			intent.putExtra(android.content.Intent.EXTRA_TEXT, sharingMessage);
		}
		
		return intent;
	}

	public static void shareApplication(Context ctx) {
		// Passing a null radio makes the chooser carry the generic app message.
		shareListeningRadio(ctx, null);
	}

	public static void shareListeningRadio(Context ctx, Radio radio) {		
		Intent intent = getShareApplicationIntent(ctx, radio);	
		ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.action_share_label)));
	}

	public static void openSendMailtoDeveloper(Context ctx) {
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + DEVELOPER_MAIL));
		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx.getString(
		        R.string.app_feedback_message_subject, ctx.getString(R.string.app_name),
		        ctx.getString(R.string.app_version)));
		mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

		ctx.startActivity(mailIntent);
	}

	/**
	 * Function to open app in android store
	 */
	public static void openAppInStore(Context ctx) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Utils.APP_URL,
		        ctx.getPackageName())));
		ctx.startActivity(browserIntent);
	}

	/**
	 * Return the application directory to store the records.
	 */
	public static String getMediaStorageDirPath(Context context) throws IOException {
		// If the SDCard is not available
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("Unable to access device SDCard.");
		}

		// Get the application directory
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());

		// mkdirs runs only when the directory is missing, and its failure is thrown so no path
		// into a missing directory is returned.
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				throw new IOException("Failed to create directory.");
			}
		}

		return mediaStorageDir.getPath();
	}

	public static String milliSecondsToTimer(long milliseconds) {
		StringBuilder timeSB = new StringBuilder();

		// Example: 3,725,000 ms gives hours 1, minutes 2 and seconds 5, so the result is
		// "01:02:05"; 65,000 ms gives "01:05".
		int hours = (int) (milliseconds / (3600 * 1000));
		int minutes = (int) (milliseconds % (3600 * 1000)) / (60 * 1000);
		int seconds = (int) (milliseconds % (3600 * 1000) % (60 * 1000) / 1000);

		// Always display minutes and seconds
		if (hours > 0) {
			// Hours appear only when nonzero and are padded to at least two digits.
			timeSB.append(hours < 10 ? "0" : "").append(hours).append(":");
		}

		timeSB.append(minutes < 10 ? "0" : "").append(minutes).append(":");
		timeSB.append(seconds < 10 ? "0" : "").append(seconds);

		return timeSB.toString();
	}

	/**
	 * Function to get Progress percentage
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		Double percentage = (double) 0;

		// Both durations are cut to whole seconds first. A zero total makes the double division
		// yield NaN (intValue 0), or Infinity (intValue Integer.MAX_VALUE) when the current value
		// is positive.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage = (((double) currentSeconds) / totalSeconds) * 100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * 
	 * @return current timer in milliseconds.
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;

		// Works in whole seconds: progress 50 with 125,500 ms gives 125 s, then 62.5 truncated to
		// 62, so 62,000 ms is returned.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		// Return current duration in milliseconds

		return currentDuration * 1000;
	}

	/**
	 * Get the duration of a music file
	 */
	public static long getAudioFileDuration(Context context, String pathFile) {
		MediaPlayer mp = MediaPlayer.create(context, Uri.parse(pathFile));
		// The duration is in milliseconds; the player is released right after being read.
		long duration = mp.getDuration();

		mp.release();
		return duration;
	}

	/**
	 * Generate a record file name
	 */
	public static String getRecordFilePath(Context context, Radio radio, Date startTime) throws IOException {
		// Get the application media directory path
		String mediaStorageDir = getMediaStorageDirPath(context);

		// Spaces and path separators are replaced, so the file stays in the media directory; other
		// characters in the radio name pass into the file name unchanged.
		String fileName = radio.getName().replaceAll("[ /]", "_");
		// The timestamp has a one-second resolution, so two recordings of the same radio started
		// in the same second get the same path.
		String timeStamp = IConstants.STORAGE_DATE_FORMATTER.format(startTime);

		StringBuffer mediaStorageDirSB = new StringBuffer(mediaStorageDir);
		mediaStorageDirSB.append("/").append(fileName).append("-").append(timeStamp);

		// A nonzero yourmuzeId picks the .ogg extension; otherwise the file is named .mp3.
		if (radio.getYourmuzeId() != 0) {
			mediaStorageDirSB.append(".ogg");
		} else {
			mediaStorageDirSB.append(".mp3");
		}

		return mediaStorageDirSB.toString();
	}

	/**
	 * Return the player state as a readable String.
	 */
	public static String getMediaPlayerStateLabel(Context context, boolean playWhenReady, int playbackState) {
		// A null context, or a state not listed in the switch, returns this empty label.
		String label = "";

		if (context != null) {
			switch (playbackState) {
			case ExoPlayer.STATE_BUFFERING:
				label = context.getString(R.string.media_player_state_buffering);
				break;
			case ExoPlayer.STATE_ENDED:
				label = context.getString(R.string.media_player_state_ended);
				break;
			case ExoPlayer.STATE_IDLE:
				label = context.getString(R.string.media_player_state_idle);
				break;
			case ExoPlayer.STATE_PREPARING:
				label = context.getString(R.string.media_player_state_preparing);
				break;
			case ExoPlayer.STATE_READY:
				// The ready state is split by playWhenReady into playing and paused.
				if (playWhenReady) {
					label = context.getString(R.string.media_player_state_ready_play);
				} else {
					label = context.getString(R.string.media_player_state_ready_pause);
				}
				break;
			}
		}

		return label;
	}

	public static AdRequest buildAdRequest() {
		// Builds a request with no options set on the builder.
		return new AdRequest.Builder().build();
	}
}
