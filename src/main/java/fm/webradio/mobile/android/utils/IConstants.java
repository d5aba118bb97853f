/*
 * Shared constants: a development switch, a one-hour update delay and two date patterns, one for
 * record file names and one for display.
 */
package fm.webradio.mobile.android.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface IConstants {

	public static final boolean DEV_MODE = false;

	/**
	 * One hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
	 */
	public static final long RADIO_UPDATE_DELAY = 1 * 60 * 60 * 1000;

	public static final SimpleDateFormat STORAGE_DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmmss",
	        Locale.getDefault());

	public static final SimpleDateFormat DISPLAY_DATE_FORMATTER = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss",
	        Locale.getDefault());
}
