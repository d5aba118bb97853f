/*
 * Stand-in for ExoPlayer 1 (not served by the registries): only the types and members that the
 * app names. Playback itself goes through fm.webradio.mobile.android.player.DemoPlayer.
 */
package com.google.android.exoplayer.metadata.id3;

public final class GeobFrame extends Id3Frame {

    public final String mimeType;
    public final String filename;
    public final String description;

    public GeobFrame(String mimeType, String filename, String description) {
        super("GEOB");
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
    }
}
