package com.dormeria.layangdungorestu;

/**
 * One item of the audio cache, keyed by its url in an AudioCacheMap
 */
public class CacheItem {

    /**
     * Saved by name in cache files, so renaming a constant makes older files fail to read.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    // The cached file path, empty when none is assigned
    public String path = "";

    // Whether the file is fully downloaded
    public boolean downloaded;

    public Status status = Status.NONE;

    public int value;

    /**
     * @return a new item that is not in any cache map
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
