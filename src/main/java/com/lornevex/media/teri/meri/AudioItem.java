/*
 * Holds one playlist track in four final fields; PlaylistLoader and PlaylistExpander build items,
 * and the list screen reads title and file.
 */
package com.lornevex.media.teri.meri;

/**
 * One track of a playlist: its file (a URL), title, description and track type.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
