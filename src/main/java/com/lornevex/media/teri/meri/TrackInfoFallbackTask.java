/*
 * Runnable that removes dialog id 3 and shows dialog id 2 using only the item's own title and
 * description, with artist, album, year and shoutcast set to empty strings.
 */
package com.lornevex.media.teri.meri;

final class TrackInfoFallbackTask
implements Runnable {
    private final Audio575828 activity;
    private final AudioItem item;

    TrackInfoFallbackTask(Audio575828 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Here the view is prepared before the fields are set, whereas TrackInfoLoadedCallback
        // prepares it after refreshTrackInfo.
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
