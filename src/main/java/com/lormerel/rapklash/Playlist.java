/*
 * Holds a read-only playlist and two ways to produce one: PlaylistLoader parses it from a JSON
 * file in app-private storage and writes it back, and PlaylistExpander assembles one from parallel
 * arrays of track fields. Both helpers keep a volatile state that another thread can set to
 * CANCELLED. Both check it between units of work, so a cancel stops the job early. A loader's
 * result is taken through the Playlist(PlaylistLoader, Context) constructor once load has set it.
 * An expander's build comes last, after its addTracks calls.
 */
package com.lormerel.rapklash;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it in the app's private files as
 * JSON; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    /**
     * One track's fields; after a load, any of them but file may be an empty string when its key
     * was absent.
     */
    public static class Track {
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id, name;
    public final String title, description, author, artwork;
    public final List<Track> tracks;

    private Playlist(String id, String name, String title, String description, String author,
                     String artwork, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.author = author;
        this.artwork = artwork;
        // Copies the caller's list and wraps it read-only, so later additions to that list (such
        // as the expander's) never reach this playlist, and callers cannot change tracks.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist a finished load read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Takes the fields of the loader's playlist, which load sets just before moving to LOADED,
        // or which the loader was given at construction.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.title, loader.playlist.description,
                loader.playlist.author, loader.playlist.artwork, loader.playlist.tracks);
    }

    /**
     * Reads or writes one playlist file; a loader loads at most once, since load only runs from
     * PENDING.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, CANCELLED, FAILED, LOADED, SAVED
        }

        /**
         * Set to CANCELLED from another thread to stop a load. load changes it only by
         * compareAndSet, so a CANCELLED set at any point is never overwritten.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Field updater over the volatile state, giving compareAndSet on the plain field; the
         * string "state" must match the field's name.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        /**
         * When the loaded playlist was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Set by a successful load or by the one-argument constructor; save and the Playlist
         * constructor read it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file it cannot make sense of
         * ends in FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Only the first call on a PENDING loader goes on; a second call, or one made after a
            // cancel, returns at once having read nothing.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Checks for a cancel after each buffer of up to 8192 bytes, so a long file stops
                // being read soon after state becomes CANCELLED; try-with-resources still closes
                // the stream.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancel during or right after reading returns before parsing, leaving the playlist
            // and timestamp untouched.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<Track> tracks = new ArrayList<>();
                // Input that is not JSON, or that lacks tracks, a track's file, timestamp or id,
                // throws JSONException and ends in FAILED; the other fields fall back to empty
                // strings through optString.
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("name"), json.optString("title"),
                        json.optString("description"), json.optString("author"), json.optString("artwork"), tracks);
                // compareAndSet rather than a plain write: if a cancel arrived during parsing,
                // state stays CANCELLED even though playlist was already replaced above.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.LOADED);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // JSON errors are rethrown as IOException, so callers handle one kind of failure.
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // Kept both in the field and in the file, so a later load of this file sets the
                // same timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name in the app's own files
                // directory.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Collects tracks over one or more addTracks calls and turns them into a Playlist with the
     * given id and name, plus whatever title, description, author and artwork the caller set on
     * the public fields.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, CANCELLED, FAILED, EXPANDED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title, description, author, artwork;
        private final String id, name;
        /**
         * Grows across addTracks calls; build copies it, so the built playlist holds the tracks
         * added so far.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         * Arrays of different lengths make the expansion fail.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            // Marks the expansion under way before the lengths are checked, so a mismatch moves it
            // straight to FAILED.
            state = ExpanderState.RUNNING;
            if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
                state = ExpanderState.FAILED;
                return this;
            }
            // A cancel mid-loop stops adding, and the tracks added before it stay. Example: four
            // arrays of length 3 add tracks 0, 1 and 2, each built from element i of all four.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * Null when the expansion was cancelled or failed.
         */
        public Playlist build() {
            // Only PENDING (no addTracks yet) or RUNNING builds. Example: a length mismatch left
            // FAILED, so null comes back; a second build after EXPANDED also returns null.
            if (state != ExpanderState.RUNNING && state != ExpanderState.PENDING) {
                return null;
            }
            state = ExpanderState.EXPANDED;
            return new Playlist(id, name, title, description, author, artwork, tracks);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
