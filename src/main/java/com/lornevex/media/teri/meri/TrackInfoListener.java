/*
 * Callback interface that hands one item's read track info on to whoever asked for it.
 */
package com.lornevex.media.teri.meri;

/**
 * Receives the track info read for an item; null when its file has no tag.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
