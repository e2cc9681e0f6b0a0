/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in SharedPreferences and reports outcomes as local broadcasts.
 * onHandleIntent dispatches on the intent action to loadPlaylist or savePlaylist, or expands
 * tracks itself, calling setStatus at each step so both the volatile field and the stored value
 * change together. The static sharedPlaylist holds the last loaded or expanded playlist, so EXPAND
 * and SAVE only work after a successful LOAD, an earlier EXPAND or a setSharedPlaylist call.
 * CANCEL is caught in onStartCommand on the main thread so it can reach an operation already
 * running on the worker.
 */
package com.dormeria.layangdungorestu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611663086_5f44f9c153_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
     * main thread may mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to report why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; checked after a load finishes and before an
     * expand starts.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1611663086_5f44f9c153_PlaylistManager() {
        super("Audioplayer_1611663086_5f44f9c153_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only enforces positive
     * ages.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Action.LOAD, null, context, Audioplayer_1611663086_5f44f9c153_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null after setting a status for each failure (STALE, NOT_FOUND, ERROR_LOADING); on
     * success it sets FRESH and hands the playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        try {
            long startTimestamp = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled loader returns null without a new status, so the caller's cancel check
            // can report CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age of the stored data. Example: with the one-day default of 86,400,000 ms, data
            // written 90,000,000 ms before startTimestamp is STALE; a timestamp later than
            // startTimestamp gives a negative age, which is also STALE.
            long loadingTime = startTimestamp - loader.timestamp;
            if (maxAgeMillis > 0 && (loadingTime < 0 || loadingTime > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Only reached after open succeeded and the age check passed.
            Playlist playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Lets other components query progress without a service instance; returns UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            output = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return output;
    }

    public static String getPreferencesName() {
        // The preference file name passed to getSharedPreferences in this class
        return "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager";
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE operate on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status moves SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced by one wrapping the playlist, so a CANCEL during the save flags
        // this loader, while onDestroy leaves it alone during SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the write, so any broadcast built afterwards carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * The current status is always sent as the reason; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers each read the stored status once and compare it, so they reflect the last
     * value written to the preferences.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before IntentService delivers any intent to onHandleIntent, so every
        // broadcast method can use it; broadcasts stay within the app.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left running so the write is not flagged cancelled midway;
        // pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (Action.LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
            // from the start of the request.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(Extra.FILENAME);
            // Without the extra the limit is 24 × 3600 × 1000 = 86,400,000 ms, one day;
            // createLoadIntent passes 0 instead.
            long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24 * 3600 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // loadPlaylist also returns null on cancellation, so this check separates a cancel
            // from a failure before the result is reported.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent bcIntent = new Intent();
                bcIntent.setAction(Broadcast.PLAYLIST_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast so receivers that call getSharedPlaylist see the new
                // playlist.
                sharedPlaylist = playlist;

                bcIntent.putExtra(Extra.FILENAME, filename);
                bcIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(bcIntent);
            } else {
                Intent bcIntent = new Intent();
                bcIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Here status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                bcIntent.putExtra(Extra.STATUS, status.name());
                bcIntent.putExtra(Extra.FILENAME, filename);

                broadcaster.sendBroadcast(bcIntent);
            }
        } else if (Action.EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist playlist = null;

            Playlist currentPlaylist = getSharedPlaylist();
            // Expanding needs an existing playlist; with none, the error broadcast carries neither
            // filename nor id.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = currentPlaylist.id;

            String[] files;
            String[] titles;
            String[] descriptions;
            String[] typeNames;

            // Missing resource ids default to 0.
            int fileRes = intent.getIntExtra(Extra.FILES_RES_ID, 0);
            int titleRes = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
            int descriptionRes = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
            int typeNameRes = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);

            String outputFile = intent.getStringExtra(Extra.FILENAME);
            // A null filename passes this check, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(outputFile)
                    && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The new builder keeps the current id, title and metadata and adds tracks
                    // from four parallel string arrays read from resources.
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                    files = resources.getStringArray(fileRes);
                    titles = resources.getStringArray(titleRes);
                    descriptions = resources.getStringArray(descriptionRes);
                    typeNames = resources.getStringArray(typeNameRes);

                    expander.description = currentPlaylist.description;
                    expander.category = currentPlaylist.category;
                    expander.author = currentPlaylist.author;
                    expander.artwork = currentPlaylist.artwork;
                    playlist = expander.addTracks(files, titles, descriptions, typeNames).build();
                }
            }

            // A CANCEL arriving while tracks are added or the playlist is built marks the builder
            // cancelled, so the result is dropped instead of published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // EXPANDED is stored before the broadcast; an optional save afterwards moves the
                // status on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, which sharedPlaylist is set to below.
                AudioService.onPlaylistExpanded(playlist);

                Intent bcIntent = new Intent();
                bcIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                sharedPlaylist = playlist;

                bcIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(bcIntent);

                if (saveAfterExpanding) {
                    savePlaylist(playlist, outputFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Action.SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when no shared playlist exists.
            setStatus(PlaylistStatus.SAVING);

            Playlist currentPlaylist = getSharedPlaylist();
            String outputFile = intent.getStringExtra(Extra.FILENAME);
            savePlaylist(currentPlaylist, outputFile);
        } else if (Action.CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Key under which setStatus stores the status name.
     */
    public static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Intent actions onHandleIntent and onStartCommand act on.
     */
    public static class Action {
        public static final String LOAD = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.action.LOAD";
        public static final String CANCEL = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.action.CANCEL";
        public static final String EXPAND = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.action.EXPAND";
        public static final String SAVE = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.action.SAVE";
    }

    /**
     * Actions of the local broadcasts this service sends.
     */
    public static class Broadcast {
        public static final String PLAYLIST_LOADED = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ERROR = "com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.broadcast.ERROR";
    }

    /**
     * Extra keys for request intents and broadcasts.
     */
    public static class Extra {
        public static final String FILENAME = "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME";
        public static final String STATUS = "com.dormeria.layangdungorestu.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID = "com.dormeria.layangdungorestu.PlaylistManager.extra.PLAYLIST_ID";
        public static final String FILES_RES_ID = "com.dormeria.layangdungorestu.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.dormeria.layangdungorestu.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.dormeria.layangdungorestu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.dormeria.layangdungorestu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String MAX_AGE_MILLISECS = "com.dormeria.layangdungorestu.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING = "com.dormeria.layangdungorestu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
}
