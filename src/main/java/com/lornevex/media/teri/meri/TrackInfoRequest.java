/*
 * Downloads one URL on a background thread and turns the reply into a LoadedTrack or an error
 * report. run() opens the connection and reads the whole error body for statuses of 400 and up, or
 * the whole body otherwise. A text/html reply is treated as a failure even when its status is
 * fine. Every path falls through to the single onResult call, which runs after the finally block
 * has disconnected, so the listener is always called on this thread.
 */
package com.lornevex.media.teri.meri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a track's file on its own thread. It ends with exactly one onResult: the loaded track,
 * or null after onError with -1 (an HTML page came instead of audio), -2 (no connection or an I/O
 * error) or -3 (an error status, with its body).
 */
final class TrackInfoRequest extends Thread {
    interface TrackResultListener {
        void onResult(LoadedTrack loadedTrack);

        void onError(String html, int code);
    }

    private final String url;
    private final TrackResultListener listener;

    TrackInfoRequest(String url, TrackResultListener listener) {
        super("TrackInfoRequest");
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        LoadedTrack loadedTrack = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                listener.onError(new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8), -3);
            } else {
                byte[] data = readAll(connection.getInputStream());
                String contentType = connection.getContentType();
                // The content type is checked only after the whole body has been read. A missing
                // header counts as audio, and a type such as "text/html; charset=utf-8" still
                // matches by its prefix.
                if (contentType != null && contentType.startsWith("text/html")) {
                    listener.onError(new String(data, StandardCharsets.UTF_8), -1);
                } else {
                    loadedTrack = new LoadedTrack(data);
                }
            }
        } catch (IOException e) {
            // Any I/O failure lands here with no page text, whether the connection is refused or
            // reading either stream fails.
            listener.onError(null, -2);
        } finally {
            if (connection != null) connection.disconnect();
        }
        listener.onResult(loadedTrack);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream can give null, and that yields an empty array, so a -3 report then
        // carries an empty string.
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }
}
