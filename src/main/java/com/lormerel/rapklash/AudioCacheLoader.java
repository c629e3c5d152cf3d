/*
 * Runs on the IntentService worker thread, one request at a time, and turns a cache file name into
 * a loaded AudioCacheMap that AudioCacheService can hand out. It answers with a local broadcast
 * whose action ends in the outcome. Listeners match the reply by FILENAME and read back the
 * MERGE_AND_DELETE flag, which the loader itself never acts on.
 */
package com.lormerel.rapklash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files into a new AudioCacheMap, registers it under that
 * name and replies LOADED, FILE_NOT_FOUND or ERROR (CANCELLED when the service is stopped
 * meanwhile), each with FILENAME and the MERGE_AND_DELETE of its request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String MERGE_AND_DELETE = "com.lormerel.rapklash.extra.MERGE_AND_DELETE";

    /**
     * Set from onDestroy on the main thread and read on the worker, hence volatile. It is checked
     * only after the read, so a stop during reading still pays for the whole read before CANCELLED
     * is sent.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheSaver.FILENAME);
        final File file = getFileStreamPath(filename);
        String reply = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap cache = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
                if (cancelled) {
                    reply = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    reply = "LOADED";
                }
            } catch (IOException e) {
                reply = "ERROR";
            }
        }
        final Intent replyIntent = new Intent("com.lormerel.rapklash.AudioCacheLoader.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(AudioCacheSaver.FILENAME, filename);
        replyIntent.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
