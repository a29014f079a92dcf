/*
 * Loads, expands and saves playlists on the IntentService worker thread: onHandleIntent handles
 * LOAD, EXPAND and SAVE actions, while onStartCommand handles CANCEL on the main thread. Progress
 * is recorded by saveStatus both in the volatile status field and in shared preferences, so the
 * static isLoading, isSaving and isExpanding queries can read it from any context without a
 * service instance. Outcomes go out as local broadcasts carrying filename, playlist id or status
 * extras. The static currentPlaylist is the shared hand-off: LOAD and EXPAND replace it on
 * success, EXPAND reads it as its source, and SAVE writes it to a file. Cancellation sets the
 * cancelled flag and marks the active loader or expander, so the worker reports a cancelled status
 * instead of a result.
 */
package com.lornevex.media.teri.meri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio575828_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and cancellation must reach the running loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL it stays true for the rest of this service instance, so any later EXPAND
     * or LOAD on it reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to saveStatus; broadcastError and PLAYLIST_NOT_LOADED send its
     * name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio575828_PlaylistManager() {
        super("Audio575828_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a saved file of any age
     * is accepted; without this extra onHandleIntent would apply one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.action.LOAD", null, context, Audio575828_PlaylistManager.class);
        intent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a saved playlist. A non-positive maximum age accepts a saved playlist of any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Assigned to the field before loading so that a CANCEL or onDestroy arriving mid-load can
        // mark this loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        try {
            // The clock is read before the load, so age is measured from when loading started.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled load, or one that ends in FAILED without an exception, returns null
            // without calling saveStatus, so the status stays as the caller left it.
            if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                long age = now - this.loader.timestamp;
                // With a max age of 86,400,000 ms, a file stamped 1,000 ms before now is accepted;
                // one stamped 90,000,000 ms before, or stamped after now (negative age), is
                // reported STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(this.loader);
                this.saveStatus(PlaylistStatus.FRESH);
                // AudioService is told of the new playlist here, before onHandleIntent publishes
                // it as currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            return playlist;
        } catch (FileNotFoundException fileNotFoundException) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException iOException) {
            iOException.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.saveStatus(errorStatus);
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.lornevex.media.teri.meri.Audio575828.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.saveStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader stored in the field lets onDestroy and CANCEL see
            // its SAVING state.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                Playlist.PlaylistLoader playlistLoader = this.loader;
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE writes an app-private file, replacing any earlier file of the
                    // same name.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
                    playlistLoader.write(dataOutputStream);
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.DONE;
                } catch (IOException iOException) {
                    // The state is marked FAILED before rethrowing so the outer catch ends in
                    // ERROR_SAVING.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    throw iOException;
                } finally {
                    // Close sits in an inner finally so the stream is closed even if flush throws;
                    // an IOException from either also reaches the outer catch.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // Reached only when write, flush and close all succeed.
                this.saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.saveStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * The field and the preference are updated together; commit writes synchronously, so a
     * readStatus from another component sees the new value once this returns.
     */
    private void saveStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.lornevex.media.teri.meri.Audio575828.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Null arguments are left out of the intent; the status extra is whatever was last saved, so
     * callers save the error status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio575828_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio575828_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isLoading, this also returns true while the status is EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio575828_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or no status was ever stored; otherwise
     * the stored enum name is converted back with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lornevex.media.teri.meri.Audio575828.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast sent from onHandleIntent uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight load is marked cancelled on teardown, but not while the status is SAVING,
        // so a write underway is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.state == Playlist.PlaylistLoader.LoadState.LOADING || this.loader.state == Playlist.PlaylistLoader.LoadState.SAVING)) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Only an expander still STARTING or EXPANDING is cancelled; a finished one is left alone.
        if (this.expander != null
                && (this.expander.state == Playlist.PlaylistExpander.ExpandState.STARTING || this.expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.action.LOAD".equals(action)) {
            this.saveStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME");
            // Without the extra a saved playlist older than one day is rejected as stale;
            // createLoadIntent passes 0 to accept any age.
            long maxAgeMillis = intent.getLongExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Any cancellation flag set while loading discards the result and reports
                // CANCELLED_LOADING; loadPlaylist always leaves a loader in the field.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // A null playlist covers stale, missing, failed and unreadable files; the
                    // status extra says which, for example STALE or NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                this.saveStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // Reached when the FILENAME extra is missing or empty.
            this.saveStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
        }
        if ("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.action.EXPAND".equals(action)) {
            this.saveStatus(PlaylistStatus.EXPANDING);
            // Captured once so the source stays fixed even if currentPlaylist is replaced during
            // expansion.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs the flag set and a file name other than the empty
                // string; savePlaylist still rejects a null name.
                boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // A CANCEL that arrived before expansion began ends the request without touching
                // resources.
                if (this.cancelled) {
                    this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the arrays are read so CANCEL
                        // or onDestroy can stop it during expand.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.language = sourcePlaylist.language;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // Checked after expand returns, so a cancelled expansion is discarded even if
                // build produced a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.saveStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, before currentPlaylist is
                    // switched to the expanded one and PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        // The save runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            // No current playlist to expand, so no playlist id can be reported.
            this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if ("com.lornevex.media.teri.meri.Audio575828.PlaylistManager.action.SAVE".equals(action)) {
            this.saveStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; a null one ends in
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.lornevex.media.teri.meri.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent processes one intent at
        // a time and would only see it after the running job. The intent is still passed to super,
        // which queues it, but no branch of onHandleIntent matches it.
        if (intent != null && "com.lornevex.media.teri.meri.Audio575828.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
