/*
 * Lets the user pick a sleep-timer duration from a radio group and, on save, runs a CountDownTimer
 * that shows the time remaining and stops the radio through the bound RadioService when it ends.
 * The duration, the timer and two views are static, so a running timer keeps going after the
 * screen closes and updates whichever screen last set those views. The chosen duration is stored
 * through PreferenceHelper on save and set back to "off" when the timer finishes, while cancel
 * reloads the stored value. The service is bound in onStart and unbound in onStop.
 */
package fm.webradio.mobile.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.helper.PreferenceHelper;
import fm.webradio.mobile.android.service.RadioService;
import fm.webradio.mobile.android.utils.Utils;

import java.text.MessageFormat;

public class SleepTimerActivity extends AbstractActivity {

    /**
     * Index 0 (-1) means the timer is off; the other entries are in milliseconds, for example 30 *
     * 60 * 1000 = 1800000 for thirty minutes. The order must match the order of the radio buttons,
     * because a button's child index selects the entry.
     */
    private static final int[] sDurations = {-1, 15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 90 * 60 * 1000};

    /**
     * Static so the chosen duration and the running timer outlive this activity instance. The
     * timer keeps counting after the screen is left, and shows in the views of the open screen.
     */
    private static int mDuration;

    /**
     * Non-null only while a countdown runs; each save cancels it before starting a new one.
     */
    private static CountDownTimer mCountDownTimer;

    /**
     * Points to the views of the screen created most recently and is nulled when that screen is
     * destroyed, which is why the timer callbacks check for null.
     */
    private static TextView mTimerRemainingTextView;

    private static RadioGroup mTimerDurationsRadioGroup;

    private Button mCancelButton;
    private Button mSaveButton;

    private ServiceConnection mServiceConnection;
    private RadioService mRadioService;
    private boolean mBound;

    @Override
    protected int getContentView() {
        return R.layout.activity_sleep_timer;
    }

    @Override
    protected int getContentTitle() {
        return R.string.app_menu_sleep_timer_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("--- SleepTimerActivity", toString());
        super.onCreate(savedInstanceState);

        // Starts from the stored duration, so an earlier unsaved choice is dropped.
        mDuration = PreferenceHelper.getSleepTimerDuration(this);
        mTimerRemainingTextView = (TextView) findViewById(R.id.timerRemaining);

        mTimerDurationsRadioGroup = (RadioGroup) findViewById(R.id.timerDurations);
        mTimerDurationsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) mTimerDurationsRadioGroup.findViewById(checkedId);
                // The checked button's position in the group selects the matching duration, for
                // example the third child gives index 2, which is thirty minutes.
                int index = mTimerDurationsRadioGroup.indexOfChild(radioButton);
                mDuration = sDurations[index];
            }
        });
        int index = getDurationIndex(mDuration);
        RadioButton radioButton = (RadioButton) mTimerDurationsRadioGroup.getChildAt(index);
        // Preselects the button for the stored duration; checking it also runs the listener above,
        // which sets mDuration to that same value.
        mTimerDurationsRadioGroup.check(radioButton.getId());

        mCancelButton = (Button) findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Restores the stored duration so the choice the user did not save leaves no trace
                // in the static field.
                mDuration = PreferenceHelper.getSleepTimerDuration(SleepTimerActivity.this);
                onBackPressed();
            }
        });

        mSaveButton = (Button) findViewById(R.id.save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Any earlier countdown is cancelled first, so only one timer can stop the radio.
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
                // Choosing "off" starts no timer, which together with the cancel above disables a
                // running one.
                if (mDuration != sDurations[0]) {
                    // Counts down from the chosen duration, ticking once a second.
                    mCountDownTimer = new CountDownTimer(mDuration, 1 * 1000) {

                        public void onTick(long millisUntilFinished) {
                            if (mTimerRemainingTextView != null) {
                                mTimerRemainingTextView.setText(Utils.milliSecondsToTimer(millisUntilFinished));
                            }
                        }

                        public void onFinish() {
                            // After firing, the timer resets to "off" both in memory and in
                            // storage, so the next screen opens with "off" checked.
                            mDuration = sDurations[0];
                            PreferenceHelper.setSleepTimerDuration(SleepTimerActivity.this, mDuration);
                            // Views are updated only if a screen still holds them; the toast and
                            // the radio stop happen in either case.
                            if (mTimerRemainingTextView != null) {
                                mTimerRemainingTextView.setText("");
                                int index = getDurationIndex(mDuration);
                                RadioButton radioButton = (RadioButton) mTimerDurationsRadioGroup.getChildAt(index);
                                mTimerDurationsRadioGroup.check(radioButton.getId());
                            }
                            Toast.makeText(SleepTimerActivity.this, getString(R.string.sleep_timer_stop_message), Toast.LENGTH_SHORT).show();
                            // Uses the service bound by the screen that started the timer.
                            mRadioService.stopRadio();
                        }
                    }.start();
                }

                // Stored whether or not a timer was started, so "off" is saved as well.
                PreferenceHelper.setSleepTimerDuration(SleepTimerActivity.this, mDuration);
                onBackPressed();
            }
        });

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                RadioService.RadioServiceBinder binder = (RadioService.RadioServiceBinder) service;
                mRadioService = binder.getService();
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBound = false;
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, RadioService.class);
        // Binding here, with the unbind in onStop, keeps the connection only while the screen is
        // visible.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Bound in onStart, so unbound whether or not the connection has come up.
        unbindService(mServiceConnection);
        // Cleared by hand because onServiceDisconnected is not called when the activity unbinds
        // itself.
        mBound = false;
    }

    @Override
    public void onDestroy() {
        // The timer outlives the screen, but its views go with it unless a newer screen holds them.
        if (mTimerDurationsRadioGroup == findViewById(R.id.timerDurations)) {
            // Once no screen holds the views, the timer's null checks skip its display updates.
            mTimerRemainingTextView = null;
            mTimerDurationsRadioGroup = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen reports the current state; the duration is shown in whole minutes,
        // for example 5400000 / 60000 = 90.
        if (mDuration == sDurations[0]) {
            Toast.makeText(this, getString(R.string.sleep_timer_disabled_message), Toast.LENGTH_SHORT).show();
        } else {
            String message = MessageFormat.format(getString(R.string.sleep_timer_enabled_message), mDuration / (60 * 1000));
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        super.onPause();
    }

    /**
     * Linear search that returns the first index whose value equals the given duration, or -1 if
     * there is none, for example 3600000 gives 3.
     */
    private int getDurationIndex(int duration) {
        int index = -1;
        for (int i = 0; i < sDurations.length && index == -1; i++) {
            if (sDurations[i] == duration) {
                index = i;
            }
        }
        return index;
    }

}
