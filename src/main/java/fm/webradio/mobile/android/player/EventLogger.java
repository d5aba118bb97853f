/*
 * Logs DemoPlayer events to logcat: each state change, error and renderer failure, tagged with the
 * milliseconds since startSession. The clock is SystemClock.elapsedRealtime, which keeps counting
 * during deep sleep and ignores changes to the wall clock. Before startSession runs the start time
 * is 0, so the logged times then count from boot.
 */
package fm.webradio.mobile.android.player;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs a player session: its states, errors and info events, with the time since the start.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "== EventLogger ->";

    private long mSessionStartTimeMs;

    public void startSession() {
        mSessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "=== startSession() => " + this.toString());
    }

    public void endSession() {
        Log.i(TAG, "=== endSession() => after " + getSessionTime() + " ms");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.i(TAG, "=== onStateChanged() => playWhenReady " + playWhenReady + ", state " + playbackState
                + ", after " + getSessionTime() + " ms");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "=== onError() => after " + getSessionTime() + " ms", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void onInfo(int what, int extra) {
        // Info events are logged without the session time.
        Log.i(TAG, "=== onInfo() => what " + what + ", extra " + extra);
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "=== onRendererInitializationError() => after " + getSessionTime() + " ms", e);
    }

    private long getSessionTime() {
        return SystemClock.elapsedRealtime() - mSessionStartTimeMs;
    }
}
