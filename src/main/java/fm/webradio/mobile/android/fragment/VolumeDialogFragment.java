/*
 * Shows a dialog with a SeekBar for choosing the alarm volume. The value passed to setVolume
 * before the dialog is built becomes the bar's starting position. OK stores the bar's position and
 * passes it to the listener; Cancel closes the dialog without reporting anything.
 */
package fm.webradio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import fm.webradio.mobile.android.R;

public class VolumeDialogFragment extends DialogFragment {

    private VolumeDialogFragmentListener listener;
    private SeekBar volumeSeekBar;
    /**
     * Starting value of the bar; OK overwrites it with the accepted value.
     */
    private int volume;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog reports to its activity; the bar keeps its own state.
        if (savedInstanceState != null) {
            listener = (VolumeDialogFragmentListener) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.alarm_volume_label));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.a_volume_layout, null);
        // These paddings are raw pixels, so the gap looks smaller on denser screens.
        layout.setPadding(30, 50, 30, 50);
        builder.setView(layout);
        this.volumeSeekBar = (SeekBar) layout.findViewById(R.id.volumeSeekBar);
        // SeekBar keeps progress between 0 and its max, so a value out of that range is clamped.
        this.volumeSeekBar.setProgress(volume);

        builder.setPositiveButton(R.string.action_ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                volume = volumeSeekBar.getProgress();
                // The listener has to be set through setListener before OK is pressed, unless the
                // dialog was recreated and took the activity as its listener.
                listener.onVolumeDialodPositiveButtonClick(volumeSeekBar.getProgress());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.action_cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel leaves volume unchanged and reports nothing.
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Has to be called before the dialog is built; a later call does not move a bar that already
     * exists.
     */
    public void setVolume(int volume)
    {
        this.volume = volume;
    }

    public void setListener(VolumeDialogFragmentListener listener){
        this.listener = listener;
    }

    public interface VolumeDialogFragmentListener
    {
        void onVolumeDialodPositiveButtonClick(int volume);
    }
}
