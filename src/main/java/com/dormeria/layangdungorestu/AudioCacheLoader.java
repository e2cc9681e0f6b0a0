package com.dormeria.layangdungorestu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file from the app's files into AudioCacheService's cache maps
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can hand a null intent to an IntentService; nothing is loaded or broadcast
        // then.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        String result;
        try {
            // Any failure other than a missing file ends as ERROR, including bad JSON or an
            // unknown status name, and the cache map is left as it was.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // The file name and the MERGE_AND_DELETE flag go back as they came
        Intent broadcast = new Intent("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
