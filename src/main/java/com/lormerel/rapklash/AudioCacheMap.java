/*
 * Keeps one list of cached URLs in memory and on disk. Every setter goes through item(), which
 * creates a blank CacheItem for an unknown key, so setting any field also adds the key and can
 * push out the oldest entry. That entry's file is handed to a FileDeleter. All state methods
 * synchronize on the map, and mergeFrom locks the other map and then this one in turn, never both
 * at once. write and read are the two halves of the tab-separated format.
 */
package com.lormerel.rapklash;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a URL (the key) to its CacheItem. Holds at most the size it is built with: past it, the
 * oldest entry is dropped, its file deleted and the result reported through deleteListener.
 * Its file format, shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, is a header
 * line followed by one line an item: status, keep, progress, path and key, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Built with size 0, so any key put into it is removed again at once, while its item is still
     * blank. No file is deleted, and setters change nothing that is kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String HEADER = "AudioCacheMap 1";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The map is insertion-ordered, so the eldest entry is the key added first, and updating
        // an existing key never moves it. Example with size 2: after keys a, b and c are added,
        // size() is 3, so a is dropped and its file deleted.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // For an item with no path, or whose file is already gone, nothing is deleted and the
        // listener hears nothing. Otherwise the listener is called later, on the main thread, from
        // FileDeleter's onPostExecute.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        boolean isNew = !items.containsKey(key);
        CacheItem item = item(key);
        // Setting the status a key already has notifies nobody, while a new key notifies even for
        // the default READY.
        if (isNew || item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True for an item whose file was downloaded and not deleted since.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep && item.path.length() > 0;
    }

    public synchronized String getCachedPath(String key) {
        return getItem(key).path;
    }

    /**
     * The SHA-1 of the key in hex, followed by the extension of the URL's last segment, so every
     * URL gets its own file: "http://host/a/song.mp3" is stored as "<40 hex digits>.mp3".
     */
    public String getCacheFileName(String key) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte, negative ones included, is printed as two lowercase hex digits,
            // giving 40 characters for the 20-byte SHA-1.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String segment = key.replaceAll("[?#].*$", "");
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            name.append(segment.substring(dot));
        }
        return name.toString();
    }

    /**
     * The audio files go to shared storage, where StorageChecker tells whether they can be written.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "rapklash/audio").getAbsolutePath();
    }

    public String getDownloadPath(String key) {
        return new File(getDirectory(), getCacheFileName(key)).getAbsolutePath();
    }

    /**
     * Copies the other map's items into this one; where both hold a key, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The copy is taken under the other map's lock only, then added under this one's. The
            // CacheItem objects themselves are not copied, so both maps then hold the same items.
            // putAll also runs removeEldestEntry for each new key.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(HEADER + "\n");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(item.status.name() + "\t" + item.keep + "\t" + item.progress + "\t"
                    + item.path + "\t" + entry.getKey() + "\n");
        }
        // The stream is flushed but not closed: the caller owns it, as AudioCacheSaver.write
        // closes it.
        writer.flush();
    }

    /**
     * Fills a new map from what write wrote; anything else is an IOException.
     */
    public static AudioCacheMap read(File file, int size) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            if (!HEADER.equals(reader.readLine())) {
                throw new IOException("not an audio cache file");
            }
            AudioCacheMap map = new AudioCacheMap(size, null);
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 5 keeps any further tabs inside the key field, which is written
                // last.
                String[] fields = line.split("\t", 5);
                if (fields.length != 5) {
                    throw new IOException("bad audio cache line: " + line);
                }
                // A key that occurs twice ends as one item holding the later line's values. More
                // lines than size push out the first items, and their files are deleted if
                // present.
                CacheItem item = map.item(fields[4]);
                try {
                    item.status = CacheItem.Status.valueOf(fields[0]);
                    item.progress = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException e) {
                    // NumberFormatException is an IllegalArgumentException, so a bad status name
                    // and a bad progress number both end here.
                    throw new IOException("bad audio cache line: " + line, e);
                }
                // parseBoolean never fails: any text but "true", in any case, reads as false.
                item.keep = Boolean.parseBoolean(fields[1]);
                item.path = fields[3];
            }
            return map;
        }
    }
}
