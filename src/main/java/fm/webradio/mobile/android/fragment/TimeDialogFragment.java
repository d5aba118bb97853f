package fm.webradio.mobile.android.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

/**
 * Time picker dialog starting at the hour and minute set before it is shown; the picked time goes
 * to the listener.
 */
public class TimeDialogFragment extends DialogFragment {

    private TimeDialogFragmentListener listener;
    /**
     * Hour 0-23 and minute 0-59, as TimePickerDialog takes them; both are 0 when never set.
     */
    private int hour;
    private int minute;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog reports to its activity; the picker keeps its time.
        if (savedInstanceState != null) {
            listener = (TimeDialogFragmentListener) getActivity();
        }
        // The listener is the picker's OnTimeSetListener, so it gets the time when the picker is
        // confirmed.
        return new TimePickerDialog(getActivity(), listener, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setListener(TimeDialogFragmentListener listener) {
        this.listener = listener;
    }

    public interface TimeDialogFragmentListener extends TimePickerDialog.OnTimeSetListener
    {
    }
}
