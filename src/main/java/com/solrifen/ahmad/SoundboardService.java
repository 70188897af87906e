/*
 * Foreground audio service for soundboard clips. onStartCommand maps each action string to a
 * playback method. A receiver registered in onCreate and removed in onDestroy turns "audio
 * becoming noisy" broadcasts into a pause through that same dispatcher. Audio focus is requested
 * and released through focusHelper, using a cached AudioFocusRequest on API 26 and later and the
 * music stream before that. focusState is updated only when the helper reports success.
 */
package com.solrifen.ahmad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind get a ServiceBinder wrapping this instance.
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Registration errors are swallowed, so the service keeps running without
			// pause-on-unplug handling.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Swallowing the exception also covers a receiver that was never registered because
			// registration failed.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// After preparation, the notification shows the title followed by the playing label in
		// parentheses, and then playback starts.
		setState(PlayerState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

    @Override
	final void play(final Intent intent) {
		// If a clip is already playing and seeking is supported, it goes back to position 0 before
		// the parent's play handles the intent.
		if (state == PlayerState.Playing && player != null &&
				player.supports(MediaCommands.Command.SEEK_TO)) {
			player.seekTo(0);
		}

		super.play(intent);
	}

	/**
	 * The playback event hooks are empty, so the service does nothing extra on these events.
	 */
	@Override
	protected final void onSourceChanged(final String source) { }
	@Override
	protected final void onPlaybackStarted() { }
	@Override
	protected final void onPlaybackStopped() { }
	@Override
	protected final void onPlaybackCompleted() { }
	@Override
	protected final void onPlaybackPaused() { }
	@Override
	protected final void onPositionChanged(final String source, final long position) { }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and actions that match no branch do nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.player.soundboard.action.PLAY".equals(action)) {
				play(intent);
			}
			else if ("com.example.player.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			}
			else if ("com.example.player.soundboard.action.SKIP".equals(action)) {
				skip();
			}
			else if ("com.example.player.soundboard.action.STOP".equals(action)) {
				stop();
			}
			else if ("com.example.player.soundboard.action.REWIND".equals(action)) {
				rewind();
			}
			else if ("com.example.player.soundboard.action.URL".equals(action)) {
				openUrl(intent);
			}
			else if ("com.example.player.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();

			}
			else if ("com.example.player.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

        // After the system kills the service, it is not recreated unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

	@Override
	final void requestAudioFocus() {
	    // While focusState is Focused, calls do nothing. The state changes only if the helper
	    // reports that focus was granted.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        if (focusState != FocusState.Focused && focusHelper != null &&
                    focusHelper.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusHelper != null &&
                    focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    /**
     * Built once and reused, because abandoning focus on API 26 and later must pass the same
     * request object used to request it.
     */
    protected AudioFocusRequest audioFocusRequest = null;

	@Override
    final AudioFocusRequest getAudioFocusRequest() {
	    if (audioFocusRequest == null) {
            // Transient focus lets other apps lower their volume. Delayed gain is accepted. Asking
            // to pause when ducked means focusHelper receives a focus-loss callback instead of the
            // system lowering the volume by itself.
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
	    return audioFocusRequest;
    }

	@Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Releases focus only from the Focused state, and sets NoFocus only when the helper
            // confirms that focus was abandoned.
            if (focusState == FocusState.Focused && focusHelper != null &&
                    focusHelper.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusHelper != null &&
                    focusHelper.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

	/**
	 * These strings match those checked in onStartCommand, so intents built from them reach the
	 * matching branch.
	 */
	@Override
	public final String getPlayAction() { return "com.example.player.soundboard.action.PLAY"; }

	@Override
	public final String getPauseAction() { return "com.example.player.soundboard.action.PAUSE"; }

	@Override
	public final String getStopAction() { return "com.example.player.soundboard.action.STOP"; }

	@Override
	public final String getSkipAction() { return "com.example.player.soundboard.action.SKIP"; }

	@Override
	public final String getRewindAction() { return "com.example.player.soundboard.action.REWIND"; }

	@Override
	final int getServiceType() { return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC; }

	/**
	 * When the service leaves the foreground, its notification stays, detached from the service.
	 */
	@Override
	final int getStopType() { return STOP_FOREGROUND_DETACH; }

	/**
	 * When output is about to become noisy, a PAUSE intent with the ignore-if-stopped extra goes
	 * straight to onStartCommand in this process, without starting the service again.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent("com.example.player.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.example.player.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
}
