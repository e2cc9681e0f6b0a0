/*
 * Looks up the map AudioCacheService holds for the file name in the intent and writes it to that
 * file while running in the foreground. It then broadcasts SAVED or ERROR. A name with no map in
 * memory is reported as ERROR and the file is left untouched.
 */
package com.dormeria.layangdungorestu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map AudioCacheService holds for a cache file name to that file
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * @return the notification of a foreground cache file service, on AudioCacheService's channel
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Going foreground before the write keeps the service at foreground priority while it
        // writes.
        startForeground(NOTIFICATION_ID, notification(this));
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                // Reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.dormeria.layangdungorestu.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed back, while AudioCacheLoader and AudioCacheUpdater copy
        // every extra of the request.
        broadcast.putExtra(AudioCacheService.FILENAME_EXTRA, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification once the result has been broadcast.
        stopForeground(true);
    }
}
