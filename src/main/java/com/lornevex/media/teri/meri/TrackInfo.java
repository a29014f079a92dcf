/*
 * Reads artist, album and year from a file's last 128 bytes when they begin with "TAG", and
 * returns null otherwise.
 */
package com.lornevex.media.teri.meri;

import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year of a track, from the ID3v1 tag at the end of its file.
 */
final class TrackInfo {
    private static final int TAG_SIZE = 128;

    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tag is the last 128 bytes, starting with "TAG": a 30-byte title, then a 30-byte
     * artist, a 30-byte album and a 4-byte year. Returns null when the file has no tag.
     */
    static TrackInfo read(byte[] data) {
        int tag = data.length - TAG_SIZE;
        // A file shorter than 128 bytes, or one without the mark, has no tag.
        if (tag < 0 || data[tag] != 'T' || data[tag + 1] != 'A' || data[tag + 2] != 'G') return null;
        // Skipping the 3-byte mark and the 30-byte title puts the artist at 33, the album at 63
        // and the year at 93.
        return new TrackInfo(field(data, tag + 33, 30), field(data, tag + 63, 30), field(data, tag + 93, 4));
    }

    private static String field(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
