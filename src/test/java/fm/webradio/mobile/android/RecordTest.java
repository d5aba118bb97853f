/*
 * Robolectric tests of recording the playing radio and of the records screen that lists, plays and
 * deletes what was saved. `setUp` keeps the radio screen's `ActivityController`, so that tests can
 * pause, stop, resume or destroy the screen while a recording runs. Binding is simulated by hand:
 * `startRecording` builds a `RecordService` controller, registers its binder for the bind intent
 * and then taps record; `stopRecording` taps again, checks that exactly one more connection was
 * unbound, and then unbinds and destroys the service as the system would. The results are checked
 * through the record state text, the records list, the files on storage and `RecordHelper`.
 */
package fm.webradio.mobile.android;

import static fm.webradio.mobile.android.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import fm.webradio.mobile.android.activity.MainApplication;
import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.activity.RecordsActivity;
import fm.webradio.mobile.android.helper.RecordHelper;
import fm.webradio.mobile.android.model.Record;
import fm.webradio.mobile.android.service.RadioService;
import fm.webradio.mobile.android.service.RecordService;
import fm.webradio.mobile.android.utils.Utils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import radiodirectory.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private RadioDirectoryServer server;
    private ServiceController<RadioService> radioService;
    /**
     * Held next to the activity so that tests can move the radio screen through its lifecycle
     * while recording.
     */
    private ActivityController<RadioActivity> radiosController;
    private RadioActivity radios;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpMediaAndStorage();
        radioService = AppHost.createRadioService();
        server = AppHost.startServer(null);
        AppHost.launch();
        radiosController = AppHost.startNextController(RadioActivity.class);
        radios = radiosController.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TextView recordState() {
        return (TextView) radios.findViewById(R.id.recordState);
    }

    /** Taps record, doing the system's part of the bind: the record service the app binds to. */
    private ServiceController<RecordService> startRecording() {
        // The intent carries radio number 7, Radio Alpha, which is the radio that row 1 plays in
        // these tests.
        Intent bind = new Intent(app(), RecordService.class);
        bind.putExtra("radio", ((MainApplication) app()).getRadioByNumber(7));
        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class, bind).create();
        // Registers the component and the service's binder, so that when the app binds with a
        // matching intent, its connection receives this binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), RecordService.class), recorder.get().onBind(bind));
        radios.findViewById(R.id.btnRecord).performClick();
        // Idling lets the connection callback run, so that recording has started before the
        // controller is returned.
        AppHost.idle();
        return recorder;
    }

    /** Taps record to stop, and checks the app unbinds; the system then ends the service. */
    private void stopRecording(ServiceController<RecordService> recorder) {
        // Counted before the tap, so the assertion proves that this tap, and not an earlier one,
        // unbound exactly one connection.
        int unbound = shadowOf(app()).getUnboundServiceConnections().size();
        radios.findViewById(R.id.btnRecord).performClick();
        assertEquals(unbound + 1, shadowOf(app()).getUnboundServiceConnections().size());
        // Robolectric does not end an unbound service by itself, so unbind and destroy stand in
        // for the system stopping it once no client is left.
        recorder.unbind().destroy();
        AppHost.idle();
    }

    /** Records the playing radio for half a second. */
    private void recordForAMoment() throws Exception {
        ServiceController<RecordService> recorder = startRecording();
        // `Thread.sleep` lets real time pass, which the main looper's paused clock does not, so
        // the recording runs for half a second.
        Thread.sleep(500);
        AppHost.idle();
        // Only the prefix is compared, because the state text changes while recording runs, as the
        // timer test shows.
        assertTrue(recordState().getText().toString().startsWith(app().getString(R.string.media_player_state_record_starting)));

        stopRecording(recorder);
        assertEquals(app().getString(R.string.media_player_state_record_finished), recordState().getText().toString());
    }

    private RecordsActivity openRecords() {
        // Selecting the drawer item starts `RecordsActivity`, which `startNext` then brings up.
        radios.onNavigationItemSelected(new RoboMenuItem(R.id.drawerRecords));
        return AppHost.startNext(RecordsActivity.class);
    }

    private static int drawableOf(View button) {
        // Tells which drawable resource the button shows, so that the play and pause icons can be
        // compared by resource id.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordingSavesARecordThatTheRecordsScreenLists() throws Exception {
        // Radio Alpha, number 7: no radio row has id 7, so radio_id must hold the row id.
        AppHost.playRow(radios, 1);
        recordForAMoment();
        // A file in the media directory that belongs to no record; opening the records screen must
        // delete it.
        File stray = new File(Utils.getMediaStorageDirPath(app()), "stray.mp3");
        assertTrue(stray.createNewFile());

        RecordsActivity records = openRecords();

        assertFalse(stray.exists());
        ListView list = (ListView) records.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        Record saved = (Record) list.getAdapter().getItem(0);
        assertEquals("Radio Alpha", saved.getRadio().getName());
        assertTrue(new File(saved.getFilePath()).length() > 0);
        // The saved span equals `AppHost.FILE_DURATION_MS`, not the half-second wait, so start and
        // end times follow the file that was written.
        assertEquals(AppHost.FILE_DURATION_MS, saved.getEndTime().getTime() - saved.getStartTime().getTime());
        assertEquals("Radio Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void recordsScreenPlaysPausesStopsAndDeletesARecord() throws Exception {
        AppHost.playRow(radios, 1);
        recordForAMoment();
        // Recording must leave the radio playing.
        assertTrue(radioService.get().isPlaying());
        RecordsActivity records = openRecords();
        ListView list = (ListView) records.findViewById(R.id.listView);
        View play = records.findViewById(R.id.recordPlay);
        assertEquals(1, list.getAdapter().getCount());

        // Tapping the row plays the record: the button turns to pause and the radio service stops
        // playing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idle();
        assertEquals(R.drawable.btn_pause, drawableOf(play));
        assertFalse(radioService.get().isPlaying());
        assertEquals("Radio Alpha", ((TextView) records.findViewById(R.id.recordName)).getText().toString());
        // Paused before the progress bar first moves, play resumes the record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The first tap pauses and the second resumes, ending with the pause icon shown again.
        play.performClick();
        play.performClick();
        assertEquals(R.drawable.btn_pause, drawableOf(play));

        // After 1300 ms more of main-looper time, the progress bar must read exactly 33.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        SeekBar progress = (SeekBar) records.findViewById(R.id.progressSeekBar);
        assertEquals(33, progress.getProgress());
        play.performClick();
        assertEquals(R.drawable.btn_play, drawableOf(play));
        play.performClick();
        assertEquals(R.drawable.btn_pause, drawableOf(play));
        // Stop returns the button to play and resets progress to 0.
        records.findViewById(R.id.recordStop).performClick();
        assertEquals(R.drawable.btn_play, drawableOf(play));
        assertEquals(0, progress.getProgress());

        File file = new File(((Record) list.getAdapter().getItem(0)).getFilePath());
        // A long press opens the contextual action bar; delete then asks for confirmation in a
        // dialog.
        longPress(list, list.getChildAt(0));
        clickAction(records, R.id.action_record_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // Confirming removes both the list row and the file on storage.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(file.exists());
    }

    @Test
    public void recordingWithNothingPlayingShowsTheToast() {
        AppHost.playRow(radios, 1);
        // Stopping first leaves nothing playing, so the record tap only shows a toast; the
        // assertion needs no idling after the tap.
        radios.findViewById(R.id.btnStop).performClick();
        AppHost.idle();

        radios.findViewById(R.id.btnRecord).performClick();

        assertEquals(app().getString(R.string.media_player_state_record_no_radio_playing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingTimerRunsOnWhenTheScreenComesBack() throws Exception {
        AppHost.playRow(radios, 1);
        ServiceController<RecordService> recorder = startRecording();
        // Captured right after recording starts, so that it can be compared after the screen comes
        // back.
        String shown = recordState().getText().toString();

        // The screen is paused and stopped for 1100 ms of real time, then started and resumed.
        radiosController.pause().stop();
        Thread.sleep(1100);
        radiosController.start().resume();
        AppHost.idle();

        assertTrue(recordState().getText().toString().startsWith(app().getString(R.string.media_player_state_record_starting)));
        // A changed text shows that the shown time kept counting while the screen was away instead
        // of restarting at the same value.
        assertNotEquals(shown, recordState().getText().toString());
        stopRecording(recorder);
    }

    @Test
    public void recordingWithoutStorageShowsAnErrorAndSavesNothing() {
        AppHost.playRow(radios, 1);
        // Storage is unmounted before recording starts, so the recording must end in the error
        // state and no record may be stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ServiceController<RecordService> recorder = startRecording();

        stopRecording(recorder);

        assertEquals(app().getString(R.string.media_player_state_record_error), recordState().getText().toString());
        assertTrue(RecordHelper.instance.loadAllRecords(app()).isEmpty());
    }

    @Test
    public void aSecondTapBeforeTheServiceConnectsRecordsNothing() {
        AppHost.playRow(radios, 1);
        // Bound as Android binds: a connection dropped before the service is up is never told.
        System.setProperty("robolectric.bindRealServices", "true");
        // The `finally` clears the property even if a tap throws, so other tests keep the default
        // binding behaviour.
        try {
            View record = radios.findViewById(R.id.btnRecord);
            // The second tap lands before the connection can be made, because the looper is only
            // idled after both taps.
            record.performClick();
            record.performClick();
            AppHost.idle();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }

        // No state text at all: recording never started.
        assertEquals("", recordState().getText().toString());
        assertTrue(RecordHelper.instance.loadAllRecords(app()).isEmpty());
    }

    @Test
    public void closingTheRadioScreenWhileRecordingStillSavesTheRecord() {
        AppHost.playRow(radios, 1);
        ServiceController<RecordService> recorder = startRecording();

        // Destroying the radio screen first shows that saving does not depend on that screen; the
        // record is saved once the service is unbound and destroyed.
        radiosController.pause().stop().destroy();
        recorder.unbind().destroy();

        assertEquals(1, RecordHelper.instance.loadAllRecords(app()).size());
    }

    /** Holds a finger on the row for the long-press time, as the list sees it. */
    private static void longPress(ListView list, View row) {
        // The row's centre in list coordinates, which is what the list expects from events
        // dispatched to it.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waits past the tap timeout plus the long-press timeout, with a 100 ms margin, so that
        // the list's long-press callback fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    /** Taps the button of the contextual action bar that shows the given menu item. */
    private static void clickAction(RecordsActivity activity, int itemId) {
        // Searches the touchable views of the whole window for the action-bar button showing this
        // menu item; if none matches, the helper fails with an `AssertionError`.
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
                view.performClick();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("No action " + itemId);
    }
}
