/*
 * Stand-in for ExoPlayer 1 (not served by the registries): only the types and members that the
 * app names. Playback itself goes through fm.webradio.mobile.android.player.DemoPlayer.
 */
package com.google.android.exoplayer.metadata.id3;

public final class TextInformationFrame extends Id3Frame {

    public String description;
}
