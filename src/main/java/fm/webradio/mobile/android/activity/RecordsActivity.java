/*
 * Lists the saved recordings and plays one at a time through a single MediaPlayer owned by the
 * activity, with play/pause, stop and a seek bar. A tap, or the contextual play action, sets
 * currentRecord; resetPlayingRecord then loads that record's file path as the data source, and
 * startPlayingRecord prepares it. The prepared listener starts playback, stops the radio through
 * the bound RadioService and begins a half-second display refresh posted on the handler.
 * Completion or a player error resets the player to the same record, ready to play from the start.
 * A long press opens an action mode whose delete action asks for confirmation, deletes the record
 * and reloads the list in place.
 */
package fm.webradio.mobile.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.adapter.RecordArrayAdapter;
import fm.webradio.mobile.android.helper.RecordHelper;
import fm.webradio.mobile.android.model.Record;
import fm.webradio.mobile.android.service.RadioService;
import fm.webradio.mobile.android.utils.BitmapsCache;
import fm.webradio.mobile.android.utils.IConstants;
import fm.webradio.mobile.android.utils.Utils;

import java.util.List;

public class RecordsActivity extends AbstractActivity {

    private static final String TAG = "== RecordsActivity - ";

    /**
     * Main-thread handler that runs the display refresh task; stopDisplayPlayingRecordingTimer
     * removes the task from it.
     */
    private Handler handler = new Handler();
    /**
     * Created in onCreate and released and nulled in onDestroy, so any use after onDestroy would
     * hit null.
     */
    private MediaPlayer mediaPlayer;

    private TextView mMessageTextView;
    private TextView recordName;
    private TextView recordStartTime;
    private ImageView recordLogo;
    private SeekBar progressBar;
    private TextView currentDurationLabel;
    private TextView totalDurationLabel;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ListView mRecordsListView;
    private RecordArrayAdapter mRecordsAdapter;
    /**
     * Loaded once in onCreate and handed to the adapter; deleteRecord refills this same list
     * instead of assigning a new one.
     */
    private List<Record> records;
    private Record currentRecord;

    /**
     * True from a start or resume request until a pause, a reset or a failed prepare. The play
     * button combines it with the player position to choose between pause, resume and start.
     */
    private boolean mRecordPlaying;

    private RadioService mRadioService;
    private boolean mRadioServiceBound;
    private ServiceConnection mRadioServiceConnection;

    /**
     * List position of the long-pressed row while the action mode is open, and -1 otherwise; the
     * action callbacks read it before the mode closes.
     */
    public int selectedItem = -1;
    /**
     * Non-null only while the contextual action bar is open, which blocks a second long press from
     * opening another one.
     */
    private ActionMode mActionMode;

    /**
     * Returns the content view defined as R.layout.activity_records.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_records;
    }

    /**
     * Returns the content title defined as R.string.app_menu_my_records_title.
     */
    @Override
    protected int getContentTitle() {
        return R.string.app_menu_my_records_title;
    }

    /**
     * Creates the records activity.
     *
     * @param savedInstanceState
     *         the activity bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "=== onCreate() => " + toString());

        super.onCreate(savedInstanceState);

        // Purge files
        RecordHelper.instance.purgeFiles(this);

        // Get data
        records = RecordHelper.instance.loadAllRecords(this);

        // Display views
        mMessageTextView = (TextView) findViewById(R.id.message);
        recordName = (TextView) findViewById(R.id.recordName);
        recordStartTime = (TextView) findViewById(R.id.recordStartTime);
        recordLogo = (ImageView) findViewById(R.id.recordLogo);
        currentDurationLabel = (TextView) findViewById(R.id.currentDuration);
        totalDurationLabel = (TextView) findViewById(R.id.totalDuration);

        mRecordsListView = (ListView) findViewById(R.id.listView);
        mRecordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The clicked position indexes records, the list that was given to the adapter.
                currentRecord = records.get(position);
                // Reset comes before start because prepare is only valid once a data source is
                // set; reset also drops whatever record was loaded before.
                resetPlayingRecord();
                startPlayingRecord();
            }
        });
        mRecordsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false while an action mode is already open leaves the long press
                // unconsumed, and no new selection is made.
                boolean handled = true;
                if (mActionMode != null) {
                    handled = false;
                } else {
                    selectedItem = position;
                    mActionMode = startSupportActionMode(mActionModeCallback);
                    view.setSelected(true);
                }
                return handled;
            }
        });
        mRecordsAdapter = new RecordArrayAdapter(this, R.id.listView, R.layout.a_record_list_item, records);
        mRecordsListView.setAdapter(mRecordsAdapter);
        // When the list is empty, the message view is shown in its place.
        mRecordsListView.setEmptyView(mMessageTextView);

        playButton = (ImageButton) findViewById(R.id.recordPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Does nothing until a record has been chosen, since the player has no data source
                // before then.
                if (currentRecord != null) {
                    if (mRecordPlaying) {
                        pausePlayingRecord();

                    } else if (mediaPlayer.getCurrentPosition() != 0) {
                        resumePlayingRecord();

                    } else {
                        startPlayingRecord();
                    }
                }
            }
        });
        stopButton = (ImageButton) findViewById(R.id.recordStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (currentRecord != null) {
                    // Reloads the current record's file so the next press of play starts from the
                    // beginning.
                    resetPlayingRecord();
                }
            }
        });
        progressBar = (SeekBar) findViewById(R.id.progressSeekBar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the refresh while the thumb is dragged, so the timer task does not keep
                // moving it under the user's finger.
                stopDisplayPlayingRecordingTimer();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int totalDuration = mediaPlayer.getDuration();
                // Converts the seek bar progress into a position in milliseconds, using the
                // record's total duration.
                int currentPosition = Utils.progressToTimer(seekBar.getProgress(), totalDuration);

                // forward or backward to certain seconds
                mediaPlayer.seekTo(currentPosition);

                // update timer progress again
                if (mRecordPlaying) {
                    // The refresh restarts only while playing, so the display of a paused record
                    // stays where the user left it.
                    startDisplayPlayingRecordingTimer();
                }
            }
        });

        // Media player
        initializeMediaPlayer();

        // Initializing Radio Service.
        initializeRadioService();
    }

    /**
     * Destroys the records activity.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "=== onDestroy() => " + toString());

        // The pending refresh task is removed before the player is released and nulled; otherwise
        // its next run would read the position of a null player.
        stopDisplayPlayingRecordingTimer();

        mediaPlayer.release();
        mediaPlayer = null;

        // Bound in onCreate, so unbound whether or not the connection has come up.
        unbindService(mRadioServiceConnection);
        // Cleared by hand because onServiceDisconnected is not called for an unbind that the
        // activity makes itself.
        mRadioServiceBound = false;

        super.onDestroy();
    }

    /**
     * Initializes media player.
     */
    private void initializeMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A partial wake lock keeps the CPU running during playback while the screen is off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts once prepare has finished, and only then are the radio
                    // stopped and the display updated.
                    mediaPlayer.start();
                    onStartPlayingRecord();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e("ERROR", "What: " + what + " Extra: " + extra);
                    resetPlayingRecord();
                    // Returning true marks the error as handled, so the completion listener is not
                    // called for it as well.
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // At the end of a record the player is reset to the same file, which puts the
                    // display back to zero.
                    resetPlayingRecord();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes radio service.
     */
    private void initializeRadioService() {
        mRadioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // The binder is cast to RadioServiceBinder to reach the service instance that
                // onStartPlayingRecord and onResumePlayingRecord use to stop the radio.
                RadioService.RadioServiceBinder binder = (RadioService.RadioServiceBinder) service;
                mRadioService = binder.getService();
                mRadioServiceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mRadioServiceBound = false;
            }
        };
        Intent intent = new Intent(this, RadioService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; the binding is undone
        // in onDestroy.
        bindService(intent, mRadioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The runnable object to be called for updating playing record time.
     */
    private Runnable mUpdatePlayingRecordTimeTask = new Runnable() {
        public void run() {
            // Each run reads the live position and duration from the player, so the labels follow
            // seeks and pauses.
            long currentDuration = mediaPlayer.getCurrentPosition();

            // Displaying Current Time
            String currentDurationString = Utils.milliSecondsToTimer(currentDuration);
            currentDurationLabel.setText(currentDurationString);

            // Displaying Total Time
            long totalDuration = mediaPlayer.getDuration();
            String totalDurationString = Utils.milliSecondsToTimer(totalDuration);
            totalDurationLabel.setText(totalDurationString);

            // Updating progress bar
            int progress = Utils.getProgressPercentage(currentDuration, totalDuration);
            // Converts position and duration to a percentage for the seek bar; the seek handler
            // maps that percentage back to milliseconds.
            progressBar.setProgress(progress);

            // Running this task again every half second
            handler.postDelayed(this, 500);
        }
    };


    /**
     * Resets playing record.
     */
    private void resetPlayingRecord() {
        // Cleared first so the play button treats the player as stopped, even if loading the file
        // fails.
        mRecordPlaying = false;
        try {
            // reset returns the player to its idle state and throws away any prepared media, so
            // setDataSource can be called again.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(currentRecord.getFilePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The display is reset even when setting the data source throws, because the exception is
        // only logged.
        onResetPlayingRecord();
    }

    /**
     * When reset playing record.
     */
    private void onResetPlayingRecord() {
        // Stops the refresh before zeroing the labels, so a pending run cannot write the old
        // position back.
        stopDisplayPlayingRecordingTimer();
        playButton.setImageResource(R.drawable.btn_play);
        progressBar.setProgress(0);
        currentDurationLabel.setText(getString(R.string.media_player_start_time));
        totalDurationLabel.setText(getString(R.string.media_player_infinite_time));
    }

    /**
     * Starts playing record.
     */
    private void startPlayingRecord() {
        // Set before prepare and cleared again if prepare throws, so a failed load leaves the play
        // button in its start state.
        mRecordPlaying = true;
        try {
            // Synchronous prepare; the prepared listener set in initializeMediaPlayer then starts
            // playback.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mRecordPlaying = false;
        }
    }

    /**
     * When is starting playing record.
     */
    private void onStartPlayingRecord() {
        // Stops the radio so that only the recording is heard.
        mRadioService.stopRadio();
        startDisplayPlayingRecordingTimer();
        playButton.setImageResource(R.drawable.btn_pause);
        recordName.setText(currentRecord.getName());
        // Shows the record's start time in the app's display date format.
        recordStartTime.setText(IConstants.DISPLAY_DATE_FORMATTER.format(currentRecord.getStartTime()));
        // The record's radio logo is loaded into the image view through the bitmap cache.
        BitmapsCache.displayImageInView(currentRecord.getRadio().getLogo(), recordLogo);
    }

    /**
     * Pauses playing record.
     */
    private void pausePlayingRecord() {
        try {
            mediaPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is cleared even if pause throws, so the next press of play resumes instead of
        // pausing again.
        mRecordPlaying = false;
        onPausePlayingRecord();
    }

    /**
     * When is pausing playing record.
     */
    private void onPausePlayingRecord() {
        stopDisplayPlayingRecordingTimer();
        playButton.setImageResource(R.drawable.btn_play);
    }

    /**
     * Resumes playing record.
     */
    private void resumePlayingRecord() {
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even if start throws, which moves the button to its pause state.
        mRecordPlaying = true;
        onResumePlayingRecord();
    }

    /**
     * When is resuming playing record.
     */
    private void onResumePlayingRecord() {
        // The radio is stopped again on resume, since it may have been started while this record
        // was paused.
        mRadioService.stopRadio();
        startDisplayPlayingRecordingTimer();
        playButton.setImageResource(R.drawable.btn_pause);
    }

    /**
     * Starts timer updating playing record time.
     */
    public void startDisplayPlayingRecordingTimer() {
        // The first refresh runs after half a second; from then on the task posts itself again.
        handler.postDelayed(mUpdatePlayingRecordTimeTask, 500);
    }

    /**
     * Stops timer updating playing record time.
     */
    public void stopDisplayPlayingRecordingTimer() {
        // Removes every pending post of the refresh task, which also ends its self-repeating
        // chain.
        handler.removeCallbacks(mUpdatePlayingRecordTimeTask);
    }

    /**
     * Deletes record.
     *
     * @param record
     *         the record to delete.
     */
    private void deleteRecord(Record record) {
        // On success the records are reloaded from storage rather than removed one by one, so the
        // list matches what is saved.
        boolean deleted = RecordHelper.instance.deleteRecord(this, record);
        if (deleted) {
            Toast.makeText(getApplicationContext(), getString(R.string.record_delete_done_message), Toast.LENGTH_LONG).show();
            // Refilled in place and then notified, so the adapter built on this list shows the new
            // contents.
            records.clear();
            records.addAll(RecordHelper.instance.loadAllRecords(this));
            mRecordsAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.record_delete_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prepares for delete record.
     *
     * @param record
     *         the record to delete.
     */
    private void prepareForDelete(final Record record) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.record_delete_confirmation_message));
        builder.setPositiveButton(getString(R.string.action_delete_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The record is deleted only when the positive button is pressed; cancel just
                // closes the dialog.
                deleteRecord(record);
            }
        });
        builder.setNegativeButton(getString(R.string.action_cancel_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Contextual action bar opened by a long press; its play and delete actions work on the row at
     * selectedItem.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.records, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is left unchanged when the mode is shown again.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            if (item.getItemId() == R.id.action_record_play) {
                // The record is read before mode.finish, because finishing calls
                // onDestroyActionMode, which sets selectedItem back to -1.
                currentRecord = records.get(selectedItem);
                resetPlayingRecord();
                startPlayingRecord();
                mode.finish(); // Actions performed, close the CAB.
                handled = true;
            } else if (item.getItemId() == R.id.action_record_delete) {
                // Taken into a final local so that the confirmation dialog still refers to this
                // record after the mode has closed and the selection is cleared.
                final Record record = records.get(selectedItem);
                prepareForDelete(record);
                mode.finish(); // Actions performed, close the CAB.
                handled = true;
            }
            return handled;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing both lets the next long press open a new action mode.
            mActionMode = null;
            selectedItem = -1;
        }
    };

}
