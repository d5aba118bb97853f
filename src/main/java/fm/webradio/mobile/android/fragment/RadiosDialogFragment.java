/*
 * Builds a single-choice dialog over the application's full radio list. Tapping a row only stores
 * that radio in selectedRadio; OK passes it to the listener and closes the dialog, and Cancel
 * closes it without reporting. The listener is given through setListener before showing, or taken
 * from the host activity when the system recreates the dialog, so that activity must implement
 * RadiosDialogFragmentListener.
 */
package fm.webradio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.activity.MainApplication;
import fm.webradio.mobile.android.adapter.RadioArrayAdapter;
import fm.webradio.mobile.android.model.Radio;

import java.util.List;

/**
 * Dialog listing every radio, without favorite buttons, to pick one. Only OK reports the picked
 * radio to the listener.
 */
public class RadiosDialogFragment extends DialogFragment {

    private RadiosDialogFragmentListener listener;
    /**
     * Stays set across rebuilds of the dialog, so the row picked before is checked again.
     */
    private Radio selectedRadio;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog reports to its activity.
        if (savedInstanceState != null) {
            listener = (RadiosDialogFragmentListener) getActivity();
        }
        final List<Radio> radios = ((MainApplication) getActivity().getApplication()).getAllRadios();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.alarm_radio_label));
        RadioArrayAdapter adapter = new RadioArrayAdapter(getActivity(), R.layout.a_radio_list_item,
                R.layout.a_radio_list_item, radios, true);
        // indexOf uses Radio.equals, so the radio is found by its number; a null or absent radio
        // gives -1, which leaves no row checked.
        builder.setSingleChoiceItems(adapter, radios.indexOf(selectedRadio), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is a position in radios, since the adapter shows that same list in the
                // same order.
                selectedRadio = radios.get(which);
            }
        });
        builder.setPositiveButton(R.string.action_ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Nothing is reported while no radio is picked.
                if (selectedRadio != null) {
                    listener.onRadioDialodPositiveButtonClick(selectedRadio);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.action_cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Closes without reaching the listener, so any stored pick is dropped.
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setListener(RadiosDialogFragmentListener listener) {
        this.listener = listener;
    }

    public interface RadiosDialogFragmentListener
    {
        void onRadioDialodPositiveButtonClick(Radio radio);
    }
}
