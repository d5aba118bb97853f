/*
 * Turns settings change notifications into music-volume changes. Each onChange reads the music
 * stream volume from AudioManager and calls the listener only if it differs from the last value
 * seen. The first value is read in the constructor, so the listener hears only later changes. The
 * Handler goes to ContentObserver, which uses it to deliver onChange.
 */
package fm.webradio.mobile.android.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings and reports each change of the music stream volume, wherever it
 * was made (hardware keys, other apps).
 */
public class AudioVolumeObserver extends ContentObserver {

    public interface AudioVolumeObserverListener {
        void onChange(int volume);
    }

    private final AudioManager mAudioManager;
    private final AudioVolumeObserverListener mListener;
    /**
     * Last volume reported or read at construction; the comparison in onChange runs against it.
     */
    private int mLastVolume;

    public AudioVolumeObserver(Context context, Handler handler, AudioVolumeObserverListener listener) {
        super(handler);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mListener = listener;
        mLastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A notification with the same volume, say 7 then 7, is dropped; 7 then 8 updates this
        // field and reports 8.
        if (volume != mLastVolume) {
            mLastVolume = volume;
            mListener.onChange(volume);
        }
    }
}
