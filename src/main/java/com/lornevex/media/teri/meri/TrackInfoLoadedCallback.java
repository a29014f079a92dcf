/*
 * Receives fetched track info, removes dialog id 3 and shows it in dialog id 2; title and
 * description always come from the AudioItem, and only artist, album and year come from the
 * result.
 */
package com.lornevex.media.teri.meri;

final class TrackInfoLoadedCallback
implements TrackInfoListener {
    private final Audio575828 activity;
    private final AudioItem item;

    TrackInfoLoadedCallback(Audio575828 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result falls back to empty strings, giving the same display as
        // TrackInfoFallbackTask.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        // The flag is set before showDialog(2), so it is already true when the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoView();
        this.activity.showDialog(2);
    }
}
