/*
 * Robolectric tests that drive AudioCacheService end to end through Host, against a TrackServer
 * serving files from a temporary folder. setUp gives every test the same 100,000-byte track under
 * two names, an HTML page, a bound service and cache.json as the selected cache file. Tests start
 * downloads through the service, call host.run() to drain started services and loopers, then check
 * item status, files on disk and the cache file as read back by AudioCacheLoader.
 */
package com.renletix.djrmxttdonate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private TrackServer server;
    private AudioCacheService service;
    private final byte[] track = new byte[100_000];

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < track.length; i++)
            track[i] = (byte) i;
        Files.write(new File(folder.getRoot(), "one.mp3").toPath(), track);
        Files.write(new File(folder.getRoot(), "two.mp3").toPath(), track);
        Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
        server = new TrackServer(folder.getRoot(), 0);
        host = new Host();
        service = host.bind(AudioCacheService.class);
        // Every test starts with cache.json selected; host.run() lets the work this starts finish.
        service.selectFile("cache.json");
        host.run();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void send(String action, String filename) {
        Intent intent = new Intent("com.renletix.djrmxttdonate.AudioCache.action." + action)
                .setClass(host.app, AudioCacheService.class);
        if (filename != null)
            intent.putExtra("com.renletix.djrmxttdonate.extra.FILENAME", filename);
        host.start(intent);
        host.run();
    }

    @Test
    public void aDownloadIsStoredInTheCacheDirectoryAndTheCacheSaved() throws Exception {
        String url = server.url() + "one.mp3";
        assertTrue(service.downloadFile(url));
        host.run();
        // The checks cover every effect of one download: status, location in the cache directory,
        // identical content, the saved cache file and the ended foreground state.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(AudioCacheLoader.read(host.app, "cache.json").isStored(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlResponseEndsInError() {
        String url = server.url() + "page.html";
        service.downloadFile(url);
        host.run();
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        // The failed fetch must leave no file at the path the item would use.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // Declares the full length but sends only the first 10,000 bytes, then waits for
            // release or 5 seconds, so the client is mid-body when the cancel comes.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track, 0, 10_000);
                out.flush();
                release.await(5, TimeUnit.SECONDS);
                out.write(track, 10_000, track.length - 10_000);
            } catch (Exception e) {
                // the client went away
            }
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            service.downloadFile(url);
            // Starts only the queued download intent, without draining further work, so the cancel
            // below arrives while the fetch is waiting.
            host.start(shadowOf(host.app).getNextStartedService());
            // Gives the fetch time to receive the first bytes before the cancel.
            Thread.sleep(200);
            service.cancelDownload(url);
            // Delivers what cancelDownload started.
            host.start(shadowOf(host.app).getNextStartedService());
            // Lets the server finish its handler; the client must still end as CANCELLED with its
            // file gone.
            release.countDown();
            host.run();
            assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void aStoredFileIsDeleted() throws Exception {
        String url = server.url() + "one.mp3";
        service.downloadFile(url);
        host.run();
        File file = new File(service.getFilePath(url));
        assertTrue(service.deleteCachedFile(url));
        // Deletion finishes on the app's own threads, so the test polls through host.await instead
        // of asserting at once.
        host.await(() -> !service.isStored(url));
        assertFalse(file.exists());
        // A deleted file returns the item to READY rather than removing it or marking ERROR.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void loadCacheGivesBackWhatSaveCacheWrote() throws Exception {
        String url = server.url() + "one.mp3";
        service.setItemFlag(url, true);
        service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        send("SAVE_CACHE", null);
        // Clears the flag only in memory, so a true result after LOAD_CACHE can only come from the
        // file.
        service.setItemFlag(url, false);
        send("LOAD_CACHE", null);
        assertTrue(service.isStored(url));
    }

    @Test
    public void anOlderCacheFileIsMergedOnceAndDeleted() throws Exception {
        String url = server.url() + "two.mp3";
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setStored(url, true);
        older.setFilePath(url, "/music/two.mp3");
        AudioCacheSaver.write(host.app, "older.json", older);
        service.loadCacheFile("older.json");
        host.run();
        File file = host.app.getFileStreamPath("older.json");
        // The merged file is removed by the service's own work, so the test polls for its absence.
        host.await(() -> !file.exists());
        assertEquals("/music/two.mp3", service.getFilePath(url));

        AudioCacheSaver.write(host.app, "older.json", older);
        service.loadCacheFile("older.json");
        // Loading the same file name a second time must start no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForACacheNoLongerSelectedReachesItsOwnFile() throws Exception {
        String url = server.url() + "one.mp3";
        service.downloadFile(url);
        // The download runs after the old cache's save, as a real download outlasts a save.
        Intent download = shadowOf(host.app).getNextStartedService();
        // Switches to other.json while the captured download is still unstarted; the save and
        // selection run before the download does.
        service.selectFile("other.json");
        host.run();
        host.start(download);
        host.run();
        // The finished download must be recorded in cache.json, where it was requested, and not in
        // the newly selected cache.
        assertFalse(service.hasItem(url));
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "cache.json");
        assertTrue(saved.isStored(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNoDownloadStarts() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkUtils.isAvailable() false; downloadFile must then
        // start no service and post no foreground notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(server.url() + "one.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aTrackAlreadyStoredDoesNotKeepTheNextDownloadFromSavingTheCache() throws Exception {
        String one = server.url() + "one.mp3";
        String two = server.url() + "two.mp3";
        service.downloadFile(one);
        host.run();
        // Asking again for a stored track still returns true, and must not keep the following
        // download from saving the cache and stopping the foreground state.
        assertTrue(service.downloadFile(one));
        service.downloadFile(two);
        host.run();
        assertTrue(AudioCacheLoader.read(host.app, "cache.json").isStored(two));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
