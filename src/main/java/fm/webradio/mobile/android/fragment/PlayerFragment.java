/*
 * Shows the player panel in two layouts, a collapsed slider row and an expanded view, and turns
 * button presses into calls on the host activity. Radio, record and volume events arrive through
 * three listener interfaces and only update views. Radio changes refresh the name, logo and
 * favorite icon, and playback states switch the play/pause icons and spinners. Record events drive
 * an elapsed-time label that updates once a second on the shared handler. The volume seek bar, the
 * mute toggle and the music stream volume are kept in step with each other.
 */
package fm.webradio.mobile.android.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.util.Util;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Record;
import fm.webradio.mobile.android.observer.AudioVolumeObserver;
import fm.webradio.mobile.android.service.RadioService;
import fm.webradio.mobile.android.service.RecordService;
import fm.webradio.mobile.android.utils.BitmapsCache;
import fm.webradio.mobile.android.utils.Utils;

/**
 * Player panel with collapsed (slider) and expanded views, playback, record and volume controls.
 */
public class PlayerFragment extends Fragment implements RadioService.RadioServiceListener,
		RecordService.RecordServiceListener, AudioVolumeObserver.AudioVolumeObserverListener {

	/**
	 * Log tag used only by onError.
	 */
	private static final String TAG = "== PlayerFragment ->";

	/**
	 * Implemented by the hosting activity; onCreateView casts the activity to it, so any other
	 * host fails with a ClassCastException.
	 */
	public interface PlayerFragmentListener {
        void onPlayButtonClick();
        void onStopButtonClick();
        void onPreviousButtonClick();
        void onNextButtonClick();
		void onRecordButtonClick();
		void onShareButtonClick();
		void onFavoriteRadioChangeInPlayerFragment();
    }

	private PlayerFragmentListener playerFragmentListener;

	/**
	 * Created with the fragment, so its tasks run on the looper of the thread that constructed it;
	 * both recording tasks below go through it.
	 */
	private Handler handler = new Handler();

	private AudioManager audioManager;
	private SeekBar volumeSeekbar;
	/**
	 * Stream volume saved when mute is switched on, and restored to the seek bar when mute is
	 * switched off.
	 */
	private int volumeProgress;

	/**
	 * Last radio passed to onUpdateCurrentRadio, null until then; updateFavorite only acts when an
	 * incoming radio equals it.
	 */
	private Radio mCurrentRadio;

	private LinearLayout dragViewCollapsed;
	private ImageView sliderIconImageView;
	private TextView sliderNameTextView;
	private ProgressBar sliderProgressBar;
	private ImageButton sliderPlayButton;

	private LinearLayout dragViewExpanded;
	private ImageView radioFavoriteImageView;
	private ImageView radioShareImageView;
	private ImageView radioIconImageView;
	private TextView radioNameTextView;
	private TextView radioStateTextView;
	private ProgressBar progressBar;

	private TextView recordStateTextView;
	private ToggleButton volumeMuteToggleButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private ImageButton recordButton;

	/**
	 * Epoch milliseconds at which the running recording began; 0 means no recording is running,
	 * and onStart checks this before restarting the timer.
	 */
	private long mRecordStartTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		playerFragmentListener = (PlayerFragmentListener) getActivity();

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frg_player, container, false);

		// Initialize audio manager
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Makes the hardware volume keys adjust the music stream while this activity is in front,
		// the same stream the seek bar drives.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set initial volume if we are passing as a parameter
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null && extras.containsKey("volume")) {
			int volumePercent = extras.getInt("volume");
			// Multiplying before dividing keeps the integer result from collapsing to 0: with a
			// maximum of 15 and volume 50, 15 * 50 / 100 = 7, the fraction being dropped.
			int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumePercent / 100 ;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume , 0);
		}

		// Initialize player UI
		initializeRadioUI(rootView);

		return rootView;
	}

	/**
	 * Binds every view and listener; it needs audioManager, so it runs after the audio setup in
	 * onCreateView.
	 */
	private void initializeRadioUI(ViewGroup rootView) {

		dragViewCollapsed = (LinearLayout) rootView.findViewById(R.id.dragViewCollapsed);
		dragViewExpanded = (LinearLayout) rootView.findViewById(R.id.dragViewExpanded);

		sliderNameTextView = (TextView) rootView.findViewById(R.id.sliderRadioName);
		sliderIconImageView = (ImageView) rootView.findViewById(R.id.sliderRadioLogo);
		sliderProgressBar = (ProgressBar) rootView.findViewById(R.id.sliderProgress);
		sliderPlayButton = (ImageButton) rootView.findViewById(R.id.sliderRadioPlay);
		// The slider's play button and the expanded play button both report onPlayButtonClick, so
		// the activity handles play/pause the same way from either layout.
		sliderPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				playerFragmentListener.onPlayButtonClick();
			}
		});

		// The favorite and share buttons are ImageButtons kept in ImageView fields; only their
		// image and click listener are used.
		radioFavoriteImageView = (ImageButton) rootView.findViewById(R.id.btnRadioFavorite);
		radioFavoriteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				playerFragmentListener.onFavoriteRadioChangeInPlayerFragment();
			}
		});

		radioShareImageView = (ImageButton) rootView.findViewById(R.id.btnRadioShare);
		radioShareImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				playerFragmentListener.onShareButtonClick();
			}
		});

		radioNameTextView = (TextView) rootView.findViewById(R.id.radioName);
		radioStateTextView = (TextView) rootView.findViewById(R.id.radioState);
		radioIconImageView = (ImageView) rootView.findViewById(R.id.radioIcon);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		recordStateTextView = (TextView) rootView.findViewById(R.id.recordState);

		playButton = (ImageButton) rootView.findViewById(R.id.btnPlay);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				playerFragmentListener.onPlayButtonClick();
			}
		});

		stopButton = (ImageButton) rootView.findViewById(R.id.btnStop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				playerFragmentListener.onStopButtonClick();
			}
		});

		previousButton = (ImageButton) rootView.findViewById(R.id.btnPrevious);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				playerFragmentListener.onPreviousButtonClick();
			}
		});

		nextButton = (ImageButton) rootView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				playerFragmentListener.onNextButtonClick();
			}
		});


		recordButton = (ImageButton) rootView.findViewById(R.id.btnRecord);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				playerFragmentListener.onRecordButtonClick();
			}
		});

		volumeSeekbar = (SeekBar) rootView.findViewById(R.id.volumeSeekBar);
		// Max and progress are set before the listener is attached, so this initial sync does not
		// write a volume back to the stream.
		volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the bar while muted unchecks the toggle, whose listener restores the
				// saved volume and unmutes before the drag sets the new level.
				if (volumeMuteToggleButton.isChecked()) {
					volumeMuteToggleButton.setChecked(false);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is ignored, so setProgress calls from the mute toggle and from onChange
				// also set the stream volume; flag 0 shows no system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
			}
		});

		volumeMuteToggleButton = (ToggleButton) rootView.findViewById(R.id.btnVolume);
		volumeMuteToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						if (isChecked) {
							// The current volume is read before setProgress(0), because that call
							// lowers the stream to 0 through the seek bar listener.
							volumeProgress = audioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);
							volumeSeekbar.setProgress(0);
						} else {
							// Putting the saved value back also restores the stream volume through
							// the seek bar listener; the stream is then unmuted below.
							volumeSeekbar.setProgress(volumeProgress);
						}

						audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
								isChecked);
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		// The timer stops while the fragment is stopped so it no longer touches the views; onStart
		// brings it back if a recording is still running.
		handler.removeCallbacks(mUpdateRecordingTimeTask);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A recording still running when the fragment starts again gets its timer back.
		if (mRecordStartTime != 0) {
			handler.post(mUpdateRecordingTimeTask);
		}
	}
	

	/**
	 * Called by the owner of the sliding panel; exactly one of the two layouts is visible after
	 * each call.
	 */
	public void onSliderCollapsed() {
    	dragViewCollapsed.setVisibility(View.VISIBLE);
    	dragViewExpanded.setVisibility(View.GONE);
    }

    public void onSliderExpanded() {
    	dragViewCollapsed.setVisibility(View.GONE);
    	dragViewExpanded.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUpdateCurrentRadio(Radio radio) {
		// Kept so updateFavorite can compare later favorite changes against the radio on screen.
		mCurrentRadio = radio;
		updateRadioUI(radio);
    }

	@Override
    public void onUpdateRadioState(Radio radio, boolean playWhenReady,
    		int playbackState) {

    	updateRadioButtons(radio, playWhenReady, playbackState);
    }

	/**
	 * Starts from the exception's localized message, which may be null, and replaces it for two
	 * ExoPlayer cases; a null message means nothing is logged.
	 */
	@Override
	public void onError(Exception e) {

			// Error messages are only logged
			String errorString = e.getLocalizedMessage();
			if (e instanceof UnsupportedDrmException) {
				// Special case DRM failures.
				UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
				// Below API 18, DRM is reported as unsupported; otherwise an unsupported scheme
				// gets its own message and any other reason gets a generic one.
				errorString = getString(Util.SDK_INT < 18 ? R.string.error_drm_not_supported
						: unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ? R.string.error_drm_unsupported_scheme
						: R.string.error_drm_unknown);
			} else if (e instanceof ExoPlaybackException
					&& e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
				// Special case for decoder initialization failures.
				MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecTrackRenderer.DecoderInitializationException) e
						.getCause();
				// A null decoder name means no decoder was picked, caused by a failed decoder
				// query, a missing secure decoder or no decoder for the MIME type. With a name,
				// that decoder was found but could not be created.
				if (decoderInitializationException.decoderName == null) {
					if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
						errorString = getString(R.string.error_querying_decoders);
					} else if (decoderInitializationException.secureDecoderRequired) {
						errorString = getString(R.string.error_no_secure_decoder,
								decoderInitializationException.mimeType);
					} else {
						errorString = getString(R.string.error_no_decoder,
								decoderInitializationException.mimeType);
					}
				} else {
					errorString = getString(R.string.error_instantiating_decoder,
							decoderInitializationException.decoderName);
				}
			}
			if (errorString != null) {
				Log.e(TAG, "=== onError: " + errorString);
			}
	}

    /**
     * Update radio UI on CurrentRadio Changed
     */
    private void updateRadioUI(Radio radio) {

		// Refreshes both layouts with the radio's logo, name and favorite icon and hides both
		// spinners; onUpdateRadioState shows them again while the stream loads.
		radioFavoriteImageView.setImageResource(radio.isFavorite() ? R.drawable.img_btn_favorite_on :
				R.drawable.img_btn_favorite_off);

        BitmapsCache.displayImageInView(radio.getLogo(), sliderIconImageView);
        
        sliderNameTextView.setText(radio.getName());

		sliderProgressBar.setVisibility(View.GONE);

		BitmapsCache.displayImageInView(radio.getLogo(), radioIconImageView);

        radioNameTextView.setText(radio.getName());

		progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Update player buttons
     */
    private void updateRadioButtons(Radio radio, boolean playWhenReady, int mediaPlayerState) {

		// Idle and ended show play with no spinner, preparing shows pause with both spinners,
		// buffering shows pause with only the expanded spinner, and ready follows playWhenReady.
		// Unknown states change no icon, but the label below is still set.
		switch (mediaPlayerState) {

		case ExoPlayer.STATE_IDLE :

            sliderPlayButton.setImageResource(R.drawable.btn_play);
            sliderProgressBar.setVisibility(View.GONE);

            playButton.setImageResource(R.drawable.btn_play);
			progressBar.setVisibility(View.GONE);

			// Only the idle state resets the record button image.
			recordButton.setImageResource(R.drawable.btn_record);

			break;

		case ExoPlayer.STATE_PREPARING:

            // Slider Panel
            sliderPlayButton.setImageResource(R.drawable.btn_pause);
            sliderProgressBar.setVisibility(View.VISIBLE);

            playButton.setImageResource(R.drawable.btn_pause);
            progressBar.setVisibility(View.VISIBLE);

			break;

		case ExoPlayer.STATE_BUFFERING:

            // Slider Panel
            sliderPlayButton.setImageResource(R.drawable.btn_pause);
            sliderProgressBar.setVisibility(View.GONE);

            playButton.setImageResource(R.drawable.btn_pause);
            progressBar.setVisibility(View.VISIBLE);

			break;

		case ExoPlayer.STATE_READY :
			if (playWhenReady) {
                sliderPlayButton.setImageResource(R.drawable.btn_pause);
                sliderProgressBar.setVisibility(View.GONE);

                playButton.setImageResource(R.drawable.btn_pause);
				progressBar.setVisibility(View.GONE);
			}
			else {
                sliderPlayButton.setImageResource(R.drawable.btn_play);
                sliderProgressBar.setVisibility(View.GONE);

                playButton.setImageResource(R.drawable.btn_play);
				progressBar.setVisibility(View.GONE);
			}
			break;
		case ExoPlayer.STATE_ENDED :

            sliderPlayButton.setImageResource(R.drawable.btn_play);
            sliderProgressBar.setVisibility(View.GONE);

            playButton.setImageResource(R.drawable.btn_play);
			progressBar.setVisibility(View.GONE);

			break;
		default:
			break;
		}
		radioStateTextView.setText(Utils.getMediaPlayerStateLabel(getActivity(), playWhenReady, mediaPlayerState));
    }



	@Override
	public void onRecordStarting(Record record) {
		recordButton.setImageResource(R.drawable.img_btn_record_pressed);

		// The record's start time is taken as epoch milliseconds; the timer posted next subtracts
		// it from the clock each second.
		mRecordStartTime = record.getStartTime().getTime();

		// schedule task
		handler.post(mUpdateRecordingTimeTask);
	}

	@Override
	public void onRecordStopping(Record record) {
		recordButton.setImageResource(R.drawable.img_btn_record);
		recordStateTextView.setText(R.string.media_player_state_record_saving);
		// Resetting to 0 keeps onStart from restarting the timer after the recording ends.
		mRecordStartTime = 0;

		handler.removeCallbacks(mUpdateRecordingTimeTask);
	}

	@Override
	public void onRecordStopped(Record record) {
		recordButton.setImageResource(R.drawable.img_btn_record);
		recordStateTextView.setText(R.string.media_player_state_record_finished);

		// The finished message stays for 2000 ms and is then cleared by mClearRecordingTimeTask.
		handler.postDelayed(mClearRecordingTimeTask, 2000);
	}
	
	@Override
	public void onRecordError(Record record) {

		recordButton.setImageResource(R.drawable.img_btn_record);
		recordStateTextView.setText(R.string.media_player_state_record_error);
		// Same reset as in onRecordStopping; the error text is cleared 2000 ms later.
		mRecordStartTime = 0;

		handler.removeCallbacks(mUpdateRecordingTimeTask);
		handler.postDelayed(mClearRecordingTimeTask, 2000);
	}

	@Override
	public void onChange(int volume) {
		// Mirrors a volume change made elsewhere; because the seek bar listener writes progress
		// back to the stream, this also sets the stream to the same value.
		volumeSeekbar.setProgress(volume);
	}

	/**
	 * Reposts itself every second until removed; it is removed in onStop, onRecordStopping and
	 * onRecordError, and posted again in onStart while a recording runs.
	 */
	private Runnable mUpdateRecordingTimeTask = new Runnable() {
		public void run() {

			// Example: started at 10,000 ms and run at 75,000 ms gives 65,000 ms, which
			// Utils.milliSecondsToTimer formats after the recording prefix.
			long recordTime = System.currentTimeMillis() - mRecordStartTime;
			recordStateTextView.setText(getString(R.string.media_player_state_record_starting) +
					Utils.milliSecondsToTimer(recordTime));

			// run task again in one second
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Empties the record label; posted 2000 ms after a recording finishes or fails.
	 */
	private Runnable mClearRecordingTimeTask = new Runnable() {
		public void run() {
			recordStateTextView.setText("");
		}
	};

	/**
	 * Called when a favorite changes elsewhere; only a radio equal to the one on screen, by
	 * Radio.equals, updates the stored flag and the favorite icon.
	 */
	public void updateFavorite(Radio radio) {
		if (radio.equals(mCurrentRadio)) {
			mCurrentRadio.setFavorite(radio.isFavorite());

			radioFavoriteImageView.setImageResource(mCurrentRadio.isFavorite() ? R.drawable.img_btn_favorite_on :
					R.drawable.img_btn_favorite_off);
		}
	}
}
