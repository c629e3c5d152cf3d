/*
 * Records a finished download on the IntentService worker thread. It finds the map to change, sets
 * the item's path, keep flag and status, writes the whole map back through AudioCacheSaver.write
 * and answers with a local broadcast. That broadcast carries the path and autoplay extras only on
 * success. The service stays in the foreground from before the read until just before the reply.
 */
package com.lormerel.rapklash;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * For SET_DOWNLOADED, records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME
 * (the map registered under that name, else the one in that file, else a new one), writes that
 * file and replies SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR / CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.lormerel.rapklash.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped with no reply and no foreground notification.
        if (!"com.lormerel.rapklash.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForeground(this);
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String reply = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            // A map read from the file or created here is written back but not registered with
            // AudioCacheService.
            if (cache == null && file.exists()) {
                cache = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
            } else if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // When the service was stopped meanwhile, nothing is recorded or written.
            if (cancelled) {
                reply = "CANCELLED";
            } else {
                // Path and keep are set before the status, so a statusListener told of DOWNLOADED
                // already finds the path on the item.
                cache.setPath(key, path);
                cache.setKeep(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
                reply = "SAVED";
            }
        } catch (IOException e) {
            reply = "ERROR";
        }
        stopForeground(true);
        final Intent replyIntent = new Intent("com.lormerel.rapklash.AudioCacheUpdater.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA + "KEY", key);
        // CANCELLED and ERROR replies carry only KEY.
        if ("SAVED".equals(reply)) {
            replyIntent.putExtra(EXTRA + "PATH", path);
            replyIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            replyIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
