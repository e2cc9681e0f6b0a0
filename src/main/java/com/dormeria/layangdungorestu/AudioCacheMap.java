/*
 * Keeps cache items in an access-ordered LinkedHashMap, so the key touched least recently is the
 * first to be evicted once the size limit is passed. Item reads and writes go through methods
 * synchronized on the map. setItemState calls its listener only after leaving the lock, and merge
 * copies the other map under that map's own lock before taking this one. read and write convert
 * the map to and from a JSON array of objects with key, path, downloaded, status and value, stored
 * in the app's private files.
 */
package com.dormeria.layangdungorestu;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio items, keyed by url, in least recently used order. Past its size the map
 * drops the least recently used items and deletes their files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With maxSize 0 every put is evicted as soon as it lands, so EMPTY never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Told of the deletions the map starts itself
    DeleteListener deleteListener;

    // Told of every item status change
    AudioCache.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // 16 and 0.75f are the usual capacity and load factor, and true orders entries by access
        // instead of insertion, which makes the eldest entry the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put that adds a new key. With maxSize 3, the fourth
                // distinct key makes size() 4, so the least recently used entry is removed.
                if (size() <= maxSize) {
                    return false;
                }
                // The delete is only started here and runs on a FileDeleteTask after this returns;
                // returning true is what makes LinkedHashMap drop the entry.
                deleteEvicted(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteEvicted(final String key, final String path) {
        // An item with an empty path, or whose file is already gone, is dropped with no delete and
        // no listener call.
        if (path.length() > 0 && new File(path).exists()) {
            // The delete runs off the main thread and the callback runs on it, so deleteListener
            // is read when the delete finishes, not when the eviction happened.
            new FileDeleteTask(success -> {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    // The item for the key, added when new
    private CacheItem obtain(String key) {
        // get also moves an existing key to most recently used, and putting a new key may evict
        // the eldest one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isDownloaded(String key) {
        // A missing key counts as not downloaded, and get refreshes the key's place in the recency
        // order.
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean isCached(String key) {
        // containsKey leaves the access order alone, so checking whether an item is cached does
        // not protect it from eviction.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // For a missing key a fresh CacheItem is returned without being added, so any change made
        // to it is lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setItemState(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the same status twice notifies the listener only once, because changed is
            // false the second time.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called outside the lock, so it can call back into this map. The local
        // copy makes the null check and the call use the same value.
        AudioCache.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).downloaded = flag;
    }

    public synchronized void setItemInt(String key, int value) {
        obtain(key).value = value;
    }

    /**
     * Set the value only while the item has the given status
     */
    public synchronized void setItemInt(String key, int value, CacheItem.Status compareStatus) {
        // Unlike the two-argument form, this never creates an item. For example, a value sent with
        // compareStatus DOWNLOADING after the item has become DOWNLOADED is dropped.
        CacheItem item = items.get(key);
        if (item != null && item.status == compareStatus) {
            item.value = value;
        }
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized void setFilePath(String key, String path) {
        // null is stored as the empty string, which deleteEvicted and tempPath treat as no file.
        obtain(key).path = path != null ? path : "";
    }

    /**
     * @return a file in the cache folder for the url, named after its last path segment
     */
    public String createFilePath(String key) {
        // getLastPathSegment returns the decoded segment. A url whose path ends in "b c.mp3" gives
        // "_b_c.mp3", and a url with no path segment gets no suffix.
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : "_" + name.replaceAll("[^\\w.-]", "_");
        // Only the last 100 characters are kept, so the extension survives when a long name is
        // trimmed.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        // The hex hash separates urls that share a file name; a hash of -1, for instance, becomes
        // "ffffffff". The path is only computed here, neither stored nor created.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + name).getAbsolutePath();
    }

    public String getTempPath(String key) {
        return tempPath(getFilePath(key));
    }

    /**
     * @return the temporary file a download to the path is written to
     */
    static String tempPath(String path) {
        // A download to x.mp3 is written to x.mp3.part first. A missing path gives the empty
        // string, never ".part" on its own.
        return path == null || path.length() == 0 ? "" : path + ".part";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dormeria.layangdungorestu/cache/audio").getAbsolutePath();
    }

    /**
     * Add the other map's items, replacing items with the same key
     */
    public void merge(AudioCacheMap other) {
        // This never holds both locks at once, so two maps merging into each other cannot
        // deadlock.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared, not copied, so a later change through either
                // map shows in both. Each put counts as a use and may evict this map's eldest
                // entries.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Read the map from the app's file of that name
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which lets callers tell a
        // missing cache file from an unreadable one.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The map gets the default size and no delete listener. If the file holds more items than
        // that size, the earliest ones are evicted while loading and their files are deleted
        // without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.downloaded = object.getBoolean("downloaded");
            // An unknown status name throws IllegalArgumentException and a missing field throws
            // JSONException. Either one aborts the whole read.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.value = object.getInt("value");
            // write saves entries in recency order, least recently used first, so putting them
            // back in array order rebuilds the same order.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /**
     * Write the map to the app's file of that name, through a temporary file so that a reader
     * never sees half a file
     */
    void write(Context context, String fileName) throws IOException, JSONException {
        // The class lock serializes every write, so two maps saving under the same file name
        // cannot interleave on the shared .tmp file.
        synchronized (AudioCacheMap.class) {
            JSONArray array = new JSONArray();
            // Only the JSON is built under this map's lock; the map may keep changing while the
            // file is written.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                            .put("downloaded", item.downloaded).put("status", item.status.name())
                            .put("value", item.value));
                }
            }
            String temp = fileName + ".tmp";
            try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            // renameTo reports failure by returning false, so that case is turned into an
            // IOException and callers report the save as failed.
            if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to write " + fileName);
            }
        }
    }
}
