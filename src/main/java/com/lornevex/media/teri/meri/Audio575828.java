/*
 * Lists the saved playlist's titles and fetches track info for a tapped item. onCreate registers
 * one local receiver for the playlist manager's three playlist broadcasts, then asks the manager
 * to load PLAYLIST_FILE. The receiver answers a failed load by asking the manager to expand the
 * bundled arrays and save them to that same file, and any other broadcast by refilling the list
 * from the manager's current playlist. A tap shows progress dialog 3 and starts a request. The
 * result comes back through showTrackInfo, whose callbacks run on the UI thread, and the track
 * info fields are pushed into the dialog 2 view by refreshTrackInfo.
 */
package com.lornevex.media.teri.meri;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The main screen: lists the current playlist's items and shows a track's info when one is
 * tapped. At start it loads the saved playlist; when none loads, it expands the bundled one and
 * saves it.
 */
public class Audio575828 extends ListActivity {
    /**
     * Both the load request and the expand request name this file, so a bundled playlist saved
     * after expanding is the one the next start loads.
     */
    private static final String PLAYLIST_FILE = "playlist.dat";
    /**
     * Each extra on the expand request is named by this prefix plus a suffix such as FILENAME or
     * TITLES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.lornevex.media.teri.meri.PlaylistManager.extra.";

    /**
     * The six texts of the track info dialog start as empty strings, never null, so
     * refreshTrackInfo can always pass them to setText.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    String lastHtml;
    boolean showingTrackInfo;

    /**
     * Inflated once and then reused, so refreshTrackInfo changes the same view that dialog 2
     * already shows.
     */
    private View trackInfoView;
    /**
     * Replaced on each refill; onListItemClick indexes its items by list position, which matches
     * because the adapter is filled in item order.
     */
    private Playlist playlist;
    private ArrayAdapter<String> titles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The match is on the suffix alone, so only NOT_LOADED starts an expansion, while
            // LOADED and EXPANDED both refill the list.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) expandBundledPlaylist();
            else showPlaylist();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts empty, so the list shows nothing until the first playlist broadcast
        // arrives.
        titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(titles);
        // Each action is the manager's prefix, then "broadcast.", then the event name, which is
        // the suffix the receiver tests.
        String broadcastPrefix = Audio575828_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, because a local broadcast only
        // reaches receivers that are registered when it is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio575828_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration made in onCreate, so broadcasts that arrive after
        // destruction no longer reach this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * The list is cleared before the refill, so a null current playlist leaves it empty instead of
     * stale.
     */
    private void showPlaylist() {
        playlist = Audio575828_PlaylistManager.getCurrentPlaylist();
        titles.clear();
        if (playlist != null) {
            for (AudioItem item : playlist.items) titles.add(item.title);
        }
    }

    private void expandBundledPlaylist() {
        // A new empty playlist with the id "bundled" and the app's name becomes current before the
        // expand request is sent.
        Audio575828_PlaylistManager.setCurrentPlaylist(new Playlist("bundled", getString(R.string.app_name)));
        Intent intent = new Intent(Audio575828_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio575828_PlaylistManager.class);
        // The four arrays are passed as resource IDs rather than as their contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // Saving after the expansion writes PLAYLIST_FILE, so the load in the next onCreate finds
        // a playlist.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        AudioItem item = playlist.items.get(position);
        // The progress dialog is shown before either path starts, so it is already up when a
        // result arrives.
        showDialog(3);
        // Only http and https files go to a TrackInfoRequest; any other file runs the fallback
        // task on the UI thread instead.
        if (item.file.startsWith("http://") || item.file.startsWith("https://")) {
            new TrackInfoRequest(item.file, new TrackInfoResultCallback(this, item)).start();
        } else {
            runOnUiThread(new TrackInfoFallbackTask(this, item));
        }
    }

    /**
     * Called on the request's thread; the result is shown on the UI thread.
     */
    static void showTrackInfo(final Audio575828 activity, final AudioItem item, final LoadedTrack loadedTrack) {
        // A null track means the load failed, so only the error task is posted.
        if (loadedTrack == null) {
            activity.runOnUiThread(new TrackInfoErrorTask(activity));
            return;
        }
        // Parsing happens on the calling thread before anything is posted; read returns null for a
        // file with no tag, and that null is passed on to onTrackInfo.
        final TrackInfo trackInfo = TrackInfo.read(loadedTrack.data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new TrackInfoLoadedCallback(activity, item).onTrackInfo(trackInfo);
            }
        });
    }

    /**
     * Only the fields are cleared; the view keeps its old texts until refreshTrackInfo runs.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Readies the track info view that dialog 2 shows; its texts are set by refreshTrackInfo.
     */
    void prepareTrackInfoView() {
        // The view is inflated with no parent, so its texts can be set before any dialog exists.
        if (trackInfoView == null) trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
    }

    void refreshTrackInfo() {
        // This guarantees the view exists even when dialog 2 has not been created yet.
        prepareTrackInfoView();
        setTrackInfoText(R.id.track_info_title, trackInfoTitle);
        setTrackInfoText(R.id.track_info_artist, trackInfoArtist);
        setTrackInfoText(R.id.track_info_album, trackInfoAlbum);
        setTrackInfoText(R.id.track_info_year, trackInfoYear);
        setTrackInfoText(R.id.track_info_shoutcast, trackInfoShoutcast);
        setTrackInfoText(R.id.track_info_description, trackInfoDescription);
    }

    private void setTrackInfoText(int viewId, String text) {
        ((TextView) trackInfoView.findViewById(viewId)).setText(text);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Android creates each dialog id once and reuses it, so dialog 2 keeps the same view; the
        // OK button has no listener and only dismisses.
        if (id == 2) {
            prepareTrackInfoView();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Dialog 3 is the indeterminate progress dialog shown while track info is fetched.
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        // Any other id is left to the framework.
        return super.onCreateDialog(id);
    }
}
