/*
 * Binds one request's outcome to the item it was made for. The loaded track, or null after a
 * failure, goes to Audio575828, and error page text is kept on the activity. Both methods are
 * called on the request's own thread.
 */
package com.lornevex.media.teri.meri;

/**
 * Receives the result of a track info request for one item and forwards it to the activity.
 */
final class TrackInfoResultCallback
implements TrackInfoRequest.TrackResultListener {
    private final Audio575828 activity;
    private final AudioItem item;

    TrackInfoResultCallback(Audio575828 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedTrack loadedTrack) {
        // Forwards the loaded track together with the item the request was made for.
        Audio575828.showTrackInfo(this.activity, this.item, loadedTrack);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the returned HTML on the activity; all other codes are dropped
        // without any effect.
        switch (code) {
            default: {
                break;
            }
            // Case -3 comes last, so -1 falls through into it and the switch ends after the
            // assignment. Code -2 leaves lastHtml as it was.
            case -1: 
            case -3: {
                this.activity.lastHtml = html;
            }
        }
    }
}
