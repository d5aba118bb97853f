package fm.webradio.mobile.android.model;

/**
 * Lifecycle states of the media player; none of the shown code refers to them.
 */
public enum MediaPlayerState {

    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    ERROR
}
