package fm.webradio.mobile.android.model;

/**
 * Lifecycle states of the media player.
 */
public enum MediaPlayerState {

    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    ERROR
}
