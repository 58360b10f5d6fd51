/*
 * Integration tests of AudioCacheService run through AppHost, which plays the Android host for the
 * services. Commands go in as intents with the package's action and extra names, or as direct
 * controller calls. Results are checked through the local broadcasts a receiver records in heard,
 * through the files on disk and through cache files read back with AudioCacheLoader. The tests
 * cover downloads, rejecting an html page, cancelling, deleting, and saving, loading, switching
 * and merging cache files, including downloads that end after a switch.
 */
package com.zenbera.djjalandatarviralfullbass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives AudioCacheService by its commands and its controller methods, against a local HTTP
 * server with two small audio files, a slow one and an html page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix shared by the service's action, extra and broadcast names.
     */
    private static final String PREFIX = "com.zenbera.djjalandatarviralfullbass.";
    /**
     * 100000 bytes, so the slow handler can send half of it and then stall; its first byte is set
     * during setup.
     */
    private static final byte[] FIRST = new byte[100000];
    private static final byte[] SECOND = "ID3 second".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<String> heard = new ArrayList<>();
    /**
     * Holds back the second half of the slow response until the cancel test releases it or the
     * test ends.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private String first;
    private String second;

    /**
     * The handler announces the full length, writes the first half, flushes, then waits up to 10 s
     * on halfway before writing the rest. A latch with count zero makes the wait return at once.
     */
    private static HttpHandler serve(String type, byte[] body, CountDownLatch halfway) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                halfway.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    @Before
    public void startServerAndListen() throws Exception {
        FIRST[0] = 'I';
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // urls.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a stalled slow response does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        final CountDownLatch none = new CountDownLatch(0);
        server.createContext("/tracks/first.mp3", serve("audio/mpeg", FIRST, none));
        server.createContext("/tracks/second.mp3", serve("audio/mpeg", SECOND, none));
        server.createContext("/slow.mp3", serve("audio/mpeg", FIRST, releaseSlow));
        server.createContext("/page.html", serve("text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8), none));
        server.start();
        final String base = "http://localhost:" + server.getAddress().getPort();
        first = base + "/tracks/first.mp3";
        second = base + "/tracks/second.mp3";

        final IntentFilter filter = new IntentFilter();
        // One action for each broadcast name the service may send, each under the broadcast
        // prefix.
        for (String broadcast : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + broadcast);
        }
        // An intent matches only if the filter lists all its categories, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the suffix is kept, e.g. "DOWNLOADED", so the tests compare against short
                // names.
                heard.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
            }
        }, filter);
        // Each cache file name the tests switch to or merge is registered with the service before
        // use, with null as the second argument.
        for (String filename : new String[] {"current", "old", "new", "other"}) {
            AudioCacheService.registerCacheMap(filename, null);
        }
    }

    @After
    public void stopServer() {
        // The latch is released first, so a handler still blocked on it can finish before the
        // server stops.
        releaseSlow.countDown();
        server.stop(0);
    }

    private AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Starts the service with one action and one string extra, then runs it and everything it
     * starts in turn until nothing is left.
     */
    private void command(String action, String extra, String value) throws Exception {
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
        host.runAll();
    }

    @Test
    public void aDownloadEndsInTheFileOnDiskAndASecondOneFindsItInTheCache() throws Exception {
        // The two files are downloaded one after the other; each must broadcast DOWNLOADING then
        // DOWNLOADED and leave its exact bytes on disk.
        for (String uri : new String[] {first, second}) {
            heard.clear();
            command("DOWNLOAD", "FROM_URI", uri);
            assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), heard);
            assertTrue(service().isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service().getCacheItem(uri).status);
            assertArrayEquals(uri.equals(first) ? FIRST : SECOND,
                    Files.readAllBytes(new File(service().getCachedFilePath(uri)).toPath()));
        }
        // The cached file keeps the last path segment of the uri as its name.
        assertEquals("second.mp3", service().getCachedFileName(second));

        heard.clear();
        // A repeat download of a cached uri only broadcasts ALREADY_IN_CACHE, resets the item to
        // READY and takes the service out of the foreground.
        command("DOWNLOAD", "FROM_URI", first);
        assertEquals(List.of("ALREADY_IN_CACHE"), heard);
        assertEquals(CacheItem.Status.READY, service().getCacheItem(first).status);
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void anHtmlPageEndsInAnError() throws Exception {
        // Served as text/html, so the download has to end in ERROR and leave no file at the item's
        // path.
        final String page = first.replace("/tracks/first.mp3", "/page.html");
        command("DOWNLOAD", "FROM_URI", page);
        assertEquals(List.of("ERROR"), heard);
        assertEquals(CacheItem.Status.ERROR, service().getCacheItem(page).status);
        assertFalse(service().isCached(page));
        assertFalse(new File(service().getCachedFilePath(page)).exists());
    }

    @Test
    public void withoutConnectivityNoDownloadStarts() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, startDownload returns false, starts no command and shows no
        // foreground notification.
        assertFalse(service().startDownload(first, false, false, null));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void aCancelDuringADownloadEndsIt() throws Exception {
        final String slow = first.replace("/tracks/first.mp3", "/slow.mp3");
        assertTrue(service().startDownload(slow, false, false, null));
        // Only the start command is handed over; the loopers are not idled, so the download keeps
        // going on its own thread.
        host.startNext();
        // The server holds back the second half until the cancel has reached the downloader.
        for (int i = 0; i < 1000 && service().getCacheItem(slow).status != CacheItem.Status.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service().cancelDownload(slow);
        // The cancel command has to reach the service before the server sends the rest; the latch
        // is released only after that.
        host.startNext();
        releaseSlow.countDown();
        host.runAll();

        assertEquals(CacheItem.Status.CANCELLED, service().getCacheItem(slow).status);
        assertFalse(service().isCached(slow));
        assertFalse(new File(service().getCachedFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        command("DOWNLOAD", "FROM_URI", first);
        final File file = new File(service().getCachedFilePath(first));
        assertTrue(file.exists());

        command("DELETE", "FROM_URI", first);
        // The deletion ends on a thread that no looper runs, so the host keeps polling until
        // DELETED is heard.
        host.runUntil(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service().isCached(first));
        // After deletion the item stays in the map, reset to READY and no longer cached.
        assertEquals(CacheItem.Status.READY, service().getCacheItem(first).status);
    }

    @Test
    public void aSavedCacheLoadsBackWithTheSameItems() throws Exception {
        service().setCurrentCache("current");
        command("DOWNLOAD", "FROM_URI", first);
        final String path = service().getCachedFilePath(first);

        heard.clear();
        // The save and load run one after the other, so LOADED reads back what SAVED wrote; the
        // file is also read directly below.
        command("SAVE_CACHE", "FILENAME", "current");
        command("LOAD_CACHE", "FILENAME", "current");
        assertEquals(List.of("SAVED", "LOADED"), heard);
        assertTrue(service().isCached(first));
        assertEquals(path, service().getCachedFilePath(first));
        assertEquals(path, AudioCacheLoader.read(app, "current").getCachedFilePath(first));
    }

    @Test
    public void switchingTheCacheSavesTheOldFileAndLoadsTheNewOne() throws Exception {
        service().setCurrentCache("old");
        command("DOWNLOAD", "FROM_URI", first);

        // The switch writes the old file and loads the new, empty one, so the first uri is no
        // longer in the current map.
        service().setCurrentCache("new");
        host.runAll();
        assertFalse(service().containsItem(first));
        assertTrue(AudioCacheLoader.read(app, "old").isCached(first));

        // Switching back reloads the old file, with the download still cached.
        service().setCurrentCache("old");
        host.runAll();
        assertTrue(service().isCached(first));
    }

    @Test
    public void aChangeMadeWhileTheOldFileIsSavedIsSavedLater() throws Exception {
        service().setCurrentCache("old");
        command("DOWNLOAD", "FROM_URI", first);
        // The change below comes in a later millisecond than that save.
        Thread.sleep(10);

        service().setCurrentCache("new");
        // This change goes into the new cache after the switch's save of the old file has been
        // queued.
        service().setItemStatus(second, CacheItem.Status.ERROR);
        host.runAll();
        heard.clear();
        // With ONLY_IF_CHANGED the save is skipped unless something changed since the last one;
        // here it must still write the ERROR item.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.runAll();
        assertEquals(List.of("SAVED"), heard);
        assertTrue(AudioCacheLoader.read(app, "new").containsItem(second));
    }

    @Test
    public void anotherCacheFileIsMergedInAndDeleted() throws Exception {
        // A second cache file is written directly, holding one cached item whose path is not under
        // the cache directory.
        final AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setItemFilePath(second, "/music/second.mp3");
        other.setItemFlag(second, true);
        AudioCacheSaver.write(app, "other", other);
        service().setCurrentCache("current");
        command("DOWNLOAD", "FROM_URI", first);

        // Merging runs on its own thread; the test waits until the other file has been deleted,
        // which ends the merge.
        service().queueMergeAndDelete("other");
        host.runUntil(() -> !app.getFileStreamPath("other").exists());
        assertTrue(heard.contains("LOADED"));
        assertTrue(service().isCached(first));
        // The merged item keeps the path it had in the other file.
        assertEquals("/music/second.mp3", service().getCachedFilePath(second));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service().setCurrentCache("old");
        host.runAll();
        // The download is only queued here, so it runs after the switch to the new cache.
        assertTrue(service().startDownload(first, false, false, null));
        service().setCurrentCache("new");

        heard.clear();
        host.runAll();
        assertTrue(heard.contains("DOWNLOADED"));
        // The new cache does not take the finished download; the old file records it, and its file
        // exists.
        assertFalse(service().isCached(first));
        final AudioCacheMap old = AudioCacheLoader.read(app, "old");
        assertTrue(old.isCached(first));
        assertTrue(new File(old.getCachedFilePath(first)).exists());
    }

    @Test
    public void aDownloadThatFailsAfterASwitchIsNoLongerPending() throws Exception {
        final String page = first.replace("/tracks/first.mp3", "/page.html");
        service().setCurrentCache("old");
        host.runAll();
        assertTrue(service().startDownload(page, false, false, null));
        service().setCurrentCache("new");
        host.runAll();
        // The failed download is cleared from the pending set even though its cache is no longer
        // current, and the service leaves the foreground.
        assertFalse(service().isPendingDownload(page));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }
}
