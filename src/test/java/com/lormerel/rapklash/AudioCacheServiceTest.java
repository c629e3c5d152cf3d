/*
 * Exercises AudioCacheService end to end under Robolectric. A local HttpServer on a free port
 * serves .mp3 paths as audio and everything else as HTML, answering 404 for paths under /missing.
 * Each request goes through onStartCommand and Host.runStartedServices, which runs any
 * IntentService the service started and delivers the local broadcasts that Host records.
 * AsyncTasks run inline, so their work is complete by the time the assertions run. The tests check
 * cache-map statuses, files on disk, the order of broadcasts and the foreground state.
 */
package com.lormerel.rapklash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and extras are these prefixes plus a suffix such as DOWNLOAD or FROM_URI.
     */
    private static final String ACTION = "com.lormerel.rapklash.AudioCache.action.";
    private static final String EXTRA = "com.lormerel.rapklash.extra.";
    /**
     * Body served for .mp3 paths; the download test compares the cached file against these exact
     * bytes.
     */
    private static final byte[] SOUND = "ID3 not really an mp3".getBytes();

    private Host host;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Records these nine broadcast actions, so actions() lists them in the order they arrived.
        host = new Host(Arrays.stream(new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "ERROR", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED"})
                .map(a -> "com.lormerel.rapklash.AudioCache.broadcast." + a).toArray(String[]::new));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes any AsyncTask run its background work at once on the calling thread instead of on
        // a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; base is built from the port it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? SOUND : "<html>Not found</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The status depends only on the path prefix, so /missing.mp3 gets a 404 with the
            // audio body, while /page.html gets a 200 with an HTML body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A new service, reached through its binder, as a bound caller reaches it.
     */
    private AudioCacheService bind() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent());
        // Returns the instance the binder holds, the one Robolectric created, so later calls act
        // on that same service.
        return (AudioCacheService) binder.getService();
    }

    /**
     * Delivers one command with a single string extra, then runs every service it started, so the
     * whole request is done when this returns.
     */
    private void start(String action, String extra, String value) throws Exception {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        host.runStartedServices();
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCache() throws Exception {
        String url = base + "/song.mp3";
        start("DOWNLOAD", "FROM_URI", url);

        String path = service.getCachedPath(url);
        assertTrue(path.startsWith(service.getCurrentPath()));
        assertEquals(new String(SOUND), new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.getItem(url).keep);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.actions());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing first lets last() see only the second request's replies.
        host.broadcasts.clear();
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No service is started: the cached URL is answered from the map with ALREADY_IN_CACHE.
        assertNull(shadowOf(host.app).getNextStartedService());
        // A download that never starts leaves the foreground notification alone.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndDeadUrlEndInErrorWithNoFile() throws Exception {
        // Two failure routes: a 200 answer whose body is HTML, and a 404 for a .mp3 name. Both
        // must end in ERROR, leave no file, and name the file in the ERROR broadcast.
        for (String url : new String[]{base + "/page.html", base + "/missing.mp3"}) {
            start("DOWNLOAD", "FROM_URI", url);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getCachedPath(url)).exists());
            assertNotNull(host.last("ERROR").getStringExtra(EXTRA + "FILE"));
            assertFalse(service.isCached(url));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileLandsInThatFile() throws Exception {
        String url = base + "/other.mp3";
        start("LOAD_CACHE", "FILENAME", "first");
        // A file never saved ends in ERROR, and it becomes the current file all the same.
        assertEquals(Arrays.asList("ERROR"), host.actions());

        // Sent without running started services, so the download is still pending when the cache
        // switches to second; the assertions check that it is recorded in first, the file current
        // when it began.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        start("LOAD_CACHE", "FILENAME", "second");

        assertTrue(host.actions().contains("DOWNLOADED"));
        // Reads the map back from the app's file named first, without going through the service.
        AudioCacheMap first = AudioCacheMap.read(host.app.getFileStreamPath("first"), 10);
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertTrue(new File(first.getCachedPath(url)).exists());
    }

    @Test
    public void savedCacheLoadsBackIntoAFreshService() throws Exception {
        String url = base + "/kept.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        start("SAVE_CACHE", "FILENAME", "cache");
        assertEquals("cache", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Nothing changed since: no saver starts.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(host.app).getNextStartedService());

        // A change made after the saver wrote the file, before its reply came, stays unsaved.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache"), 0, 1);
        // Runs the saver by hand rather than through Host, so a status change can be slipped in
        // before the looper delivers the saver's reply.
        Intent saver = shadowOf(host.app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        Thread.sleep(5);
        service.setItemStatus("late", CacheItem.Status.QUEUED);
        // Delivers the saver's reply only now, after the late change.
        Host.idle();
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        // The late change leaves the cache marked as changed, so ONLY_IF_CHANGED does start a
        // saver.
        assertNotNull(shadowOf(host.app).getNextStartedService());

        // A new process: an empty registry and a new service.
        AudioCacheService.registerCache("cache", null);
        // Path taken from the old service, for comparison after the reload.
        String path = service.getCachedPath(url);
        // bind() creates a fresh service, whose map must not yet hold the URL.
        service = bind();
        assertFalse(service.hasItem(url));
        start("LOAD_CACHE", "FILENAME", "cache");

        assertEquals("cache", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url));
        assertEquals(path, service.getCachedPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);

        // A file that exists but cannot be parsed as a cache must lead to ERROR and nothing else.
        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write("not a cache file".getBytes());
        }
        host.broadcasts.clear();
        start("LOAD_CACHE", "FILENAME", "broken");
        assertEquals(Arrays.asList("ERROR"), host.actions());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/gone.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        String path = service.getCachedPath(url);

        start("DELETE", "FROM_URI", url);
        // Runs whatever the delete left queued on the main looper before the file is checked.
        Host.idle();

        assertFalse(new File(path).exists());
        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(url));
        // A second delete of the same URL reports false, since nothing is cached any more.
        assertFalse(service.deleteCachedFile(url));

        // A delete still under way when the service goes ends in the map it began in.
        start("DOWNLOAD", "FROM_URI", url);
        // Keeps the map current when the delete is sent, to inspect it after onDestroy.
        AudioCacheMap map = service.cache;
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        // Destroys the service before the looper runs, so the delete finishes after the service is
        // gone.
        service.onDestroy();
        Host.idle();
        assertFalse(new File(path).exists());
        assertFalse(map.isCached(url));
    }

    @Test
    public void itemsAreMarkedThroughTheBinderAndEachStatusChangeIsBroadcast() {
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        service.setItemProgressStatus("u", 40, CacheItem.Status.DOWNLOADING);
        service.setItemKeep("u", true);

        assertTrue(service.hasItem("u"));
        assertEquals(40, service.getItem("u").progress);
        assertTrue(service.getItem("u").keep);
        // No path yet, so nothing is cached.
        assertFalse(service.isCached("u"));
        // Two broadcasts for the two status changes; setItemKeep adds none.
        Host.idle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), host.actions());
        assertEquals("DOWNLOADING", host.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("u", host.last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void aFullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        File file = File.createTempFile("oldest", ".mp3");
        // An empty file on disk, so its removal can be observed.
        new FileOutputStream(file).close();
        final String[] reported = new String[2];
        // With room for two entries, adding a third must evict the first; the listener records the
        // key and, only when the file was deleted, its path.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> {
            reported[0] = key;
            reported[1] = deleted ? path : null;
        });
        map.setPath("a", file.getPath());
        map.setStatus("b", CacheItem.Status.READY);
        map.setStatus("c", CacheItem.Status.READY);
        // Runs anything queued on the main looper before the checks.
        Host.idle();

        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("b") && map.hasItem("c"));
        assertFalse(file.exists());
        assertEquals("a", reported[0]);
        assertEquals(file.getPath(), reported[1]);
    }
}
