package fm.webradio.mobile.android.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

/**
 * Sets up a progressive stream (mp3, aac, ogg...) by its URI, sent with the app's user agent.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;
    /**
     * The player last set up, kept only to read its audio session id.
     */
    private MediaPlayer mMediaPlayer;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer mediaPlayer) throws IOException {
        mMediaPlayer = mediaPlayer;
        // The user agent goes out as a request header when the stream is opened.
        mediaPlayer.setDataSource(mContext, mUri, Collections.singletonMap("User-Agent", mUserAgent));
    }

    /**
     * 0 until a player has been set up.
     */
    @Override
    public int getCurrentAudioSessionId() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getAudioSessionId();
    }
}
