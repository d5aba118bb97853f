/*
 * Drives the screens reached from the radio screen under Robolectric and checks the intents,
 * dialogs, preferences and service commands they produce. setUp registers the shadow media info,
 * creates the radio service, starts the stub server, launches the app and keeps the controller of
 * the RadioActivity it hands over to, so that tests can deliver further intents to that same
 * instance. drawer taps a navigation item and only peeks at the resulting intent, so open can then
 * start that screen with AppHost and check its toolbar title and ad view. The back and exit checks
 * read dialogs from ShadowAlertDialog and filter the started services down to those aimed at
 * RadioService.
 */
package fm.webradio.mobile.android;

import static fm.webradio.mobile.android.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;

import com.google.android.gms.ads.AdView;

import fm.webradio.mobile.android.activity.AboutActivity;
import fm.webradio.mobile.android.activity.AbstractActivity;
import fm.webradio.mobile.android.activity.AlarmActivity;
import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.activity.RecordsActivity;
import fm.webradio.mobile.android.activity.SettingsActivity;
import fm.webradio.mobile.android.activity.SleepTimerActivity;
import fm.webradio.mobile.android.service.RadioService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import radiodirectory.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private RadioDirectoryServer server;
    private ServiceController<RadioService> service;
    /**
     * Kept so that a later intent can be passed to the same activity through newIntent, as the
     * system does for a single-top activity.
     */
    private ActivityController<RadioActivity> radioController;
    private RadioActivity radios;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpMediaAndStorage();
        // Kept so that the back-and-exit test can deliver the close command to this service and
        // check that it stopped itself.
        service = AppHost.createRadioService();
        server = AppHost.startServer(null);
        AppHost.launch();
        // The controller variant is used, rather than startNext, so the controller survives for
        // newIntent.
        radioController = AppHost.startNextController(RadioActivity.class);
        radios = radioController.get();
    }

    @After
    public void tearDown() {
        // setUp always starts the server, so no null check is needed here.
        server.stop();
    }

    /** Taps the item in the screen's drawer; returns the intent the app started. */
    private static Intent drawer(AbstractActivity activity, int itemId) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        // Peeking leaves the intent queued, so open's startNext can still take it.
        Intent intent = shadowOf(app()).peekNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return intent;
    }

    private static <T extends AbstractActivity> T open(AbstractActivity from, int itemId, Class<T> type, int title) {
        drawer(from, itemId);
        T screen = AppHost.startNext(type);
        // The toolbar title must equal the given string resource.
        assertEquals(app().getString(title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(screen.findViewById(R.id.adView) instanceof AdView);
        return screen;
    }

    private static AlertDialog exitDialog(RadioActivity activity) {
        // On the radio screen, back shows a confirmation dialog instead of finishing.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.app_exit_confirmation_message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void frame() {
        // Unlike idle, this moves the main looper's clock ahead by 100 ms, so tasks posted with a
        // delay up to then also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The actions of the intents started for the radio service (the ads SDK starts others). */
    private static List<String> radioServiceActions() {
        List<String> actions = new ArrayList<>();
        // getAllStartedServices reads the list without taking intents from it, so it can be called
        // more than once in a test.
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getComponent() != null && RadioService.class.getName().equals(intent.getComponent().getClassName())) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling afterwards runs whatever the click handler posted to the main looper.
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void drawerOpensEveryScreenAndTheRadioPages() throws Exception {
        // Each drawer tap is made from the radio screen, and startNext inside open takes the
        // intent it started.
        open(radios, R.id.drawerRecords, RecordsActivity.class, R.string.app_menu_my_records_title);
        open(radios, R.id.drawerAlarm, AlarmActivity.class, R.string.app_menu_alarm_title);
        SleepTimerActivity timer = open(radios, R.id.drawerTimer, SleepTimerActivity.class, R.string.app_menu_sleep_timer_title);

        // The single-top radio screen gets the intent again and turns to the page asked for.
        ActivityInfo info = app().getPackageManager().getActivityInfo(new ComponentName(app(), RadioActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        ViewPager pager = (ViewPager) radios.findViewById(R.id.mainPager);
        // Made from the sleep timer screen, but aimed back at RadioActivity.
        Intent favorites = drawer(timer, R.id.drawerRadiosFavorites);
        assertEquals(RadioActivity.class.getName(), favorites.getComponent().getClassName());
        // Handing the intent to the kept controller makes the existing screen handle it;
        // favourites turn the pager to page 1.
        radioController.newIntent(shadowOf(app()).getNextStartedActivity());
        assertEquals(1, pager.getCurrentItem());
        drawer(timer, R.id.drawerRadiosAll);
        radioController.newIntent(shadowOf(app()).getNextStartedActivity());
        // All radios turn the pager back to page 0.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aboutScreenMailsRatesAndShares() throws Exception {
        // A share target installed on the device.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        // Registering an activity that accepts ACTION_SEND for text/plain gives the share menu a
        // target to list.
        packages.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(chat, filter);
        radios.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        AboutActivity about = AppHost.startNext(AboutActivity.class);

        about.findViewById(R.id.appContact).performClick();
        // The contact row starts a SENDTO intent with a mailto address.
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@radioapp.example", mail.getDataString());
        about.findViewById(R.id.appRating).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The rating row opens the store's web page for the app's own package name.
        assertEquals("https://market.android.com/details?id=" + app().getPackageName(), store.getDataString());

        // The toolbar's share item lists the target; picking it sends the app's message.
        Menu menu = ((Toolbar) about.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_share, 0);
        SubMenu targets = menu.findItem(R.id.action_share).getSubMenu();
        // Picks the first listed target, which should be the activity registered above.
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(app()).getNextStartedActivity();
        assertEquals(chat, shared.getComponent());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(app().getPackageName()));
    }

    @Test
    public void settingsStoreTheFavoritesColumns() {
        radios.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SettingsActivity settings = AppHost.startNext(SettingsActivity.class);
        ListPreference columns = (ListPreference) settings.findPreference(SettingsActivity.DISPLAY_FAVORITES_COLUMNS_KEY);
        // Before any change, the stored value is 3 columns.
        assertEquals("3", columns.getValue());

        // Tapping the first row of the settings list opens the columns preference's choice dialog.
        shadowOf(settings.getListView()).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is drawn before it is tapped: its dismissal is posted to its window.
        frame();
        // Picking the first entry stores 2 columns.
        shadowOf(dialog.getListView()).performItemClick(0);
        // Lets the posted dismissal run, so the dialog is closed when checked.
        frame();

        assertFalse(dialog.isShowing());
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app())
                .getString(SettingsActivity.DISPLAY_FAVORITES_COLUMNS_KEY, null));
    }

    @Test
    public void backAsksToCancelMinimizeOrExit() {
        // Robolectric lists the radio screen's bind among the started services.
        shadowOf(app()).clearStartedServices();
        // The negative button only closes the dialog.
        press(exitDialog(radios), DialogInterface.BUTTON_NEGATIVE);
        // The neutral button minimizes: it shows a toast, and the screen neither finishes nor
        // sends a command to the service.
        press(exitDialog(radios), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app().getString(R.string.app_minimize_message), ShadowToast.getTextOfLatestToast());
        assertFalse(radios.isFinishing());
        assertEquals(Arrays.asList(), radioServiceActions());

        // The exit menu item opens a dialog too, and its positive button confirms.
        radios.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(radios.isFinishing());
        // Exiting sends exactly one command to the radio service, action_close.
        assertEquals(Arrays.asList("action_close"), radioServiceActions());
        // Once delivered, the close command makes the service stop itself.
        AppHost.deliverStartedServices(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The app then asks for the home screen.
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
