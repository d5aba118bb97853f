/*
 * Runs the app under Robolectric through AppHost against the stub radio directory server and
 * checks what launching and refreshing store and show. Each test gets shadow media info, mounted
 * storage and a bindable radio service from setUp; a test that needs the feed starts the server
 * itself, and tearDown stops it only then. Checks read the stored radios back from the database,
 * the launcher's message, the finishing state and the activity the app asked for next. A test that
 * never starts the server leaves the feed URL's port with nothing listening, so the update fails.
 */
package fm.webradio.mobile.android;

import static fm.webradio.mobile.android.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fm.webradio.mobile.android.activity.MainActivity;
import fm.webradio.mobile.android.activity.MainApplication;
import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.helper.RadioHelper;
import fm.webradio.mobile.android.model.Radio;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import radiodirectory.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in a test that never starts the server, which is why tearDown checks it.
     */
    private RadioDirectoryServer server;

    @Before
    public void setUp() {
        AppHost.setUpMediaAndStorage();
        // Must run before any launch, so that the screens' bind to the radio service reaches the
        // binder that AppHost registers.
        AppHost.createRadioService();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The assertions compare ordered lists, so they depend on the order in which
     * loadAllRadiosFromDb returns the rows.
     */
    private static List<Integer> storedNumbers() {
        List<Integer> numbers = new ArrayList<>();
        for (Radio radio : RadioHelper.instance.loadAllRadiosFromDb(app())) {
            numbers.add(radio.getNumber());
        }
        return numbers;
    }

    private static String message(MainActivity main) {
        return ((TextView) main.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void launchStoresTheFeedAndOpensTheRadioScreen() throws Exception {
        // A null data directory makes the server serve stubs/data.
        server = AppHost.startServer(null);
        MainActivity main = AppHost.launch().get();

        // Delta Classic (state 0) is left out.
        assertEquals(Arrays.asList(3, 7, 9, 12), storedNumbers());
        // The message is the count of stored radios followed by the success text: the four radios
        // 3, 7, 9 and 12 give "4 ".
        assertEquals("4 " + app().getString(R.string.app_radios_update_done_ok), message(main));
        // After a successful update the launcher finishes itself; startNext then fails unless it
        // asked for RadioActivity.
        assertTrue(main.isFinishing());
        AppHost.startNext(RadioActivity.class);
    }

    @Test
    public void secondLaunchWithinTheHourDoesNotFetch() throws Exception {
        server = AppHost.startServer(null);
        AppHost.launch();
        // If the second launch fetched the feed again, 7 would be stored again, so its absence
        // afterwards shows that no fetch took place.
        RadioHelper.instance.removeRadiosFromDb(app(), Arrays.asList(7));
        // getNextStartedActivity takes intents in order, so the first launch's hand-over must be
        // cleared or startNext would check that one instead.
        shadowOf(app()).clearNextStartedActivities();

        AppHost.launch();

        assertEquals(Arrays.asList(3, 9, 12), storedNumbers());
        AppHost.startNext(RadioActivity.class);
    }

    @Test
    public void unreachableFeedKeepsTheLauncherWithTheFailure() {
        MainActivity main = AppHost.launch().get();

        assertEquals(app().getString(R.string.app_radios_update_done_ko), message(main));
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void offlineRefreshAndLaunchShowTheToastAndKeepWhatIsShown() throws Exception {
        server = AppHost.startServer(null);
        RadioActivity activity = AppHost.launchToRadios();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertEquals(app().getString(R.string.app_connection_error), ShadowToast.getTextOfLatestToast());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_radios_recycler_view);
        // The four radios loaded before going offline are still listed.
        assertEquals(4, list.getAdapter().getItemCount());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.mainContainer)).isRefreshing());

        MainActivity main = AppHost.launch().get();
        assertEquals(app().getString(R.string.app_radios_update_done_ko), message(main));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void refreshKeepsAFavoriteAndDropsARadioTurnedOff() throws Exception {
        // Copying the stub data into a temporary folder lets the feed be edited without touching
        // stubs/data.
        File data = tmp.newFolder("data");
        FileUtils.copyDirectory(new File("stubs/data"), data);
        server = AppHost.startServer(data);
        RadioActivity activity = AppHost.launchToRadios();
        Radio alpha = ((MainApplication) app()).getRadioByNumber(7);
        RadioHelper.instance.addToFavorite(app(), alpha);

        File feed = new File(data, "radios.json");
        // The replacement that follows only matches if an entry's number and state sit on one
        // line, since .* stops at line breaks; with one group in the pattern, Java reads $10 as
        // group 1 then a literal 0.
        String json = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
        // Epsilon News (9) is turned off in the feed.
        Files.write(feed.toPath(), json.replaceAll("(\"number\": 9,.*\"state\": )1", "$10").getBytes("UTF-8"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // The database and the application's in-memory list are each waited for on their own, as
        // they need not change at the same moment.
        AppHost.waitFor(() -> !storedNumbers().contains(9));
        AppHost.waitFor(() -> ((MainApplication) app()).getRadioByNumber(9) == null);

        // The favourite flag set on 7 before the refresh is kept after it.
        assertTrue(((MainApplication) app()).getRadioByNumber(7).isFavorite());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_radios_recycler_view);
        // With 9 dropped, three of the four rows remain.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 3);
    }
}
