/*
 * Declares what a client can ask of the audio cache, with every item addressed by its url string.
 * A client can set an item's value, status or downloaded flag, start or cancel downloads, and look
 * up or delete files. StatusListener receives an item's key together with its new status.
 */
package com.dormeria.layangdungorestu;

import android.app.PendingIntent;

/**
 * The audio cache operations a bound client calls
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemInt(String key, int value);

    /**
     * AudioCacheMap's method of the same shape changes nothing when the item is missing or has a
     * status other than compareStatus.
     */
    void setItemInt(String key, int value, CacheItem.Status compareStatus);

    void setItemState(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    boolean deleteFile(String fromUri);

    void switchCurrentFile(String fileName);

    void mergeAndDelete(String fileName);
}
