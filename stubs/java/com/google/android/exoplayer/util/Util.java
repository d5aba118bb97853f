/*
 * Stand-in for ExoPlayer 1 (not served by the registries): only the types and members that the
 * app names. Playback itself goes through fm.webradio.mobile.android.player.DemoPlayer.
 */
package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /** The application name and the Android release, as in "name (Android 15)". */
    public static String getUserAgent(Context context, String applicationName) {
        // Unlike ExoPlayer's own, this leaves out the app and library versions.
        return applicationName + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
