/*
 * Holds the state of one URI in volatile fields, so a write on one thread is seen on another; the
 * defaults are "", false, READY and 0.
 */
package com.lornevex.media.teri.meri;

/**
 * What the audio cache knows of one remote URI: its local file name, whether it is downloaded,
 * its status and its download progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile String fileName = "";
    volatile boolean downloaded;
    volatile Status status = Status.READY;
    volatile int progress;

    /**
     * The item of a URI that the cache does not track.
     */
    static CacheItem empty() {
        // Each call returns a new instance, so no two callers share it.
        return new CacheItem();
    }
}
