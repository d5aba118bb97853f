package fm.webradio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.activity.AlarmActivity;

/**
 * Dialog with one checkbox per day for choosing repeat days. setRepeatDays must be called before
 * the dialog is shown; recreated by the system, the dialog keeps its days in its saved state.
 */
public class RepeatDialogFragment extends DialogFragment {

    private RepeatDialogFragmentListener listener;
    private boolean[] repeatDays;
    private boolean[] repeatDaysTmp;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog reports to its activity and shows the days it had.
        if (savedInstanceState != null) {
            listener = (RepeatDialogFragmentListener) getActivity();
            repeatDays = savedInstanceState.getBooleanArray("repeatDays");
        }

        // Edits go to a copy, so Cancel leaves the caller's array unchanged.
        this.repeatDaysTmp = new boolean[this.repeatDays.length];

        System.arraycopy(this.repeatDays, 0, this.repeatDaysTmp, 0, this.repeatDays.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.alarm_repeat_label));

        // The copy's length must match the number of day labels, because each checked item writes
        // to its own index.
        builder.setMultiChoiceItems(AlarmActivity.sAlarmDaysFullDisplayValues, this.repeatDaysTmp,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        repeatDaysTmp[which] = isChecked;
                    }
                });
        builder.setPositiveButton(R.string.action_ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // On OK the field points at the edited copy, and that same array is passed to the
                // listener.
                repeatDays = repeatDaysTmp;
                listener.onRepeatDialodPositiveButtonClick(repeatDays);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.action_cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("repeatDays", repeatDaysTmp);
    }

    public void setRepeatDays(boolean[] repeatDays) {
        this.repeatDays = repeatDays;
    }

    public void setListener(RepeatDialogFragmentListener listener){
        this.listener = listener;
    }

    public interface RepeatDialogFragmentListener
    {
        void onRepeatDialodPositiveButtonClick(boolean[] repeatDays);
    }
}
