/*
 * Robolectric tests that drive the radio screen and check what `RadioService` reports through
 * `isPlaying`. Each test starts from `setUp`, which prepares media and storage, starts a local
 * `RadioDirectoryServer`, creates the radio service controller and opens the radio screen. The
 * tests then tap views, call the audio-focus listener or send broadcasts, and read back view
 * texts, the notification, the stream volume or the stored favourites. Most steps that can start
 * playback are followed by `prepare`, so that the shadow player has finished preparing before
 * anything is asserted. The server is stopped after each test, so every test gets a fresh one.
 */
package fm.webradio.mobile.android;

import static fm.webradio.mobile.android.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.helper.RadioHelper;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.service.RadioService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import radiodirectory.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private RadioDirectoryServer server;
    /**
     * Kept as a controller so that each test reads the live service through `get()`.
     */
    private ServiceController<RadioService> service;
    private RadioActivity activity;
    private AudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpMediaAndStorage();
        server = AppHost.startServer(null);
        service = AppHost.createRadioService();
        activity = AppHost.launchToRadios();
        // The same shadowed `AudioManager` gives the focus request in the focus test and the
        // stream volume in the volume test.
        audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles after the tap as well, because a tap that starts playback only shows its result once
     * preparation has run.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        prepare();
    }

    /** Lets the shadow player finish its preparation delay. */
    private static void prepare() {
        // Runs every main-looper task due within the next 200 ms of the paused clock, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedRadioPlaysInThePanelAndTheNotification() {
        // With the rows ordered Beta FM, Radio Alpha, Epsilon News, Gamma Jazz, row 1 is Radio
        // Alpha.
        AppHost.playRow(activity, 1);

        assertTrue(service.get().isPlaying());
        assertEquals("Radio Alpha", text(R.id.radioName));
        assertEquals("Radio Alpha", text(R.id.sliderRadioName));
        assertEquals(app().getString(R.string.media_player_state_ready_play), text(R.id.radioState));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first posted notification; its text must be the playing radio's name.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Radio Alpha", shadowOf(notification).getContentText());
        // The ongoing flag keeps the notification from being swiped away while the radio plays.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void controlsPauseStopAndWrapAroundTheList() {
        AppHost.playRow(activity, 0);
        // Previous from the first row, Beta FM, wraps to the last row, Gamma Jazz; Next from there
        // wraps back to the first row.
        click(R.id.btnPrevious);
        assertEquals("Gamma Jazz", text(R.id.radioName));
        click(R.id.btnNext);
        assertEquals("Beta FM", text(R.id.radioName));
        assertTrue(service.get().isPlaying());

        // While playing, the play button pauses and the state shows ready-pause; the slider's play
        // button then resumes, so both buttons toggle the same player.
        click(R.id.btnPlay);
        assertFalse(service.get().isPlaying());
        assertEquals(app().getString(R.string.media_player_state_ready_pause), text(R.id.radioState));
        click(R.id.sliderRadioPlay);
        assertTrue(service.get().isPlaying());

        // Stop leaves the idle state, yet a later play tap still starts playback rather than
        // staying stopped.
        click(R.id.btnStop);
        assertFalse(service.get().isPlaying());
        assertEquals(app().getString(R.string.media_player_state_idle), text(R.id.radioState));
        click(R.id.btnPlay);
        assertTrue(service.get().isPlaying());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        AppHost.playRow(activity, 0);
        // The listener comes from the most recent focus request, which is the one made when
        // playback started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss pauses and a gain resumes; `prepare` after each change lets the
        // handling, and any re-preparation, run.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        prepare();
        assertFalse(service.get().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        prepare();
        assertTrue(service.get().isPlaying());

        // A permanent loss also pauses, and the test requires that a later gain still resumes
        // playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        prepare();
        assertFalse(service.get().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        prepare();
        assertTrue(service.get().isPlaying());
    }

    @Test
    public void unpluggedHeadphonesStopTheRadio() {
        AppHost.playRow(activity, 0);

        // The broadcast the system sends when audio is about to become noisy, as when headphones
        // are unplugged.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Idling first lets the receiver run; only then are there started-service requests to
        // deliver to the service controller.
        AppHost.idle();
        AppHost.deliverStartedServices(service);

        assertFalse(service.get().isPlaying());
    }

    @Test
    public void volumeSeekBarMuteAndSystemChangesStayInStep() {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.volumeSeekBar);

        // Changes the music volume outside the app; the notify on the system settings URI is what
        // lets the screen observe the change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        AppHost.idle();
        assertEquals(3, seekBar.getProgress());

        // Moving the bar sets the stream volume at once, with no idling needed.
        seekBar.setProgress(5);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The first volume tap mutes and the bar drops to 0; the second restores the level from
        // before muting, 5.
        activity.findViewById(R.id.btnVolume).performClick();
        assertEquals(0, seekBar.getProgress());
        activity.findViewById(R.id.btnVolume).performClick();
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void panelFavoriteAndShareActOnThePlayingRadio() {
        // Row 2 is Epsilon News.
        AppHost.playRow(activity, 2);

        // The panel's favourite button stores the playing radio; it is read back as the first
        // stored favourite.
        activity.findViewById(R.id.btnRadioFavorite).performClick();
        Radio stored = RadioHelper.instance.loadAllFavorites(app()).get(0);
        assertEquals("Epsilon News", stored.getName());

        activity.findViewById(R.id.btnRadioShare).performClick();
        // Share starts a chooser, and the real share intent sits in the chooser's `EXTRA_INTENT`;
        // its text must name the playing radio.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Epsilon News"));
    }
}
