/*
 * Stand-in for ExoPlayer 1 (not served by the registries): only the types and members that the
 * app names. Playback itself goes through fm.webradio.mobile.android.player.DemoPlayer.
 */
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer {

    public static class DecoderInitializationException extends Exception {

        public String mimeType;
        public boolean secureDecoderRequired;
        public String decoderName;
    }
}
