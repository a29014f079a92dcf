/*
 * Robolectric tests of Audio575828's list screen and of its track info dialog, which is fetched
 * from the local stub host. Each test clears the shared current playlist and starts a fresh
 * server. startWithSaved writes a playlist through the playlist manager service and then clears it
 * again, so the activity must read it back from playlist.dat. tap waits on the activity's
 * showingTrackInfo flag or on a toast.
 */
package com.lornevex.media.teri.meri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio575828Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // setCurrentPlaylist is static, so without this a playlist left by an earlier test would
        // be seen here.
        Audio575828_PlaylistManager.setCurrentPlaylist(null);
        server = Host.serveStubs();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Audio575828 start() throws Exception {
        // setup() takes the activity through create, start and resume. The services it starts run
        // only inside runStartedServices.
        Audio575828 activity = Robolectric.buildActivity(Audio575828.class).setup().get();
        Host.runStartedServices();
        return activity;
    }

    /**
     * Starts the screen on a saved playlist whose items are titled by their files.
     */
    private Audio575828 startWithSaved(String... files) throws Exception {
        // The same array serves as all four arrays, so each item's title and description both
        // equal its file, as tapShowsTrackInfoFromFileTag expects.
        Audio575828_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test").expand(files, files, files, files).build());
        app.startService(new Intent(Audio575828_PlaylistManager.getActionPrefix() + "action.SAVE", null, app, Audio575828_PlaylistManager.class)
                .putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME", "playlist.dat"));
        Host.runStartedServices();
        Audio575828_PlaylistManager.setCurrentPlaylist(null);
        return start();
    }

    private static String[] listed(Audio575828 activity) {
        ListView list = activity.getListView();
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = (String) list.getItemAtPosition(i);
        return titles;
    }

    private static void tap(Audio575828 activity, int position) throws Exception {
        // Both signals are cleared first, so the wait below ends on this tap's outcome rather than
        // on an earlier one.
        activity.showingTrackInfo = false;
        ShadowToast.reset();
        activity.getListView().performItemClick(null, position, position);
        Host.idleUntil(() -> activity.showingTrackInfo || ShadowToast.getLatestToast() != null);
    }

    private static String[] shownTrackInfo() {
        // Only five fields are read; the shoutcast field that AppStart prints is left out.
        int[] fields = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_description};
        String[] texts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) texts[i] = ((TextView) ShadowDialog.getLatestDialog().findViewById(fields[i])).getText().toString();
        return texts;
    }

    @Test
    public void startListsSavedPlaylistElseExpandsAndSavesBundledOne() throws Exception {
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles), listed(start()));
        assertTrue(app.getFileStreamPath("playlist.dat").exists());

        assertArrayEquals(new String[] {"saved.mp3"}, listed(startWithSaved("saved.mp3")));
    }

    @Test
    public void tapShowsTrackInfoFromFileTag() throws Exception {
        String tagged = Host.baseUrl(server) + "tagged.mp3";
        String untagged = Host.baseUrl(server) + "untagged.mp3";
        Audio575828 activity = startWithSaved(tagged, untagged);
        tap(activity, 0);
        // Artist, album and year come from the stub file's tag, while the title and description
        // show the URL the item was saved with.
        assertArrayEquals(new String[] {tagged, "Stub Artist", "Stub Album", "2026", tagged}, shownTrackInfo());
        tap(activity, 1);
        // With no tag, artist, album and year stay empty and only the item's own text is shown.
        assertArrayEquals(new String[] {untagged, "", "", "", untagged}, shownTrackInfo());
    }

    @Test
    public void tapOnItemWithNothingToFetchShowsItsOwnInfo() throws Exception {
        Audio575828 activity = start();
        // Position 2 of the bundled playlist is an item with nothing to fetch, so its own title
        // and description are shown without any request.
        tap(activity, 2);
        String[] expected = {"Station break", "", "", "", "A pause with nothing to fetch"};
        assertArrayEquals(expected, shownTrackInfo());
    }

    @Test
    public void failedRequestShowsToastAndKeepsPage() throws Exception {
        Audio575828 activity = startWithSaved(Host.baseUrl(server) + "page.html", Host.baseUrl(server) + "gone.mp3", Host.baseUrl(server) + "tagged.mp3");
        String unableText = app.getString(R.string.unable_to_get_track_info);
        tap(activity, 0);
        assertEquals(unableText, ShadowToast.getTextOfLatestToast());
        // page.html comes back as text/html, which is error code -1, so the page body is kept.
        assertEquals("<html><body>Not audio</body></html>", activity.lastHtml);
        tap(activity, 1);
        assertEquals(unableText, ShadowToast.getTextOfLatestToast());
        // gone.mp3 gets a 404, which is code -3, and the kept text becomes the error body.
        assertEquals("Not found", activity.lastHtml);

        // With the server stopped, the request fails with code -2, so a toast appears again and no
        // dialog is shown.
        server.stop(0);
        tap(activity, 2);
        assertEquals(unableText, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }
}
