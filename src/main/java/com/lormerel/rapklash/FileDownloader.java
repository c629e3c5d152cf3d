/*
 * Streams an HTTP response into a sibling .part file and renames it to the target only when
 * complete, so a file this service leaves at TO_PATH is a finished download. Every request yields
 * DOWNLOADING. Then comes either DOWNLOADED straight away for an existing file, or PROGRESS
 * updates ended by DOWNLOADED, CANCELLED or ERROR. All replies are built by reply(), which copies
 * the request's identifying extras so that listeners can tell requests apart.
 */
package com.lormerel.rapklash;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on its worker thread, and reports each
 * step as a local broadcast that echoes the extras AudioCacheService matches it by.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.lormerel.rapklash.extra.";
    private static final String BROADCAST = "com.lormerel.rapklash.FileDownloader.broadcast.";

    /**
     * Set when the service is destroyed, which stops a running download as CANCELLED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        final File partFile = new File(file.getPath() + ".part");
        broadcast(intent, "DOWNLOADING", null);
        // Without OVERWRITE, an existing target counts as done and no connection is opened.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }

        HttpURLConnection connection = null;
        try {
            // A URL that isn't http or https fails the cast with a RuntimeException, and a
            // malformed one fails with an IOException. Both end as ERROR.
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any final status outside 200 to 299 becomes an ERROR whose message holds the code
            // and reason.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". List entries must be lowercase and without
            // parameters to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastBroadcast = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked after each read, so on cancel the chunk just read is dropped
                // and the loop ends before the stream is used up.
                while ((count = in.read(buffer)) > 0) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // Progress is reported at most four times a second.
                    if (System.currentTimeMillis() - lastBroadcast >= 250) {
                        lastBroadcast = System.currentTimeMillis();
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            if (cancelled) {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // The final count is sent after the loop, because the last chunks may have fallen
            // inside the 250 ms gap.
            broadcastProgress(intent, progress, total);
            // renameTo returns false instead of throwing, hence the explicit IOException, which
            // the catch turns into ERROR after deleting the part file.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            String message = e.getMessage();
            broadcast(intent, "ERROR", message != null ? message : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        send(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progress).putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void broadcast(Intent request, String event, String errorMessage) {
        send(reply(request, event).putExtra(EXTRA + "ERROR_MESSAGE", errorMessage));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent reply(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // These three strings and AUTOPLAY are echoed on every reply, and AUTOPLAY_INTENT only
        // when the request had it. ERROR_MESSAGE is null except on ERROR.
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
        }
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        return intent;
    }
}
