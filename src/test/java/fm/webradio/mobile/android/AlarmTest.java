/*
 * Robolectric tests of the alarm screen. Each test launches the app against a
 * RadioDirectoryServer, opens AlarmActivity from the radio screen's drawer, works its radio, time,
 * repeat and volume dialogs, saves or cancels, and checks the stored preferences, the AlarmManager
 * entry and what AlarmReceiver starts when given the scheduled intent. The helpers open a dialog
 * by clicking its selector and confirm it with OK, each followed by AppHost.idle so that posted
 * work runs. setUp moves the default time zone before anything starts, and tearDown puts it back.
 */
package fm.webradio.mobile.android;

import static fm.webradio.mobile.android.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import fm.webradio.mobile.android.activity.AlarmActivity;
import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.helper.PreferenceHelper;
import fm.webradio.mobile.android.receiver.AlarmReceiver;
import fm.webradio.mobile.android.service.RadioService;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import radiodirectory.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private RadioDirectoryServer server;
    /**
     * Default zone before the test, restored in tearDown.
     */
    private TimeZone zone;
    private ServiceController<RadioService> service;
    /**
     * The radio screen stays open for the whole test; its drawer opens the alarm screen and it
     * receives the alarm's intent.
     */
    private ActivityController<RadioActivity> radios;

    @Before
    public void setUp() throws Exception {
        // The app reads the weekday and time from the real clock (Robolectric's clock only reaches
        // the framework's code): a zone where it is about noon keeps midnight away.
        zone = TimeZone.getDefault();
        int utcHour = Instant.now().atZone(ZoneOffset.UTC).getHour();
        // The offset is 12 minus the UTC hour: at 20:xx UTC this gives GMT-8, where it is 12:xx;
        // offsets run from GMT+12 at 0:xx UTC to GMT-11 at 23:xx UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        AppHost.setUpMediaAndStorage();
        service = AppHost.createRadioService();
        server = AppHost.startServer(null);
        AppHost.launch();
        radios = AppHost.startNextController(RadioActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private AlarmActivity openAlarm() {
        return openAlarmController().get();
    }

    private ActivityController<AlarmActivity> openAlarmController() {
        radios.get().onNavigationItemSelected(new RoboMenuItem(R.id.drawerAlarm));
        // The drawer item starts AlarmActivity, and startNextController builds the activity from
        // that started intent.
        return AppHost.startNextController(AlarmActivity.class);
    }

    private static AlertDialog open(Activity activity, int selectorId) {
        click(activity, selectorId);
        // The selector's click shows the dialog, so it is the latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        // Idling afterwards lets the OK handler's results reach the screen before the next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void pickRadio(Activity alarm, int position) {
        AlertDialog dialog = open(alarm, R.id.radioSelector);
        ListView rows = dialog.getListView();
        // The first row of the picker must show no favorite button.
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.favorite).getVisibility());
        shadowOf(rows).performItemClick(position);
        ok(dialog);
    }

    private static void clickDays(Activity alarm, int... days) {
        AlertDialog dialog = open(alarm, R.id.repeatSelector);
        for (int day : days) {
            // Each click toggles one day, so clicking an enabled day turns it off.
            shadowOf(dialog.getListView()).performItemClick(day);
        }
        ok(dialog);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static Intent scheduledIntent() {
        // Exactly one alarm must be scheduled before its intent is read.
        assertEquals(1, alarms().getScheduledAlarms().size());
        return shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
    }

    /** Today as the app numbers days: 0 is Monday, 6 Sunday. */
    private static int today() {
        // Calendar counts Sunday as 1, giving (1 + 5) % 7 = 6; Monday is 2, giving 0.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * Hands the started radio screen intent to the open one, as Android does for its flags and
     * the single-top mode.
     */
    private RadioActivity deliverToOpenRadios() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), started.getComponent().getClassName());
        // Without CLEAR_TASK the intent goes to the open screen through newIntent; with it, the
        // open screen is torn down and a new one is built from the intent.
        if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            radios.newIntent(started);
            return radios.get();
        }
        radios.pause().stop().destroy();
        return Robolectric.buildActivity(RadioActivity.class, started).setup().get();
    }

    @Test
    public void savedAlarmFiresOnAnEnabledDayAndPlaysTheRadioAtItsVolume() {
        // The radio screen stays open under the alarm screen, playing another radio.
        AppHost.playRow(radios.get(), 0);
        AlarmActivity alarm = openAlarm();
        // Row 1 holds the radio shown later as "Radio Alpha".
        pickRadio(alarm, 1);
        TimePickerDialog timeDialog = (TimePickerDialog) open(alarm, R.id.timeSelector);
        timeDialog.updateTime(6, 30);
        ok(timeDialog);
        // Every day starts enabled: today is turned off.
        clickDays(alarm, today());
        AlertDialog volumeDialog = open(alarm, R.id.volumeSelector);
        ((SeekBar) volumeDialog.findViewById(R.id.volumeSeekBar)).setProgress(40);
        ok(volumeDialog);
        click(alarm, R.id.save);

        for (int day = 0; day < 7; day++) {
            // Every day but today is saved as enabled.
            assertEquals(day != today(), PreferenceHelper.isAlarmEnabledForDay(app(), day));
        }
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());
        long now = System.currentTimeMillis();
        // The next trigger lies within a day from now; as it is about noon, 06:30 falls tomorrow.
        assertTrue(scheduled.getTriggerAtMs() > now && scheduled.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        // %tR formats the trigger time in the moved default zone as hours:minutes.
        assertEquals("06:30", String.format("%tR", scheduled.getTriggerAtMs()));
        Intent fired = scheduledIntent();
        // The default true makes the assertion fail if the day flag is missing from the intent.
        assertFalse(fired.getBooleanExtra("alarm_day_" + today(), true));
        assertTrue(fired.getBooleanExtra("alarm_day_" + (today() + 1) % 7, false));
        assertFalse(fired.hasExtra("no_repeat"));

        shadowOf(app()).clearNextStartedActivities();
        // Today is off, so receiving the alarm starts no screen.
        new AlarmReceiver().onReceive(app(), fired);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Reopened, the screen shows the saved alarm; with today on too, the alarm wakes the radio.
        alarm = openAlarm();
        assertEquals("Radio Alpha", text(alarm, R.id.radioName));
        assertEquals("06 : 30", text(alarm, R.id.time));
        assertEquals("40 %", text(alarm, R.id.volume));
        // The repeat summary leaves out today's short day name.
        assertFalse(text(alarm, R.id.repeat).contains(AlarmActivity.sAlarmDaysShortDisplayValues[today()]));
        clickDays(alarm, today());
        click(alarm, R.id.save);
        // With today turned back on, receiving the alarm now wakes the radio.
        new AlarmReceiver().onReceive(app(), scheduledIntent());

        RadioActivity woken = deliverToOpenRadios();
        // Lets 100 ms of posted main-thread work run, so playback can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(service.get().isPlaying());
        assertEquals("Radio Alpha", text(woken, R.id.sliderRadioName));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Expected volume is 40% of the maximum in integer math: with a maximum of 15, 15 * 40 /
        // 100 = 6.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withoutRepeatDaysTheAlarmFiresOnce() {
        AlarmActivity alarm = openAlarm();
        pickRadio(alarm, 0);
        // Clicking all seven days turns every day off.
        clickDays(alarm, 0, 1, 2, 3, 4, 5, 6);
        assertEquals(app().getString(R.string.alarm_repeat_none_label), text(alarm, R.id.repeat));
        click(alarm, R.id.save);

        // An interval of 0 means the alarm is scheduled once, not daily.
        assertEquals(0, alarms().peekNextScheduledAlarm().getIntervalMs());
        Intent fired = scheduledIntent();
        assertTrue(fired.getBooleanExtra("no_repeat", false));
        new AlarmReceiver().onReceive(app(), fired);

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("start", false));
        // The radio in row 0 has number 3; with the volume dialog never opened, the volume sent is
        // 10.
        assertEquals(3, started.getIntExtra("radioNumber", 0));
        assertEquals(10, started.getIntExtra("volume", 0));
    }

    @Test
    public void savedWithoutARadioTheAlarmStartsNothing() {
        AlarmActivity alarm = openAlarm();
        // Saved without picking a radio.
        click(alarm, R.id.save);

        assertTrue(alarm.isFinishing());
        // 0 stands for no radio picked.
        assertEquals(0, PreferenceHelper.getAlarmRadioNumber(app()));
        // An alarm is still scheduled, but firing it starts nothing.
        new AlarmReceiver().onReceive(app(), scheduledIntent());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void pickerDialogsRecreatedWithTheScreenReportToTheNewOne() {
        ActivityController<AlarmActivity> alarm = openAlarmController();
        open(alarm.get(), R.id.repeatSelector);
        // The recreated repeat dialog is the latest one and must report to the new activity.
        alarm.recreate();
        AlertDialog repeatDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(repeatDialog.getListView()).performItemClick(today());
        ok(repeatDialog);
        assertFalse(text(alarm.get(), R.id.repeat).contains(AlarmActivity.sAlarmDaysShortDisplayValues[today()]));

        AlertDialog volumeDialog = open(alarm.get(), R.id.volumeSelector);
        ((SeekBar) volumeDialog.findViewById(R.id.volumeSeekBar)).setProgress(40);
        // The seek bar's value must survive the recreation so OK saves 40.
        alarm.recreate();
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("40 %", text(alarm.get(), R.id.volume));
    }

    @Test
    public void cancelKeepsTheSavedAlarmAndSavingItDisabledCancelsIt() {
        AlarmActivity alarm = openAlarm();
        pickRadio(alarm, 0);
        click(alarm, R.id.save);
        scheduledIntent();

        alarm = openAlarm();
        // Turning the alarm off and picking another radio, then cancelling, must leave the saved
        // alarm as it was.
        click(alarm, R.id.alarmEnabled);
        pickRadio(alarm, 1);
        click(alarm, R.id.cancel);

        assertTrue(alarm.isFinishing());
        assertTrue(PreferenceHelper.isAlarmEnabled(app()));
        // Still the radio from row 0, number 3.
        assertEquals(3, PreferenceHelper.getAlarmRadioNumber(app()));
        scheduledIntent();

        alarm = openAlarm();
        click(alarm, R.id.alarmEnabled);
        // Saving with the alarm switched off clears the flag and removes the scheduled alarm.
        click(alarm, R.id.save);

        assertFalse(PreferenceHelper.isAlarmEnabled(app()));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
