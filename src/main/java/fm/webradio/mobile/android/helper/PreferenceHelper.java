/*
 * Keeps app, alarm and sleep-timer settings in three separate private SharedPreferences files, one
 * per group of keys. Every method is static and opens its file through the given Context on each
 * call, so the class itself holds no state. Getters return a fixed default when a key was never
 * written, and setters write one key and commit it at once. Values are stored as given; nothing
 * checks hours, minutes, volume or duration against a range.
 */
package fm.webradio.mobile.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.List;

public class PreferenceHelper implements IPreferenceHelper {

	private static final String APP_PREFERENCES = "app_prefs";
	private static final String APP_LAST_UPDATE_DATE = "app_last_update_date";
	private static final String APP_COUNTRY_LOGO = "app_country_logo";

	private static final String ALARM_PREFERENCES = "alarm_prefs";
	private static final String ALARM_ENABLED = "alarm_enabled";

	private static final String ALARM_HOUR = "alarm_hour";
	private static final String ALARM_MINUTE = "alarm_minute";
	private static final String ALARM_VOLUME = "alarm_volume";
	private static final String ALARM_RADIO_NUMBER = "alarm_radio_number";

	/**
	 * Per-weekday alarm keys, looked up by position: dayIndex 0 reads alarm_mon_enabled, 2 reads
	 * alarm_thu_enabled and 3 reads alarm_wen_enabled, so readers and writers must use the same
	 * index for a day.
	 */
	private static final List<String> ALARM_DAYS_ENABLED;

	static {
		ALARM_DAYS_ENABLED = new ArrayList<String>(7);
		ALARM_DAYS_ENABLED.add("alarm_mon_enabled");
		ALARM_DAYS_ENABLED.add("alarm_tue_enabled");
		ALARM_DAYS_ENABLED.add("alarm_thu_enabled");
		ALARM_DAYS_ENABLED.add("alarm_wen_enabled");
		ALARM_DAYS_ENABLED.add("alarm_fri_enabled");
		ALARM_DAYS_ENABLED.add("alarm_sat_enabled");
		ALARM_DAYS_ENABLED.add("alarm_sun_enabled");
	}

	private static final String SLEEP_TIME_PREFERENCES = "sleep_alarm_prefs";
	private static final String SLEEP_TIME_DURATION = "sleep_alarm_duration";

	/**
	 * Returns 0 when no update time has been stored yet.
	 */
	public static long getLastRadiosUpdateTime(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				APP_PREFERENCES, Activity.MODE_PRIVATE);
		return settings.getLong(APP_LAST_UPDATE_DATE, 0L);
	}

	public static void setLastRadiosUpdateTime(Context context,
			long lastUpdateTime) {
		SharedPreferences settings = context.getSharedPreferences(
				APP_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putLong(APP_LAST_UPDATE_DATE, lastUpdateTime);
		// commit() writes synchronously, so the value is on storage when this method returns.
		editor.commit();
	}

	public static String getCountryLogo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				APP_PREFERENCES, Activity.MODE_PRIVATE);
		// Returns null when no logo has been stored.
		return settings.getString(APP_COUNTRY_LOGO, null);
	}

	public static void setCountryLogo(Context context, String countryLogo) {
		SharedPreferences settings = context.getSharedPreferences(
				APP_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(APP_COUNTRY_LOGO, countryLogo);
		editor.commit();
	}

	public static boolean isAlarmEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		// Defaults to true, so the alarm counts as enabled until it is explicitly switched off.
		return settings.getBoolean(ALARM_ENABLED, true);
	}

	public static void setAlarmEnabled(Context context, boolean alarmEnabled) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean(ALARM_ENABLED, alarmEnabled);
		editor.commit();
	}

	public static int getAlarmHour(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		// Together with the minute default of 0, an unset alarm reads as 8:00.
		return settings.getInt(ALARM_HOUR, 8);
	}

	public static void setAlarmHour(Context context, int hour) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt(ALARM_HOUR, hour);
		editor.commit();
	}

	public static int getAlarmMinute(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		return settings.getInt(ALARM_MINUTE, 0);
	}

	public static void setAlarmMinute(Context context, int minute) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt(ALARM_MINUTE, minute);
		editor.commit();
	}

	public static int getAlarmVolume(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		// Defaults to 10 when unset; otherwise it is whatever setAlarmVolume last received.
		return settings.getInt(ALARM_VOLUME, 10);
	}

	public static void setAlarmVolume(Context context, int volume) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt(ALARM_VOLUME, volume);
		editor.commit();
	}

	public static int getAlarmRadioNumber(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		// Defaults to 0 when no radio has been chosen for the alarm.
		return settings.getInt(ALARM_RADIO_NUMBER, 0);
	}

	public static void setAlarmRadioNumber(Context context, int radioNumber) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt(ALARM_RADIO_NUMBER, radioNumber);
		editor.commit();
	}

	public static boolean isAlarmEnabledForDay(Context context, int dayIndex) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		// Each day defaults to enabled; a dayIndex outside 0 to 6 makes List.get throw
		// IndexOutOfBoundsException before the preferences are read.
		return settings.getBoolean(ALARM_DAYS_ENABLED.get(dayIndex), true);
	}

	public static void setAlarmEnabledForDay(Context context,
			boolean alarmEnabled, int dayIndex) {
		SharedPreferences settings = context.getSharedPreferences(
				ALARM_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Uses the same list lookup as isAlarmEnabledForDay, so an index outside 0 to 6 throws
		// before anything is written.
		editor.putBoolean(ALARM_DAYS_ENABLED.get(dayIndex), alarmEnabled);
		editor.commit();
	}

	public static int getSleepTimerDuration(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SLEEP_TIME_PREFERENCES, Activity.MODE_PRIVATE);
		// Returns -1 when no duration has been stored.
		return settings.getInt(SLEEP_TIME_DURATION, -1);
	}

	public static void setSleepTimerDuration(Context context, int duration) {
		SharedPreferences settings = context.getSharedPreferences(
				SLEEP_TIME_PREFERENCES, Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt(SLEEP_TIME_DURATION, duration);
		// This value lives in its own preferences file, apart from the app and alarm keys.
		editor.commit();
	}
}
