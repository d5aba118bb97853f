/*
 * Robolectric tests of the sleep timer screen and of the countdown that stops the playing radio.
 * `setUp` plays row 1 and asserts that it is playing, so every test starts with the radio on. Each
 * test opens the timer from the drawer, checks a duration by its child index in the
 * `timerDurations` group, and leaves through Save or Cancel. It then advances the paused
 * main-looper clock to see whether the radio stops, and reads the stored duration through
 * `PreferenceHelper`, where -1 means that no timer is set.
 */
package fm.webradio.mobile.android;

import static fm.webradio.mobile.android.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.activity.SleepTimerActivity;
import fm.webradio.mobile.android.helper.PreferenceHelper;
import fm.webradio.mobile.android.service.RadioService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import radiodirectory.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    /**
     * Milliseconds in a minute, the unit of the stored duration: 15 * MINUTE is 900000.
     */
    private static final int MINUTE = 60 * 1000;

    private RadioDirectoryServer server;
    private ServiceController<RadioService> radioService;
    private RadioActivity radios;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpMediaAndStorage();
        radioService = AppHost.createRadioService();
        server = AppHost.startServer(null);
        radios = AppHost.launchToRadios();
        AppHost.playRow(radios, 1);
        assertTrue(radioService.get().isPlaying());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void advance(Duration duration) {
        // Moves the paused main-looper clock forward and runs the tasks that fall due, so minutes
        // of countdown pass without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Opens the timer from the drawer; the system's part of the activity's life is the controller's. */
    private ActivityController<SleepTimerActivity> openTimer() {
        radios.onNavigationItemSelected(new RoboMenuItem(R.id.drawerTimer));
        return AppHost.startNextController(SleepTimerActivity.class);
    }

    private static RadioGroup durations(ActivityController<SleepTimerActivity> timer) {
        return (RadioGroup) timer.get().findViewById(R.id.timerDurations);
    }

    private static int checkedIndex(ActivityController<SleepTimerActivity> timer) {
        RadioGroup group = durations(timer);
        // Maps the checked button's id to its view and then to its position in the group; index 0
        // is what a fresh timer shows.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    /** Taps the button (Save or Cancel), then lets the finishing activity go as the system would. */
    private static void leave(ActivityController<SleepTimerActivity> timer, int button) {
        timer.get().findViewById(button).performClick();
        // The button must finish the activity itself; the controller then does the lifecycle steps
        // the system would do.
        assertTrue(timer.get().isFinishing());
        timer.pause().stop().destroy();
    }

    @Test
    public void savedDurationStopsTheRadioWhenTheCountdownEnds() {
        ActivityController<SleepTimerActivity> timer = openTimer();
        assertEquals(0, checkedIndex(timer));

        // Child 1 is the 15-minute choice, as the stored value of 15 * MINUTE shows.
        durations(timer).getChildAt(1).performClick();
        leave(timer, R.id.save);

        assertEquals(15 * MINUTE, PreferenceHelper.getSleepTimerDuration(app()));
        assertEquals("The radio will stop in 15 minutes", ShadowToast.getTextOfLatestToast());
        // At 14 minutes the radio still plays; one more minute and a second crosses the 15-minute
        // mark and stops it.
        advance(Duration.ofMinutes(14));
        assertTrue(radioService.get().isPlaying());
        advance(Duration.ofMinutes(1).plusSeconds(1));
        assertFalse(radioService.get().isPlaying());
        // Once the countdown ends, the stored duration is back to -1.
        assertEquals(-1, PreferenceHelper.getSleepTimerDuration(app()));
    }

    @Test
    public void reopenedTimerShowsTheCountdownCancelKeepsItAndOffEndsIt() {
        ActivityController<SleepTimerActivity> timer = openTimer();
        durations(timer).getChildAt(1).performClick();
        leave(timer, R.id.save);
        advance(Duration.ofMinutes(5));

        timer = openTimer();
        // The reopened screen shows the saved choice, index 1, and a remaining time of 15 min − 5
        // min − about 1 s, that is 09:5x.
        advance(Duration.ofSeconds(1));
        assertEquals(1, checkedIndex(timer));
        String remaining = ((TextView) timer.get().findViewById(R.id.timerRemaining)).getText().toString();
        assertTrue(remaining, remaining.startsWith("09:5"));
        // Checking child 3 and then cancelling keeps the running 15-minute timer, and its toast is
        // shown again.
        durations(timer).getChildAt(3).performClick();
        leave(timer, R.id.cancel);
        assertEquals(15 * MINUTE, PreferenceHelper.getSleepTimerDuration(app()));
        assertEquals("The radio will stop in 15 minutes", ShadowToast.getTextOfLatestToast());

        timer = openTimer();
        // Child 0 turns the timer off: the stored value goes to -1, and 11 more minutes, past the
        // old 15-minute end, leave the radio playing.
        durations(timer).getChildAt(0).performClick();
        leave(timer, R.id.save);
        assertEquals(-1, PreferenceHelper.getSleepTimerDuration(app()));
        assertEquals(app().getString(R.string.sleep_timer_disabled_message), ShadowToast.getTextOfLatestToast());
        advance(Duration.ofMinutes(11));
        assertTrue(radioService.get().isPlaying());
    }
}
