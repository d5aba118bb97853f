/*
 * Decides, when an alarm broadcast arrives, whether to open the radio screen with the stored alarm
 * station. onReceive reads the extras: if no_repeat is set it starts the radio at once. Otherwise
 * it maps seven per-day flags to Calendar day constants and starts only when today's day of week
 * is among them. startRadio builds the activity intent and launches it only when the stored alarm
 * radio number is nonzero.
 */
package fm.webradio.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.helper.PreferenceHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle b = intent.getExtras();
        // A broadcast without extras is ignored, so neither the one-shot nor the weekly path runs.
        if (b != null) {
            boolean noRepeat = b.getBoolean("no_repeat");
            if (noRepeat) {

                startRadio(context);
            } else {

                // Unchecked days stay -1, which never equals a Calendar day constant (1 to 7), so
                // only checked days can match the current day below.
                Integer monday = -1;
                if (b.getBoolean("alarm_day_0")) monday = Calendar.MONDAY;

                Integer tuesday = -1;
                if (b.getBoolean("alarm_day_1")) tuesday = Calendar.TUESDAY;

                Integer wednesday = -1;
                if (b.getBoolean("alarm_day_2")) wednesday = Calendar.WEDNESDAY;

                Integer thursday = -1;
                if (b.getBoolean("alarm_day_3")) thursday = Calendar.THURSDAY;

                Integer friday = -1;
                if (b.getBoolean("alarm_day_4")) friday = Calendar.FRIDAY;

                Integer saturday = -1;
                if (b.getBoolean("alarm_day_5")) saturday = Calendar.SATURDAY;

                Integer sunday = -1;
                if (b.getBoolean("alarm_day_6")) sunday = Calendar.SUNDAY;

                Integer[] enabledDays = {monday, tuesday, wednesday, thursday, friday, saturday, sunday};

                GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
                int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                // Example: with alarm_day_0 and alarm_day_4 set, the list holds MONDAY and FRIDAY.
                // On a Friday, DAY_OF_WEEK returns FRIDAY, contains autoboxes it to an equal
                // Integer, and the radio starts.
                if (Arrays.asList(enabledDays).contains(currentDayOfWeek)) {

                    startRadio(context);
                }
            }
        }
    }

    private void startRadio(Context context) {
        Intent startActivityIntent = new Intent(context, RadioActivity.class);
        startActivityIntent.putExtra("start", Boolean.TRUE);
        int radioNumber = PreferenceHelper.getAlarmRadioNumber(context);
        // A radio number of 0 skips the launch entirely; otherwise the station number and the
        // stored alarm volume travel with the intent.
        if (radioNumber != 0) {

            startActivityIntent.putExtra("radioNumber", radioNumber);
            startActivityIntent.putExtra("volume", PreferenceHelper.getAlarmVolume(context));
            // Required because a receiver's context is not an activity, so the launch must run in
            // a new task; clearing it makes an open radio screen start anew from this intent.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(startActivityIntent);
        }
    }
}
