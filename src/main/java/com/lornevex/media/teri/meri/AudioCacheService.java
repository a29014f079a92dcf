/*
 * Tracks locally stored audio files by their source URI in an AudioCacheMap and coordinates the
 * background services that download them (FileDownloader), load and save the map
 * (AudioCacheLoader, AudioCacheSaver) and update maps that are not current (AudioCacheUpdater).
 * Requests arrive through onStartCommand or through the instance returned by onBind. Replies come
 * back as local broadcasts to four inner receivers registered in onCreate; these update the map,
 * the pending-download set and the foreground-download counter, then rebroadcast events to
 * clients. A static registry keyed by cache file name keeps maps alive across switches. Shared
 * fields tie the calls together: currentFile names the active map, loadingFile and savingFile
 * filter duplicate requests and stale replies, and lastChangedTime compared with lastSavedTime
 * decides whether saveIfDirty writes.
 */
package com.lornevex.media.teri.meri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Service that keeps a map of locally downloaded audio files, indexed by their source URI, and coordinates
 * downloading, loading, saving and deleting them through background services. Changes are reported to clients
 * through local broadcasts.</p>
 */

public class AudioCacheService extends Service implements AudioCacheController {
    // This broadcast manager is used to send broadcast messages to any listening client activities
    LocalBroadcastManager broadcastManager;

    // A string containing the filename of the current cache map
    String currentFile = "";

    // Set of pending downloads, keyed by file URI.
    private Set<String> pendingDownloads;

    // Broadcasts the result of deletions reported by the cache map
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        // Receives deletion results from the cache map. This field is declared before cacheMap, so
        // it is already set when the cacheMap field initializer passes it to the AudioCacheMap
        // constructor.
        @Override
        public final void onDeleted(final String key, final String path, final boolean wasDeleted) {
            // A successful delete is rebroadcast as DELETED with the key and path. A failure
            // becomes an ERROR broadcast whose message is the localized "unable to delete" text
            // formatted with the path.
            if (wasDeleted) broadcastDeleted(key, path);
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // An AudioCacheMap instance which is the actual cache of local file paths, indexed by URL
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    // An optional listener that is told of status changes in the current map
    private AudioCacheController.StatusListener statusListener;
    // A status listener for the current map which broadcasts status updates as changes occur in it
    private AudioCacheController.StatusListener statusNotifier = new AudioCacheController.StatusListener() {
        // Installed as the statusListener of whichever map is current, through onCreate,
        // switchCache and the merge branch of the loader receiver. It is how map-level status
        // changes reach clients.
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            // Stamping the change time here marks the map dirty, because isDirty compares
            // lastChangedTime against lastSavedTime. Any status change after the start time of the
            // last save therefore causes the next saveIfDirty to write.
            lastChangedTime = System.currentTimeMillis();
            // Broadcast the change
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_STATUS_CHANGE);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name string, so receivers must map it back with
            // CacheItem.Status.valueOf.
            bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_STATUS, status.name());
            bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILE, key);
            broadcastManager.sendBroadcast(bcastIntent);

            // The optional listener is called after the broadcast has been sent, and only when one
            // was set through setStatusListener.
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    // Intent extra keys used in the broadcasts of this service
    private static final String AUDIOCACHESERVICE_EXTRA_STATUS = "com.lornevex.media.teri.meri.extra.STATUS";
    /**
     * The FILE extra carries the source URI key of the affected item, or an empty string in
     * broadcastError.
     */
    private static final String AUDIOCACHESERVICE_EXTRA_FILE = "com.lornevex.media.teri.meri.extra.FILE";
    private static final String AUDIOCACHESERVICE_EXTRA_ERROR_MESSAGE = "com.lornevex.media.teri.meri.extra.ERROR_MESSAGE";

    // An intent action constant for broadcasting cache save events
    private static final String AUDIOCACHESERVICE_BROADCAST_SAVED = "com.lornevex.media.teri.meri.AudioCache.broadcast.SAVED";
    // An intent action constant for broadcasting cache load events
    private static final String AUDIOCACHESERVICE_BROADCAST_LOADED = "com.lornevex.media.teri.meri.AudioCache.broadcast.LOADED";
    // An intent action constant for broadcasting a status change event
    private static final String AUDIOCACHESERVICE_BROADCAST_STATUS_CHANGE = "com.lornevex.media.teri.meri.AudioCache.broadcast.STATUS_CHANGE";
    // Intent action constants for broadcasting download, deletion, cancellation and error events
    private static final String AUDIOCACHESERVICE_BROADCAST_DOWNLOADING = "com.lornevex.media.teri.meri.AudioCache.broadcast.DOWNLOADING";
    /**
     * Outgoing action names for client listeners. Each broadcast built from them also adds
     * CATEGORY_DEFAULT.
     */
    private static final String AUDIOCACHESERVICE_BROADCAST_DOWNLOADED = "com.lornevex.media.teri.meri.AudioCache.broadcast.DOWNLOADED";
    private static final String AUDIOCACHESERVICE_BROADCAST_ALREADY_IN_CACHE = "com.lornevex.media.teri.meri.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String AUDIOCACHESERVICE_BROADCAST_DELETED = "com.lornevex.media.teri.meri.AudioCache.broadcast.DELETED";
    private static final String AUDIOCACHESERVICE_BROADCAST_CANCELLED = "com.lornevex.media.teri.meri.AudioCache.broadcast.CANCELLED";
    private static final String AUDIOCACHESERVICE_BROADCAST_ERROR = "com.lornevex.media.teri.meri.AudioCache.broadcast.ERROR";

    // An intent extra constant for containing a filename
    private static final String AUDIOCACHESERVICE_EXTRA_FILENAME = "com.lornevex.media.teri.meri.extra.FILENAME";


    // Constant prefixes for custom shared preferences
    private static final String AUDIOCACHESERVICE_PREFERENCES = "AudioCacheService";
    /**
     * Not-found flags are stored as booleans under this prefix plus the cache file name. For
     * example, the file "a.cache" is stored under the key "notfound_a.cache".
     */
    private static final String PREF_KEY_PREFIX_NOTFOUND = "notfound_";

    // Timestamps of the last save and the last change of the current map
    private long lastSavedTime;
    /**
     * Both are epoch milliseconds. lastSavedTime comes from the TIMESTAMP that the saver echoes
     * back, so a change made while a save is running stays newer than it.
     */
    private long lastChangedTime;

    // Foreground download status notifications
    private int activeDownloads;
    /**
     * Counts the download requests that are holding the service in the foreground. It is raised
     * only in download and lowered on completion, cancellation or error; the value is clamped at
     * zero, and reaching zero triggers saveIfDirty and stopForeground.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so progress updates only change the
     * text and progress bar of one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Broadcast receivers to receive events from background tasks
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is non-null only between onCreate and onDestroy; the null checks there guard
     * against registering or unregistering twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // A static collection of cache maps, indexed by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    // The filename that a cache load has been requested for
    private String loadingFile;
    // The filename that a cache save has been requested for
    private String savingFile;
    // A filename that is waiting for the current save process to finish before it is loaded
    private String queuedFile= "";

    /**
     * Handles FileDownloader broadcasts. Each action is matched with its own independent if, so
     * only one branch runs for a given intent. Events are processed for keys in the current map
     * even if the download was tagged with another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Determine whether the broadcast event is for the current cache map
            String filename = intent.getStringExtra("com.lornevex.media.teri.meri.extra.AUDIO_CACHE_FILENAME");
            // A download is tagged with the currentFile at request time. If the service has since
            // switched from "a" to "b", an event tagged "a" is not current, so only keys still
            // present in the active map are updated here.
            boolean current = filename != null && filename.equals(currentFile);

            if ("com.lornevex.media.teri.meri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String remotePath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.FROM_URI");
                if (remotePath != null && remotePath.length() > 0 && (current || cacheMap.contains(remotePath))) {
                    String localPath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.TO_PATH");
                    cacheMap.setStatus(remotePath, CacheItem.Status.DOWNLOADING);
                    // Marking the key pending here means a later DOWNLOADED, CANCELLED or ERROR
                    // for it goes through the isPending branch that releases the foreground count.
                    // markPending is a set add, so repeated DOWNLOADING events do not duplicate
                    // the key.
                    markPending(remotePath);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_DOWNLOADING);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.lornevex.media.teri.meri.extra.FROM_URI", remotePath);
                    bcastIntent.putExtra("com.lornevex.media.teri.meri.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }

            if ("com.lornevex.media.teri.meri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String remotePath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.FROM_URI");

                if (remotePath != null && remotePath.length() > 0) {
                    if (current || cacheMap.contains(remotePath)) {
                        String localPath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.TO_PATH");

                        // the file has been successfully downloaded, so mark that in the cache map
                        cacheMap.setDownloaded(remotePath, true);
                        // The downloaded flag and the DOWNLOADED status are set before any clients
                        // are told, so a client that reacts to the broadcast sees the updated
                        // item.
                        cacheMap.setStatus(remotePath, CacheItem.Status.DOWNLOADED);

                        // check for an autoplay intent, and fire it if present
                        boolean autoplay = intent.getBooleanExtra("com.lornevex.media.teri.meri.extra.AUTOPLAY", false);
                        // The PendingIntent comes from the original download request. A
                        // CanceledException is swallowed so the bookkeeping below still runs.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lornevex.media.teri.meri.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // This must be read before the key is removed from pendingDownloads on the
                        // next lines; after removal, isPending would return false and the count
                        // would never be released.
                        boolean activePending = current || isPending(remotePath);

                        // notify any listeners that the requested URI has completed downloading
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remotePath);
                            // An empty set is replaced by null. markPending recreates it on demand
                            // and isPending treats null as "nothing pending".
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(remotePath, localPath);

                        // decrement the active download count and leave the foreground if no downloads are left
                        if (activePending) {
                            // Decrement and clamp. For example, with two downloads active the
                            // first completion leaves 1 and the service stays in the foreground;
                            // the second brings it to 0, so a dirty map is saved and the
                            // notification is removed.
                            if (activeDownloads > 0) --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the key was also found in the current map above. An
                    // event tagged with another cache file is therefore also written to that
                    // file's map through the updater.
                    if (!current) {
                        String localPath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.TO_PATH");
                        // All three strings must be non-empty; otherwise the other map is left
                        // untouched, without a broadcast.
                        if (filename != null && filename.length() > 0 && remotePath != null && remotePath.length() > 0 && localPath != null && localPath.length() > 0) {
                            // since this event is not for the current cache map,
                            // we need to dispatch a write to the other cache map
                            Intent i = new Intent("com.lornevex.media.teri.meri.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast, including any AUTOPLAY flag
                            // and AUTOPLAY_INTENT, are copied first. The three explicit puts that
                            // follow then set the values the updater action reads.
                            if (intent != null) i.putExtras(intent.getExtras());
                            i.putExtra("com.lornevex.media.teri.meri.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.lornevex.media.teri.meri.extra.KEY", remotePath);
                            i.putExtra("com.lornevex.media.teri.meri.extra.PATH", localPath);
                            // Started as a foreground service. The updater's reply arrives on
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }

                }
            }

            // Progress is only shown in the notification. It does not change the cache map or
            // produce a client broadcast.
            if ("com.lornevex.media.teri.meri.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String remotePath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.FROM_URI");
                if (remotePath != null && remotePath.length() > 0) {
                    if (current || cacheMap.contains(remotePath)) {
                        long progress = intent.getLongExtra("com.lornevex.media.teri.meri.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lornevex.media.teri.meri.extra.TOTAL_BYTES", 0);
                        String localPath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.TO_PATH");
                        String displayName = "";
                        if (localPath != null) {
                            displayName = localPath;
                            // The display name is the part after the last separator, with
                            // backslash tried only when no forward slash exists. For example,
                            // "/x/cache/ep12.mp3" gives "ep12.mp3"; a path with no separator is
                            // shown whole.
                            int slashIndex = displayName.lastIndexOf('/');
                            if (slashIndex < 0) slashIndex = displayName.lastIndexOf('\\');
                            if (slashIndex >= 0) displayName = displayName.substring(slashIndex + 1);
                        }

                        // The shared builder is mutated and rebuilt each time, so the title, icon
                        // and ongoing flag set in getNotificationBuilder carry over.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground in download, so the update
                        // replaces the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancellation sets the CANCELLED status but sends no cancellation broadcast of its
            // own to clients; only the status-change broadcast from the map's listener reports it.
            if ("com.lornevex.media.teri.meri.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String remotePath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.FROM_URI");
                if (remotePath != null && remotePath.length() > 0) {
                    if (current || cacheMap.contains(remotePath)) {
                        cacheMap.setStatus(remotePath, CacheItem.Status.CANCELLED);
                        if (current || isPending(remotePath)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(remotePath);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (activeDownloads > 0) --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // An error with a non-empty message is sent with that message and the key. Otherwise
            // broadcastError sends one with an empty FILE extra.
            if ("com.lornevex.media.teri.meri.FileDownloader.broadcast.ERROR".equals(action)) {
                String remotePath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.FROM_URI");
                if (remotePath != null && remotePath.length() > 0) {
                    if (current || cacheMap.contains(remotePath)) {
                        cacheMap.setStatus(remotePath, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.lornevex.media.teri.meri.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_ERROR);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_ERROR_MESSAGE, message);
                            bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILE, remotePath);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        else broadcastError();

                        if (current || isPending(remotePath)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(remotePath);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (activeDownloads > 0) --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader broadcasts. A plain load makes the loaded file's map current. A
     * merge-and-delete load folds the current map into the loaded one and then removes the loaded
     * file, its registry entry and its name.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Absent, the extra defaults to false, which selects the plain-load path.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lornevex.media.teri.meri.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // the loaded cache file is merged into the current map and then deleted
                        boolean validLoad = false;
                        // Merging a file into itself is skipped. With filename equal to
                        // currentFile, validLoad stays false and the method returns without a
                        // broadcast.
                        if (!filename.equals(currentFile)) {
                            // adopt the loaded map as the current one, merge the previous current map
                            // into it and register it under the current file name
                            AudioCacheMap oldMap = getCacheMap(filename);
                            // The loaded map is looked up in the static registry by file name. If
                            // nothing is registered under it, nothing changes and nothing is
                            // broadcast.
                            if (oldMap != null) {
                                oldMap.deleteListener = deleteCallback;
                                oldMap.statusListener = statusNotifier;
                                // Entries of the current map are merged into the loaded map, which
                                // then becomes current. The reference check avoids merging a map
                                // into itself.
                                if (oldMap != cacheMap && cacheMap != null) oldMap.merge(cacheMap);
                                cacheMap = oldMap;
                                // The merged map is stored under currentFile, so later saves and
                                // lookups by the current name see it. The entry under the loaded
                                // name is removed a few lines below.
                                registerCacheMap(currentFile, cacheMap);

                                // the loaded cache file has been merged, so delete it
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion runs on a FileDeleteTask. Its outcome does not
                                    // affect validLoad or the LOADED broadcast that follows.
                                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // the result of this deletion is not reported
                                        }
                                    });
                                    // The absolute path comes from getFileStreamPath, so the file
                                    // lives in the app's private files directory.
                                    fdt.execute(cacheFilePath);
                                }

                                // flag the file name as not found
                                markNotFound(AudioCacheService.this, filename);

                                // remove the map corresponding to this file
                                if (cacheMaps != null) cacheMaps.remove(filename);

                                // flag operation as completed
                                validLoad = true;
                            }
                        }
                        // An unsuccessful merge leaves loadingFile unchanged and sends no
                        // broadcast.
                        if (!validLoad) return;
                    } else {
                        // A plain load is applied when its file is the current one or the load in
                        // flight; a result that a later load request has replaced is dropped.
                        if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                            // With overwriteLocal set to true, the current map is merged into the
                            // registered map for this file before it becomes current. If no map is
                            // registered, switchCache creates and registers an empty one and
                            // requests a load for it.
                            switchCache(filename,true);
                            // the loaded file no longer needs to wait in the queue
                            if (filename.equals(queuedFile)) queuedFile = "";
                        } else return;
                    }

                    // At this point all processing is done, send any required broadcast messages
                    lastChangedTime = System.currentTimeMillis();

                    // Broadcast to local listeners
                    broadcastLoaded(filename);

                    // If this was a plain load or the loaded file is the current cache file,
                    // clear the loading filename
                    if (!mergeAndDelete || filename.equals(currentFile)) loadingFile = "";
                }
            } else if ("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancellation is only reported for the load currently in flight; a cancellation
                // of a superseded load is ignored.
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    // Broadcast to local listeners
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra("com.lornevex.media.teri.meri.extra.MERGE_AND_DELETE", false);
                // In a merge, a missing file only records the not-found flag. No client broadcast
                // is sent and loadingFile is not changed.
                if (mergeAndDelete) {
                    // Flag the filename as not found in the AudioCacheService preferences
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        // Broadcast to local listeners
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.lornevex.media.teri.meri.extra.MERGE_AND_DELETE", false);
                // Merge errors are ignored. Plain-load errors for the load in flight produce an
                // ERROR broadcast without a message.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    // Broadcast to local listeners
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver broadcasts. Only a reply for the file in savingFile is acted on.
     * After SAVED, CANCELLED or ERROR it clears savingFile and starts any load queued behind the
     * save.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lornevex.media.teri.meri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcast to local listeners
                    lastSavedTime = intent.getLongExtra("com.lornevex.media.teri.meri.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                    savingFile = "";
                    // loadCache is started before queuedFile is cleared; loadCache also clears
                    // queuedFile itself when the names match.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.lornevex.media.teri.meri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcast to local listeners
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.lornevex.media.teri.meri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcast to local listeners
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles replies from AudioCacheUpdater to SET_DOWNLOADED requests, which update the
     * downloaded flag in a map other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String remotePath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.KEY");
                if (remotePath != null && remotePath.length() > 0) {
                    String localPath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.PATH");

                    // The autoplay extras are read from the updater's reply. The PendingIntent is
                    // fired after the other map has been updated, and a cancelled PendingIntent is
                    // ignored.
                    boolean autoplay = intent.getBooleanExtra("com.lornevex.media.teri.meri.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lornevex.media.teri.meri.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a key that is still pending
                    // also releases its share of the foreground count.
                    if (isPending(remotePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remotePath);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(remotePath, localPath);
                        if (activeDownloads > 0) --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(remotePath, localPath);
                }
            } else if ("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Updater cancellations and errors send nothing to clients. They only clear the
                // pending key and release the foreground count.
                String remotePath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.KEY");
                if (remotePath != null && remotePath.length() > 0) {
                    if (isPending(remotePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remotePath);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (activeDownloads > 0) --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String remotePath = intent.getStringExtra("com.lornevex.media.teri.meri.extra.KEY");
                if (remotePath != null && remotePath.length() > 0) {
                    if (isPending(remotePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remotePath);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (activeDownloads > 0) --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A new LocalBinder wrapping this instance is returned on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to a local binder that gives them this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up notifications, the initial map and the receivers. All of these must exist before the
     * first onStartCommand, because download and the receiver callbacks use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialized here because download and deleteCached call ConnectivityChecker.isAvailable.
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // passed to the NotificationCompat.Builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create the initial cache map, if it is already not instantiated
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteCallback);
        // The status notifier is attached here because the cacheMap field initializer only
        // supplies the delete listener.
        cacheMap.statusListener = statusNotifier;

        // Instantiate receivers so that the background services can talk with it while it runs
        if (downloaderReceiver == null) {
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match this filter;
            // all of the service's own broadcasts add it.
            IntentFilter broadcastFilter = new IntentFilter("com.lornevex.media.teri.meri.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lornevex.media.teri.meri.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // Resetting savingFile on registration means no earlier save name can block a new
                // startSave.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
        }

    }

    /**
     * Tears down in order: the receivers are unregistered, then any dirty map is saved, and only
     * afterwards is cacheMap released.
     */
    @Override
    public void onDestroy() {
        // Unregister the receivers registered in onCreate
        if (downloaderReceiver != null) { broadcastManager.unregisterReceiver(downloaderReceiver); downloaderReceiver = null; }
        if (saverReceiver != null) { broadcastManager.unregisterReceiver(saverReceiver); saverReceiver = null; savingFile = ""; }
        if (loaderReceiver != null) { broadcastManager.unregisterReceiver(loaderReceiver); loaderReceiver = null; loadingFile = ""; }
        if (updaterReceiver != null) { broadcastManager.unregisterReceiver(updaterReceiver); updaterReceiver = null; }

        // This must come before cacheMap is nulled, because saveCache passes the current cacheMap
        // to startSave. The saver's reply is no longer received, since saverReceiver is already
        // unregistered.
        saveIfDirty();

        if (cacheMap != null) {
            // The map may still be held in the static registry. Clearing its listeners stops it
            // from calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * file name is given; DOWNLOAD and DELETE forward their extras to the matching public methods.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM need no further handling here
        if (!action.equals("com.lornevex.media.teri.meri.AudioCache.action.START")) {
            if (action.equals("com.lornevex.media.teri.meri.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                // With ONLY_IF_CHANGED set, a save is skipped unless isDirty; without it, the save
                // is always requested.
                if (!intent.getBooleanExtra("com.lornevex.media.teri.meri.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.lornevex.media.teri.meri.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra(AUDIOCACHESERVICE_EXTRA_FILENAME);
                loadCache((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 ? currentFile : filename);
            } else if (!action.equals("com.lornevex.media.teri.meri.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.lornevex.media.teri.meri.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.lornevex.media.teri.meri.extra.FROM_URI"),
                            intent.getBooleanExtra("com.lornevex.media.teri.meri.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.lornevex.media.teri.meri.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.lornevex.media.teri.meri.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.lornevex.media.teri.meri.AudioCache.action.DELETE")) {
                    deleteCached(intent.getStringExtra("com.lornevex.media.teri.meri.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Writes the current map under currentFile, and only if it has changed since the last save
     * started.
     */
    private void saveIfDirty() { if (isDirty()) saveCache(currentFile); }

    /**
     * Saves the specified cache map.
     * @param filename The name of the file that the map is associated with.
     */
    private void startSave(String filename, AudioCacheMap map) {
        // A null or empty name or a null map does nothing. A second save of the file already being
        // saved is dropped. A save of a different file replaces savingFile, so the earlier file's
        // SAVED reply is then ignored.
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // Registering before starting the saver means getCacheMap(filename) returns
                // exactly the map being saved.
                registerCacheMap(filename, map);
                saverIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILENAME, filename);
                // The saver hands the start time back with SAVED, where it becomes the last save
                // time, so changes made while the save runs stay dirty.
                saverIntent.putExtra("com.lornevex.media.teri.meri.extra.TIMESTAMP", System.currentTimeMillis());
                savingFile = filename;
                // Started as a foreground service, unlike the loader, which is started with
                // startService.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Dispatches an intent to save the current cache to a file.
     * @param filename The name of the file to save the current cache map into.
     */
    final void saveCache(String filename) {
        // Always saves the current map, under whatever name is passed in.
        startSave(filename,cacheMap);
    }

    /**
     * Dispatches an intent to load the current cache from a file.
     * @param filename The name of the file to load the current cache map from.
     */
    final void loadCache(String filename) {
        // A load of the file already loading is dropped. A request for a new file replaces
        // loadingFile, so the loader receiver ignores the older file's plain-load result unless
        // that file is currentFile.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILENAME, filename);
                loadingFile = filename;
                // loadingFile is set before the service starts, so a reply always finds the name
                // in place.
                startService(loaderIntent);

                // If the requested cache name was queued for loading, clear it
                if (filename.equals(queuedFile)) queuedFile = "";
            }
        }
    }

    /**
     * Broadcasts a "downloaded" intent with the specified media source URI
     * and local file path.
     */
    final void broadcastDownloaded(String uri, String path) {
        // Sent from both the downloader and updater receivers, with the same FROM_URI and TO_PATH
        // extra keys the downloader uses.
        Intent eventObj = new Intent();
        eventObj.setAction(AUDIOCACHESERVICE_BROADCAST_DOWNLOADED);
        eventObj.addCategory(Intent.CATEGORY_DEFAULT);
        eventObj.putExtra("com.lornevex.media.teri.meri.extra.FROM_URI", uri);
        eventObj.putExtra("com.lornevex.media.teri.meri.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(eventObj);
    }

    /**
     * Broadcasts an error without a message.
     */
    final void broadcastError() {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is set to an empty string rather than left out, so listeners reading it
        // get "" instead of null.
        bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Broadcasts an error with a message for the specified key.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_ERROR_MESSAGE, message);
        bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILE, key);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Broadcasts a "loaded" message when the cache map has been loaded from a file.
     */
    final void broadcastLoaded(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_LOADED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Broadcasts a "cancelled" message when a save/load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_CANCELLED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(AUDIOCACHESERVICE_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Broadcasts a "deleted" intent.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(AUDIOCACHESERVICE_BROADCAST_DELETED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.lornevex.media.teri.meri.extra.FROM_URI", uri);
        bcastIntent.putExtra("com.lornevex.media.teri.meri.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Returns the builder for the download notification, creating it on first use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused for the foreground notification and for progress updates. The
        // channel id matches the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These delegates return defaults once onDestroy has nulled cacheMap: an empty CacheItem,
     * false, or "".
     */
    public final void setStatusListener(AudioCacheController.StatusListener listener) { statusListener = listener; }
    public final void setProgress(String remotePath, int progress) { if (cacheMap != null) cacheMap.setProgress(remotePath,progress); }
    public final void setStatus(String remotePath, CacheItem.Status status) { if (cacheMap != null) cacheMap.setStatus(remotePath, status); }
    public final CacheItem getCacheItem(String remotePath) { return cacheMap != null ? cacheMap.getItem(remotePath) : CacheItem.empty(); }
    public final boolean isTracked(String remotePath) { return cacheMap != null && cacheMap.contains(remotePath); }
    public final boolean isDownloaded(String remotePath) { return cacheMap != null && cacheMap.isDownloaded(remotePath); }
    /**
     * Pinning sets the map's downloaded flag directly, so setting or clearing it changes what
     * download and deleteCached treat as cached.
     */
    public final void setPinned(String remotePath, boolean pin) { if (cacheMap != null) cacheMap.setDownloaded(remotePath,pin); }
    public final String getFilePath(String remotePath) { return cacheMap != null ? cacheMap.getFilePath(remotePath) : ""; }

    /**
     * Never forces a download and never autoplays, so a file already present on disk is only
     * reported as ALREADY_IN_CACHE.
     */
    public final boolean downloadIfMissing(String remotePath) {
        return download(remotePath,false,false,null);
    }

    /**
     * pendingDownloads is an ArraySet and is created lazily; it returns to null when it empties.
     */
    private void markPending(String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe on both the set and the key, so callers can pass the raw intent extra.
     */
    final boolean isPending(String remotePath) {
        return pendingDownloads != null && remotePath != null && pendingDownloads.contains(remotePath);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * sent to FileDownloader. It returns false for a null map, an empty URI or no connectivity.
     */
    public final boolean download(String remotePath, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        boolean retVal = false;

        // An already pending URI returns early, so a repeated request neither raises the counter
        // nor starts a second download.
        if (isPending(remotePath)) {
            retVal = true;
        } else {
            // Each request that is not already pending increments the counter and enters the
            // foreground. This happens before the cache and connectivity checks; a request that
            // finds the file already cached or the network unavailable releases it again below.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter is raised and the service enters the foreground before it is known
            // whether a download will start; the check at the end of this method undoes both if
            // nothing became pending.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && remotePath != null && remotePath.length() > 0) {
                if (!forceDownload) {
                    // A URI flagged as downloaded is only treated as cached when its file still
                    // exists. A missing file falls through to a new download.
                    if (cacheMap.isDownloaded(remotePath)) {
                        String existingFilePath = cacheMap.getFilePath(remotePath);
                        File f = new File(existingFilePath);
                        if (f.exists()) {
                            cacheMap.setStatus(remotePath, CacheItem.Status.READY);
                            Intent alreadyIntent = new Intent();
                            alreadyIntent.setAction(AUDIOCACHESERVICE_BROADCAST_ALREADY_IN_CACHE);
                            alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            alreadyIntent.putExtra("com.lornevex.media.teri.meri.extra.FROM_URI", remotePath);
                            alreadyIntent.putExtra("com.lornevex.media.teri.meri.extra.TO_PATH", existingFilePath);
                            broadcastManager.sendBroadcast(alreadyIntent);
                            retVal = true;
                        }
                    }
                }

                if (!retVal) {
                    // Without connectivity nothing is queued and retVal stays false. The
                    // foreground release below then applies.
                    if (ConnectivityChecker.isAvailable()) {
                        cacheMap.setStatus(remotePath, CacheItem.Status.QUEUED);

                        // request a download
                        File cacheFileDir = new File(cacheMap.getDirectory());
                        // Creates the cache directory if needed. The returned boolean is not
                        // checked.
                        cacheFileDir.mkdirs();

                        String localFileName = cacheMap.makeFileName(remotePath);
                        // The local name is stored in the map before TO_PATH is read, so
                        // getFilePath on the next lines returns the path for the new name.
                        cacheMap.setFileName(remotePath, localFileName);

                        Intent dlIntent = new Intent(this, FileDownloader.class);
                        dlIntent.putExtra("com.lornevex.media.teri.meri.extra.FROM_URI", remotePath);
                        dlIntent.putExtra("com.lornevex.media.teri.meri.extra.TO_PATH", cacheMap.getFilePath(remotePath));
                        dlIntent.putExtra("com.lornevex.media.teri.meri.extra.ACCEPT_HEADER", "audio/*");
                        dlIntent.putExtra("com.lornevex.media.teri.meri.extra.AUTOPLAY", autoplay);
                        // The current cache file name lets the receiver tell whether a result
                        // belongs to the active map. If the service switches files before
                        // DOWNLOADED arrives, the result is routed to the updater instead.
                        dlIntent.putExtra("com.lornevex.media.teri.meri.extra.AUDIO_CACHE_FILENAME", currentFile);
                        dlIntent.putExtra("com.lornevex.media.teri.meri.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) dlIntent.putExtra("com.lornevex.media.teri.meri.extra.AUTOPLAY_INTENT", autoplayIntent);
                        // OVERWRITE is always false on the downloader intent; forceDownload only
                        // decides whether the cached-file check above runs.
                        dlIntent.putExtra("com.lornevex.media.teri.meri.extra.OVERWRITE", false);

                        ArrayList<String> badMimes = new ArrayList<String>();
                        badMimes.add("text/html");
                        dlIntent.putStringArrayListExtra("com.lornevex.media.teri.meri.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                        startService(dlIntent);

                        // Marked pending only after startService, so the receivers' completion
                        // handling releases the count that was raised above.
                        markPending(remotePath);

                        retVal = true;
                    }
                }
            }

            // For a request that did not become pending, the count raised above is released. For
            // example, with the count at 0, it rises to 1 at the increment; a cached hit returns
            // it to 0, so a dirty map is saved and the foreground is left.
            if (!isPending(remotePath)) {
                if (activeDownloads > 0) --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfDirty();
                    stopForeground(true);
                }
            }
        }

        return retVal;
    }

    /**
     * Deletes a cache entry and its cache file.
     * @param remotePath The remote URI of the cache item to be deleted.
     * @return True if the item was marked as downloaded and is being removed, false otherwise.
     */
    public final boolean deleteCached(final String remotePath) {
        // Returns true as soon as the item is flagged downloaded, even when its path is empty or
        // the asynchronous deletion later fails. The work is skipped entirely when there is no
        // connectivity.
        boolean retVal = false;

        if (cacheMap != null && remotePath != null && remotePath.length() > 0 && ConnectivityChecker.isAvailable()) {
            if (cacheMap.isDownloaded(remotePath)) {
                retVal = true;
                final String path = cacheMap.getFilePath(remotePath);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // cache item exists, request a deletion
                        FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(remotePath, false);
                                    cacheMap.setStatus(remotePath, CacheItem.Status.READY);
                                    broadcastDeleted(remotePath,path);
                                } else {
                                    broadcastErrorMessage(remotePath,getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fdt.execute(path);
                    } else {
                        // item isn't found, so just de-flag it in the cache map
                        cacheMap.setDownloaded(remotePath, false);
                        cacheMap.setStatus(remotePath, CacheItem.Status.READY);
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save's start time is
     * not treated as dirty.
     */
    private boolean isDirty() { return lastChangedTime > lastSavedTime; }

    /**
     * Makes the map registered under key current, creating one when none is registered.
     * currentFile is updated in both cases.
     */
    final void switchCache(String key, boolean overwriteLocal) {
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            // if there is no cache map up yet, create one on the fly and queue a request to load its list of items from the specified cache file
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusNotifier;
            registerCacheMap(key,cacheMap);
            loadCache(key);
        } else {
            // if a cache map is active, switch it for the one specified
            map.deleteListener = deleteCallback;
            map.statusListener = statusNotifier;
            // With overwriteLocal, entries of the outgoing map are merged into the incoming one;
            // otherwise the outgoing map's entries stay only in that map.
            if (overwriteLocal && cacheMap != null && map != cacheMap) map.merge(cacheMap);
            cacheMap = map;
        }
        // This is set after the map has been chosen, so a download started afterwards is tagged
        // with the new name.
        currentFile = key;
    }

    /**
     * A null map removes the entry, and an empty or null filename does nothing. These guards keep
     * null keys and values out of the ConcurrentHashMap, which rejects them.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            // The registry is static, so maps survive across service instances within the same
            // process.
            if (cacheMaps != null) {
                if (map != null) cacheMaps.put(filename,map);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * the name is not registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) map = cacheMaps.get(filename);
        return map;
    }

    /**
     * Reads the flag written by markNotFound; an empty filename or a missing key returns false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIOCACHESERVICE_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) isNotFound = prefs.getBoolean(PREF_KEY_PREFIX_NOTFOUND + filename, false);
        }
        return isNotFound;
    }

    /**
     * apply() writes the preference in the background, so the flag is visible in memory at once
     * but is not yet on disk when this returns.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIOCACHESERVICE_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_KEY_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

}
