/*
 * Wraps the AudioManager focus calls for an AudioService and writes focus changes back into that
 * service's fields. The AudioFocusRequest pair is for the newer API, where the listener is set on
 * the request itself. The stream-type pair registers this helper as the listener.
 */
package com.lormerel.rapklash;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus and gives it back, each call true when granted, and acts
 * on focus changes: a loss pauses the service, and a gain after a passing loss resumes it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * True only while a transient loss has interrupted playback. A gain then resumes playback and
     * clears it, and a permanent loss clears it too.
     */
    private boolean resumeOnGain;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocusState = AudioService.AudioFocusState.Focused;
            if (resumeOnGain) {
                resumeOnGain = false;
                service.resume();
            }
        } else if (focusChange < 0) {
            // A passing loss keeps the focus request, so the gain that ends it comes back here.
            boolean permanent = (focusChange == AudioManager.AUDIOFOCUS_LOSS);
            // Every loss is negative, so the transient and can-duck losses also pause rather than
            // lower the volume. Example: while playing, AUDIOFOCUS_LOSS_TRANSIENT sets
            // resumeOnGain and pauses but leaves Focused, and the next AUDIOFOCUS_GAIN calls
            // resume().
            resumeOnGain = !permanent && service.playbackState == AudioService.PlaybackState.Playing;
            if (permanent) {
                service.audioFocusState = AudioService.AudioFocusState.NoFocus;
            }
            service.pause(false);
        }
    }
}
