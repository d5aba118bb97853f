package fm.webradio.mobile.android.player;

import android.content.Context;
import android.net.Uri;

/**
 * Sets up an HLS (m3u/m3u8) stream: the platform player reads the playlist itself, so only the
 * URL differs from a progressive stream.
 */
public class HlsRendererBuilder extends ExtractorRendererBuilder {

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        // Uri.parse does not check the URL; a bad one shows up only when the source is set or
        // prepared.
        super(context, userAgent, Uri.parse(url));
    }
}
