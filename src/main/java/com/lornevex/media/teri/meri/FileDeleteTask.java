/*
 * Deletes each path on the AsyncTask background thread, then reports one combined result to the
 * callback on the main thread.
 */
package com.lornevex.media.teri.meri;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback on the main thread whether all went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // The &= operator does not short-circuit, so every path is tried even after a failure; an
        // empty list gives true.
        for (String path : paths) success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
