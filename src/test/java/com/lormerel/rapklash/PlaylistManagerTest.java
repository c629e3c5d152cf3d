/*
 * Drives Audioplayer_1605631886_dfcc0fdf68_PlaylistManager through started intents for save, load,
 * expand and cancel, running it with Host. It then checks the broadcasts, the stored LoadStatus
 * and the static current playlist. That playlist is shared static state, so setUp clears it before
 * each test. Requests carry the file name as the FILENAME extra, and expansion reads each track
 * field from a string-array resource.
 */
package com.lormerel.rapklash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are this prefix followed by action. or broadcast. and a name.
     */
    private static final String PREFIX = Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.lormerel.rapklash.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(Arrays.stream(new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}).map(a -> PREFIX + "broadcast." + a).toArray(String[]::new));
        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds a playlist whose tracks use the file name as title, description and type; the four
     * arrays are the same object, so lengths always match and build returns a playlist.
     */
    static Playlist playlist(String id, String... files) {
        return new Playlist.PlaylistExpander(id, "name").addTracks(files, files, files, files).build();
    }

    private void send(Intent intent) throws Exception {
        // Under Robolectric startService only queues the intent; runStartedServices then runs it
        // and delivers its broadcasts.
        host.app.startService(intent);
        host.runStartedServices();
    }

    private Intent request(String action, String filename) {
        // Explicit intent to the manager class, so it is queued under that component and Host can
        // find and run it.
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private LoadStatus status() {
        return Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.setCurrentPlaylist(playlist("p1", "a.mp3", "b.mp3"));
        send(request("SAVE", "list.json"));
        assertEquals("list.json", host.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, status());

        // Clears the current playlist, so the one read back can only come from the file.
        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.setCurrentPlaylist(null);
        send(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.createLoadIntent(host.app, "list.json"));

        assertEquals("p1", host.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Index 1 is the second track, b.mp3, showing that track order survives the save and load.
        assertEquals("b.mp3", Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.getCurrentPlaylist().tracks.get(1).file);
        assertEquals(LoadStatus.FRESH, status());
        assertFalse(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        send(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.createLoadIntent(host.app, "none.json"));
        // No file of that name: the broadcast and the stored status both say NOT_FOUND.
        assertEquals("NOT_FOUND", host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.NOT_FOUND, status());

        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes());
        }
        host.broadcasts.clear();
        send(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.createLoadIntent(host.app, "bad.json"));
        // A file that exists but is not JSON yields only PLAYLIST_NOT_LOADED and leaves no current
        // playlist.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), host.actions());
        assertNull(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheArraysTracksAndSavesWhenAsked() throws Exception {
        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.setCurrentPlaylist(playlist("base", "old.mp3"));
        // Each track field comes from its own string-array resource; SAVE_AFTER_EXPANDING makes
        // the manager also save to the FILENAME extra.
        send(request("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.test_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.test_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.test_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.test_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // EXPANDED must come before SAVED, and the id stays that of the playlist being expanded.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        assertEquals("base", host.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.getCurrentPlaylist();
        assertEquals("Two", expanded.tracks.get(1).title);
        assertEquals("Second sound", expanded.tracks.get(1).description);
        assertEquals(LoadStatus.SAVED, status());
        assertFalse(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void savingNothingOrUnnamedEndsInError() throws Exception {
        // setUp left no current playlist, so this save has nothing to write and must broadcast
        // ERROR with ERROR_SAVING.
        send(request("SAVE", "list.json"));
        assertEquals("ERROR_SAVING", host.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.setCurrentPlaylist(playlist("p", "a.mp3"));
        host.broadcasts.clear();
        // An empty file name also fails, even with a playlist set, and broadcasts only ERROR.
        send(request("SAVE", ""));
        assertEquals(Arrays.asList("ERROR"), host.actions());
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.setCurrentPlaylist(playlist("p", "a.mp3"));
        // Writes list.json first, so the load below would otherwise find a valid file.
        send(request("SAVE", "list.json"));
        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.setCurrentPlaylist(null);

        // The cancel reaches the manager while the load waits in its queue.
        Audioplayer_1605631886_dfcc0fdf68_PlaylistManager manager =
                org.robolectric.Robolectric.buildService(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand and the load is passed straight to onHandleIntent, so
        // the cancel is seen before the load begins.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.createLoadIntent(host.app, "list.json"));
        // Delivers the broadcasts posted during the load.
        Host.idle();

        assertEquals("CANCELLED_LOADING", host.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
        // The cancelled load must not install a playlist.
        assertNull(Audioplayer_1605631886_dfcc0fdf68_PlaylistManager.getCurrentPlaylist());
    }
}
