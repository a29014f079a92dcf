/*
 * Robolectric tests of the load, expand, save and cancel actions of the
 * Audio575828_PlaylistManager service. Results are checked through the broadcasts it sends and
 * through the static current playlist. Each test clears that playlist and records every manager
 * broadcast. run starts one intent, drains the started services and returns the latest broadcast,
 * which holds the outcome. savePlaylist writes a playlist built from file names so that a later
 * load has something to read.
 */
package com.lornevex.media.teri.meri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the Audio575828 prefix, while the extras use the plain
     * PlaylistManager one.
     */
    private static final String ACTION = "com.lornevex.media.teri.meri.Audio575828.PlaylistManager.action.";
    private static final String BROADCAST = "com.lornevex.media.teri.meri.Audio575828.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.lornevex.media.teri.meri.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> events;

    @Before
    public void listen() {
        Audio575828_PlaylistManager.setCurrentPlaylist(null);
        events = Host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
                BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private Intent run(Intent intent) throws Exception {
        app.startService(intent);
        Host.runStartedServices();
        // This assumes the run sent at least one broadcast; with none, the list is empty and
        // get(-1) throws.
        return events.get(events.size() - 1);
    }

    private Intent intent(String action, String fileName) {
        return new Intent(ACTION + action, null, app, Audio575828_PlaylistManager.class).putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expandIntent(String fileName) {
        // Names the four parallel resource arrays that the expansion reads, and asks for a save
        // once it is done.
        return intent("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String[] titles(Playlist playlist) {
        String[] titles = new String[playlist.items.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = playlist.items.get(i).title;
        return titles;
    }

    private static void assertEvent(String action, String status, Intent event) {
        assertEquals(BROADCAST + action, event.getAction());
        // A null status skips the check of the STATUS extra.
        if (status != null) assertEquals(status, event.getStringExtra(EXTRA + "STATUS"));
    }

    private void savePlaylist(String fileName, String... files) throws Exception {
        Audio575828_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("saved", "Saved").expand(files, files, files, files).build());
        assertEvent("PLAYLIST_SAVED", null, run(intent("SAVE", fileName)));
        Audio575828_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadReadsSavedPlaylistOrTellsWhyNot() throws Exception {
        savePlaylist("saved.dat", "a.mp3", "b.mp3");
        assertEvent("PLAYLIST_LOADED", null, run(Audio575828_PlaylistManager.createLoadIntent(app, "saved.dat")));
        assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, titles(Audio575828_PlaylistManager.getCurrentPlaylist()));

        // The 5 ms sleep makes the file older than the 1 ms max age set next, so the load reports
        // STALE.
        Thread.sleep(5);
        Intent stale = Audio575828_PlaylistManager.createLoadIntent(app, "saved.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEvent("PLAYLIST_NOT_LOADED", "STALE", run(stale));
        assertEvent("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(Audio575828_PlaylistManager.createLoadIntent(app, "missing.dat")));
        // A two-byte file cannot be read as a playlist and gives ERROR_LOADING.
        FileOutputStream truncated = app.openFileOutput("bad.dat", 0);
        truncated.write(new byte[] {0x50, 0x4c});
        truncated.close();
        assertEvent("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(Audio575828_PlaylistManager.createLoadIntent(app, "bad.dat")));
        // An empty file name is reported as an ERROR broadcast rather than as PLAYLIST_NOT_LOADED.
        assertEvent("ERROR", "ERROR_LOADING", run(Audio575828_PlaylistManager.createLoadIntent(app, "")));
    }

    @Test
    public void expandBuildsPlaylistFromArraysAndSavesIt() throws Exception {
        // Expansion needs a current playlist. The one set next supplies the id and the category
        // that the result keeps.
        assertEvent("ERROR", "ERROR_EXPANDING", run(expandIntent("expanded.dat")));

        Playlist source = new Playlist("p1", "Mine");
        source.category = "talk";
        Audio575828_PlaylistManager.setCurrentPlaylist(source);
        assertEvent("PLAYLIST_SAVED", null, run(expandIntent("expanded.dat")));
        // The expanded broadcast comes just before the saved one because SAVE_AFTER_EXPANDING is
        // set.
        assertEvent("PLAYLIST_EXPANDED", null, events.get(events.size() - 2));
        Playlist expanded = Audio575828_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", expanded.id);
        assertEquals("talk", expanded.category);
        String[] bundledTitles = app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(bundledTitles, titles(expanded));

        // Loading the file back shows that the save wrote the expanded items.
        assertEvent("PLAYLIST_LOADED", null, run(Audio575828_PlaylistManager.createLoadIntent(app, "expanded.dat")));
        assertArrayEquals(bundledTitles, titles(Audio575828_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void saveWritesCurrentPlaylistOnlyWithFileName() throws Exception {
        savePlaylist("mine.dat", "a.mp3");
        assertTrue(app.getFileStreamPath("mine.dat").exists());
        Audio575828_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Mine"));
        // A save with no file name fails even though a current playlist is set.
        assertEvent("ERROR", "ERROR_SAVING", run(intent("SAVE", null)));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        savePlaylist("saved.dat", "a.mp3");
        Audio575828_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Mine"));
        Intent[] runs = {Audio575828_PlaylistManager.createLoadIntent(app, "saved.dat"), expandIntent("")};
        String[] statuses = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < runs.length; i++) {
            // Each round builds a new service and queues CANCEL with start id 1 ahead of the run
            // with start id 2 on the same instance, so the cancel is seen before that work begins.
            ServiceController<Audio575828_PlaylistManager> manager = Robolectric.buildService(Audio575828_PlaylistManager.class).create();
            manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
            manager.get().onStartCommand(runs[i], 0, 2);
            // finish runs both queued intents on the service's own looper, then runs what they
            // posted to the main looper.
            Host.finish(manager.get());
            assertEvent("ERROR", statuses[i], events.get(events.size() - 1));
            manager.destroy();
        }
    }

    @Test
    public void busyChecksReadStoredStatus() throws Exception {
        // Eight bytes that are not a saved playlist leave the load reporting LOADING.
        // isLoading(app) then answers true, while the saving and expanding checks answer false.
        FileOutputStream otherFormat = app.openFileOutput("other.dat", 0);
        otherFormat.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        otherFormat.close();
        assertEvent("PLAYLIST_NOT_LOADED", "LOADING", run(Audio575828_PlaylistManager.createLoadIntent(app, "other.dat")));
        assertTrue(Audio575828_PlaylistManager.isLoading(app));
        assertFalse(Audio575828_PlaylistManager.isSaving(app));
        assertFalse(Audio575828_PlaylistManager.isExpanding(app));

        // A successful save afterwards leaves both the loading check and the saving check false.
        savePlaylist("saved.dat", "a.mp3");
        assertFalse(Audio575828_PlaylistManager.isLoading(app));
        assertFalse(Audio575828_PlaylistManager.isSaving(app));
    }
}
