/*
 * Wraps one MediaPlayer and maps its callbacks onto ExoPlayer state constants for the registered
 * listeners. prepare resets the player, has the RendererBuilder set the data source and starts
 * async preparation; onPrepared, the buffering info events, onCompletion and onError then move
 * mPlaybackState, and each change is broadcast together with playWhenReady. playWhenReady is kept
 * on its own: changing it starts or pauses playback only while ready or buffering, and onPrepared
 * applies it otherwise. After release the MediaPlayer can't be used again.
 */
package fm.webradio.mobile.android.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio player of the radio service. It plays through the platform MediaPlayer and reports the
 * ExoPlayer.STATE_* values the app reads: idle, preparing, buffering, ready and ended.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "== DemoPlayer ->";

    /**
     * Sets up the media source of a player.
     */
    public interface RendererBuilder {
        /**
         * Called on a freshly reset player and must set its data source; an IOException stops
         * prepare before preparation starts.
         */
        void buildRenderers(MediaPlayer mediaPlayer) throws IOException;

        int getCurrentAudioSessionId();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    private final RendererBuilder mRendererBuilder;
    private final MediaPlayer mMediaPlayer;
    /**
     * Listeners are notified by iterating a snapshot, so a listener that adds or removes listeners
     * during a callback causes no error.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private InfoListener mInfoListener;
    private InternalErrorListener mInternalErrorListener;
    /**
     * Starts idle; only setPlaybackState changes it, and only to a different value.
     */
    private int mPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean mPlayWhenReady;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        // Created once and reused: each prepare and stop resets it rather than making a new one.
        mMediaPlayer = new MediaPlayer();
        // Plays on the music stream, so the volume keys and STREAM_MUSIC volume settings control
        // it.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * The platform player hands over neither captions nor ID3 frames of a stream.
     */
    public void setCaptionListener(CaptionListener listener) {
    }

    public void setMetadataListener(Id3MetadataListener listener) {
    }

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        mInternalErrorListener = listener;
    }

    /**
     * Audio only: there is no video surface to release in the background.
     */
    public void setBackgrounded(boolean backgrounded) {
    }

    /**
     * Opens the source again and prepares it asynchronously; onPrepared makes the player ready.
     */
    public void prepare() {
        // reset returns the MediaPlayer to its idle state from any state, the only state where a
        // new data source can be set.
        mMediaPlayer.reset();
        try {
            mRendererBuilder.buildRenderers(mMediaPlayer);
        } catch (IOException e) {
            // This listener is optional, but the general listeners always hear the error through
            // reportError.
            if (mInternalErrorListener != null) {
                mInternalErrorListener.onRendererInitializationError(e);
            }
            // Also moves the state to idle, so the player is not left in preparing.
            reportError(e);
            return;
        }
        mMediaPlayer.prepareAsync();
        // Set after prepareAsync returns; onPrepared later moves the state to ready.
        setPlaybackState(ExoPlayer.STATE_PREPARING);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // Setting the same value again does nothing and sends no event.
        if (mPlayWhenReady != playWhenReady) {
            mPlayWhenReady = playWhenReady;
            // start is not called while idle or preparing; onPrepared starts playback later if the
            // flag is still true then.
            if (mPlaybackState == ExoPlayer.STATE_READY || mPlaybackState == ExoPlayer.STATE_BUFFERING) {
                if (playWhenReady) {
                    mMediaPlayer.start();
                } else {
                    mMediaPlayer.pause();
                }
            }
            // Sent even when the playback state stays the same, because the flag is part of every
            // event.
            notifyStateChanged();
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    /**
     * Only a prepared stream can seek; otherwise the position is the start anyway.
     */
    public void seekTo(long positionMs) {
        if (mPlaybackState == ExoPlayer.STATE_READY) {
            mMediaPlayer.seekTo((int) positionMs);
        }
    }

    public void stop() {
        // When already idle nothing happens, so no duplicate idle event is sent.
        if (mPlaybackState != ExoPlayer.STATE_IDLE) {
            mMediaPlayer.reset();
            setPlaybackState(ExoPlayer.STATE_IDLE);
        }
    }

    /**
     * No state event is sent; listeners are dropped right after the MediaPlayer is freed.
     */
    public void release() {
        mMediaPlayer.release();
        mListeners.clear();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // If the flag was cleared during preparation, the stream stays paused and only becomes
        // ready.
        if (mPlayWhenReady) {
            mediaPlayer.start();
        }
        setPlaybackState(ExoPlayer.STATE_READY);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (mInfoListener != null) {
            mInfoListener.onInfo(what, extra);
        }
        // Only the buffering start and end codes change the state; every other code is only
        // forwarded.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlaybackState(ExoPlayer.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setPlaybackState(ExoPlayer.STATE_READY);
        }
        // Returning true marks the info as handled.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setPlaybackState(ExoPlayer.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "=== onError() => what " + what + ", extra " + extra);
        // Reset lets the next prepare start cleanly; returning true keeps MediaPlayer from also
        // calling onCompletion.
        mediaPlayer.reset();
        reportError(new IOException("Media player error " + what + " (" + extra + ")"));
        return true;
    }

    private void reportError(Exception e) {
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
        setPlaybackState(ExoPlayer.STATE_IDLE);
    }

    private void setPlaybackState(int playbackState) {
        // Repeating the current state, e.g. ready after ready, sends nothing.
        if (mPlaybackState != playbackState) {
            mPlaybackState = playbackState;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (Listener listener : mListeners) {
            listener.onStateChanged(mPlayWhenReady, mPlaybackState);
        }
    }
}
