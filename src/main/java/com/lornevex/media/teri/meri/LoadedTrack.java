/*
 * Holds the array it was given; TrackInfo.read parses its last 128 bytes.
 */
package com.lornevex.media.teri.meri;

/**
 * The bytes of a track file that a track info request loaded.
 */
final class LoadedTrack {
    final byte[] data;

    LoadedTrack(byte[] data) {
        this.data = data;
    }
}
