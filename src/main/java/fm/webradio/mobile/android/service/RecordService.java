package fm.webradio.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import fm.webradio.mobile.android.helper.RecordHelper;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Record;
import fm.webradio.mobile.android.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Bound service that copies a radio stream to a file on a background thread and reports start,
 * stop and error to one listener.
 */
public class RecordService extends Service {

	private static final String TAG = "== RecordService - ";

	private final IBinder mBinder = new RecordServiceBinder();
	private volatile boolean mStopRecording;
	private volatile boolean mError;

	private Radio mRadio;
	private Record mRecord;

	private RecordServiceListener serviceListener;
	private RecorderThread mRecordThread;

	public class RecordServiceBinder extends Binder {
		public RecordService getService() {
			return RecordService.this;
		}
	}

	public interface RecordServiceListener {

		public void onRecordStarting(Record record);

		public void onRecordStopping(Record record);

		public void onRecordStopped(Record record);

		public void onRecordError(Record record);

	}

	@Override
	public void onCreate() {
		Log.i(TAG, "=== onCreate() => " + toString());

		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "=== onBind() => " + toString());

		// The binding intent must carry a serializable "radio" extra; without it the cast or the
		// name lookups below fail.
		mRadio = (Radio) intent.getExtras().getSerializable("radio");

		// Init the record
		try {
			Date startTime = new Date();
			String filePath = Utils.getRecordFilePath(this, mRadio, startTime);

			mRecord = new Record();
			mRecord.setRadio(mRadio);
			mRecord.setName(mRadio.getName());
			mRecord.setStartTime(startTime);
			mRecord.setFilePath(filePath);
		} catch (IOException e) {
			e.printStackTrace();
			// The record is left unset here, so startRecording starts nothing and onDestroy reports
			// the error.
			this.mError = true;
			this.stopSelf();
		}

		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "=== onStartCommand() => " + toString());

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "=== onRebind() => " + toString());

		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "=== onUnbind() => " + toString());

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "=== onDestroy() => " + toString());
		super.onDestroy();

		// Set before joining so the copy loop sees the flag on its next pass and ends.
		mStopRecording = true;
		if (mError) {
			if (mRecordThread != null) {
				// On error the thread is only interrupted, not joined, and nothing is saved.
				mRecordThread.interrupt();
			}
			
			serviceListener.onRecordError(mRecord);
		} else if (mRecordThread != null) {
			// Without startRecording there is nothing to stop or save.
			serviceListener.onRecordStopping(mRecord);
			
			try {
				// Waits for the copy loop to close the file before the record is saved.
				mRecordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Saved only after the join so the stored record points to a closed file.
			RecordHelper.instance.saveRecord(this, mRecord);
			serviceListener.onRecordStopped(mRecord);
		}
	}

	/**
	 * Must be called before startRecording or onDestroy, both of which call the listener without a
	 * null check.
	 */
	public final void setServiceListener(RecordServiceListener serviceListeenr) {
		this.serviceListener = serviceListeenr;
	}

	/**
	 * Starts nothing when onBind could not set mRecord; each call starts a new thread and replaces
	 * the one onDestroy will join.
	 */
	public final void startRecording() {
		if (mError) {
			return;
		}
		serviceListener.onRecordStarting(mRecord);

		mRecordThread = new RecorderThread();
		mRecordThread.start();
	}

	private class RecorderThread extends Thread {

		@Override
		public void run() {
			InputStream recordInputStream = null;
			OutputStream recordOutputStream = null;

			try {

				// Open a new streaming connection to the radio stream
				URL url = new URL(mRadio.getStreamForRecording());
				recordInputStream = url.openConnection().getInputStream();

				// Open output stream to the file
				recordOutputStream = new FileOutputStream(mRecord.getFilePath());

				byte[] buffer = new byte[4 * 1024];
				int size = -1;

				// Extract the radio stream
				while (!mStopRecording && !mError && (size = recordInputStream.read(buffer)) > -1) {
					recordOutputStream.write(buffer, 0, size);
				}

			} catch (IOException e) {
				// Raising the error flag makes onDestroy report an error and skip saving the
				// partial file.
				mError = true;
				stopSelf();
				e.printStackTrace();
			} finally {
				// Both streams are closed on every path, including when opening the connection
				// failed and they are still null.
				IOUtils.closeQuietly(recordOutputStream);
				IOUtils.closeQuietly(recordInputStream);
			}
		}

	}

}
