/*
 * Keeps an in-memory map of cached audio items for the active cache file, starts helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents, and
 * reacts to their local broadcasts through four inner receivers. A download goes through
 * downloadFile, which raises the foreground count and queues the url. The downloader's DOWNLOADED,
 * CANCELLED or ERROR broadcast later removes the url and calls finishDownload. When that count
 * reaches zero, finishDownload saves the map if it changed and leaves the foreground. Maps are
 * shared through the static caches map keyed by cache file name, so they outlive a single service
 * instance. loadingFile and savingFile stop duplicate load or save requests for the same name
 * until the matching result broadcast clears them.
 */
package com.dormeria.layangdungorestu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service to manage a persistent audio cache
 */
public class AudioCacheService extends Service implements AudioCache {

    // The current cache file name
    private String currentFile = "";

    // The cache file to load once the running save has finished
    private String pendingFile = "";

    // Broadcast receiver for updates from FileDownloader service
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Receives FileDownloader broadcasts. An event is applied to the current map when its cache
     * file name equals currentFile, or when the current map already reports the uri as downloaded.
     * The action checks are separate ifs, but an intent has one action, so at most one branch
     * runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // downloadFile stores currentFile under this extra when it starts the downloader. If
            // the cache file was switched during the download, the key no longer matches
            // currentFile.
            String cacheKey = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // A missing extra never counts as the current cache file.
            boolean isCurrentCacheKey = cacheKey != null && cacheKey.equals(currentFile);

            if("com.dormeria.layangdungorestu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

                if(fromUri != null && fromUri.length() > 0) {

                    // Items from another cache file are still tracked here when the current map
                    // already reports them as downloaded.
                    if(isCurrentCacheKey || currentMap.isDownloaded(fromUri)) {

                        String toPath = intent.getStringExtra(TO_PATH_EXTRA);

                        // Update status

                        currentMap.setItemState(fromUri, CacheItem.Status.DOWNLOADING);

                        // The queue is a set, so a url already added by downloadFile is not added
                        // twice. The foreground count is not changed here.
                        addQueuedUrl(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if("com.dormeria.layangdungorestu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

                if(fromUri != null && fromUri.length() > 0) {

                    if(isCurrentCacheKey || currentMap.isDownloaded(fromUri)) {

                        String toPath = intent.getStringExtra(TO_PATH_EXTRA);

                        // The flag marks the item as fully downloaded. deleteFile sets it back to
                        // false after the file is removed.
                        currentMap.setItemFlag(fromUri, true);

                        currentMap.setItemState(fromUri, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent is the one downloadFile forwarded to the downloader. A
                        // cancelled PendingIntent is ignored.
                        if(intent.getBooleanExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY_INTENT");
                            try {
                                if (autoplayIntent != null) {
                                    autoplayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do
                            }
                        }

                        // Whether the url was queued has to be read before removeQueuedUrl
                        // drops it from the queue. Otherwise finishDownload would never run and
                        // the foreground count would stay raised.
                        boolean isQueued = isCurrentCacheKey || isQueued(fromUri);
                        // removeQueuedUrl also drops the whole set once it becomes empty, so
                        // isQueued is false for every url afterwards.
                        removeQueuedUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that this service counted lower the foreground count,
                        // which keeps each increment in downloadFile paired with one
                        // finishDownload.
                        if (isQueued) {
                            finishDownload();
                        }
                    }

                    // Mark the file as downloaded in its own cache if it belongs to another cache file
                    if (!isCurrentCacheKey) {
                        // This branch runs for downloads that belong to another cache file,
                        // including ones the branch above also handled because the current map
                        // reports them downloaded.
                        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                        // All three values are required by the updater. If any is missing or
                        // empty, the other cache file is left unchanged.
                        if(cacheKey != null && cacheKey.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {

                            // AudioCacheUpdater records the item in the other cache file's map.
                            // Its result comes back through AudioCacheUpdaterReceiver.
                            Intent serviceIntent = new Intent("com.dormeria.layangdungorestu.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // All downloader extras are copied first, so the explicit puts below
                            // override any keys they share.
                            serviceIntent.putExtras(intent.getExtras());
                            // When both branches ran, the autoplay intent was already sent above.
                            // Removing the flag stops playback from starting a second time.
                            if (currentMap.isDownloaded(fromUri)) {
                                // The branch above has handled the item and started playback already
                                serviceIntent.removeExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY");
                            }
                            // AudioCacheUpdaterReceiver reads KEY_EXTRA and PATH_EXTRA back from
                            // the updater's SAVED broadcast.
                            serviceIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, cacheKey);
                            serviceIntent.putExtra(KEY_EXTRA, fromUri);
                            serviceIntent.putExtra(PATH_EXTRA, toPath);

                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if("com.dormeria.layangdungorestu.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCacheKey || currentMap.isDownloaded(fromUri)) {

                        // Both values default to 0 when the downloader leaves them out.
                        long bytes = intent.getLongExtra("com.dormeria.layangdungorestu.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dormeria.layangdungorestu.extra.TOTAL_BYTES", 0);

                        String displayName = "";
                        String path = intent.getStringExtra(TO_PATH_EXTRA);
                        if (path != null) {
                            // Takes the last path segment, trying '/' first and then '\\'. For
                            // example, "/x/cache/a.mp3" gives "a.mp3". A path with no separator is
                            // shown whole, and a null path leaves the text empty.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = path.substring(pos + 1);
                            } else {
                                displayName = path;
                            }
                        }

                        // The builder is shared and changed in place, so the content text stays as
                        // set here until the next setContentText call. downloadFile resets it to
                        // an empty string.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();

                        // This is the same id startForeground uses, so the update replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The item is marked CANCELLED first. The queue entry is removed and the foreground
            // count lowered only when the url was queued or belongs to the current file.
            if("com.dormeria.layangdungorestu.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCacheKey || currentMap.isDownloaded(fromUri)) {

                        currentMap.setItemState(fromUri, CacheItem.Status.CANCELLED);

                        if(isCurrentCacheKey || isQueued(fromUri)) {
                            removeQueuedUrl(fromUri);

                            finishDownload();
                        }
                    }
                }
            }

            // When the downloader gives a message, the error broadcast names the uri. Otherwise a
            // generic error with an empty file is sent.
            if("com.dormeria.layangdungorestu.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCacheKey || currentMap.isDownloaded(fromUri)) {

                        currentMap.setItemState(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                        if(errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if(isCurrentCacheKey || isQueued(fromUri)) {
                            removeQueuedUrl(fromUri);

                            finishDownload();
                        }
                    }
                }
            }

        }
    }

    // Broadcast receiver for updates from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles AudioCacheSaver results only for the name held in savingFile; results for other
     * names are ignored. Each outcome clears savingFile and then starts loading pendingFile if one
     * is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dormeria.layangdungorestu.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String theFileName = intent.getStringExtra(FILENAME_EXTRA);

                if (theFileName != null && theFileName.equals(savingFile)) {
                    // The save time is recorded only on success, so hasChangedSinceSave compares
                    // later changes against the last save that finished.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(theFileName);

                    // startSaving skips a name equal to savingFile, so clearing it here lets the
                    // same file be saved again.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Save is now done, we can now load the pending file
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }

                // Returning here stops the later action checks from running.
                return;
            }
            if("com.dormeria.layangdungorestu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String theFileName = intent.getStringExtra(FILENAME_EXTRA);

                if (theFileName != null && theFileName.equals(savingFile)) {
                    broadcastCancelled(theFileName);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Save is now done, we can now load the pending file
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }

                return;
            }

            // On error lastSaveTime stays unchanged. The map therefore still counts as changed,
            // and the next saveIfChanged tries again.
            if("com.dormeria.layangdungorestu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String theFileName = intent.getStringExtra(FILENAME_EXTRA);

                if (theFileName != null && theFileName.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Save is now done, we can now load the pending file
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver for updates from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader results in two modes. A normal load adopts the map for currentFile.
     * A merge-and-delete load folds another file's map into the current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String theFileName = intent.getStringExtra(FILENAME_EXTRA);

                if (theFileName != null && theFileName.length() > 0) {

                    // This extra is set only by mergeAndDelete.
                    boolean shouldMergeAndDelete = intent.getBooleanExtra("com.dormeria.layangdungorestu.extra.MERGE_AND_DELETE", false);
                    if (shouldMergeAndDelete) {
                        boolean fileMerged = false;
                        // A request to merge the current file into itself leaves fileMerged false,
                        // so nothing changes and nothing is broadcast.
                        if (!theFileName.equals(currentFile)) {

                            // The loaded map is read from the static caches under the file name.
                            // If no map is there, nothing happens.
                            AudioCacheMap newMap = AudioCacheService.getCacheMap(theFileName);
                            if (newMap != null) {

                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = statusListener;
                                // merge is called on the loaded map with the current map as its
                                // argument. It is skipped when both are the same object.
                                if (newMap != currentMap && currentMap != null) {
                                    newMap.merge(currentMap);
                                }
                                // The combined map becomes current and is stored under
                                // currentFile, so the current file name now refers to it. The
                                // loaded file's own entry is dropped below.
                                currentMap = newMap;
                                AudioCacheService.putCacheMap(currentFile, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(theFileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The file is deleted asynchronously, and whether it succeeds
                                    // is not checked.
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            // The result is not used
                                        }
                                    }).execute(path);
                                }

                                // Marking the name as not found makes mergeAndDelete skip it on
                                // later calls, so a file already merged is never merged again.
                                markNotFound(AudioCacheService.this, theFileName);

                                if (caches != null) {
                                    caches.remove(theFileName);
                                }

                                fileMerged = true;
                            }
                        }

                        if (fileMerged) {
                            // Bumping the change time makes a later saveIfChanged write the
                            // combined map under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(theFileName);
                        }

                    } else if (theFileName.equals(currentFile)) {
                        // With copyFromCache true, the map stored in caches for this name gets the
                        // listeners, and the previous map is merged in when it is a different
                        // object. If caches had no entry, setCurrentFile would instead create an
                        // empty map and start another load.
                        setCurrentFile(theFileName, true);
                        if (theFileName.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(theFileName);

                        // Clearing loadingFile lets startLoading accept a new request for this
                        // name.
                        loadingFile = "";
                    }
                }

                return;
            }

            // A cancellation is reported only for the file currently being loaded.
            if("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String theFileName = intent.getStringExtra(FILENAME_EXTRA);
                if (theFileName != null && theFileName.equals(loadingFile)) {
                    broadcastCancelled(theFileName);

                    loadingFile = "";
                }

                return;
            }

            // In merge mode a missing file is only remembered as not found, and nothing is
            // broadcast. In normal mode an error is broadcast if the name matches loadingFile.
            if("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String theFileName = intent.getStringExtra(FILENAME_EXTRA);

                if (intent.getBooleanExtra("com.dormeria.layangdungorestu.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, theFileName);
                } else {
                    if (theFileName != null && theFileName.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }

                return;
            }

            // Errors from merge-mode loads are ignored. Normal loads broadcast an error and clear
            // loadingFile when the name matches.
            if("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String theFileName = intent.getStringExtra(FILENAME_EXTRA);

                if (!intent.getBooleanExtra("com.dormeria.layangdungorestu.extra.MERGE_AND_DELETE", false)) {
                    if (theFileName != null && theFileName.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver for updates from AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives AudioCacheUpdater results for downloads that were recorded in another cache file's
     * map through the intent built in FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dormeria.layangdungorestu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String theKey = intent.getStringExtra(KEY_EXTRA);
                if (theKey != null && theKey.length() > 0) {
                    String theFilePath = intent.getStringExtra(PATH_EXTRA);

                    // The autoplay flag arrives here only when FileDownloaderReceiver did not
                    // already send the autoplay intent itself.
                    if (intent.getBooleanExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                            // Nothing to do
                        }
                    }

                    // A DOWNLOADED broadcast goes out either way. Only a queued url also leaves
                    // the queue and lowers the foreground count.
                    if (isQueued(theKey)) {
                        removeQueuedUrl(theKey);
                        broadcastDownloaded(theKey, theFilePath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(theKey, theFilePath);
                    }
                }

                return;
            }

            if("com.dormeria.layangdungorestu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String theKey = intent.getStringExtra(KEY_EXTRA);

                // Cancellation and error only undo the queue entry and foreground count. No status
                // or broadcast is sent for the item.
                if (theKey != null && theKey.length() > 0 && isQueued(theKey)) {
                    removeQueuedUrl(theKey);

                    finishDownload();
                }

                return;
            }

            if("com.dormeria.layangdungorestu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String theKey = intent.getStringExtra(KEY_EXTRA);

                if (theKey != null && theKey.length() > 0 && isQueued(theKey)) {
                    removeQueuedUrl(theKey);

                    finishDownload();
                }
            }
        }
    }

    // Listener to trigger broadcasts when cache map items are deleted
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // The map calls this after deleting an item's file. Success is broadcast as DELETED, and
        // failure as an error message that includes the path.
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Number of foreground starts for pending downloads
    private int activeDownloads;

    // Timestamp of last cache map change
    private long lastChangeTime;

    // Timestamp of last save
    private long lastSaveTime;

    /**
     * Name of the cache file AudioCacheLoader is working on, or "" when none. onCreate sets it to
     * "" so the equals checks have a non-null value.
     */
    private String loadingFile;

    /**
     * Name of the cache file AudioCacheSaver is writing, or "" when none. startSaving sets it, and
     * the saver receiver clears it.
     */
    private String savingFile;

    // Cache maps, indexed by cache file name
    private static Map<String, AudioCacheMap> caches;

    // The active cache map
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Listener to trigger broadcasts when cache item statuses change
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        // Each status change records the change time so saveIfChanged sees the map as changed. It
        // then broadcasts the change and forwards it to listener. Maps get this listener in
        // onCreate and setCurrentFile, because the currentMap field initializer runs before this
        // field is assigned.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            // Broadcast the change
            broadcastStatusChange(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // Queue of urls being downloaded
    private Set<String> queuedUrls;

    /**
     * When non-null, it is called after the local broadcast for every status change.
     */
    private AudioCache.StatusListener listener;

    // Notifications
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused for every notification, so settings from
     * one build carry over to the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Used both for the channel created in onCreate on API 26 and later and for the notification
     * builder.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Shared preferences file name
    private static final String SHARED_PREFS_FILE = "AudioCacheService";

    /**
     * Preference keys are this prefix followed by the cache file name, for example "notfound_"
     * plus "main" gives "notfound_main".
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    // Extras for Broadcast intents
    public static final String
            // The cache file name
            FILENAME_EXTRA = "com.dormeria.layangdungorestu.extra.FILENAME",

    // The cache file name a download belongs to
    AUDIO_CACHE_FILENAME_EXTRA = "com.dormeria.layangdungorestu.extra.AUDIO_CACHE_FILENAME",

    // The file the broadcast refers to
    FILE_EXTRA = "com.dormeria.layangdungorestu.extra.FILE",

    // The cached file path or url
    FROM_URI_EXTRA = "com.dormeria.layangdungorestu.extra.FROM_URI",

    // The cached file path or url
    TO_PATH_EXTRA = "com.dormeria.layangdungorestu.extra.TO_PATH",

    // The cached audio item key
    KEY_EXTRA = "com.dormeria.layangdungorestu.extra.KEY",

    // The cached audio item file path
    PATH_EXTRA = "com.dormeria.layangdungorestu.extra.PATH",

    // The status name
    STATUS_EXTRA = "com.dormeria.layangdungorestu.extra.STATUS",

    // The error message
    ERROR_MESSAGE_EXTRA = "com.dormeria.layangdungorestu.extra.ERROR_MESSAGE";

    // Actions for Broadcast intents
    public static final String ALREADY_IN_CACHE = "com.dormeria.layangdungorestu.AudioCache.broadcast.ALREADY_IN_CACHE",
        DOWNLOADING = "com.dormeria.layangdungorestu.AudioCache.broadcast.DOWNLOADING",
        DOWNLOADED = "com.dormeria.layangdungorestu.AudioCache.broadcast.DOWNLOADED",
        STATUS_CHANGE = "com.dormeria.layangdungorestu.AudioCache.broadcast.STATUS_CHANGE",
        LOADED = "com.dormeria.layangdungorestu.AudioCache.broadcast.LOADED",
        DELETED = "com.dormeria.layangdungorestu.AudioCache.broadcast.DELETED",
        CANCELLED = "com.dormeria.layangdungorestu.AudioCache.broadcast.CANCELLED",
        SAVED = "com.dormeria.layangdungorestu.AudioCache.broadcast.SAVED",
        ERROR = "com.dormeria.layangdungorestu.AudioCache.broadcast.ERROR";

    // Actions for Service intents
    public static final String
        ACTION_START = "com.dormeria.layangdungorestu.AudioCache.action.START",
        ACTION_DOWNLOAD = "com.dormeria.layangdungorestu.AudioCache.action.DOWNLOAD",
        ACTION_DELETE = "com.dormeria.layangdungorestu.AudioCache.action.DELETE",
        ACTION_SET_ITEM = "com.dormeria.layangdungorestu.AudioCache.action.SET_ITEM",
        ACTION_SAVE_CACHE = "com.dormeria.layangdungorestu.AudioCache.action.SAVE_CACHE",
        ACTION_LOAD_CACHE = "com.dormeria.layangdungorestu.AudioCache.action.LOAD_CACHE";

    /**
     * Set an int value for a given cached audio item
     *
     * @param key the cached audio item key
     * @param value the value to set
     */
    public void setItemInt(String key, int value) {
        // currentMap is set to null in onDestroy, so calls made after that are silently ignored.
        if (currentMap != null) {
            currentMap.setItemInt(key, value);
        }
    }

    /**
     * Set an int value for a given cached audio item
     *
     * @param key the cached audio item key
     * @param value the value to set
     * @param compareStatus the item status passed along with the value
     */
    public void setItemInt(String key, int value, CacheItem.Status compareStatus) {
        // compareStatus is passed to the map unchanged.
        if (currentMap != null) {
            currentMap.setItemInt(key, value, compareStatus);
        }
    }

    /**
     * Set status for a given cached audio item
     *
     * @param key the cached audio item key
     * @param status the new status
     */
    public void setItemState(String key, CacheItem.Status status) {
        // Status changes are made only on the map. Broadcasts follow from the statusListener
        // attached to it.
        if (currentMap != null) {
            currentMap.setItemState(key, status);
        }
    }

    /**
     * Set flag for a given cached audio item
     *
     * @param key the cached audio item key
     * @param flag the flag value
     */
    public void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setItemFlag(key, flag);
        }
    }

    /**
     * Start downloading a file to the local disk cache
     *
     * @param fromUri the cached file url to download from
     * @param overwrite whether to force overwriting the file if it exists
     * @param autoplay whether to play the file automatically after it is downloaded
     * @return result whether the download request is handled, or ignored for any reason
     */
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A url already queued returns without raising the foreground count, so each count
        // increment still has exactly one matching finishDownload.
        if (isQueued(fromUri)) {
            // File is already in the queue
            return true;
        }

        // The service goes to the foreground before any validation. Every return after this point
        // that does not queue the url lowers the count again through finishDownload.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // startForegroundNotification increments activeDownloads and then calls startForeground
        // with the shared notification id.
        startForegroundNotification(notification);

        // finishDownload undoes the increment just made. If this was the only download, the count
        // goes from 1 to 0, so the service saves if the map changed and leaves the foreground.
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            finishDownload();
            return false;
        }

        // An item that is cached but whose file is missing on disk falls through and is downloaded
        // again. With overwrite set, the cached copy is never reused.
        if (!overwrite && currentMap.isCached(fromUri)) {

            // Return existing downloaded audio instead
            String filePath = currentMap.getFilePath(fromUri);
            File cacheFile = new File(filePath);
            if (cacheFile.exists()) {
                // Mark as ready
                currentMap.setItemState(fromUri, CacheItem.Status.READY);

                // Reusing the cached file does not queue the url, so its foreground start is undone
                // here.
                broadcastAlreadyInCache(fromUri, filePath);

                finishDownload();
                return true;
            }
        }

        // When storage is not writable the request is refused, and the item's state is left as it
        // was.
        if (!StorageUtils.isWritable()) {
            finishDownload();
            return false;
        }

        // Mark the file as queued for download in the cached audio items
        currentMap.setItemState(fromUri, CacheItem.Status.QUEUED);

        // Create the cache folder
        File cacheDirectory = new File(currentMap.getCacheDirectory());
        // The result of mkdirs is not checked. It returns false when the directory already exists,
        // which is the common case.
        cacheDirectory.mkdirs();

        // Assign the path to download the file to
        String toPath = currentMap.createFilePath(fromUri);
        // The path is stored in the map and read back on the next line, so the downloader writes
        // to the same path the map records.
        currentMap.setFilePath(fromUri, toPath);

        // Start the file download service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, currentMap.getFilePath(fromUri));
        intent.putExtra("com.dormeria.layangdungorestu.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this name to currentFile. If the file was switched
        // before the download finished, the result goes through AudioCacheUpdater instead.
        intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
        intent.putExtra("com.dormeria.layangdungorestu.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is asked to overwrite an existing file when this method was.
        intent.putExtra("com.dormeria.layangdungorestu.extra.OVERWRITE", overwrite);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.dormeria.layangdungorestu.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        startService(intent);

        // The url is queued after the downloader has been started. The foreground count stays
        // raised until a DOWNLOADED, CANCELLED or ERROR broadcast for this url calls
        // finishDownload.
        addQueuedUrl(fromUri);

        return true;
    }

    /**
     * Download a file without overwriting and without autoplay
     *
     * @param fromUri the cached file url to download from
     * @return result whether the download request is handled
     */
    public boolean download(String fromUri) {
        // Equivalent to downloadFile with overwrite false, autoplay false and no autoplay intent.
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Cancel the download
     *
     * @param fromUri the cached file url
     */
    public void cancelDownload(String fromUri) {

        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.Status status = currentMap.getStatus(fromUri);
        // Only items still QUEUED or DOWNLOADING are cancelled. The CANCELLED state and the queue
        // cleanup happen later, when the downloader's CANCELLED broadcast arrives.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

            Intent intent = new Intent("com.dormeria.layangdungorestu.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(FROM_URI_EXTRA, fromUri);
            intent.putExtra("com.dormeria.layangdungorestu.extra.TIMESTAMP", System.currentTimeMillis());
            // The cache file name lets the downloader's broadcast be matched to currentFile again.
            intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);

            // Start cancelling
            startService(intent);
        }
    }

    /**
     * Get the cached audio item
     *
     * @param fromUri the cached audio item key
     * @return the cached audio item
     */
    public CacheItem getItem(String fromUri) {

        // Without a map this returns CacheItem.empty() rather than null.
        return currentMap != null ? currentMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     *
     * @return the current cache folder
     */
    public String getCacheDirectory() {
        // Returns an empty string when there is no map.
        return currentMap != null ? currentMap.getCacheDirectory() : "";
    }

    /**
     * Get the flag whether the audio item is already fully downloaded
     *
     * @param fromUri the audio item key
     * @return flag whether file is already fully downloaded
     */
    public boolean isDownloaded(String fromUri) {

        // Returns false when there is no map.
        return currentMap != null ? currentMap.isDownloaded(fromUri) : false;
    }

    /**
     * Get the flag whether the audio item is already in the cache
     *
     * @param fromUri the audio item key
     * @return flag whether file is already in the cache
     */
    public boolean isCached(String fromUri) {

        // Returns false when there is no map.
        return currentMap != null ? currentMap.isCached(fromUri) : false;
    }

    /**
     * Get the cached audio item file path
     *
     * @param fromUri the audio item key
     * @return the file path of the item
     */
    public String getFilePath(String fromUri) {
        // Returns an empty string when there is no map.
        return currentMap != null ? currentMap.getFilePath(fromUri) : "";
    }

    /**
     *
     * @param fromUri the audio item key
     * @return the location where the audio item's temporary file is stored
     */
    public String getTempPath(String fromUri) {
        // Returns an empty string when there is no map.
        return currentMap != null ? currentMap.getTempPath(fromUri) : "";
    }

    /**
     * Delete the cached audio item
     *
     * @param fromUri the audio item key
     * @return whether the item was in the cache and its deletion was handled
     */
    public boolean deleteFile(final String fromUri) {

        // Invalid input, no map, or storage that is not writable all return false without changing
        // anything.
        if(currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!StorageUtils.isWritable()) {
            return false;
        }

        // An item that is not cached returns false. A cached item with no path returns true and
        // leaves the map unchanged.
        if (currentMap.isCached(fromUri)) {

            final String path = currentMap.getFilePath(fromUri);
            if (path == null || path.length() <= 0) {
                return true;
            }

            File file = new File(path);
            if (file.exists()) {

                // Deletion runs asynchronously. The flag and state are reset only in the callback,
                // after the file is actually gone.
                new FileDeleteTask(new FileDeleteTask.Listener() {
                    @Override
                    public void onFinished(boolean success) {

                        if (success) {

                            currentMap.setItemFlag(fromUri, false);

                            currentMap.setItemState(fromUri, CacheItem.Status.READY);

                            broadcastDeleted(fromUri, path);

                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);

            } else {

                // If the file is already missing, the map is reset immediately and no DELETED
                // broadcast is sent.
                currentMap.setItemFlag(fromUri, false);

                currentMap.setItemState(fromUri, CacheItem.Status.READY);
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Switch to the given cache file, saving the current one first
     *
     * @param fileName the cached audio file name
     */
    public void switchCurrentFile(String fileName) {

        // fileName must not be null, because its length is read directly.
        if (fileName.length() > 0) {

            if (currentMap != null) {
                if (fileName.equals(currentFile)) {
                    // Already the current cache file
                    return;
                }

                // With no current file name yet, the new file is adopted with copyFromCache true,
                // so items collected so far are merged into its map.
                if (currentFile != null && currentFile.length() > 0) {
                    // Save current cache items first
                    AudioCacheService.putCacheMap(currentFile, currentMap);
                    // The save starts in the background and the switch continues at once. For
                    // example, switching from "a" to "b" stores a's map, starts saving "a", then
                    // makes "b" current from caches, or from an empty map with a load started if
                    // caches has no map for "b".
                    saveCache(currentFile);
                } else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }

            // Also reached when currentMap is null, in which case nothing is saved first.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Merge the file to current cache disk file then delete to clean up
     *
     * @param fileName the cached audio file name
     */
    public void mergeAndDelete(String fileName) {

        // fileName must not be null. Names already marked not found and the current file are
        // skipped. The result arrives through AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
        if (fileName.length() > 0) {

            // Prevent trying to load the same non-existing cached disk map
            boolean recentlyFailed = false;
            SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                recentlyFailed = preferences.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
            }

            if (!recentlyFailed && !fileName.equals(currentFile)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FILENAME_EXTRA, fileName);
                intent.putExtra("com.dormeria.layangdungorestu.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Save the cache disk map
     *
     * @param fileName the cached audio file name
     */
    private void saveCache(String fileName) {
        // Always saves currentMap, whatever file name is given.
        startSaving(fileName, currentMap);
    }

    /**
     * Sets the not-found preference for a name. apply writes it asynchronously. Once set,
     * mergeAndDelete skips that name.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes fileName the current file, reusing its map from caches when one exists. Otherwise it
     * creates an empty map and starts loading it from disk. With copyFromCache, the previous map's
     * items are merged into the reused map.
     */
    private void setCurrentFile(String fileName, boolean copyFromCache) {

        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {

            // Map was not yet initialized

            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // The constructor receives deleteListener, but statusListener has to be set
            // separately.
            currentMap.statusListener = statusListener;

            // The new map is stored in caches under fileName before the load is started.
            AudioCacheService.putCacheMap(fileName, currentMap);

            // Load from disc
            startLoading(fileName);

        } else {

            // Use existing cached map for the cached audio items
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            if (copyFromCache && currentMap != null && cacheMap != currentMap) {

                // Carry the items of the previous map over
                cacheMap.merge(currentMap);
            }

            currentMap = cacheMap;
        }

        // currentFile changes in both branches, only after the map has been chosen.
        currentFile = fileName;
    }

    /**
     * Saves the current map only when a change was recorded after the last successful save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFile, currentMap);
        }
    }

    /**
     * Returns false for a null url or when nothing is queued.
     */
    final boolean isQueued(String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    private void addQueuedUrl(String url) {

        // Initialize if needed
        if (queuedUrls == null) {
            // Created lazily and set back to null by removeQueuedUrl when it becomes empty.
            queuedUrls = new android.support.v4.util.ArraySet<>();
        }

        queuedUrls.add(url);
    }

    /**
     * Lowers the foreground count and clamps it at zero, so extra calls cannot push it negative.
     * For example, a count of 2 drops to 1 and stays in the foreground, while a count of 1 drops
     * to 0, saves if changed, and stops the foreground with its notification removed.
     */
    private void finishDownload() {

        // Stop the foreground state once no downloads are left
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void removeQueuedUrl(String fromUri) {
        if (queuedUrls != null) {
            queuedUrls.remove(fromUri);
            if (queuedUrls.isEmpty()) {
                queuedUrls = null;
            }
        }
    }

    /**
     * Each call adds one to activeDownloads, and each must be balanced by one finishDownload.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips empty names and a name already being loaded. Starting a load for the pending file
     * clears pendingFile, so it is not loaded a second time after a save.
     */
    final void startLoading(String fileName) {

        if (fileName != null && fileName.length() > 0) {

            if (!fileName.equals(loadingFile)) {

                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(FILENAME_EXTRA, fileName);
                loadingFile = fileName;
                startService(intent);

                if (fileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is first stored in the static caches under
     * that name. A save for a name already in savingFile is skipped.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0 && cacheMap != null) {

            if (!fileName.equals(savingFile)) {

                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(fileName, cacheMap);
                intent.putExtra(FILENAME_EXTRA, fileName);
                savingFile = fileName;
                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Strictly greater, so equal timestamps, including both at their initial 0, count as
     * unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every broadcast from this service goes through LocalBroadcastManager, so it is delivered
     * only inside this app. Each one carries CATEGORY_DEFAULT, matching the receivers' filters.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status) {

        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by its enum name, so receivers can rebuild it with valueOf.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILE_EXTRA, key);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error names no item, so FILE_EXTRA is an empty string.
        intent.putExtra(FILE_EXTRA, "");

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String key) {

        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA, key);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        intent.putExtra(FILE_EXTRA, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileName, String path) {

        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The item key is sent under FROM_URI_EXTRA and its path under TO_PATH_EXTRA, the same
        // keys the download broadcasts use.
        intent.putExtra(FROM_URI_EXTRA, fileName);
        intent.putExtra(TO_PATH_EXTRA, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the builder once with an ongoing, alert-once style and the system download icon.
     * Callers set only the content text and progress on each use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The local broadcast manager instance
     *
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
        super();
    }

    @Override
    public void onCreate() {
        // Each receiver is registered only while its field is null, and onDestroy sets the fields
        // back to null.
        super.onCreate();

        // Initialize local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Initialize notifications
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen, shows no badge, and uses no lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the in-memory cache map if needed
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY instance with a fresh map before the
            // status listener is attached.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentMap.statusListener = statusListener;

        // Initialize file downloader receiver
        if(downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.dormeria.layangdungorestu.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dormeria.layangdungorestu.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dormeria.layangdungorestu.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dormeria.layangdungorestu.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeria.layangdungorestu.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Initialize cache saver receiver
        if(saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.dormeria.layangdungorestu.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dormeria.layangdungorestu.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeria.layangdungorestu.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);

            // savingFile starts as "" rather than null, so startSaving's equals check works from
            // the start.
            savingFile = "";
        }

        // Initialize cache loader receiver
        if(loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeria.layangdungorestu.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);

            // loadingFile starts as "" for the same reason, for startLoading.
            loadingFile = "";
        }

        // Initialize cache updater receiver
        if(updaterReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.dormeria.layangdungorestu.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dormeria.layangdungorestu.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeria.layangdungorestu.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives callers this service instance wrapped in a ServiceBinder.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no helper result reaches this instance while it is
        // being torn down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // In case changes were not yet saved, save them now
        saveIfChanged();

        // Detaching the listeners stops maps kept in the static caches from calling back into a
        // destroyed service. Any map still pointing at this service's statusListener is detached
        // in the loop below.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        if (caches != null) {
            // Maps of earlier cache files stay in the static caches as well
            for (AudioCacheMap map : caches.values()) {
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry an action, since it is read and compared without a null
        // check.
        String action = intent.getAction();

        if(action.equals(ACTION_START)) {
            // Do nothing
        }

        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                // Default to the current cache file
                fileName = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only if a change was recorded after the last
            // successful save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.dormeria.layangdungorestu.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {

                saveCache(fileName);
            }
        }

        if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                // Default to the current cache file
                fileName = currentFile;
            }

            // startLoading ignores a null or empty name, for example when no name was given and
            // there is no current file.
            startLoading(fileName);
        }

        if(action.equals(ACTION_SET_ITEM)) {
            // Do nothing
        }

        if(action.equals(ACTION_DOWNLOAD)) {
            // Missing extras default to no overwrite, no autoplay and no autoplay intent.
            downloadFile(intent.getStringExtra(FROM_URI_EXTRA),
                    intent.getBooleanExtra("com.dormeria.layangdungorestu.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dormeria.layangdungorestu.extra.AUTOPLAY_INTENT"));
        }

        if(action.equals(ACTION_DELETE)) {
            deleteFile(intent.getStringExtra(FROM_URI_EXTRA));
        }

        // START_NOT_STICKY means Android does not recreate the service after killing it unless a
        // new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * An empty or null name is ignored. A null map removes the entry, because ConcurrentHashMap
     * does not accept null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                caches.put(fileName, cacheMap);
            } else {
                caches.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {

        // Returns null for an empty name or before any map has been stored.
        return fileName == null || fileName.length() <= 0
                || caches == null
                ? null
                : caches.get(fileName);
    }

    static int getDefaultCacheSize() {
        // This size is passed to every AudioCacheMap this service creates.
        return 1024;
    }

}
