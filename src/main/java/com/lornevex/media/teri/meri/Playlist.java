/*
 * Plain playlist data plus two helpers. PlaylistLoader reads and writes the file format, and the
 * second constructor copies a loader's result. PlaylistExpander builds a playlist from parallel
 * arrays, and build sets the extra fields. Both helpers have volatile states, so another thread
 * can cancel them between items.
 */
package com.lornevex.media.teri.meri;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of audio items, saved to and loaded from the app's files by a PlaylistLoader and
 * built from string-array resources by a PlaylistExpander.
 */
public class Playlist {
    String id;
    String name;
    String description;
    String imageUrl;
    String category;
    String language;
    /**
     * The list is final; the constructors add to it and never replace it.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist that the loader has read.
     */
    Playlist(PlaylistLoader loader) {
        // The loader must hold a playlist, either after a load that reached DONE or from the
        // writing constructor.
        this(loader.playlist.id, loader.playlist.name);
        this.description = loader.playlist.description;
        this.imageUrl = loader.playlist.imageUrl;
        this.category = loader.playlist.category;
        this.language = loader.playlist.language;
        // The items go into a new list, but the immutable AudioItem objects are shared.
        this.items.addAll(loader.playlist.items);
    }

    /**
     * Reads and writes the playlist file: a format mark, the time it was written, the playlist's
     * fields and its items.
     */
    static class PlaylistLoader {
        enum LoadState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Written first by write and checked first by load.
         */
        private static final int FILE_FORMAT = 0x504c5331;

        /**
         * No method here sets CANCELLED; only a direct assignment to state does.
         */
        volatile LoadState state = LoadState.LOADING;
        /**
         * The write time in milliseconds since the epoch, whether read from the file or set by
         * write.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Leaves the state FAILED for a file of another format, and stops once the state is set
         * to CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // A wrong mark sets FAILED and returns without throwing, leaving the playlist
                // unchanged.
                if (in.readInt() != FILE_FORMAT) {
                    state = LoadState.FAILED;
                    return;
                }
                timestamp = in.readLong();
                // Java evaluates arguments from left to right, so the id is read before the name,
                // matching the order that write uses.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.description = in.readUTF();
                loaded.imageUrl = in.readUTF();
                loaded.category = in.readUTF();
                loaded.language = in.readUTF();
                int count = in.readInt();
                // A negative count reads no items; a cancel stops the loop between items and
                // leaves the rest of the file unread.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    loaded.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // After a cancel, the playlist is not replaced and the state stays CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = LoadState.DONE;
                }
            } finally {
                in.close();
            }
        }

        /**
         * The caller owns the stream, since write neither flushes nor closes it.
         */
        void write(DataOutputStream out) throws IOException {
            // Each write stamps the current time.
            timestamp = System.currentTimeMillis();
            out.writeInt(FILE_FORMAT);
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.description);
            writeString(out, playlist.imageUrl);
            writeString(out, playlist.category);
            writeString(out, playlist.language);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                writeString(out, item.file);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.trackType);
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // null is written as "", so null fields come back as "" after a round trip.
            out.writeUTF(value != null ? value : "");
        }
    }

    /**
     * Makes a new playlist with one item a file, from four parallel string arrays.
     */
    static class PlaylistExpander {
        enum ExpandState { STARTING, EXPANDING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.STARTING;
        /**
         * These four fields reach the playlist only in build.
         */
        String description;
        String imageUrl;
        String category;
        String language;
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            this.playlist = new Playlist(id, name);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before expand keeps CANCELLED.
            if (!isCancelled()) state = ExpandState.EXPANDING;
            // The loop runs over files.length, so the other arrays must be at least that long; for
            // example, 3 files and 2 titles throw at i = 2, while longer arrays have their extras
            // ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = ExpandState.DONE;
            return this;
        }

        /**
         * Each call returns the same object, with whatever items it holds, even after a cancel.
         */
        Playlist build() {
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.language = language;
            return playlist;
        }
    }
}
