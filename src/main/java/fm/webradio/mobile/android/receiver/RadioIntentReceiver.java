package fm.webradio.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import fm.webradio.mobile.android.service.RadioService;

/**
 * Stops the radio when the audio is about to become noisy, e.g. headphones unplugged.
 */
public class RadioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            Intent stopIntent = new Intent(context, RadioService.class);
            stopIntent.setAction("action_stop");
            // startService hands the stop action to the running service, or starts the service to
            // receive it.
            context.startService(stopIntent);
        }
    }
}
