/*
 * Keeps one in-memory AudioCacheMap of downloaded audio, keyed by URL, and drives the worker
 * services that fill, save and load it. Downloads go to FileDownloader, saves to AudioCacheSaver
 * and loads to AudioCacheLoader, while finished downloads stamped with another cache file go to
 * AudioCacheUpdater. Requests arrive as start-command intents or as calls on the bound instance.
 * Worker replies come back as local broadcasts to four inner receivers, which update the map and
 * re-broadcast AudioCache events. Maps are shared through a static registry keyed by cache
 * filename, and a count of active downloads keeps the service in the foreground until it drains,
 * when the current cache is saved if it changed.
 */
package com.lormerel.rapklash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onStartCommand and the local broadcast receivers both run on the main thread, so their reads and
 * writes of the fields below do not interleave with each other.
 */
public class AudioCacheService extends Service implements CacheEventListener
{
    /**
     * Size argument given to each AudioCacheMap this service constructs, reached through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    private StatusListener externalListener;

    /**
     * Every event in and out goes through this one local manager, so the broadcasts stay inside
     * the app process.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * The map being served; loadCache and a merge-and-delete LOADED reply replace it, and
     * onDestroy sets it to null, which is why each public accessor checks it for null first.
     */
    AudioCacheMap cache;

    /**
     * Name of the cache file the current map belongs to, empty until LOAD_CACHE or loadCache sets
     * it. It is the fallback name for SAVE_CACHE and LOAD_CACHE, and it is stamped into each
     * download intent so replies can be matched back to this map.
     */
    String currentFilename = "";
    /**
     * A load waiting for the running save to settle: each saver reply, whether saved, cancelled or
     * error, starts the loader for it and clears it, and startLoader clears it when it starts that
     * same name.
     */
    private String pendingFilename = "";


    /**
     * URLs whose download this instance is waiting on. trackDownload creates the set lazily, and
     * each removal that empties it sets it back to null, so null and empty both mean nothing is
     * pending.
     */
    private Set<String> pendingUrls;

    /**
     * Raised once per download started by downloadFile. Each finished, cancelled or failed reply
     * that counts lowers it; at zero or below it is clamped to 0, the current cache is saved if it
     * changed, and foreground mode ends.
     */
    private int activeDownloads;


    /**
     * onCreate registers each receiver only while it is null, and onDestroy unregisters it and
     * nulls it, so one instance never registers a receiver twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the load or the save in flight, or empty. A second request for the same name is
     * dropped while it runs, and replies naming another file are ignored. For example, saving "a"
     * and then "b" before "a" replies turns the later SAVED for "a" into a no-op.
     */
    private String loadingFilename, savingFilename;

    /**
     * The cache counts as unsaved while lastChangeTime is later than lastSaveTime, the time the
     * last save that replied SAVED started. For example, a change at 1000 and a save started at
     * 1200 leave it saved, and a later change at 1300 marks it unsaved again, even before that
     * save replies.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    private NotificationManager notificationManager;
    /**
     * Built once and reused; setContentText and setProgress change this shared builder, so values
     * set for one notification carry into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Static, so a map stays reachable by filename across service instances and through getCache.
     * It is created on the first registration as a ConcurrentHashMap, which rejects null values,
     * so registerCache removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;


    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The count rises on every call, while startForeground reuses one notification id, so a single
     * notification stands for all active downloads and the counter tracks each of them.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * A null or empty filename is ignored, a null cache unregisters the name, and a new cache
     * replaces any map already stored under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }


    // Stores a "not found" flag for filename in the service's preferences
    private static void markNotFound(Context context, String filename) {
        // The key is "notfound_" followed by the filename, so each cache file gets its own flag;
        // apply writes it in the background without blocking the caller.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Set on every map created here and on registered maps adopted by loadCache or a merge, so
     * each reported deletion becomes a DELETED broadcast, or an ERROR broadcast carrying the path,
     * for that key.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String key, final String path, boolean deleted) {
            if (deleted) {
                // deletion has been successful
                broadcastDeleted(key, path);
            } else {
                // the file could not be deleted
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * Requests with an empty name or a null cache are ignored. The map is registered before the
     * saver starts so it can be found under that name. saveStartTime is taken here rather than at
     * reply time, so a change made while the save runs stays newer than lastSaveTime.
     * ContextCompat starts the saver as a foreground service on Android O and later, and with
     * plain startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.lormerel.rapklash.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, and for names
     * that are not registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }

        return cache;
    }


    /**
     * Saves only when something changed after the start of the last save that replied SAVED;
     * called when the download count drains and from onDestroy.
     */
    private void saveCurrentFile() {
        if (isUnsaved()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Each status change stamps lastChangeTime, which marks the cache unsaved. It then announces
     * STATUS_CHANGE with the status name and the key, and forwards the change to externalListener
     * when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.lormerel.rapklash.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lormerel.rapklash.extra.STATUS", status.name());
            intent.putExtra("com.lormerel.rapklash.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);


        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels are required from Android O on. The id "audio_cache" must match
        // the one in getNotificationBuilder. The channel has low importance, is hidden on the lock
        // screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // A fresh instance has a null cache, so this builds an empty map; the EMPTY check also
        // keeps the shared placeholder from being used as the working map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Attached here so that every status change in the new map marks the cache unsaved and is
        // broadcast.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // All five downloader actions go to one receiver, which branches on the action.
            final IntentFilter intentFilter = new IntentFilter("com.lormerel.rapklash.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lormerel.rapklash.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lormerel.rapklash.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lormerel.rapklash.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lormerel.rapklash.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lormerel.rapklash.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lormerel.rapklash.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lormerel.rapklash.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Cleared when the receiver is registered, so no earlier save counts as in flight.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lormerel.rapklash.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lormerel.rapklash.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lormerel.rapklash.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lormerel.rapklash.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Cleared when the receiver is registered, so no earlier load counts as in flight.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            // Replies from the updater, which records downloads into a cache file other than the
            // current one.
            final IntentFilter intentFilter = new IntentFilter("com.lormerel.rapklash.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lormerel.rapklash.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lormerel.rapklash.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        // START only makes sure the service is running, which runs onCreate the first time.
        if (action.equals("com.lormerel.rapklash.AudioCache.action.START")) {

        } else if (action.equals("com.lormerel.rapklash.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file; if both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the start of the
            // last save that replied SAVED.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lormerel.rapklash.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isUnsaved()) {
                saveCache(filename);
            }
        } else if (action.equals("com.lormerel.rapklash.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; when both names are empty, startLoader ignores the
            // request.
            String filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The requested file becomes the current one, so its LOADED reply is applied.
            if (filename != null && filename.length() > 0) {
                currentFilename = filename;
            }
            startLoader(filename);
        } else if (action.equals("com.lormerel.rapklash.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lormerel.rapklash.AudioCache.action.DOWNLOAD")) {
            // A missing AUTOPLAY_INTENT extra gives null, which downloadFile accepts; the boolean
            // result of downloadFile is not used on this path.
            final String url = intent.getStringExtra("com.lormerel.rapklash.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lormerel.rapklash.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.lormerel.rapklash.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.lormerel.rapklash.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.lormerel.rapklash.AudioCache.action.DELETE")) {
            // A null or empty URL makes deleteCachedFile return false without doing anything.
            final String url = intent.getStringExtra("com.lormerel.rapklash.extra.FROM_URI");
            deleteCachedFile(url);
        }

        // START_NOT_STICKY: after the system kills the process, the service is not restarted with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers go first, so no worker reply can touch the map while it is released; replies
        // to the save started below reach no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map under currentFilename before the saver starts, so the saver
        // can still reach it after this service drops its reference.
        saveCurrentFile();


        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }


    private boolean isUnsaved() {
        // Both times start at 0, so a fresh instance counts as saved until the first status change
        // or load; 0 > 0 is false.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alert-once, so the repeated progress updates replace the notification
            // silently, on the channel created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void trackDownload(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        // A set ignores duplicates, so the DOWNLOADING reply for a URL that downloadFile already
        // tracked leaves a single entry.
        pendingUrls.add(url);
    }

    final void saveCache(String filename) {
        // Saves whichever map is current at call time under the given name, which can differ from
        // currentFilename when SAVE_CACHE names another file.
        startSaver(filename, cache);
    }

    public final void setItemProgress(final String key, final int progress) {
        // The item setters write to the current map and do nothing once onDestroy has set it to
        // null.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(final String key, final int progress, final CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final void broadcastAlreadyCached(final String key, final String path) {
        // The key-and-path broadcasts share one shape: FROM_URI holds the cache key and TO_PATH
        // holds the file path.
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.rapklash.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.rapklash.extra.FROM_URI", key);
        intent.putExtra("com.lormerel.rapklash.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.rapklash.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.rapklash.extra.FROM_URI", key);
        intent.putExtra("com.lormerel.rapklash.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.rapklash.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.rapklash.extra.FROM_URI", key);
        intent.putExtra("com.lormerel.rapklash.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void loadCache(String filename, boolean mergeIfExists) {
        // With no registered map, an empty map becomes current and starts loading. Otherwise the
        // registered map is adopted, and the outgoing map is merged into it when requested. From
        // the LOADED reply, loadingFilename still equals filename, so the startLoader call here
        // starts no second load.
        final AudioCacheMap existingCache = getCache(filename);

        if (existingCache == null) {
            // The outgoing map is not merged on this branch; the new empty map is registered
            // first, so later lookups by this name find it.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;
            // The merge is skipped when the adopted map is the current one, so a map is never
            // merged into itself.
            if (mergeIfExists && cache != null && existingCache != cache) {
                existingCache.mergeFrom(cache);
            }
            cache = existingCache;
        }

        // Set on both branches, so later downloads and saves use this name.
        currentFilename = filename;
    }

    public final boolean downloadFile(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // Returns true when the URL is already pending, already cached on disk or newly started,
        // and false for a null cache, an empty URL or unavailable storage. A URL already pending
        // returns at once, with no second download and no second count.
        if (isPendingDownload(url)) return true;

        if (cache != null && url != null && url.length() > 0) {
            // overwrite only decides whether an existing file short-circuits the request. When the
            // map lists the URL as cached but the file is gone, the code falls through and
            // downloads it again.
            if (!overwrite && cache.isCached(url)) {
                final String path = cache.getCachedPath(url);
                final File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyCached(url, path);
                    return true;
                }
            }

            if (StorageChecker.isAvailable()) {
                // QUEUED is set before anything is started, so listeners see the item as waiting;
                // mkdirs makes the cache directory when it is missing and ignores an existing one.
                cache.setStatus(url, CacheItem.Status.QUEUED);

                final File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();

                final String path = cache.getDownloadPath(url);
                // The path is stored in the map before the worker starts, and the worker is sent
                // the map's cached path for the key.
                cache.setPath(url, path);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.lormerel.rapklash.extra.FROM_URI", url);
                downloadIntent.putExtra("com.lormerel.rapklash.extra.TO_PATH", cache.getCachedPath(url));

                downloadIntent.putExtra("com.lormerel.rapklash.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.lormerel.rapklash.extra.AUTOPLAY", autoplay);

                // Replies carry this name back, and the receiver compares it with currentFilename.
                // For example, if the current file changes from "a" to "b" during a download
                // stamped "a", the DOWNLOADED reply is handed to the updater for "a".
                downloadIntent.putExtra("com.lormerel.rapklash.extra.AUDIO_CACHE_FILENAME", currentFilename);

                downloadIntent.putExtra("com.lormerel.rapklash.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayPendingIntent != null) {
                    downloadIntent.putExtra("com.lormerel.rapklash.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }

                downloadIntent.putExtra("com.lormerel.rapklash.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Audio is requested through the Accept value, and text/html is passed to the
                // worker in the list of unacceptable MIME types.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.lormerel.rapklash.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Counted only here, where a download really starts, so every finished, cancelled
                // or failed download brings the counter back down.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                trackDownload(url);

                return true;
            }
        }

        return false;
    }

    public final boolean queueDownload(final String url) {
        // Plain enqueue: existing cached files are reused, and there is no autoplay.
        return downloadFile(url, false, false, null);
    }

    public final boolean deleteCachedFile(final String key) {
        // Returns true whenever the map lists the key as cached, even when the path is empty and
        // nothing happens, or the deletion is still running or later fails; otherwise it returns
        // false.
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (StorageChecker.isAvailable()) {
                    if (cache.isCached(key)) {
                        final String path = cache.getCachedPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);

                            if (file.exists()) {
                                // Runs later, on the map that held the key when the delete was
                                // asked for, even if the service is gone or the cache changed.
                                final AudioCacheMap map = cache;
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        if (deleted) {
                                            map.setKeep(key, false);
                                            map.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                            return;
                                        }
                                        // On failure the item's keep flag and status stay as they
                                        // were; only an error naming the path is broadcast.
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                });

                                fileDeleter.execute(path);
                            } else {
                                // The file is already gone, so the keep flag is cleared and the
                                // item is made READY at once, with no DELETED broadcast.
                                cache.setKeep(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        // Without a map, the getters below return empty values: an empty CacheItem, false or "".
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getCachedPath(String key) {
        if (cache != null) {
            return cache.getCachedPath(key);
        }
        return "";
    }

    public final String getCacheFileName(String key) {
        if (cache != null) {
            return cache.getCacheFileName(key);
        }
        return "";
    }

    public final String getCurrentPath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.rapklash.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.rapklash.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.rapklash.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.rapklash.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Generic error with an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage,
        // which names the key and carries the text.
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.rapklash.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.rapklash.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String key, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.lormerel.rapklash.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.rapklash.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lormerel.rapklash.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String url) {
        // Null-safe: null or empty tracking, or a null URL, counts as not pending.
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    public final void setItemKeep(String key, boolean keep) {
        if (cache != null) {
            cache.setKeep(key, keep);
        }
    }


    final void startLoader(String filename) {
        // An empty name, or one equal to the load in flight, is ignored. The loader is started
        // with plain startService, unlike the saver.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.lormerel.rapklash.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Each branch acts on a reply only when it is stamped with the current cache file or its URL
     * is in the current map, so a key shared with another cache is still updated here. The
     * branches are separate checks, and an action matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String path = intent.getStringExtra("com.lormerel.rapklash.extra.TO_PATH");
            final String cacheFilename = intent.getStringExtra("com.lormerel.rapklash.extra.AUDIO_CACHE_FILENAME");

            // A missing AUDIO_CACHE_FILENAME extra makes the reply count as not current.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.lormerel.rapklash.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.lormerel.rapklash.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Tracking here means a later reply for this URL also lowers
                        // activeDownloads when this instance did not start the download; the clamp
                        // at zero absorbs such extra decrements.
                        trackDownload(url);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lormerel.rapklash.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lormerel.rapklash.extra.FROM_URI", url);
                        downloadingIntent.putExtra("com.lormerel.rapklash.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.lormerel.rapklash.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.lormerel.rapklash.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.hasItem(url)) {
                        // Marked to keep before the status changes, so the file is held once
                        // listeners see it as DOWNLOADED.
                        cache.setKeep(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lormerel.rapklash.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, so autoplay is skipped without
                            // any error.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lormerel.rapklash.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //
                                }
                            }
                        }

                        // Read before the URL is removed below; after the removal,
                        // isPendingDownload would report false and the counter would not drop.
                        boolean countDownload = (isCurrent || isPendingDownload(url));
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);

                        // When the last counted download finishes, the cache is saved if it
                        // changed, and stopForeground(true) also removes the notification.
                        if (countDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentFile();
                                stopForeground(true);
                            }
                        }
                    }

                    // The file belongs to another cache: let the updater record it there
                    if (!isCurrent) {
                        // This runs even when the branch above already updated a shared key here.
                        // The updater gets all original extras plus the cache name, key and path,
                        // and its SAVED reply lowers the counter if the key is still pending.
                        if (cacheFilename != null && !cacheFilename.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                final Intent serviceIntent = new Intent("com.lormerel.rapklash.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);

                                serviceIntent.putExtras(intent.getExtras());
                                serviceIntent.putExtra("com.lormerel.rapklash.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                serviceIntent.putExtra("com.lormerel.rapklash.extra.KEY", url);
                                serviceIntent.putExtra("com.lormerel.rapklash.extra.PATH", path);

                                ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                            }
                        }
                    }
                }
            }

            if ("com.lormerel.rapklash.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.lormerel.rapklash.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.hasItem(url)) {
                        final long progressBytes = intent.getLongExtra("com.lormerel.rapklash.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.lormerel.rapklash.extra.TOTAL_BYTES", 0);

                        // Keeps the text after the last '/' or, failing that, the last '\'. For
                        // example, "/sdcard/a/b.mp3" gives "b.mp3", a name with neither separator
                        // stays whole, and a null path gives "".
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int i = filename.lastIndexOf('/');
                            if (i < 0) {
                                i = filename.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = filename.substring(i + 1);
                            }
                        }
                        // Notifying with the foreground notification's id replaces it in place, so
                        // the progress shows on the notification that keeps the service in the
                        // foreground.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.lormerel.rapklash.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.lormerel.rapklash.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.Status.CANCELLED);

                        // Unlike DOWNLOADED, the URL is removed only inside this check, and a
                        // reply that is neither current nor pending leaves the counter alone.
                        if (isCurrent || isPendingDownload(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentFile();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.lormerel.rapklash.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.lormerel.rapklash.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.Status.ERROR);

                        // The worker's message is forwarded with the URL when present; otherwise
                        // the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.lormerel.rapklash.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lormerel.rapklash.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lormerel.rapklash.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.lormerel.rapklash.extra.FILE", url);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPendingDownload(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentFile();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * Only replies for savingFilename count; replies for saves that were superseded or never
     * started here are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.lormerel.rapklash.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lormerel.rapklash.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lormerel.rapklash.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // A load deferred behind this save starts now, whether the save succeeded or
                    // not.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.lormerel.rapklash.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.lormerel.rapklash.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            AudioCacheMap loadedCache;

            if ("com.lormerel.rapklash.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE folds another cache file into the current one instead of
                    // switching to it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lormerel.rapklash.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop its file and registry entry
                        boolean notFound = false;
                        // For example, with current "main" and loaded "old": the registered map
                        // for "old" receives main's entries, becomes current and is registered
                        // under "main". The "old" file is deleted, flagged not found and
                        // unregistered. A name equal to currentFilename, or one with no registered
                        // map, does nothing and sends no broadcast.
                        if (!filename.equals(currentFilename)) {
                            loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion result is not checked.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });

                                    fileDeleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                notFound = true;
                            }
                        }
                        // The merged map counts as unsaved, so a later ONLY_IF_CHANGED save or
                        // drained download writes it under the current name.
                        if (notFound) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOADED reply is applied only to the current file and is
                        // otherwise dropped. loadCache runs before loadingFilename is cleared, so
                        // it does not start a second load.
                        if (filename.equals(currentFilename)) {
                            loadCache(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.lormerel.rapklash.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // A missing merge source only sets its not-found flag, with no broadcast; a missing
            // normal load reports a generic error when it is the load in flight.
            if ("com.lormerel.rapklash.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lormerel.rapklash.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.lormerel.rapklash.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.lormerel.rapklash.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lormerel.rapklash.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped; only the load in flight reports
                // an error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles replies for downloads handed to the updater. SAVED mirrors DOWNLOADED but leaves the
     * current map alone, since the key was recorded into another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormerel.rapklash.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.lormerel.rapklash.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.lormerel.rapklash.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.lormerel.rapklash.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lormerel.rapklash.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //
                            }
                        }
                    }

                    // Read before the key is removed, for the same reason as in the downloader
                    // receiver.
                    boolean countDownload = isPendingDownload(key);
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);

                    if (countDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lormerel.rapklash.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.lormerel.rapklash.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates only settle the pending set and the counter; no
                    // AudioCache event is broadcast for them.
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lormerel.rapklash.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.lormerel.rapklash.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
