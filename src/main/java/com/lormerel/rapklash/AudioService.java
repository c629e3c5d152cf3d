/*
 * Drives one reusable MediaPlayer through PlaybackState. play resets it into Reset and prepares it
 * asynchronously, setPlaybackState(Playing) takes focus and starts it, pause and resume switch
 * between Paused and Playing, and stop releases it. Every state change goes through
 * setPlaybackState, which calls the matching abstract hook. Changes the user sees redraw the
 * foreground notification, whose buttons send the subclass's action strings back to this service.
 * The playlist is a static reference swapped from the playlist manager's thread.
 */
package com.lormerel.rapklash;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one sound at a time through a MediaPlayer, in the foreground, with audio focus. A sound is
 * named by a URL intent or is a track of the playlist that the playlist manager handed over.
 * Subclasses give the actions, the notification and request codes, the focus calls and the hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlaybackState {
        Stopped, Reset, Playing, Paused
    }

    public enum AudioFocusState {
        Focused, NoFocus
    }

    public interface PlayerCommands {
        enum Command {
            PLAY, PAUSE, STOP, SEEK_TO
        }

        boolean supportsCommand(Command command);
    }

    /**
     * A MediaPlayer that tells what it supports: a sound of unknown length can't be seeked.
     */
    static class AudioPlayer extends MediaPlayer implements PlayerCommands {
        @Override
        public boolean supportsCommand(Command command) {
            // MediaPlayer reports -1 when the length is unknown, as for a live stream, so SEEK_TO
            // is refused then. Every other command is always supported.
            return command != Command.SEEK_TO || getDuration() > 0;
        }
    }

    static final String EXTRA_TITLE = "com.lormerel.rapklash.extra.TITLE";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * Handed over by the playlist manager from its worker thread.
     */
    private static volatile Playlist playlist;

    /**
     * AudioFocusHelper reads this and sets audioFocusState directly.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected AudioFocusState audioFocusState = AudioFocusState.NoFocus;
    protected AudioFocusHelper audioFocusHelper;
    protected AudioPlayer player;

    /**
     * Starts at 0, so a first play action with nothing loaded plays the playlist's first track.
     * Playing a URL leaves it unchanged.
     */
    private int trackIndex;
    private String trackTitle = "";
    private String notificationText = "";

    /**
     * Both only replace the reference and keep trackIndex, so after a swap the index points into
     * the new list.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    protected abstract void updateMetadata(String title, long duration);

    protected abstract void onTitleChanged(String title);

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackReset();

    abstract int getNotificationId();

    abstract int getRequestCode();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    abstract AudioFocusRequest getAudioFocusRequest();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Channels exist only from Android O. Low importance shows the notification without
            // sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Moves the player into the state and calls its hook: Playing takes audio focus and starts
     * the prepared player, Paused pauses it.
     */
    final void setPlaybackState(PlaybackState state) {
        playbackState = state;
        switch (state) {
            case Playing:
                // Focus is asked for on every move to Playing, including a resume after a pause.
                requestAudioFocus();
                if (player != null && !player.isPlaying()) {
                    player.start();
                    // The duration is known only once the player is prepared, so metadata is sent
                    // here rather than in play.
                    updateMetadata(trackTitle, player.getDuration());
                }
                onPlaybackStarted();
                break;
            case Paused:
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                onPlaybackPaused();
                break;
            case Stopped:
                onPlaybackStopped();
                break;
            case Reset:
                onPlaybackReset();
                break;
        }
    }

    String getTrackTitle() {
        return trackTitle;
    }

    final void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the foreground notification, with buttons that send this service its actions.
     */
    final void updateNotification() {
        boolean playing = (playbackState == PlaybackState.Playing);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), action(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        action(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), action(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), action(getStopAction()));
        // Calling startForeground again with the same id replaces the notification shown. This
        // both enters the foreground and refreshes the play or pause button after each change.
        startForeground(getNotificationId(), builder.build());
    }

    private PendingIntent action(String action) {
        // All buttons share one request code, but their intents differ by action, so each gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one.
        return PendingIntent.getService(this, getRequestCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Plays the sound at the intent's data URI, titled by its TITLE extra or its last segment.
     */
    void handleUrlAction(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            play(uri, title != null ? title : uri.getLastPathSegment());
        }
    }

    /**
     * Resumes a paused sound; with nothing playing, plays the current track of the playlist.
     */
    void handlePlayAction(Intent intent) {
        // Stopped and Reset both fall through to playTrack, so a press while a sound is still
        // preparing starts the playlist track at trackIndex over.
        if (playbackState == PlaybackState.Paused && player != null) {
            resume();
        } else if (playbackState != PlaybackState.Playing) {
            playTrack(trackIndex);
        }
    }

    final void resume() {
        if (playbackState == PlaybackState.Paused && player != null) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification();
        }
    }

    private void playTrack(int index) {
        // Read once into a local, so the bounds check and get use the same playlist even if the
        // manager swaps it meanwhile. With no playlist or an index out of range, nothing happens.
        Playlist current = playlist;
        if (current != null && index >= 0 && index < current.tracks.size()) {
            trackIndex = index;
            Playlist.Track track = current.tracks.get(index);
            play(Uri.parse(track.file), track.title);
        }
    }

    private void play(Uri uri, String title) {
        if (player == null) {
            player = new AudioPlayer();
            player.setAudioAttributes(getAudioAttributes());
            player.setOnPreparedListener(this);
            // A finished sound stops playback and releases the player rather than moving on to the
            // next track.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stop();
                }
            });
        }
        // reset returns a reused player to its idle state, which setDataSource requires. Reset
        // then marks the time until the prepared callback, when rewind must not seek.
        player.reset();
        setPlaybackState(PlaybackState.Reset);
        trackTitle = title;
        onTitleChanged(title);
        try {
            player.setDataSource(this, uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IOException for an unreadable source and runtime exceptions for
            // a bad argument or state, and both end in stop.
            stop();
        }
    }

    /**
     * Pauses a playing sound; abandonFocus gives audio focus back as well.
     */
    final void pause(boolean abandonFocus) {
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            updateNotification();
        }
        // AudioFocusHelper passes false so that a loss keeps its focus request, while
        // pauseIfPlaying passes true.
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    final void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    final void playIfPaused(Intent intent) {
        // Only a paused sound resumes; in any other state nothing happens.
        if (playbackState == PlaybackState.Paused) {
            handlePlayAction(intent);
        }
    }

    /**
     * Releases the player, gives back audio focus and leaves the foreground.
     */
    final void stop() {
        // The player is released before the Stopped hook runs, so the hook sees no player. Focus
        // is given back and the notification removed even when playback was already stopped.
        if (player != null) {
            player.release();
            player = null;
        }
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        abandonAudioFocus();
        stopForeground(true);
    }

    /**
     * Plays the next track of the playlist, or stops after the last.
     */
    final void skip() {
        Playlist current = playlist;
        // Example with three tracks: at index 1, the track at 2 plays; at index 2, 3 is not below
        // 3, so playback stops.
        if (current != null && trackIndex + 1 < current.tracks.size()) {
            playTrack(trackIndex + 1);
        } else {
            stop();
        }
    }

    /**
     * Goes back to the start of the current sound.
     */
    final void rewind() {
        // In Reset the player is still preparing and can't seek, so rewinding is skipped there.
        if (player != null && playbackState != PlaybackState.Reset && player.supportsCommand(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(0);
        }
    }
}
