package com.dormeria.layangdungorestu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks an item downloaded in a cache file other than the current one, and saves that file
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.dormeria.layangdungorestu.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        // This reads AUDIO_CACHE_FILENAME_EXTRA, not the FILENAME_EXTRA the loader and saver read.
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(AudioCacheService.KEY_EXTRA);
        String result = "ERROR";
        try {
            // The map in memory if there is one, else the file's
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // Updating the map in memory keeps it in step with the file. A missing file starts a
            // new map that the write creates.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // A null PATH is stored as "".
            map.setFilePath(key, intent.getStringExtra(AudioCacheService.PATH_EXTRA));
            map.setItemFlag(key, true);
            // A status listener runs only when the map in memory has one. A map read from the file
            // has none.
            map.setItemState(key, CacheItem.Status.DOWNLOADED);
            // If this write fails, the map in memory still keeps the change.
            map.write(this, fileName);
            result = "SAVED";
        } catch (Exception e) {
            // Reported as ERROR
        }
        // KEY, PATH and the extras the request came with, so autoplay reaches the service
        Intent broadcast = new Intent("com.dormeria.layangdungorestu.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
