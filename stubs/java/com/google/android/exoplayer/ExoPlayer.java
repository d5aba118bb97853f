/*
 * Stand-in for ExoPlayer 1 (not served by the registries): only the types and members that the
 * app names. Playback itself goes through fm.webradio.mobile.android.player.DemoPlayer.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
