/*
 * Each request runs in order on the worker thread. It first enters the foreground with a saving
 * notification, then writes the map that AudioCacheService has registered under FILENAME, then
 * broadcasts SAVED or ERROR with the request's extras. When no map is registered, the file is left
 * untouched and the reply is ERROR.
 */
package com.lornevex.media.teri.meri;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, in the foreground, and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService has to enter the foreground.
     */
    static void enterForeground(Service service) {
        // The notification id comes from a resource and the channel is "audio_cache";
        // AudioCacheUpdater uses the same id, so both workers share one notification.
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Entering the foreground comes before any file work.
        enterForeground(this);
        String filename = intent.getStringExtra("com.lornevex.media.teri.meri.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The ERROR default covers both a missing map and a failed write.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.lornevex.media.teri.meri.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
