/*
 * Saves a registered AudioCacheMap to the app's private storage on the IntentService worker
 * thread, as a foreground service while it writes. It then answers with a local broadcast keyed by
 * FILENAME. Its static startForeground and write are also used by AudioCacheUpdater, which writes
 * the same format the same way.
 */
package com.lormerel.rapklash;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's private files, in the
 * foreground, and replies SAVED, CANCELLED (no map is registered under that name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String FILENAME = "com.lormerel.rapklash.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The services started with startForegroundService show this while they write a cache file.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
        service.startForeground(R.id.audio_save_notification, notification);
    }

    static void write(Service service, String filename, AudioCacheMap cache) throws IOException {
        // Without MODE_APPEND, MODE_PRIVATE replaces any previous content, and try-with-resources
        // closes the stream that AudioCacheMap.write only flushes. The map's lock is held while it
        // writes, so its setters wait.
        try (OutputStream out = service.openFileOutput(filename, MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        final String filename = intent.getStringExtra(FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String reply = "CANCELLED";
        if (cache != null) {
            try {
                write(this, filename, cache);
                reply = "SAVED";
            } catch (IOException e) {
                reply = "ERROR";
            }
        }
        // The notification is removed before the reply, whatever the outcome.
        stopForeground(true);
        final Intent replyIntent = new Intent("com.lormerel.rapklash.AudioCacheSaver.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
