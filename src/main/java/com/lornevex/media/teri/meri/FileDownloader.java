/*
 * Runs requests one at a time on the IntentService worker. After the existence check, it makes an
 * HTTP request, checks the status and the MIME type, and streams the body into a part file while
 * sending timed PROGRESS broadcasts. It then renames the part file onto TO_PATH. Every broadcast
 * copies the request's extras, so receivers can match events to their request.
 */
package com.lornevex.media.teri.meri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED and ERROR by local broadcasts that carry the request's extras. An existing file is
 * kept unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.lornevex.media.teri.meri.extra.";
    private static final String BROADCAST_PREFIX = "com.lornevex.media.teri.meri.FileDownloader.broadcast.";
    /**
     * The minimum time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File target = new File(path);
        // An existing file without OVERWRITE gets DOWNLOADED at once, with no network use.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        // The download goes to a part file first, so a file at TO_PATH is always whole.
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // A missing FROM_URI makes new URL throw MalformedURLException, an IOException, so the
            // reply is ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200 fails; for example, 404 gives "HTTP 404 " followed by the
            // server's message.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header
            // gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // To match, the entries must be lower case and without parameters.
            if (unacceptable != null && unacceptable.contains(mimeType)) throw new IOException("Unacceptable content type " + mimeType);
            // DOWNLOADING is sent only after both checks pass.
            broadcast(intent, "DOWNLOADING");
            // getContentLength returns -1 when the length is unknown; then done never equals
            // total, progress is sent only by time, and TOTAL_BYTES is -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 means the first chunk always sends PROGRESS.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // For example, reads at 1000, 1100 and 1300 ms broadcast at 1000 and 1300; the
                    // chunk that reaches total is always sent.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastProgress = now;
                        Intent progress = event(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // Both streams are closed before the rename, so the part file holds all the
                // written bytes.
                in.close();
                out.close();
            }
            // A failed rename is an error like any other, and the catch removes the part file.
            if (!partFile.renameTo(target)) throw new IOException("Unable to write " + path);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any failure removes the part file and leaves an existing TO_PATH file as it was.
            partFile.delete();
            Intent error = event(intent, "ERROR");
            // The message is the exception's own, so it may be null.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // The connection is closed on every path, including errors.
            if (connection != null) connection.disconnect();
        }
    }

    private static Intent event(Intent request, String name) {
        Intent event = new Intent(BROADCAST_PREFIX + name);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtras(request);
        return event;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event(request, name));
    }
}
