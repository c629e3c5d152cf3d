/*
 * Checks SoundboardService playback under Robolectric. ShadowMediaPlayer is told each test sound's
 * length, the service is created directly, and each command goes through onStartCommand followed
 * by a main-looper idle. Assertions read the player, playbackState, audioFocusState and the text
 * of the last foreground notification. One test plays through
 * Audioplayer_1605631886_dfcc0fdf68_PlaylistManager's static current playlist after Host runs an
 * EXPAND request.
 */
package com.lormerel.rapklash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.lormerel.rapklash.soundboard.action.";

    private Host host;
    private SoundboardService service;

    @Before
    public void setUp() throws Exception {
        // Host with no actions, used for its app and for running started services, not to record
        // broadcasts.
        host = new Host();
        // Gives each sound URI a 10-second duration and no preparation delay, so the shadow player
        // can prepare and play it at once.
        for (String sound : new String[]{"file:///sounds/intro.mp3", "file:///sounds/one.mp3", "file:///sounds/two.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(sound)),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(ACTION + action), 0, 1);
        // Lets the looper run what the command posted.
        Host.idle();
    }

    private String notificationText() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's main text, which the assertions expect to be the title followed by
        // the state in parentheses.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void urlPlaysTheSoundAndTheControlsMoveIt() {
        service.onStartCommand(new Intent(ACTION + "URL", Uri.parse("file:///sounds/intro.mp3"))
                .putExtra(AudioService.EXTRA_TITLE, "Intro"), 0, 1);
        Host.idle();
        assertTrue(service.player.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("Intro (Playing)", notificationText());
        assertEquals(AudioService.AudioFocusState.Focused, service.audioFocusState);

        send("PAUSE");
        assertFalse(service.player.isPlaying());
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED");
        assertTrue(service.player.isPlaying());

        // Advances the looper clock three seconds, so the shadow player's position moves on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.player.getCurrentPosition() >= 3000);
        // PLAY on a sound that is already playing starts it again from the beginning, so the
        // position falls back under one second.
        send("PLAY");
        assertTrue(service.player.isPlaying());
        assertTrue(service.player.getCurrentPosition() < 1000);

        send("STOP");
        // After STOP the player is released and cleared, focus is given up and the service leaves
        // the foreground.
        assertNull(service.player);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(AudioService.AudioFocusState.NoFocus, service.audioFocusState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // PAUSE_IF_PLAYING with nothing playing leaves the state Stopped.
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void playSkipsAndRewindsThroughTheManagersPlaylist() throws Exception {
        // The assertions below expect PLAY to show One and SKIP to show Two, the titles taken from
        // the expanded playlist.
        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.playlist("p", "file:///sounds/intro.mp3"));
        host.app.startService(new Intent("com.lormerel.rapklash.Audioplayer_1605631886_dfcc0fdf68.PlaylistManager.action.EXPAND",
                null, host.app, Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.class)
                .putExtra("com.lormerel.rapklash.PlaylistManager.extra.FILES_RES_ID", R.array.test_files)
                .putExtra("com.lormerel.rapklash.PlaylistManager.extra.TITLES_RES_ID", R.array.test_titles)
                .putExtra("com.lormerel.rapklash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.test_descriptions)
                .putExtra("com.lormerel.rapklash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.test_types));
        host.runStartedServices();

        send("PLAY");
        assertEquals("One (Playing)", notificationText());
        send("SKIP");
        assertEquals("Two (Playing)", notificationText());
        assertTrue(service.player.isPlaying());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // REWIND after two seconds of playback returns to the start of the track.
        send("REWIND");
        assertTrue(service.player.getCurrentPosition() < 1000);
        send("SKIP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void noisyAudioAndFocusLossPauseIt() {
        service.onStartCommand(new Intent(ACTION + "URL", Uri.parse("file:///sounds/intro.mp3")), 0, 1);
        Host.idle();
        // Calls the focus listener directly, as the system would on a transient loss; regaining
        // focus must resume the player.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.player.isPlaying());

        // Sent through the app's global sendBroadcast rather than the local manager; it must pause
        // the player and give up focus.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertFalse(service.player.isPlaying());
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(AudioService.AudioFocusState.NoFocus, service.audioFocusState);
    }

    @Test
    public void bindingReachesTheService() {
        // onBind must return a ServiceBinder holding this very instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
    }
}
