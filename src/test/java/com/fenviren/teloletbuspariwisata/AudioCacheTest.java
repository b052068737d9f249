/*
 * Exercises the audio cache service end to end against a local HTTP server. The server sends a
 * fixed 3000-byte track, answers 404 for one path, labels .html paths as text/html, and holds the
 * body of /slow.mp3 until released. setUp binds the service, points it at the shared cache file
 * and runs the loader it started, so each test begins with a loaded map and no recorded
 * broadcasts. Tests send intents through start, take the services the cache started off the shadow
 * application's queue with next, and run them. Idling the main looper between steps lets local
 * broadcasts reach the recorder list, while background AsyncTask work runs inline on the calling
 * thread.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs, run through the chain the app runs: AudioCacheService starts
 * FileDownloader and its helper services, whose broadcasts its receivers take up. Started
 * services are run here as Android would run them; tracks come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The shared cache file the bound service is set to; getCacheMap and AudioCacheLoader.read are
     * checked against it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A screen's own cache file name, used by the preload test and cleared from the map registry
     * in setUp.
     */
    private static final String SCREEN_CACHE_FILE = "Audio144573_cache.dat";
    /**
     * Extra key under which an error broadcast carries the URL that failed; the test compares it
     * with the requested URL.
     */
    private static final String EXTRA_FILE = "com.fenviren.teloletbuspariwisata.extra.FILE";
    /**
     * Body of every 200 response; being static, it is refilled in setUp, and downloaded files are
     * compared against it byte for byte.
     */
    private static final byte[] TRACK = new byte[3000];

    /**
     * Each local broadcast with a registered action, in delivery order; last() reads its tail.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * The Accept header of each request the server handles, in arrival order, or null where a
     * request sent none.
     */
    private final List<String> acceptHeaders = new ArrayList<String>();
    /**
     * Counted down by the handler once the headers for /slow.mp3 are sent, so the cancel test
     * knows the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the body of /slow.mp3 until counted down by the cancel test or by tearDown; the
     * handler waits at most 10 seconds either way.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Bytes wrap through 0..255, so index 300 holds 44; the repeating pattern makes a shifted
        // or truncated copy fail assertArrayEquals.
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
        // Port 0 lets the system pick a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
                if (path.equals("/missing.mp3")) {
                    // Length -1 sends no body, and the method returns before any Content-Type is
                    // set.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // Only paths ending in .html get an HTML type; the refused-download test relies on
                // this for an error message naming text/html.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Headers go out with the full length before the slow path blocks, so the client
                // sees the response begin while the body is still held.
                exchange.sendResponseHeaders(200, TRACK.length);
                if (path.equals("/slow.mp3")) {
                    requested.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Wrapped because handle may only throw IOException.
                        throw new IOException(e);
                    }
                }
                exchange.getResponseBody().write(TRACK);
                exchange.close();
            }
        });
        server.start();

        // shared state that outlives a test: the broadcast manager singleton, the map registry
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both names are cleared so a map registered by an earlier test is not seen through the
        // static registry.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap(SCREEN_CACHE_FILE, null);
        // An executor that runs each command at once makes AsyncTask work run on the calling
        // thread and finish before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Covers every action the tests assert on, from both the cache service and the downloader.
        for (String action : new String[] {AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // as a screen's onServiceConnected: bind, then use the shared cache file
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns the service's binder; the cast to its generic type is unchecked, hence
        // the suppression.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        cache = binder.serviceReference.get();
        cache.setCurrentFile(CACHE_FILE);
        // The loader already queued is taken and run so the map is loaded before any test, then
        // its broadcasts are dropped so each test sees only its own.
        run(AudioCacheLoader.class);
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Releases a handler still held on /slow.mp3 so its thread ends instead of waiting out its
        // 10 seconds.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFillsTheCacheAndTheSavedMap() throws Exception {
        String url = url("/track.mp3");
        File file = download(url);

        assertArrayEquals(TRACK, read(file));
        assertEquals("audio/*", acceptHeaders.get(0));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADING));
        assertTrue(actions().contains(FileDownloader.BROADCAST_PROGRESS));
        // DOWNLOADED comes last, after the DOWNLOADING and PROGRESS broadcasts, and carries the
        // cached file's path.
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, last().getAction());
        assertEquals(file.getPath(), last().getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(cache.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);

        // the finished download had the map saved; LOAD_CACHE reads it back
        run(AudioCacheSaver.class);
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        run(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCacheMap(CACHE_FILE);
        assertTrue(loaded.isInCache(url));
        assertEquals(file.getPath(), loaded.getFullPath(url));
    }

    @Test
    public void sameUrlAgainIsAlreadyInCache() throws Exception {
        String url = url("/track.mp3");
        File file = download(url);
        // Clearing the queue and the broadcasts lets the checks below see only what the second
        // DOWNLOAD did: an ALREADY_IN_CACHE broadcast with the cached path, no service started and
        // the foreground state ended.
        shadowOf(app).clearStartedServices();
        broadcasts.clear();

        start(downloadIntent(url));

        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, broadcasts.get(0).getAction());
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadReportsItsErrorAndLeavesNoFile() throws Exception {
        // Paired with paths by index: each error message must contain its entry, the HTML content
        // type for /page.html and the 404 status for /missing.mp3.
        String[] messages = {"text/html", "404"};
        String[] paths = {"/page.html", "/missing.mp3"};
        for (int i = 0; i < paths.length; i++) {
            String url = url(paths[i]);
            download(url);

            Intent error = last();
            assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(messages[i]));
            assertEquals(url, error.getStringExtra(EXTRA_FILE));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            // The cache directory is empty after each failure, so neither attempt leaves a partial
            // file.
            assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
        }
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String url = url("/slow.mp3");
        start(downloadIntent(url));
        final Intent request = next(FileDownloader.class);
        // Built with its own request and run on a separate thread, since onHandleIntent blocks
        // while the server holds the body.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(request);
            }
        });
        worker.start();
        // Waiting until the headers are sent makes the cancel reach a download that is already
        // reading.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // the screen's "cancel download"; Android hands the intent to the running downloader
        cache.cancelDownload(url);
        // cancelDownload starts the downloader again with the cancel intent, which is handed here
        // to the instance already running, with start id 2.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // Only now is the body released, so the blocked read returns and the downloader can act on
        // the cancel; idle then delivers what it posted.
        release.countDown();
        worker.join(10000);
        idle();

        assertTrue(actions().contains(FileDownloader.BROADCAST_CANCELLED));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(cache.getItem(url).downloaded);
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void aCancelWithoutExtrasMatchesAnyDownload() {
        // A downloader with nothing running gets a bare ACTION_CANCEL, yet it still broadcasts
        // CANCELLED and stops itself.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        idle();

        assertTrue(actions().contains(FileDownloader.BROADCAST_CANCELLED));
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/track.mp3");
        File file = download(url);
        broadcasts.clear();

        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url));

        // Afterwards the file is gone, DELETED is the first broadcast, and the URL is neither
        // marked downloaded nor in the cache.
        assertFalse(file.exists());
        assertEquals(AudioCacheService.BROADCAST_DELETED, broadcasts.get(0).getAction());
        assertFalse(cache.getItem(url).downloaded);
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void preloadMergesTheScreensOldCacheFileAndDeletesIt() throws Exception {
        String url = url("/old.mp3");
        // An old per-screen map holding one downloaded entry with a relative path, written under
        // the screen's cache file name.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setRelativePath(url, "old.mp3");
        old.setDownloaded(url, true);
        AudioCacheSaver.write(app, SCREEN_CACHE_FILE, old);

        // After preload and its loader, the screen's file is gone and its entry is in the current
        // map.
        cache.preload(SCREEN_CACHE_FILE);
        run(AudioCacheLoader.class);

        assertFalse(app.getFileStreamPath(SCREEN_CACHE_FILE).exists());
        assertTrue(cache.isInCache(url));
        // SAVE_CACHE and its saver write the merged map to the shared file, which is then read
        // straight from disk.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        run(AudioCacheSaver.class);
        assertTrue(AudioCacheLoader.read(app, CACHE_FILE).isInCache(url));
    }

    @Test
    public void downloadOfAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        String url = url("/track.mp3");
        start(downloadIntent(url));
        Intent request = next(FileDownloader.class);

        // the cache service is restarted while the download runs: the new one has no current file
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Running the original request and then the AudioCacheUpdater it starts must still record
        // the track, with its full contents, in the shared file on disk.
        run(request, FileDownloader.class);
        run(AudioCacheUpdater.class);

        AudioCacheMap saved = AudioCacheLoader.read(app, CACHE_FILE);
        assertTrue(saved.isInCache(url));
        assertArrayEquals(TRACK, read(new File(saved.getFullPath(url))));
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, last().getAction());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) actions.add(intent.getAction());
        return actions;
    }

    /**
     * Throws an index error when nothing was broadcast.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String url(String path) {
        // Appends the path to the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent downloadIntent(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    /**
     * DOWNLOAD as a screen sends it, and the download the cache service starts.
     */
    private File download(String url) {
        start(downloadIntent(url));
        run(FileDownloader.class);
        // Returns the path the service reports for the URL, whether or not a file was written
        // there.
        return new File(cache.getCachePath(url));
    }

    /**
     * A screen's startService of the running cache service.
     */
    private void start(Intent intent) {
        // Uses start id 1 every time; idling afterwards delivers broadcasts posted to the main
        // looper.
        cache.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * The next service started of this class (earlier starts of other classes are passed over).
     */
    private Intent next(Class<? extends Service> type) {
        // Intents of other classes are taken off the queue and dropped, so a later next for those
        // classes will not find them; an empty queue fails with the class name.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    private void run(Class<? extends Service> type) {
        run(next(type), type);
    }

    private void run(Intent intent, Class<? extends Service> type) {
        // Screens.runIntentService runs the intent on a service of the given class, and idling
        // afterwards delivers what it broadcast.
        Screens.runIntentService(intent, type);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(File file) throws IOException {
        // Sized from the file's length cast to int; a single read may return fewer bytes, so it
        // loops until the array is full.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int count = 0;
            while (count < data.length) count += in.read(data, count, data.length - count);
        } finally {
            in.close();
        }
        return data;
    }
}
