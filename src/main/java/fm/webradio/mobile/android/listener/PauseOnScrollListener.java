package fm.webradio.mobile.android.listener;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses the image loader while a list flings and/or while it is dragged by touch, resumes it
 * when the list comes to rest, and passes every event on to the given listener.
 */
public class PauseOnScrollListener extends RecyclerView.OnScrollListener {

    private final ImageLoader mImageLoader;
    private final boolean mPauseOnFling;
    private final boolean mPauseOnScroll;
    /**
     * Every event is forwarded to it unconditionally, so it must not be null.
     */
    private final RecyclerView.OnScrollListener mExternalListener;

    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnFling, boolean pauseOnScroll,
                                 RecyclerView.OnScrollListener externalListener) {
        mImageLoader = imageLoader;
        mPauseOnFling = pauseOnFling;
        mPauseOnScroll = pauseOnScroll;
        mExternalListener = externalListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Idle always resumes the loader, whichever flag paused it.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            mImageLoader.resume();
        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING && mPauseOnScroll) {
            mImageLoader.pause();
        } else if (newState == RecyclerView.SCROLL_STATE_SETTLING && mPauseOnFling) {
            mImageLoader.pause();
        }
        mExternalListener.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        mExternalListener.onScrolled(recyclerView, dx, dy);
    }
}
