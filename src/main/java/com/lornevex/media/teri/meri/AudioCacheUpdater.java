/*
 * Handles only the SET_DOWNLOADED action; any other action gets an ERROR reply. The map comes from
 * AudioCacheService when it is registered there, otherwise from the file, and otherwise it is a
 * new empty map. The key gets PATH's file name and the downloaded flag, and then the whole map is
 * written back to the file.
 */
package com.lornevex.media.teri.meri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the service's
 * current one, in the foreground, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // This shares the saver's notification id, so the two workers never show two saving
        // notifications.
        AudioCacheSaver.enterForeground(this);
        String result = "ERROR";
        if ("com.lornevex.media.teri.meri.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.lornevex.media.teri.meri.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.lornevex.media.teri.meri.extra.KEY");
            String path = intent.getStringExtra("com.lornevex.media.teri.meri.extra.PATH");
            try {
                // A registered map is changed in memory, so the service also sees the new entry.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the last name component of PATH is stored; getFilePath later rebuilds the
                // full path from the cache folder.
                map.setFileName(key, new File(path).getName());
                // Setting the flag to true never deletes anything.
                map.setDownloaded(key, true);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.lornevex.media.teri.meri.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
