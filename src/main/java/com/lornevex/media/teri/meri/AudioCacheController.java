/*
 * Declares the calls that a client of the audio cache can make, each keyed by a remote path, and a
 * listener for status changes.
 */
package com.lornevex.media.teri.meri;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache service may call.
 */
public interface AudioCacheController {
    /**
     * AudioCacheMap.setStatus calls the listener only when the status of a key actually changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);
    void setProgress(String remotePath, int progress);
    void setStatus(String remotePath, CacheItem.Status status);
    CacheItem getCacheItem(String remotePath);
    boolean isTracked(String remotePath);
    boolean isDownloaded(String remotePath);
    void setPinned(String remotePath, boolean pin);
    String getFilePath(String remotePath);
    boolean downloadIfMissing(String remotePath);
    boolean download(String remotePath, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCached(String remotePath);
}
