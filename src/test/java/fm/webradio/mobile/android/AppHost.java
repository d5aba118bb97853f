package fm.webradio.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import fm.webradio.mobile.android.activity.MainActivity;
import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.service.RadioService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import radiodirectory.RadioDirectoryServer;

/**
 * Does the host's part under Robolectric, and no more: serves the stub radio directory, tells the
 * shadow media player about the streams and files, mounts the external storage, creates the
 * services that the app binds or starts, starts the activities the app asks for, and waits for
 * the app's background work.
 */
public final class AppHost {

    /** A stream never ends; a recorded file lasts this long. */
    public static final int STREAM_DURATION_MS = 24 * 3600 * 1000;
    public static final int FILE_DURATION_MS = 3000;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stub server on the port of the app's feed URL, serving dataDir (or stubs/data).
     */
    public static RadioDirectoryServer startServer(File dataDir) throws IOException {
        // The property is cleared in finally, even when start throws, so a later call with null
        // does not inherit this directory.
        if (dataDir != null) {
            System.setProperty("radiodirectory.data", dataDir.getPath());
        }
        try {
            // The port comes from the feed URL so the app's own requests reach the stub.
            // Uri.getPort is -1 when that URL names no port.
            return RadioDirectoryServer.start(feedUri().getPort());
        } finally {
            System.clearProperty("radiodirectory.data");
        }
    }

    public static Uri feedUri() {
        return Uri.parse(app().getString(R.string.app_radios_url));
    }

    /**
     * Streams of the feed play without end, anything else (a record file) for FILE_DURATION_MS.
     */
    public static void setUpMediaAndStorage() {
        // Each registration matches one exact URL: the feed URL's scheme, host and port with the
        // path stream/N.mp3. A stream at any other URL falls to the provider below and ends after
        // FILE_DURATION_MS.
        for (int number : new int[] {3, 5, 7, 9, 12}) {
            String url = feedUri().buildUpon().path("stream/" + number + ".mp3").build().toString();
            // The second argument is the preparation delay: 100 ms, which the 200 ms that playRow
            // idles covers.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(STREAM_DURATION_MS, 100));
        }
        // The provider answers only for sources not added above, and those prepare with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(FILE_DURATION_MS, 0));
        // Without a mounted state the app sees no external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Creates the radio service and hands its binder to whoever binds it. */
    public static ServiceController<RadioService> createRadioService() {
        Intent intent = new Intent(app(), RadioService.class);
        // Robolectric does not create services on bindService. The binder is registered here so
        // the app's bind gets this instance, which must happen before any activity binds.
        ServiceController<RadioService> controller = Robolectric.buildService(RadioService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), RadioService.class), binder);
        return controller;
    }

    /** Delivers the intents that the app started for the given service (the ads SDK starts others). */
    public static void deliverStartedServices(ServiceController<?> service) {
        String name = service.get().getClass().getName();
        // getNextStartedService consumes the queue, so intents for other components are dropped
        // here too.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) {
                // Every intent is delivered with flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        // Runs whatever the start commands posted to the main thread.
        idle();
    }

    /** Launches the app from its launcher intent and waits for the radio list update to end. */
    public static ActivityController<MainActivity> launch() {
        // Goes through the manifest's launcher entry, not a hand-built intent.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // A hidden progress view is taken as the end of the update. If it never hides, waitFor
        // fails after 20 s.
        waitFor(() -> main.get().findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        return main;
    }

    /** Launches the app and follows its hand-over to the radio screen. */
    public static RadioActivity launchToRadios() {
        launch();
        return startNext(RadioActivity.class);
    }

    /** Starts the activity that the app asked for last, as the system would. */
    public static <T extends Activity> T startNext(Class<T> type) {
        return startNextController(type).get();
    }

    /** Starts the activity that the app asked for last, and keeps its controller. */
    public static <T extends Activity> ActivityController<T> startNextController(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // The intent is consumed before the check, so a mismatch fails instead of building the
        // wrong activity.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Taps a row of the all-radios list and lets the shadow player prepare its stream. */
    public static void playRow(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_radios_recycler_view);
        // The row must be laid out, since there is no view holder otherwise.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background threads work. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is 20 s of real time, not looper time.
        long end = System.nanoTime() + 20_000_000_000L;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.nanoTime() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                // The sleep gives background threads time to work between idles.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
