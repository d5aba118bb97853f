/*
 * Stand-in for ExoPlayer 1 (not served by the registries): only the types and members that the
 * app names. Playback itself goes through fm.webradio.mobile.android.player.DemoPlayer.
 */
package com.google.android.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public int reason;
}
