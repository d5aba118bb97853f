/*
 * Startup screen that loads the radio list through GetRadioListAsync, which calls back to this
 * activity before and after its work. onPreExecute shows the progress bar and a loading message.
 * onPostExecute then either shows the number of radios and moves on to RadioActivity, or shows a
 * failure message and stays.
 */
package fm.webradio.mobile.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.async.GetRadioListAsync;
import fm.webradio.mobile.android.model.Radio;

import java.util.List;

public class MainActivity extends Activity implements GetRadioListAsync.AsyncListener<List<Radio>>
{
    /*
     * Constants.
     */
    private static final String TAG = "== MainActivity - ";

    /*
     * Fields.
     */
    private ProgressBar progressBar;
    private TextView message;

    /*
     * Overridden methods.
     */
    @Override
    protected void onCreate(Bundle aSavedInstanceState)
    {
        Log.i(TAG, "=== onCreate() => " + this.toString());

        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        message = (TextView) findViewById(R.id.message);

        // This activity is passed twice, and its onPreExecute and onPostExecute are the listener
        // callbacks.
        new GetRadioListAsync(this, this).execute();
    }

    @Override
    public void onPreExecute()
    {
        progressBar.setVisibility(View.VISIBLE);
        message.setText(getString(R.string.app_radios_update_title));
    }

    @Override
    public void onPostExecute(List<Radio> aRadioList)
    {
        // A null list (offline) or an empty one is a failure; the screen then stays open with the
        // error message.
        if (aRadioList != null && !aRadioList.isEmpty())
        {
            // Example: with 42 radios the text is 42, a space, then the done message.
            message.setText(aRadioList.size() + " " + getString(R.string.app_radios_update_done_ok));
            launchRadio();
        }
        else
        {
            message.setText(getString(R.string.app_radios_update_done_ko));
        }

        progressBar.setVisibility(View.INVISIBLE);
    }

    /*
     * Private methods.
     */
    private void launchRadio()
    {
        Intent intent = new Intent(this, RadioActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from RadioActivity does not
        // return to it.
        finish();
    }
}
