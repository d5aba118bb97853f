/*
 * Hosts the radio player screen: a swipeable pager with an all-radios page and a favorites page,
 * plus a sliding player panel, all wired to a bound playback service and a record service.
 * Fragment callbacks come in through the listener interfaces and are turned into calls on
 * RadioService or RecordService, with mCurrentRadio as the shared notion of what is playing. Radio
 * choices go through setAndPlayRadio, which may first show an interstitial ad; playback then
 * starts from the ad's close callback instead. The radio list lives on the application object and
 * is written back to the database on a background thread on page changes and on destroy.
 */
package fm.webradio.mobile.android.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.PageIndicator;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.adapter.CustomPagerAdapter;
import fm.webradio.mobile.android.async.GetRadioListAsync;
import fm.webradio.mobile.android.fragment.PlayerFragment;
import fm.webradio.mobile.android.fragment.RadiosAllFragment;
import fm.webradio.mobile.android.fragment.RadiosFavoritesFragment;
import fm.webradio.mobile.android.helper.PreferenceHelper;
import fm.webradio.mobile.android.helper.RadioHelper;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.observer.AudioVolumeObserver;
import fm.webradio.mobile.android.receiver.RadioIntentReceiver;
import fm.webradio.mobile.android.service.RadioService;
import fm.webradio.mobile.android.service.RecordService;
import fm.webradio.mobile.android.utils.Utils;
import fm.webradio.mobile.android.widget.CustomViewPager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio Player.
 */
public class RadioActivity extends AbstractActivity implements RadiosAllFragment.RadiosAllListener,
        RadiosFavoritesFragment.RadiosFavoritesListener, PlayerFragment.PlayerFragmentListener,
        GetRadioListAsync.AsyncListener<List<Radio>> {

    /**
     * Log tag; the arrow suffix is part of every log line written by this activity.
     */
    private static final String TAG = "== RadioActivity ->";

    private PlayerFragment mPlayerFragment;
    private RadiosAllFragment mRadiosAllFragment;
    private RadiosFavoritesFragment mRadiosFavoritesFragment;

    private CustomViewPager mMainPager;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;

    private CustomPagerAdapter mMainPagerAdapter;

    /**
     * Null until the binding's onServiceConnected runs; the playback and record handlers
     * dereference it, so they rely on the service having connected first.
     */
    private RadioService mRadioService;
    private boolean mRadioServiceBound;
    private ServiceConnection mRadioServiceConnection;

    private RadioIntentReceiver mRadioIntentReceiver;

    /**
     * Set as soon as a record bind is requested, not when the record service connects, so stop
     * paths unbind even a pending bind.
     */
    private boolean mIsRecording;
    private RecordService mRecordService;
    private boolean mRecordServiceBound;
    private ServiceConnection mRecordServiceConnection;

    /**
     * The radio last chosen for playback, or null until one is clicked or started from the alarm
     * intent; most player-button handlers do nothing while it is null.
     */
    private Radio mCurrentRadio;

    private InterstitialAd mInterstitialAd;
    private static final String NBR_PLAYED_RADIOS_INTERSTITIAL_KEY = "nbr_played_radios_interstitial";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Counts calls to setAndPlayRadio for the current activity instance; it starts at zero and is
     * not persisted.
     */
    private int nbrPlayedRadios;

    private AudioVolumeObserver mAudioVolumeObserver;

    @Override
    protected int getContentView() { return R.layout.activity_radio; }

    @Override
    protected int getContentTitle() { return R.string.app_name; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "=== onCreate() => " + this.toString());

        super.onCreate(savedInstanceState);

        // Remote config starts from the XML defaults, so getLong returns a usable value even
        // before any fetch succeeds.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        // Seconds, so cached remote values are reused for up to 12 hours before a new network
        // fetch.
        long cacheExpiration = 43200;
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Remote Config Fetch Succeeded");
                    // Fetched values stay invisible to getLong until activated; on failure the
                    // defaults or previously activated values remain in use.
                    mFirebaseRemoteConfig.activateFetched();
                } else {
                    Log.d(TAG, "Remote Config Fetch failed");
                }
            }
        });

        // Create an ad request to load the interstitial ad.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.app_ad_unit_id_interstitial));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "=== onAdLoaded()");
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "=== onAdClosed()");

                // Load the next interstitial.
                requestNewInterstitial();

                // setAndPlayRadio skips playback when it shows the ad, so playback of
                // mCurrentRadio is started here once the user dismisses it.
                beginSetAndPlayRadio();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i(TAG, "=== onAdFailedToLoad()");

                // Retrying here keeps an ad pending; while none is loaded, setAndPlayRadio plays
                // directly.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // List of Fragments
        mPlayerFragment = (PlayerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.playerFragment);
        mRadiosAllFragment = (RadiosAllFragment) Fragment
                .instantiate(this, RadiosAllFragment.class.getName());
        mRadiosFavoritesFragment = (RadiosFavoritesFragment) Fragment
                .instantiate(this, RadiosFavoritesFragment.class.getName());

        // The list read from the database is kept on the application object, which every later
        // getAllRadios call in this activity reads.
        List<Radio> radios = RadioHelper.instance.loadAllRadiosFromDb(this);
        ((MainApplication) getApplication()).setAllRadios(radios);
        List<Radio> favoritesRadios = ((MainApplication) getApplication()).getFavorites();
        // Page 0 is the all-radios page and page 1 the favorites page, following the order in
        // initializeMainPager; users with at least one favorite open on favorites.
        int defaultMainPagerIndex = favoritesRadios.isEmpty() ? 0 : 1;
        initializeMainPager(defaultMainPagerIndex);
        initializeSliderUpPanel();

        // The radio service is bound right away, while the record service only gets its connection
        // object here and is bound later by startRecording.
        initializeRadioService();
        initializeRecordService();

        mRadioIntentReceiver = new RadioIntentReceiver();
        // Noisy-audio broadcasts (such as headphones being unplugged) go to the receiver; it is
        // unregistered in onDestroy.
        registerReceiver(mRadioIntentReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        mAudioVolumeObserver = new AudioVolumeObserver(this, new Handler(), mPlayerFragment);
        // Watches system settings and their descendants so volume changes reach the player
        // fragment through the observer; unregistered in onDestroy.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudioVolumeObserver);
    }

    private void initializeMainPager(int defaultMainPagerIndex) {
        // Insertion order fixes the page indices: all radios at 0, favorites at 1.
        List<CustomPagerAdapter.Updateable> mainPagerFragments = new ArrayList<>(2);
        mainPagerFragments.add(mRadiosAllFragment);
        mainPagerFragments.add(mRadiosFavoritesFragment);
        mMainPagerAdapter = new CustomPagerAdapter(super.getSupportFragmentManager(), mainPagerFragments);

        mMainPager = (CustomViewPager) super.findViewById(R.id.mainPager);
        if (null != mMainPager) {
            mMainPager.setAdapter(mMainPagerAdapter);
            mMainPager.setCurrentItem(defaultMainPagerIndex, true);
        }
        mMainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Coming back to the all-radios page re-marks the current radio, which may be null
                // if nothing was played yet.
                if (position == 0) {
                    mRadiosAllFragment.highlightSelection(mCurrentRadio);
                }

                // Every page switch writes the whole radio list back to the database in the
                // background.
                updateRadiosInDb();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        PageIndicator mainPagerIndicator = (PageIndicator) findViewById(R.id.mainPagerIndicator);
        if (null != mainPagerIndicator) {
            mainPagerIndicator.setViewPager(mMainPager);
            mainPagerIndicator.setCurrentItem(defaultMainPagerIndex);
            // Selections reported through the indicator ask the newly shown page's fragment to
            // refresh its content.
            mainPagerIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    ((CustomPagerAdapter.Updateable) mMainPagerAdapter.getItem(position)).update();
                }
            });
        }
    }

    private void updateRadiosInDb() {
        // The database write runs off the main thread; it reads the application's radio list at
        // the time the background work runs.
        new AsyncTask<Void,Void,Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                RadioHelper.instance.updateRadiosInDb(RadioActivity.this,
                        ((MainApplication) getApplication()).getAllRadios());

                return null;
            }
        }.execute();
    }

    private void initializeSliderUpPanel() {
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);
        mSlidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {

                // Starting to drag up from the collapsed state counts as expanding, so the player
                // switches to its expanded look before the panel settles.
                if (newState.equals(SlidingUpPanelLayout.PanelState.DRAGGING)
                        && previousState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    mPlayerFragment.onSliderExpanded();
                } else if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    // Collapsing refreshes the favorites page because a favorite may have been
                    // toggled in the expanded player.
                    mPlayerFragment.onSliderCollapsed();
                    mRadiosFavoritesFragment.update();
                }
            }
        });

        mSlidingUpPanelLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the faded area behind the expanded panel collapses it.
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // extract intent data
        if (null != intent) {
            // A missing "page" extra falls back to 0, the all-radios page; the panel is collapsed
            // first so the chosen page is visible.
            int page = intent.getIntExtra("page", 0);

            // go to specified tab
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            mMainPager.setCurrentItem(page, true);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "=== onDestroy() => " + this.toString());

        // Persists radio state while the application list is still available.
        updateRadiosInDb();

        // Bound in onCreate, so unbound whether or not the connection has come up.
        unbindService(mRadioServiceConnection);
        mRadioServiceBound = false;
        // stopRecording also unbinds the record service, which is only bound while recording.
        if (mIsRecording) {
            stopRecording();
        }
        unregisterReceiver(mRadioIntentReceiver);

        getApplicationContext().getContentResolver().unregisterContentObserver(mAudioVolumeObserver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "=== onCreateOptionsMenu() => " + this.toString());

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "=== onOptionsItemSelected() => " + this.toString());

        // The exit item only opens a confirmation dialog, so it leaves result as false.
        boolean result = false;
        if (item.getItemId() == R.id.action_refresh) {
            List<Radio> radios = ((MainApplication) getApplication()).getAllRadios();
            // The current list is handed to the refresh task; this activity receives its
            // onPreExecute and onPostExecute callbacks.
            new GetRadioListAsync(this, this).execute(radios);
            result = true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            result = true;
        } else if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            result = true;
        } else if (item.getItemId() == R.id.action_share) {
            Utils.shareApplication(this);
            result = true;
        } else if (item.getItemId() == R.id.action_exit) {
            prepareForExit();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "=== onBackPressed() => " + this.toString());

        // Back never finishes the activity directly; it always opens the exit dialog.
        prepareForExit();
    }

    private void initializeRadioService() {
        mRadioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast holds because the bound RadioService hands back its own binder type;
                // from here on mRadioService is usable.
                RadioService.RadioServiceBinder binder = (RadioService.RadioServiceBinder) service;
                mRadioService = binder.getService();
                mRadioServiceBound = true;
                mRadioService.setServiceListener(mPlayerFragment);

                // Started with a radio to play right away
                boolean fromAlarmReceiver = (RadioActivity.this.getIntent().getExtras() != null)
                        && RadioActivity.this.getIntent().getExtras().getBoolean("start");
                if (fromAlarmReceiver) {
                    Serializable radioNbr = RadioActivity.this.getIntent().getExtras().getSerializable("radioNumber");
                    if (radioNbr != null) {
                        int radioNumber = (Integer) radioNbr;
                        mCurrentRadio = ((MainApplication) getApplication()).getRadioByNumber(radioNumber);
                        // Calls the play path directly, so an alarm start neither counts toward
                        // the interstitial nor highlights the radio in the list.
                        beginSetAndPlayRadio(); // play radio
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mRadioServiceBound = false;
            }
        };

        Intent intent = new Intent(this, RadioService.class);
        bindService(intent, mRadioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initializeRecordService() {
        mRecordServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                RecordService.RecordServiceBinder binder = (RecordService.RecordServiceBinder) service;
                mRecordService = binder.getService();
                mRecordServiceBound = true;
                mRecordService.setServiceListener(mPlayerFragment);

                // Recording begins as soon as the connection comes up; the radio to record travels
                // in the bind intent's "radio" extra set by startRecording.
                mRecordService.startRecording();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mRecordServiceBound = false;
            }
        };
    }

    private void prepareForExit() {
        // The dialog offers three outcomes: cancel, minimize to the background, or exit fully.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.app_exit_confirmation_message));

        builder.setNegativeButton(getString(R.string.action_cancel_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setNeutralButton(getString(R.string.action_minimize_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(RadioActivity.this,
                                getString(R.string.app_minimize_message),
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // Sends the task to the background; false means it only does so when this
                        // activity is the task's root.
                        moveTaskToBack(false);
                    }
                });

        builder.setPositiveButton(getString(R.string.action_exit_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.app_exit_done_message),
                                Toast.LENGTH_SHORT).show();

                        // Sends the "action_close" command to the radio service before finishing,
                        // then brings up the home screen.
                        Intent radioServiceIntent = new Intent(RadioActivity.this, RadioService.class);
                        radioServiceIntent.setAction("action_close");
                        startService(radioServiceIntent);

                        finish();

                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(homeIntent);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void requestNewInterstitial() {
        AdRequest adRequestInterstitial = Utils.buildAdRequest();
        // Loading is asynchronous; setAndPlayRadio checks isLoaded rather than waiting for this
        // request.
        mInterstitialAd.loadAd(adRequestInterstitial);
    }

    private void setAndPlayRadio(Radio radio) {
        mCurrentRadio = radio;

        // With a remote value of 3, successive plays see counts 0,1,2,3,4 before the increment,
        // giving remainders 0,1,2,0,1, so the ad is shown on the 2nd and 5th play if one is
        // loaded.
        long nbrPlayedRadiosInterstitial = mFirebaseRemoteConfig.getLong(NBR_PLAYED_RADIOS_INTERSTITIAL_KEY);
        if (((nbrPlayedRadios++ % nbrPlayedRadiosInterstitial) == 1) && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            beginSetAndPlayRadio();
        }

        // The list marks the chosen radio immediately, even when playback waits for the ad to
        // close.
        mRadiosAllFragment.highlightSelection(radio);
    }

    private void beginSetAndPlayRadio() {
        // Plays whatever mCurrentRadio holds at call time, so callers must set it first.
        mRadioService.setRadio(mCurrentRadio);
        mRadioService.playRadio();
    }

    private void startRecording() {
        // Recording needs live playback; mIsRecording is raised before the asynchronous bind
        // completes.
        if (mRadioService.isPlaying()) {
            mIsRecording = true;

            Intent intent = new Intent(this, RecordService.class);
            intent.putExtra("radio", mCurrentRadio);

            bindService(intent, mRecordServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Toast.makeText(this, getString(R.string.media_player_state_record_no_radio_playing), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        // The flag is cleared first so later handlers see recording as stopped.
        mIsRecording = false;

        // Callers stop only after a bind was asked for; unbinding also cancels one still pending.
        unbindService(mRecordServiceConnection);
        mRecordServiceBound = false;
    }

    // RadiosAllFragment.RadiosAllListener
    @Override
    public void onRadioItemClickInAllFragment(Radio radio) {
        // Switching radios ends any ongoing recording before the new radio plays.
        if (mIsRecording) {
            stopRecording();
        }

        setAndPlayRadio(radio);
    }

    @Override
    public void onFavoriteRadioChangeInAllFragment(Radio radio) {
        if (mCurrentRadio != null) {
            // The player shows the current radio, so it is refreshed with mCurrentRadio rather
            // than the radio whose favorite flag changed.
            mPlayerFragment.updateFavorite(mCurrentRadio);
        }

        mRadiosAllFragment.update();
        mRadiosFavoritesFragment.update();
    }

    // RadiosFavoritesFragment.RadiosFavoritesListener
    @Override
    public void onRefresh() {
        List<Radio> radios = ((MainApplication) getApplication()).getAllRadios();
        new GetRadioListAsync(this, this).execute(radios);
    }

    @Override
    public void onRadioFavoriteReorderingStart() {
        // Paging is turned off while a favorite is dragged so the drag gesture cannot swipe to the
        // other page; onItemsReorderingStop turns it back on.
        mMainPager.setPagingEnabled(false);
    }

    @Override
    public void onItemsReorderingStop() {
        mMainPager.setPagingEnabled(true);
    }

    @Override
    public void onRadioItemClickInFavoritesFragment(Radio radio) {
        if (mIsRecording) {
            stopRecording();
        }

        setAndPlayRadio(radio);
    }

    @Override
    public void onShareButtonClick() {
        if (mCurrentRadio != null) {
            Utils.shareListeningRadio(this, mCurrentRadio);
        } else {
            Utils.shareApplication(this);
        }
    }

    @Override
    public void onFavoriteRadioChangeInPlayerFragment() {
        if (mCurrentRadio != null) {
            // Toggles the favorite state of the current radio, then refreshes the player and both
            // lists to match.
            if (mCurrentRadio.isFavorite()) {
                RadioHelper.instance.removeFromFavorite(this, mCurrentRadio);
            } else {
                RadioHelper.instance.addToFavorite(this, mCurrentRadio);
            }
            mPlayerFragment.updateFavorite(mCurrentRadio);

            mRadiosAllFragment.update();
            mRadiosFavoritesFragment.update();
        }
    }

    @Override
    public void onPlayButtonClick() {
        if (mCurrentRadio != null) {
            // Any play or pause action ends an ongoing recording first.
            if (mIsRecording) {
                stopRecording();
            }

            // Acts as a toggle: pause while playing, otherwise resume the radio already set on the
            // service.
            if (mRadioService.isPlaying()) {
                mRadioService.pauseRadio();
            } else {
                mRadioService.playRadio();
            }
        }
    }

    @Override
    public void onStopButtonClick() {
        if (mCurrentRadio != null) {
            if (mIsRecording) {
                stopRecording();
            }

            mRadioService.stopRadio();
        }
    }

    @Override
    public void onPreviousButtonClick() {
        if (mCurrentRadio != null) {
            if (mIsRecording) {
                stopRecording();
            }

            // The neighbor radio is chosen by the application relative to the current one and then
            // goes through the same interstitial-aware path as a list click.
            Radio radio = ((MainApplication) getApplication()).getPreviousRadio(mCurrentRadio);
            setAndPlayRadio(radio);
        }
    }

    @Override
    public void onNextButtonClick() {
        if (mCurrentRadio != null) {
            if (mIsRecording) {
                stopRecording();
            }

            Radio radio = ((MainApplication) getApplication()).getNextRadio(mCurrentRadio);
            setAndPlayRadio(radio);
        }
    }

    @Override
    public void onRecordButtonClick() {
        if (mCurrentRadio != null) {
            // The record button toggles recording; startRecording refuses with a toast when
            // nothing is playing.
            if (mIsRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        }
    }

    // GetRadioListAsync.AsyncListener
    @Override
    public void onPreExecute() {
        mRadiosAllFragment.onPreRefresh();

        Toast.makeText(this, getString(R.string.app_radios_update_title), Toast.LENGTH_SHORT).show();

        // Moves the stored last-update time back by one hour, using the platform's hour interval
        // in milliseconds.
        PreferenceHelper.setLastRadiosUpdateTime(this,
                PreferenceHelper.getLastRadiosUpdateTime(this) - AlarmManager.INTERVAL_HOUR);
    }

    @Override
    public void onPostExecute(List<Radio> radios) {
        // A null list (offline) is a failed update: the shown radios stay as they are.
        if (radios != null) {
            Toast.makeText(this, getString(R.string.app_radios_update_done_ok), Toast.LENGTH_SHORT).show();

            ((MainApplication) getApplication()).setAllRadios(radios);
            mRadiosAllFragment.update();
            mRadiosFavoritesFragment.update();
        }

        // Runs on success and failure alike, so the all-radios page always leaves its refreshing
        // state.
        mRadiosAllFragment.onPostRefresh();
    }

}
