/*
 * Edits the single wake-up alarm and schedules it with AlarmManager. onCreate loads the stored
 * enabled flag, radio, hour, minute, volume and seven day flags from PreferenceHelper into fields,
 * shows them, and prepares one dialog fragment per setting; each dialog reports back through a
 * listener callback that updates the matching field and its label. Nothing is stored until Save,
 * which writes every field back to preferences and then calls updateAlarmManager to set or cancel
 * the broadcast to AlarmReceiver, while Cancel drops the edits. The alarmSet flag tracks whether
 * an alarm is believed scheduled and picks the toast shown on pause.
 */
package fm.webradio.mobile.android.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.fragment.RadiosDialogFragment;
import fm.webradio.mobile.android.fragment.RepeatDialogFragment;
import fm.webradio.mobile.android.fragment.TimeDialogFragment;
import fm.webradio.mobile.android.fragment.VolumeDialogFragment;
import fm.webradio.mobile.android.helper.PreferenceHelper;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.receiver.AlarmReceiver;
import fm.webradio.mobile.android.utils.BitmapsCache;

import java.util.Calendar;

@SuppressWarnings("FieldCanBeLocal")
public class AlarmActivity extends AbstractActivity implements RadiosDialogFragment.RadiosDialogFragmentListener, RepeatDialogFragment.RepeatDialogFragmentListener, TimeDialogFragment.TimeDialogFragmentListener, VolumeDialogFragment.VolumeDialogFragmentListener
{
    /*
     * Fields.
     */
    private boolean alarmSet;
    private AlarmManager alarmManager;

    private CheckBox mAlarmEnabledCheckBox;
    private ImageView mRadioLogoImageView;
    private Button mCancelButton;
    private Button mSaveButton;
    private TextView mRadioNameTextView;
    private TextView mRepeatTextView;
    private TextView mTimeTextView;
    private TextView mVolumeTextView;
    private LinearLayout mAlarmRadioLayout;
    private LinearLayout mAlarmRepeatLayout;
    private LinearLayout mAlarmTimeLayout;
    private LinearLayout mAlarmVolumeLayout;

    private boolean mAlarmEnabled;
    /**
     * Seven flags, one per weekday: index 0 matches the Monday labels and index 6 the Sunday ones,
     * as in the label arrays below.
     */
    private boolean[] mAlarmRepeatDays;
    /**
     * Used as a 24-hour Calendar.HOUR_OF_DAY value when scheduling.
     */
    private int mAlarmTimeHour;
    private int mAlarmTimeMinute;
    private int mAlarmVolumePercent;
    /**
     * Static and filled once per process by the first onCreate; getSelectedDaysSummary reads the
     * short array, so it must be set before that method is called.
     */
    public static CharSequence[] sAlarmDaysFullDisplayValues;
    public static CharSequence[] sAlarmDaysShortDisplayValues;

    private Radio mAlarmRadio;
    private RadiosDialogFragment mRadiosDialogFragment;
    private RepeatDialogFragment mRepeatDialogFragment;
    private TimeDialogFragment mTimeDialogFragment;
    private VolumeDialogFragment mVolumeDialogFragment;

    /*
     * Overridden methods.
     */
    @Override
    protected int getContentView()
    {
        return R.layout.activity_alarm;
    }

    @Override
    protected int getContentTitle()
    {
        return R.string.app_menu_alarm_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The parent inflates activity_alarm into the shell here, so every findViewById below
        // depends on this call coming first.
        super.onCreate(savedInstanceState);

        // Initialize the alarm manager.
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Initialize the day display labels.
        if (sAlarmDaysFullDisplayValues == null)
        {
            // The null check keeps the strings loaded by the first instance; later instances reuse
            // them rather than reading resources again.
            sAlarmDaysFullDisplayValues = new String[]
            {
                getString(R.string.day_monday_full_label),
                getString(R.string.day_tuesday_full_label),
                getString(R.string.day_wednesday_full_label),
                getString(R.string.day_thursday_full_label),
                getString(R.string.day_friday_full_label),
                getString(R.string.day_saturday_full_label),
                getString(R.string.day_sunday_full_label)
            };
        }

        if (sAlarmDaysShortDisplayValues == null)
        {
            sAlarmDaysShortDisplayValues = new String[]
            {
                getString(R.string.day_monday_short_label),
                getString(R.string.day_tuesday_short_label),
                getString(R.string.day_wednesday_short_label),
                getString(R.string.day_thursday_short_label),
                getString(R.string.day_friday_short_label),
                getString(R.string.day_saturday_short_label),
                getString(R.string.day_sunday_short_label)
            };
        }

        // Initialize the alarm enabled check box.
        mAlarmEnabledCheckBox = (CheckBox)findViewById(R.id.alarmEnabled);
        mAlarmEnabledCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Only the field changes here; the stored flag and the schedule follow on Save.
                mAlarmEnabled = isChecked;
            }
        });

        // Initialize the radio picker views.
        mRadioNameTextView = (TextView)findViewById(R.id.radioName);
        mRadioLogoImageView = (ImageView)findViewById(R.id.radioLogo);

        // Initialize the selected values views.
        mTimeTextView = (TextView)findViewById(R.id.time);
        mRepeatTextView = (TextView)findViewById(R.id.repeat);
        mVolumeTextView = (TextView)findViewById(R.id.volume);

        // Initialize the alarm radio layout.
        mAlarmRadioLayout = (LinearLayout)findViewById(R.id.radioSelector);
        // The click handlers use dialog fragments that are assigned near the end of onCreate; this
        // works because no click can arrive before onCreate returns.
        mAlarmRadioLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                mRadiosDialogFragment.show(getSupportFragmentManager(), "radioPicker");
            }
        });

        // Initialize the alarm time layout.
        mAlarmTimeLayout = (LinearLayout)findViewById(R.id.timeSelector);
        mAlarmTimeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // The current choice is pushed in before each show, since onTimeSet may have
                // changed it after the fragment was created.
                mTimeDialogFragment.setHour(mAlarmTimeHour);
                mTimeDialogFragment.setMinute(mAlarmTimeMinute);
                mTimeDialogFragment.show(getSupportFragmentManager(), "timePicker");
            }
        });

        // Initialize the alarm repeat layout.
        mAlarmRepeatLayout = (LinearLayout)findViewById(R.id.repeatSelector);
        mAlarmRepeatLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                mRepeatDialogFragment.show(getSupportFragmentManager(), "repeatPicker");
            }
        });

        // Initialize the alarm volume layout.
        mAlarmVolumeLayout = (LinearLayout)findViewById(R.id.volumeSelector);
        mAlarmVolumeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                mVolumeDialogFragment.show(getSupportFragmentManager(), "volumePicker");
            }
        });

        // Initialize the cancel button.
        mCancelButton = (Button)findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Reloads the stored flag so an unsaved checkbox change is dropped; no preference
                // or schedule is written.
                mAlarmEnabled = PreferenceHelper.isAlarmEnabled(AlarmActivity.this);
                onBackPressed();
            }
        });

        // Initialize the save button.
        mSaveButton = (Button)findViewById(R.id.save);
        mSaveButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // Save the selected values in the preferences.
                PreferenceHelper.setAlarmEnabled(AlarmActivity.this, mAlarmEnabled);
                // With no radio chosen 0 is stored, the number for which the alarm starts nothing.
                PreferenceHelper.setAlarmRadioNumber(AlarmActivity.this, mAlarmRadio != null ? mAlarmRadio.getNumber() : 0);
                PreferenceHelper.setAlarmHour(AlarmActivity.this, mAlarmTimeHour);
                PreferenceHelper.setAlarmMinute(AlarmActivity.this, mAlarmTimeMinute);
                PreferenceHelper.setAlarmVolume(AlarmActivity.this, mAlarmVolumePercent);

                // Save the alarm enabled for which day.
                for (int i = 0; i < mAlarmRepeatDays.length; i++)
                {
                    // Day i is stored under index i, so the seven flags round-trip with the
                    // isAlarmEnabledForDay reads in onCreate.
                    PreferenceHelper.setAlarmEnabledForDay(AlarmActivity.this, mAlarmRepeatDays[i], i);
                }

                // Update the alarm manager.
                updateAlarmManager();
                // Scheduling comes before leaving because leaving triggers onPause, whose toast
                // reads the alarmSet value that updateAlarmManager has just set.
                onBackPressed();
            }
        });

        // Retrieve the previous values from the preferences.
        mAlarmEnabled = PreferenceHelper.isAlarmEnabled(this);
        // May be null when the stored number matches no loaded radio; the UI guard below and save
        // handle that.
        mAlarmRadio = ((MainApplication)getApplication()).getRadioByNumber(PreferenceHelper.getAlarmRadioNumber(this));
        mAlarmTimeHour = PreferenceHelper.getAlarmHour(this);
        mAlarmTimeMinute = PreferenceHelper.getAlarmMinute(this);
        mAlarmVolumePercent = PreferenceHelper.getAlarmVolume(this);
        // An enabled alarm whose broadcast is still held counts as set until a save changes it.
        alarmSet = mAlarmEnabled && PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null;

        mAlarmRepeatDays = new boolean[] {PreferenceHelper.isAlarmEnabledForDay(this, 0),
                PreferenceHelper.isAlarmEnabledForDay(this, 1),
                PreferenceHelper.isAlarmEnabledForDay(this, 2),
                PreferenceHelper.isAlarmEnabledForDay(this, 3),
                PreferenceHelper.isAlarmEnabledForDay(this, 4),
                PreferenceHelper.isAlarmEnabledForDay(this, 5),
                PreferenceHelper.isAlarmEnabledForDay(this, 6) };

        // Update the UI with the previous values.
        mAlarmEnabledCheckBox.setChecked(mAlarmEnabled);
        // With no matching radio, the name and logo views keep their layout defaults.
        if (mAlarmRadio != null)
        {
            mRadioNameTextView.setText(mAlarmRadio.getName());
            BitmapsCache.displayImageInView(mAlarmRadio.getLogo(), mRadioLogoImageView);
        }
        // Zero-padded, so hour 7 and minute 5 show as 07 : 05.
        mTimeTextView.setText(String.format("%02d : %02d", mAlarmTimeHour, mAlarmTimeMinute));
        mVolumeTextView.setText(mAlarmVolumePercent + " %");
        // Relies on the short labels built above; with no day chosen the none label is shown
        // instead.
        mRepeatTextView.setText(getSelectedDaysSummary(mAlarmRepeatDays, getString(R.string.alarm_repeat_none_label)));

        // Initialize the radios dialog fragment.
        mRadiosDialogFragment = new RadiosDialogFragment();
        mRadiosDialogFragment.setListener(this);

        // Initialize the repeat dialog fragment.
        mRepeatDialogFragment = new RepeatDialogFragment();
        // The repeat dialog gets the day array once, at creation; its result replaces
        // mAlarmRepeatDays through the callback.
        mRepeatDialogFragment.setRepeatDays(mAlarmRepeatDays);
        mRepeatDialogFragment.setListener(this);

        // Initialize the time picker dialog fragment.
        mTimeDialogFragment = new TimeDialogFragment();
        mTimeDialogFragment.setHour(mAlarmTimeHour);
        mTimeDialogFragment.setMinute(mAlarmTimeMinute);
        mTimeDialogFragment.setListener(this);

        // Initialize the volume picker dialog fragment.
        mVolumeDialogFragment = new VolumeDialogFragment();
        mVolumeDialogFragment.setVolume(mAlarmVolumePercent);
        mVolumeDialogFragment.setListener(this);
    }

    @Override
    protected void onPause()
    {
        // Shows on every pause; without a save it reports the alarm found at creation.
        if (alarmSet)
        {
            Toast.makeText(this, getString(R.string.alarm_enabled_message), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.alarm_disabled_message), Toast.LENGTH_SHORT).show();
        }

        super.onPause();
    }

    /*
     * Radios dialog fragment callback.
     */
    @Override
    public void onRadioDialodPositiveButtonClick(Radio radio)
    {
        // The radio is kept only in the field until Save stores its number.
        mAlarmRadio = radio;
        mRadioNameTextView.setText(radio.getName());
        BitmapsCache.displayImageInView(radio.getLogo(), mRadioLogoImageView);
    }

    /*
     * Repeat dialog fragment callback.
     */
    @Override
    public void onRepeatDialodPositiveButtonClick(boolean[] repeatDays)
    {
        // The returned array becomes the field that Save and updateAlarmManager read.
        mAlarmRepeatDays = repeatDays;
        mRepeatTextView.setText(getSelectedDaysSummary(mAlarmRepeatDays, getString(R.string.alarm_repeat_none_label)));
    }

    /*
     * Time dialog fragment callback.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute)
    {
        mAlarmTimeHour = hour;
        mAlarmTimeMinute = minute;
        // Only the field and label change; the time dialog is refreshed from the fields before it
        // is next shown.
        mTimeTextView.setText(String.format("%02d : %02d", hour, minute));
    }

    /*
     * Volume dialog fragment callback.
     */
    @Override
    public void onVolumeDialodPositiveButtonClick(int volumePercent)
    {
        // Unlike the time dialog, the volume dialog is given a value only at creation.
        mAlarmVolumePercent = volumePercent;
        mVolumeTextView.setText(volumePercent + " %");
    }

    /*
     * Utility methods.
     */
    private static String getSelectedDaysSummary(boolean[] selectedDays, String noRepeatLabel)
    {
        // Appends the short label and ". " for each set flag in index order; with Monday and
        // Wednesday set it gives those two labels, each followed by ". ", ending in a space.
        StringBuilder repeat = new StringBuilder();
        for (int i = 0; i < selectedDays.length; i++)
        {
            if (selectedDays[i])
            {
                repeat.append(sAlarmDaysShortDisplayValues[i]).append(". ");
            }
        }

        // An empty builder means no flag was set, so the caller's none label is returned.
        return repeat.length() != 0
                ? repeat.toString()
                : noRepeatLabel;
    }

    /**
     * Schedules or cancels the alarm from the current fields rather than the stored preferences,
     * and records the outcome in alarmSet.
     */
    private void updateAlarmManager()
    {
        // Build the alarm manager intent.
        Intent intent = new Intent(this, AlarmReceiver.class);

        boolean daySelected = false;
        for (int i = 0; i < mAlarmRepeatDays.length; i++)
        {
            // Each day flag travels as an extra named alarm_day_0 to alarm_day_6; daySelected ends
            // true if any flag is set.
            intent.putExtra("alarm_day_" + i, mAlarmRepeatDays[i]);
            daySelected = daySelected || mAlarmRepeatDays[i];
        }

        // Request code 0 with the AlarmReceiver target matches the broadcast tested in onCreate;
        // extras are not part of that match, so this call updates the same pending intent's
        // extras, and the cancel below finds an alarm scheduled with any day flags.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Check if the alarm is enable or not.
        if (mAlarmEnabled)
        {
            // Set the time to launch the alarm.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, mAlarmTimeMinute);
            calendar.set(Calendar.HOUR_OF_DAY, mAlarmTimeHour);

            // A time already passed today is scheduled for tomorrow.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            {
                // Example: at 14:30 with 07:15 chosen, the calendar first holds today 07:15:00,
                // which has passed, so it moves to tomorrow 07:15; choosing 07:15 at 07:15:20 also
                // counts as passed.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // With any day chosen the alarm repeats every INTERVAL_DAY from the first time, on
            // every day; the per-day choice is carried only by the extras.
            if (daySelected)
            {
                // Set the alarm to be repeated based on selected days.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
            else
            {
                // Special case if no repeat set. Set the alarm to only one.
                intent.putExtra("no_repeat", true);
                // Same target and request code as above, so FLAG_UPDATE_CURRENT adds no_repeat to
                // the existing pending intent instead of creating a second one.
                PendingIntent pendingIntentNoRepeat = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // A one-shot alarm: set fires once at the computed time.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentNoRepeat);
            }

            // Marks the alarm as scheduled for the toast in onPause.
            alarmSet = true;
        }
        else
        {
            // Cancels any alarm whose pending intent matches, whatever extras it was set with.
            alarmManager.cancel(pendingIntent);
            alarmSet = false;
        }
    }
}
