/*
 * Each request runs on the IntentService worker thread, one at a time. A request reads the map,
 * registers it with AudioCacheService only on success, and then broadcasts one reply.
 */
package com.lornevex.media.teri.meri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the map it holds with the audio cache service and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.lornevex.media.teri.meri.extra.FILENAME");
        String result;
        try {
            // Registration happens only when the read succeeds; a file with the wrong format mark
            // throws an IOException and yields ERROR.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.lornevex.media.teri.meri.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied into the reply, so a receiver can tell which
        // request it answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
