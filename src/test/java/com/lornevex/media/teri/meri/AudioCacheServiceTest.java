/*
 * Robolectric tests of AudioCacheService, driven through the AudioCacheController that its binder
 * returns. Broadcasts are collected by Host.listen and downloads are served by the stub host. Each
 * test empties the cache directory, creates one service and binds to it directly. Started
 * services, including the ones a download or load spawns, run only when Host.runStartedServices is
 * called, so the tests call it before checking results.
 */
package com.lornevex.media.teri.meri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.lornevex.media.teri.meri.AudioCache.broadcast.";
    private static final String EXTRA = "com.lornevex.media.teri.meri.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheController api;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() throws Exception {
        // Files left by an earlier test would count as cached. listFiles gives null when the
        // directory does not exist yet.
        File[] cachedFiles = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        if (cachedFiles != null) for (File cachedFile : cachedFiles) cachedFile.delete();
        server = Host.serveStubs();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // onBind is called directly instead of binding through the application. The cast is
        // unchecked because of LocalBinder's type argument.
        api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void unbind() {
        controller.destroy();
        server.stop(0);
    }

    private String download(String name) throws Exception {
        String uri = Host.baseUrl(server) + name;
        // download only queues the work and reports whether it was accepted. The file is fetched
        // by the service runs that follow.
        assertTrue(api.download(uri, false, false, null));
        Host.runStartedServices();
        return uri;
    }

    private static List<String> actions(List<Intent> events) {
        List<String> actions = new ArrayList<String>();
        for (Intent event : events) actions.add(event.getAction());
        return actions;
    }

    private String writeCacheFile(String filename) throws Exception {
        String uri = Host.baseUrl(server) + filename + ".mp3";
        // The map records the URI as downloaded under a local name, though no file is written. For
        // example, "switch.cache" yields a URI ending in "switch.cache.mp3".
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, "local.mp3");
        map.setDownloaded(uri, true);
        map.write(app, filename);
        return uri;
    }

    @Test
    public void downloadFetchesFileOnceIntoCache() throws Exception {
        List<Intent> events = Host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        String uri = download("tagged.mp3");
        assertTrue(api.isDownloaded(uri));
        assertEquals(new File(api.getFilePath(uri)).getParent(), AudioCacheMap.EMPTY.getDirectory());
        // The cached copy must match stubs/tagged.mp3 byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/tagged.mp3").toPath()), Files.readAllBytes(new File(api.getFilePath(uri)).toPath()));

        // A second request for a cached URI succeeds without starting any service, and the service
        // leaves foreground mode.
        assertTrue(api.downloadIfMissing(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
        // The ALREADY_IN_CACHE broadcast is delivered on the main looper, so the looper is idled
        // before the order is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE"), actions(events));
    }

    @Test
    public void downloadRefusesHtmlAndNeedsNetwork() throws Exception {
        List<Intent> errors = Host.listen(BROADCAST + "ERROR");
        String page = download("page.html");
        // An HTML reply leaves the item in ERROR status and sends exactly one ERROR broadcast.
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(page).status);
        assertFalse(api.isDownloaded(page));
        assertEquals(1, errors.size());

        // With no active network, download is refused at once and the URI is never tracked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = Host.baseUrl(server) + "untagged.mp3";
        assertFalse(api.download(uri, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(api.isTracked(uri));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = download("untagged.mp3");
        File file = new File(api.getFilePath(uri));
        // Listening starts after the download, so only this delete's broadcast is counted.
        // idleUntil is needed because that broadcast may arrive later.
        List<Intent> deleted = Host.listen(BROADCAST + "DELETED");
        assertTrue(api.deleteCached(uri));
        Host.idleUntil(() -> !deleted.isEmpty());
        assertEquals(1, deleted.size());
        assertFalse(file.exists());
        assertFalse(api.isDownloaded(uri));
    }

    @Test
    public void saveCacheWritesMapOnlyWhenChanged() throws Exception {
        String uri = Host.baseUrl(server) + "queued.mp3";
        // Setting a status marks the map as changed, which the ONLY_IF_CHANGED save below needs in
        // order to write anything.
        api.setStatus(uri, CacheItem.Status.QUEUED);
        List<Intent> saved = Host.listen(BROADCAST + "SAVED");
        Intent save = new Intent("com.lornevex.media.teri.meri.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        Host.runStartedServices();
        assertEquals(1, saved.size());
        assertTrue(AudioCacheMap.read(app, "saved.cache").contains(uri));

        // The same save a second time finds nothing changed and starts no further service.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCacheLoadsSavedFileIntoCurrentMap() throws Exception {
        String uri = writeCacheFile("switch.cache");
        List<Intent> events = Host.listen(BROADCAST + "LOADED", BROADCAST + "ERROR");
        service.switchCache("switch.cache", true);
        Host.runStartedServices();
        assertTrue(api.isDownloaded(uri));

        // A file that was never written gives an ERROR broadcast, which follows the earlier
        // LOADED.
        service.switchCache("missing.cache", true);
        Host.runStartedServices();
        assertEquals(Arrays.asList(BROADCAST + "LOADED", BROADCAST + "ERROR"), actions(events));
    }

    @Test
    public void mergeAndDeleteLoadJoinsOtherFile() throws Exception {
        String uri = writeCacheFile("other.cache");
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.runStartedServices();
        // The merge deletes the other file, which the wait polls for. Afterwards isNotFound
        // reports that file missing.
        Host.idleUntil(() -> !app.getFileStreamPath("other.cache").exists());
        assertTrue(api.isDownloaded(uri));
        assertFalse(app.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "other.cache"));
    }

    @Test
    public void downloadForEarlierCacheFileIsRecordedThere() throws Exception {
        service.switchCache("first.cache", false);
        Host.runStartedServices();
        List<Intent> events = Host.listen("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast.SAVED", BROADCAST + "DOWNLOADED");
        String uri = Host.baseUrl(server) + "tagged.mp3";
        // The download is queued while first.cache is current and runs only after the switch to
        // second.cache.
        assertTrue(api.download(uri, false, false, null));
        service.switchCache("second.cache", false);
        Host.runStartedServices();
        // An AudioCacheUpdater SAVED broadcast comes before DOWNLOADED. The result is recorded in
        // first.cache, and the now current map does not track the URI.
        assertEquals(Arrays.asList("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast.SAVED", BROADCAST + "DOWNLOADED"), actions(events));
        assertTrue(AudioCacheMap.read(app, "first.cache").isDownloaded(uri));
        assertFalse(api.isTracked(uri));
    }

    @Test
    public void boundApiReportsStatusAndUnpinDeletes() throws Exception {
        List<CacheItem.Status> heard = new ArrayList<CacheItem.Status>();
        api.setStatusListener((key, status) -> heard.add(status));
        List<Intent> events = Host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED");
        String uri = download("tagged.mp3");
        api.setStatus(uri, CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener hears each stage of the download in order, followed by the status set by
        // hand.
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED, CacheItem.Status.READY), heard);
        assertEquals("READY", events.get(events.size() - 1).getStringExtra(EXTRA + "STATUS"));

        File file = new File(api.getFilePath(uri));
        // Unpinning a downloaded item deletes its file and ends with a DELETED broadcast.
        api.setPinned(uri, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BROADCAST + "DELETED", events.get(events.size() - 1).getAction());
        assertFalse(file.exists());
    }
}
