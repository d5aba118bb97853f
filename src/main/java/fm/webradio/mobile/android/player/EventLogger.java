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
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTime() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + getSessionTime() + ", " + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTime() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTime() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "rendererInitError [" + getSessionTime() + "]", e);
    }

    private long getSessionTime() {
        return SystemClock.elapsedRealtime() - mSessionStartTimeMs;
    }
}
