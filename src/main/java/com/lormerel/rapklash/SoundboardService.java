/*
 * Runs soundboard playback as a service built on AudioService: intents reaching onStartCommand are
 * matched by action string and passed to the base class's play, pause, skip, stop, rewind, URL and
 * conditional play or pause handlers. A receiver registered in onCreate and unregistered in
 * onDestroy turns a noisy-audio broadcast into a pause through that same dispatch. Audio focus
 * uses one cached AudioFocusRequest on API 26 and later and the music stream type before that,
 * with audioFocusState recording whether focus is held so repeated requests or abandons do
 * nothing.
 */
package com.lormerel.rapklash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by getAudioFocusRequest and then reused, so the abandon call gets the same
     * instance the request used.
     */
    protected AudioFocusRequest audioFocusRequest = null;
    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The pause is dispatched by calling onStartCommand directly on this instance, so
                // it takes the same path as a PAUSE intent sent to the service.
                intent = new Intent("com.lormerel.rapklash.soundboard.action.PAUSE", null, context, AudioService.class);
                intent.putExtra("com.lormerel.rapklash.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(intent, 0, 0);
            }
        }
    };

    /**
     * This and the following playback and metadata hooks have empty bodies, so these base-class
     * callbacks have no effect in this service.
     */
    @Override
    protected final void updateMetadata(String title, long duration) {
    }

    @Override
    protected final void onTitleChanged(String title) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getRequestCode() {
        return 2;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // State changes only when focus was not already held, a helper exists and the request
            // succeeds, so a failed request leaves NoFocus and the next call tries again.
            if (this.audioFocusState != AudioFocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                this.audioFocusState = AudioFocusState.Focused;
            }
        } else if (this.audioFocusState != AudioFocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.audioFocusState = AudioFocusState.Focused;
        }
    }

    @Override
    public final String getPlayAction() {
        // These action strings must match the ones onStartCommand compares against, or intents
        // built from a getter would fall through the dispatch.
        return "com.lormerel.rapklash.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.lormerel.rapklash.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.lormerel.rapklash.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.lormerel.rapklash.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.lormerel.rapklash.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, and any exception is swallowed so service
            // creation continues even if registration fails.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception unused) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions are swallowed, which covers unregistering a receiver that onCreate failed
            // to register.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception unused) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The text is the track title followed by the localized playing label in parentheses.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action is ignored; START_NOT_STICKY means the system does
        // not recreate the service with a null intent after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lormerel.rapklash.soundboard.action.PLAY".equals(action)) {
                handlePlayAction(intent);
            } else if ("com.lormerel.rapklash.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.lormerel.rapklash.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.lormerel.rapklash.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.lormerel.rapklash.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.lormerel.rapklash.soundboard.action.URL".equals(action)) {
                handleUrlAction(intent);
            } else if ("com.lormerel.rapklash.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.lormerel.rapklash.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: focus is abandoned only while held, and on success the
            // state returns to NoFocus.
            if (this.audioFocusState == AudioFocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                this.audioFocusState = AudioFocusState.NoFocus;
            }
        } else if (this.audioFocusState == AudioFocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
            this.audioFocusState = AudioFocusState.NoFocus;
        }
    }

    @Override
    final void handlePlayAction(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if (this.playbackState == PlaybackState.Playing && this.player != null && this.player.supportsCommand(PlayerCommands.Command.SEEK_TO)) {
            this.player.seekTo(0);
        }
        // The base handling runs in every case, after any seek.
        super.handlePlayAction(intent);
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Both callers check audioFocusHelper for null first, so the listener set here is not
        // null; the request asks for transient, duckable focus, accepts a delayed grant and pauses
        // when ducked.
        if (this.audioFocusRequest == null) {
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
        }
        return this.audioFocusRequest;
    }
}
