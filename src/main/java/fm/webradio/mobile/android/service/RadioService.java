/*
 * Plays internet radio streams from a bound foreground service that owns one player, holds a Wi-Fi
 * lock while clients are bound and reacts to audio focus changes. A client binds, gets the
 * instance through RadioServiceBinder and registers a RadioServiceListener. It then calls setRadio
 * before playRadio, pauseRadio or stopRadio, because building a player reads the current radio's
 * stream URL. Player state changes and errors flow back to the listener and refresh the ongoing
 * notification. The static flags wasPlaying and resumePlaying remember whether playback should
 * restart when audio focus comes back.
 */
package fm.webradio.mobile.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.ApicFrame;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.activity.MainApplication;
import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.player.DemoPlayer;
import fm.webradio.mobile.android.player.EventLogger;
import fm.webradio.mobile.android.player.ExtractorRendererBuilder;
import fm.webradio.mobile.android.player.HlsRendererBuilder;
import fm.webradio.mobile.android.utils.BitmapsCache;

import java.util.List;

public class RadioService extends Service implements AudioManager.OnAudioFocusChangeListener, DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener {

    private static final String TAG = "== RadioService ->";
    /**
     * One id serves the foreground notification, every later update and the final cancel, so each
     * rebuild replaces the same entry.
     */
    private int NOTIFICATION_ID = 19830623;
    private final IBinder mBinder = new RadioServiceBinder();
    private Radio mRadio;
    private MainApplication mMainApplication;
    private DemoPlayer mMediaPlayer;
    /**
     * Set whenever prepare() must run again before playing: on player creation, after stopRadio
     * and after a player error.
     */
    private boolean mMediaPlayerNeedsPrepare;
    private NotificationManager mNotificationManager;
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;
    private AudioManager mAudioManager;
    /**
     * Static, so shared across service instances; copied from wasPlaying when focus is lost, so a
     * later focus gain restarts playback only if the user was listening.
     */
    private static boolean resumePlaying;
    /**
     * Tracks the last play or pause request: playRadio sets it, and pause, stop and release clear
     * it.
     */
    private static boolean wasPlaying;
    /**
     * Music stream level recorded when focus is lost and written back when focus is regained;
     * stays 0 until the first loss records a level.
     */
    private int mVolume = 0;
    private RadioServiceListener serviceListener;
    /**
     * Replaced each time a player is built, so getAudioSessionId always asks the builder of the
     * current stream.
     */
    DemoPlayer.RendererBuilder currentRendererBuilder;
    private EventLogger eventLogger;

    public final void setServiceListener(RadioServiceListener listener) {
        serviceListener = listener;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "=== onCreate() => " + this.toString());
        super.onCreate();
        mMainApplication = (MainApplication) getApplication();
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioServicelock");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "=== onBind() => " + this.toString());
        // The isHeld check prevents repeated binds from stacking acquisitions; onUnbind releases
        // the lock.
        if (!mWifiLock.isHeld()) mWifiLock.acquire();
        Notification notification = buildNotification();
        // Binding alone puts the service in the foreground, using the same id that
        // updateRadioNotification and onDestroy use.
        startForeground(NOTIFICATION_ID, notification);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "=== onStartCommand() => " + this.toString());
        if (intent != null) {
            // These actions let other components stop playback or shut the service down without
            // binding; a null intent is ignored.
            if ("action_stop".equals(intent.getAction())) {

                stopRadio();
            } else if ("action_close".equals(intent.getAction())) {

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "=== onUnbind() => " + this.toString());
        if (mWifiLock.isHeld()) mWifiLock.release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "=== onDestroy() => " + this.toString());
        releasePlayer();
        abandonAudioFocus();
        mNotificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    public void setRadio(Radio radio) {
        // Only a different radio does any work. The old player is released so the next
        // preparePlayer builds one for the new URL, and the new player is left prepared but
        // paused. radio must be non-null and serviceListener already set.
        if (!radio.equals(mRadio)) {
            mRadio = radio;
            releasePlayer();
            preparePlayer(false);
            mMainApplication.trackSelectedRadio(radio);
            serviceListener.onUpdateCurrentRadio(mRadio);
            updateRadioNotification();
        }
    }

    public void playRadio() {
        requestAudioFocus();
        // Creates or re-prepares the player as needed and sets playWhenReady to true; calling it
        // while already playing only reasserts that flag.
        preparePlayer(true);
        wasPlaying = true;
    }

    public void pauseRadio() {
        // Also runs through preparePlayer, so it creates a player if none exists and leaves it
        // prepared but not playing.
        preparePlayer(false);
        wasPlaying = false;
    }

    public void stopRadio() {
        abandonAudioFocus();
        if (mMediaPlayer != null) {
            // Stops and rewinds the player but keeps the instance; the flag set below makes the
            // next play or pause call prepare() again.
            mMediaPlayer.setPlayWhenReady(false);
            mMediaPlayer.stop();
            mMediaPlayer.seekTo(0);
            mMediaPlayerNeedsPrepare = true;
        }
        wasPlaying = false;
    }

    public boolean isPlaying() {
        // True only when the player is ready and set to play, so buffering or paused both count as
        // not playing; a player must already exist.
        return mMediaPlayer.getPlaybackState() == ExoPlayer.STATE_READY && mMediaPlayer.getPlayWhenReady();
    }

    public int getAudioSessionId() {
        int id = 0;
        // Returns 0 until a renderer builder has been created.
        if (currentRendererBuilder != null) id = currentRendererBuilder.getCurrentAudioSessionId();
        return id;
    }

    private void updateRadioNotification() {
        mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        Intent notifyIntent = new Intent(this, RadioActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing radio screen forward instead of
        // stacking a new one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.img_radio_w);
        // Uses the station logo from the bitmap cache. Without a logo, the launcher icon is scaled
        // to the system large-icon size and the unscaled decode is recycled afterwards.
        if (mRadio != null && mRadio.getLogo() != null) {
            notificationBuilder.setLargeIcon(BitmapsCache.getBitmap(mRadio.getLogo()));
        } else {
            Bitmap largeIconTemp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            Bitmap largeIcon = Bitmap.createScaledBitmap(largeIconTemp,
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);
            largeIconTemp.recycle();
            notificationBuilder.setLargeIcon(largeIcon);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        if (mRadio != null) {
            notificationBuilder.setContentText(mRadio.getName());
        }
        notificationBuilder.setTicker(getString(R.string.app_name));
        // Ongoing keeps the notification from being swiped away while the service runs.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        return notificationBuilder.build();
    }

    public boolean requestAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are ignored until a radio has been chosen.
        if (mRadio != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i(TAG, "=== onAudioFocusChange() => AUDIOFOCUS_GAIN");
                    // Restores the level saved at the last loss, then resumes playback only if it
                    // was active when focus went away.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
                    if (resumePlaying) {
                        resumePlaying = false;
                        playRadio();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.i(TAG, "=== onAudioFocusChange() => AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Ducking lowers the music stream to level 1 instead of pausing; the previous
                    // level is kept for the gain branch.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.i(TAG, "=== onAudioFocusChange() => AUDIOFOCUS_LOSS_TRANSIENT");
                    mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // resumePlaying must be copied before pauseRadio runs, because pauseRadio
                    // clears wasPlaying; a transient loss keeps the prepared player, while a full
                    // loss below stops it.
                    resumePlaying = wasPlaying;
                    pauseRadio();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.i(TAG, "=== onAudioFocusChange() => AUDIOFOCUS_LOSS");
                    mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    resumePlaying = wasPlaying;
                    stopRadio();
                    break;
            }
        }
    }

    private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        // A URL ending in m3u or m3u8, such as live.m3u8, goes to the HLS builder; any other URL,
        // such as stream.mp3, is parsed into a Uri for the extractor builder.
        if (mRadio.getStreamUrl().endsWith("m3u") || mRadio.getStreamUrl().endsWith("m3u8")) {
            currentRendererBuilder = new HlsRendererBuilder(this, userAgent, mRadio.getStreamUrl());
        } else {
            Uri contentUri = Uri.parse(mRadio.getStreamUrl());
            currentRendererBuilder = new ExtractorRendererBuilder(this, userAgent, contentUri);
        }
        return currentRendererBuilder;
    }

    private void preparePlayer(boolean playWhenReady) {
        // Listeners, the event logger and backgrounded mode are attached only when a player is
        // created, so each new instance after releasePlayer gets them again.
        if (mMediaPlayer == null) {
            mMediaPlayer = new DemoPlayer(getRendererBuilder());
            mMediaPlayer.addListener(this);
            mMediaPlayer.setCaptionListener(this);
            mMediaPlayer.setMetadataListener(this);
            mMediaPlayerNeedsPrepare = true;
            eventLogger = new EventLogger();
            eventLogger.startSession();
            mMediaPlayer.addListener(eventLogger);
            mMediaPlayer.setInfoListener(eventLogger);
            mMediaPlayer.setInternalErrorListener(eventLogger);
            mMediaPlayer.setBackgrounded(true);
        }
        // prepare() runs only when flagged, so repeated play and pause calls on a ready player
        // just toggle playWhenReady.
        if (mMediaPlayerNeedsPrepare) {
            mMediaPlayer.prepare();
            mMediaPlayerNeedsPrepare = false;
        }
        mMediaPlayer.setPlayWhenReady(playWhenReady);
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            // Nulling the player makes the next preparePlayer build a fresh one for the current
            // radio; the logger session ends together with it.
            mMediaPlayer.release();
            mMediaPlayer = null;
            eventLogger.endSession();
            eventLogger = null;
        }
        wasPlaying = false;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {

    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Every player state change is forwarded with the current radio and rebuilds the
        // notification, so the listener must be set before any playback.
        serviceListener.onUpdateRadioState(mRadio, playWhenReady, playbackState);
        updateRadioNotification();
    }

    @Override
    public void onError(Exception e) {
        // After an error, the next play or pause call prepares the player again before applying
        // playWhenReady.
        mMediaPlayerNeedsPrepare = true;
        serviceListener.onError(e);
    }

    @Override
    public void onCues(List<Cue> cues) {
        StringBuilder cuesText = new StringBuilder();
        // Cue texts are only logged, each followed by " - ".
        for (Cue cue : cues) {
            cuesText.append(cue.text).append(" - ");
        }
        Log.i(TAG, "=== onCues() => " + cuesText.toString());
    }

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        // Each known frame type has its identifying fields logged, and unknown types log only
        // their id; the metadata is not otherwise used.
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s", txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: owner=%s", privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else if (id3Frame instanceof ApicFrame) {
                ApicFrame apicFrame = (ApicFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, description=%s",
                        apicFrame.id, apicFrame.mimeType, apicFrame.description));
            } else if (id3Frame instanceof TextInformationFrame) {
                TextInformationFrame textInformationFrame = (TextInformationFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s", textInformationFrame.id, textInformationFrame.description));
            } else {
                Log.i(TAG, String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }

    public class RadioServiceBinder extends Binder {

        /**
         * Hands bound clients the running instance itself, so they call its public methods
         * directly.
         */
        public RadioService getService() {
            return RadioService.this;
        }
    }

    /**
     * Callbacks the service invokes on player events; setServiceListener keeps a single listener,
     * replacing any earlier one.
     */
    public interface RadioServiceListener {

        void onUpdateCurrentRadio(Radio radio);

        void onUpdateRadioState(Radio radio, boolean playWhenReady, int playbackState);

        void onError(Exception e);
    }
}
