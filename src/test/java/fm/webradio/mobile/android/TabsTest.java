/*
 * Robolectric tests of the two pages of the radio screen: the list of all radios and the grid of
 * favourites. `launchToRadios` marks favourites by radio number between launching the app and
 * opening the radio screen, so that the screen starts with them. The touch helpers `swipe`, `drag`
 * and `pullToRefresh` send real motion events to the window's decor view and step the paused
 * main-looper clock between them. `stored` reads the database back in position order, so the tests
 * can check that reorders and favourite toggles were saved, waiting with `AppHost.waitFor` where
 * that happens later.
 */
package fm.webradio.mobile.android;

import static fm.webradio.mobile.android.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.helper.RadioHelper;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.service.RadioService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import radiodirectory.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * The list order at launch, which is also what a collapsed search must show again.
     */
    private static final List<String> ALL = Arrays.asList("Beta FM", "Radio Alpha", "Epsilon News", "Gamma Jazz");

    private RadioDirectoryServer server;
    private ServiceController<RadioService> service;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpMediaAndStorage();
        service = AppHost.createRadioService();
        server = AppHost.startServer(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches with the given radios marked favourite before the radio screen opens. */
    private static ActivityController<RadioActivity> launchToRadios(Integer... favorites) {
        AppHost.launch();
        for (Radio radio : RadioHelper.instance.loadAllRadiosFromDb(app())) {
            if (Arrays.asList(favorites).contains(radio.getNumber())) {
                RadioHelper.instance.addToFavorite(app(), radio);
            }
        }
        return AppHost.startNextController(RadioActivity.class);
    }

    /** Stored radio numbers (favourites only, or all) in the order of their stored positions. */
    private static List<Integer> stored(boolean favoritesOnly) {
        // Sorts a copy by stored position; the numbers are then in the order the screen saved.
        List<Radio> radios = new ArrayList<>(RadioHelper.instance.loadAllRadiosFromDb(app()));
        radios.sort(Comparator.comparingInt(Radio::getPosition));
        List<Integer> numbers = new ArrayList<>();
        for (Radio radio : radios) {
            if (!favoritesOnly || radio.isFavorite()) {
                numbers.add(radio.getNumber());
            }
        }
        return numbers;
    }

    private static View item(RecyclerView list, int position) {
        // Only works for positions that are laid out, since otherwise the lookup returns no
        // holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) item(list, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, matching events dispatched to the decor view.
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** A finger on the window: down at from, optionally held (long press), moved to to, lifted. */
    private static void swipe(Activity activity, int[] from, int[] to, long holdMs) {
        View window = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Down at `from`, an optional hold, 20 moves each followed by 16 ms of clock (about one
        // frame), then up and one second to let animations settle.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        idleFor(holdMs);
        for (int i = 1; i <= 20; i++) {
            // Linear steps: at i = 10 the finger is halfway from `from` to `to`.
            float x = from[0] + (to[0] - from[0]) * i / 20f;
            float y = from[1] + (to[1] - from[1]) * i / 20f;
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            idleFor(16);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
        idleFor(1000);
    }

    /** A long-press drag of the item at from a little past the centre of the item at to. */
    private static void drag(Activity activity, RecyclerView list, int from, int to) {
        int[] start = center(item(list, from));
        int[] end = center(item(list, to));
        // Overshoots by a fifth of the distance: a start y of 100 and an end y of 300 gives 300 +
        // 200 / 5 = 340.
        end[0] += (end[0] - start[0]) / 5;
        end[1] += (end[1] - start[1]) / 5;
        // The drag scrolls on every frame: frames must follow the clock, or idling never ends.
        ShadowChoreographer.setPaused(true);
        try {
            // Holding for 1000 ms is longer than the long-press timeout, so the touch starts a
            // drag rather than a scroll.
            swipe(activity, start, end, 1000);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        AppHost.idle();
    }

    /** Pulls the list down from its first row and waits for the toast that ends the refresh. */
    private static void pullToRefresh(Activity activity, RecyclerView list, int endToast) {
        int[] top = center(item(list, 0));
        // A 400-pixel pull straight down from the first row, with no hold.
        swipe(activity, top, new int[] {top[0], top[1] + 400}, 0);
        // The refresh ends in a toast, so the test waits until the latest toast is the expected
        // one.
        AppHost.waitFor(() -> app().getString(endToast).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listShowsTheRadiosAndTheUnavailableMarker() {
        RadioActivity activity = launchToRadios().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_radios_recycler_view);

        assertEquals(ALL, names(list));
        for (int i = 0; i < ALL.size(); i++) {
            ImageView logo = (ImageView) item(list, i).findViewById(R.id.logo);
            // Waits until the logo has loaded in place of the headphone placeholder; only row 3,
            // Gamma Jazz, shows the unavailable marker.
            AppHost.waitFor(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.img_headphone);
            int marker = item(list, i).findViewById(R.id.error).getVisibility();
            assertEquals(ALL.get(i), i == 3 ? View.VISIBLE : View.GONE, marker);
        }
        // Tapping the marker explains it in a toast.
        item(list, 3).findViewById(R.id.error).performClick();
        assertEquals(app().getString(R.string.app_radio_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favoriteToggledAfterAPullToRefreshReachesTheDbAndTheGrid() {
        // The spinner calls the app at the end of a view animation, which runs only when views
        // are really drawn.
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
        try {
            RadioActivity activity = launchToRadios().get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_radios_recycler_view);
            RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
            View empty = activity.findViewById(R.id.message);
            // With no favourites, the grid page shows its empty message.
            assertEquals(View.VISIBLE, empty.getVisibility());

            pullToRefresh(activity, list, R.string.app_radios_update_done_ok);

            // The refresh reloaded the radios from the database: the list must now show the new
            // objects, or the flag misses the application's radios and the grid.
            item(list, 1).findViewById(R.id.favorite).performClick();
            AppHost.idle();
            // Number 7 is Radio Alpha: the favourite reaches the database and the grid, and the
            // empty message is hidden.
            assertEquals(Arrays.asList(7), stored(true));
            assertEquals(Arrays.asList("Radio Alpha"), names(grid));
            assertEquals(View.GONE, empty.getVisibility());

            // A second tap undoes it, emptying both the stored favourites and the grid and
            // bringing the message back.
            item(list, 1).findViewById(R.id.favorite).performClick();
            AppHost.idle();
            assertEquals(Arrays.asList(), stored(true));
            assertEquals(0, grid.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, empty.getVisibility());
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    @Test
    public void searchFiltersTheListByNameAndTheHighlightStaysWithItsRadio() {
        RadioActivity activity = launchToRadios().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_radios_recycler_view);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        AppHost.playRow(activity, 2);
        // Row 2, Epsilon News, is highlighted as the playing radio.
        assertTrue(item(list, 2).isSelected());

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("A", false);
        // Filtering on "A" keeps the three names that contain an a; Epsilon News drops out, and
        // the playing radio's highlight is not moved onto another row.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Beta FM", "Radio Alpha", "Gamma Jazz"), names(list));
        for (int i = 0; i < 3; i++) {
            assertFalse(item(list, i).isSelected());
        }
        ((SearchView) search.getActionView()).setQuery("JAZZ", false);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Gamma Jazz"), names(list));

        // Collapsing the search restores all four radios in their first order.
        search.collapseActionView();
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(ALL, names(list));
    }

    @Test
    public void reorderIsSavedOnDestroy() {
        ActivityController<RadioActivity> radio = launchToRadios();
        RecyclerView list = (RecyclerView) radio.get().findViewById(R.id.all_radios_recycler_view);

        // Moves Gamma Jazz from the last row to the top.
        drag(radio.get(), list, 3, 0);
        assertEquals(Arrays.asList("Gamma Jazz", "Beta FM", "Radio Alpha", "Epsilon News"), names(list));
        radio.pause().stop().destroy();
        // Positions are saved on destroy; in order, 12, 3, 7 and 9 are Gamma Jazz, Beta FM, Radio
        // Alpha and Epsilon News.
        AppHost.waitFor(() -> stored(false).equals(Arrays.asList(12, 3, 7, 9)));
    }

    @Test
    public void favoritesGridFollowsTheColumnSettingAndATapPlays() {
        // The column count is stored as a string.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("settings_display_favorites_columns", "2").commit();
        // The radio screen of an earlier launch is gone (Exit, or a rotation) before this one.
        launchToRadios(3, 7).pause().stop().destroy();
        AppHost.launch();
        RadioActivity activity = AppHost.startNext(RadioActivity.class);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);

        // With favourites stored, the screen opens on page 1, the grid.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.mainPager)).getCurrentItem());
        assertEquals(Arrays.asList("Beta FM", "Radio Alpha"), names(grid));
        assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Changing the setting alone re-spans the open grid, with no relaunch.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("settings_display_favorites_columns", "4").commit();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Cell 1 is Radio Alpha; playback starts asynchronously, so the test waits for it.
        item(grid, 1).performClick();
        AppHost.waitFor(() -> service.get().isPlaying());
        assertEquals("Radio Alpha", ((TextView) activity.findViewById(R.id.sliderRadioName)).getText().toString());
    }

    @Test
    public void favoritesDragSwapsCellsThenPagingResumesAndTheOrderIsKept() {
        RadioActivity activity = launchToRadios(3, 7, 9).get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        assertEquals(Arrays.asList("Beta FM", "Radio Alpha", "Epsilon News"), names(grid));

        // Dragging the first cell onto the second swaps them, and the pager stays on the grid page
        // while doing so.
        drag(activity, grid, 0, 1);
        assertEquals(Arrays.asList("Radio Alpha", "Beta FM", "Epsilon News"), names(grid));
        assertEquals(1, pager.getCurrentItem());

        // A swipe to the list (not from the left edge: that opens the drawer) works again, and the
        // page change saves the positions.
        int[] middle = center(pager);
        // Starts at x = 40 and ends 10 pixels short of the right edge.
        swipe(activity, new int[] {40, middle[1]}, new int[] {pager.getWidth() - 10, middle[1]}, 0);
        assertEquals(0, pager.getCurrentItem());
        // The page change saves the new favourite order: Radio Alpha (7), Beta FM (3), Epsilon
        // News (9).
        AppHost.waitFor(() -> stored(true).equals(Arrays.asList(7, 3, 9)));
    }
}
