/*
 * Keeps one CacheItem per URI in a concurrent map. Every setter creates the entry through track,
 * while getters never create one and return a fresh empty item for an unknown key. Status changes
 * notify the status listener, and clearing the downloaded flag deletes the file and notifies the
 * delete listener. read and write save only the key, file name and downloaded flag, so items read
 * back start READY with progress 0.
 */
package com.lornevex.media.teri.meri;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of local audio files, indexed by their remote URI. The files lie in one folder; the
 * map itself is saved to a cache file in the app's files by the cache workers.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean wasDeleted);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first by write and checked first by read.
     */
    private static final int FILE_FORMAT = 0x41434d31;

    /**
     * The listeners are volatile so that one thread sees a listener set by another; each use
     * copies the field to a local first, so a concurrent clear between the null check and the call
     * cannot cause a failure.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile CacheDeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, which is why contains and getItem test for null first;
     * track itself has no such guard.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown or null key gives a new item with "" as its file name and false as its flag,
        // so callers need no null check, but changes made to that item are not stored.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Clearing the flag of an item whose file is still there deletes the file and tells the
     * delete listener.
     */
    void setDownloaded(String key, boolean downloaded) {
        // The flag is set before the path is looked up; with an empty file name the path is "" and
        // nothing is deleted, and setting the flag to true never deletes.
        track(key).downloaded = downloaded;
        String path = getFilePath(key);
        if (!downloaded && path.length() > 0 && new File(path).exists()) {
            // The listener is told the result of File.delete, so it hears of a failed delete too.
            boolean wasDeleted = new File(path).delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleted(key, path, wasDeleted);
        }
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = track(key);
        // Setting the same status twice notifies the listener only once.
        if (item.status != status) {
            item.status = status;
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    void setProgress(String key, int progress) {
        // Progress is stored without any notification.
        track(key).progress = progress;
    }

    void setFileName(String key, String fileName) {
        track(key).fileName = fileName;
    }

    /**
     * A local file name for a URI: its hash and its last path segment.
     */
    String makeFileName(String key) {
        String lastSegment = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + lastSegment;
    }

    String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        // An item with no file name gives "" rather than the folder path; setDownloaded relies on
        // that to skip deleting.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The folder of the cached files, in the temporary folder that Android sets to the app's
     * cache folder.
     */
    String getDirectory() {
        // The folder is only named here and is not created.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Adds the other map's items, which replace this map's items of the same URI.
     */
    void merge(AudioCacheMap other) {
        // putAll stores references, so both maps then share the same CacheItem objects and a
        // change through either one shows in both.
        items.putAll(other.items);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports apart from other errors.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_FORMAT) throw new IOException(filename + " is not an audio cache file");
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less gives an empty map; for a duplicate key, track returns the
            // existing item and the later entry's values win.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.track(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
            }
            return map;
        } finally {
            in.close();
        }
    }

    void write(Context context, String filename) throws IOException {
        // A snapshot of the entries keeps the written count equal to the number of entries
        // written, even if the map changes meanwhile.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        // MODE_PRIVATE replaces any earlier contents of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_FORMAT);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                out.writeUTF(entry.getKey());
                // writeUTF cannot take null; the file name defaults to "".
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().downloaded);
            }
        } finally {
            out.close();
        }
    }
}
