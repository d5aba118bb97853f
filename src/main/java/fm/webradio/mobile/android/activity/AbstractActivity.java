/*
 * Base for the app's drawer screens. onCreate builds a common shell of toolbar, navigation drawer,
 * content frame and AdMob banner, then inflates the subclass layout into the frame and titles the
 * screen from the two abstract methods. Drawer selections are routed to NavigationUtils and then
 * close the drawer. The banner's pause, resume and destroy calls follow the activity lifecycle, so
 * onCreate must have assigned mAdView before any of them run.
 */
package fm.webradio.mobile.android.activity;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.utils.LogAdListener;
import fm.webradio.mobile.android.utils.NavigationUtils;
import fm.webradio.mobile.android.utils.Utils;

public abstract class AbstractActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /*
     * Constants.
     */
    private static final String TAG = "== RadioActivity ->";

    /*
     * Fields.
     */
    private AdView mAdView;
    private DrawerLayout mDrawerLayout;
    private FrameLayout mFrameLayout;

    /*
     * Abstract methods.
     */
    protected abstract int getContentView();
    /**
     * Both abstract methods are called from this class's onCreate, before a subclass's own
     * onCreate body runs, so they must return resource ids without relying on subclass fields.
     */
    protected abstract int getContentTitle();

    /*
     * Overridden methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "=== onCreate() => " + this.toString());

        super.onCreate(savedInstanceState);
        // The shared shell layout is set before any findViewById below; subclasses can find their
        // own views only after super.onCreate returns.
        setContentView(R.layout.activity);
        setTitle(getContentTitle());

        // Initialize the toolbar view.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize the navigation drawer.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (mDrawerLayout != null)
        {
            mDrawerLayout.setDrawerListener(toggle);
        }
        // Syncs the toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        // Initialize the navigation view.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null)
        {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Initialize the content view.
        mFrameLayout = (FrameLayout)findViewById(R.id.content_frame);
        // The subclass layout is added as children of the content frame, so its views are found
        // through this activity's findViewById.
        getLayoutInflater().inflate(getContentView(), mFrameLayout);

        // Initialize and load the AdMob banner ads view.
        mAdView = (AdView)findViewById(R.id.adView);
        mAdView.setAdListener(new LogAdListener());
        AdRequest adRequestBanner = Utils.buildAdRequest();
        mAdView.loadAd(adRequestBanner);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        Log.i(TAG, "=== onNavigationItemSelected() => " + this.toString());

        int id = item.getItemId();
        if (id == R.id.drawerRadiosAll)
        {
            // Both radio entries open the same screen, differing only in the 0 or 1 argument
            // passed to NavigationUtils.
            NavigationUtils.openRadioActivity(this, 0);
        }
        else if (id == R.id.drawerRadiosFavorites)
        {
            NavigationUtils.openRadioActivity(this, 1);
        }
        else if (id == R.id.drawerRecords)
        {
            NavigationUtils.openActivity(this, RecordsActivity.class);
        }
        else if (id == R.id.drawerAlarm)
        {
            NavigationUtils.openActivity(this, AlarmActivity.class);
        }
        else if (id == R.id.drawerTimer)
        {
            NavigationUtils.openActivity(this, SleepTimerActivity.class);
        }

        // Ids not matched above open nothing but still close the drawer.
        if (mDrawerLayout != null)
        {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }

        // True marks the item as handled and selected.
        return true;
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "=== onResume() => " + this.toString());

        super.onResume();
        // The banner resumes after the activity and, below, is paused and destroyed before it,
        // mirroring the lifecycle order.
        mAdView.resume();
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG, "=== onPause() => " + this.toString());

        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "=== onDestroy() => " + this.toString());

        mAdView.destroy();
        super.onDestroy();
    }
}
