/*
 * Drives the two playlist manager IntentServices by handing them intents directly, then reads
 * three results: the static playlist each one holds, the status it writes to its shared
 * preferences, and the local broadcasts it sends. setUp clears both static playlists and registers
 * one receiver for every broadcast action of both managers, so lastAction reports whichever
 * broadcast arrived last. run handles one intent and then idles the main looper, because
 * broadcasts are delivered through it. The tests cover expand-and-load round trips, loads refused
 * by age, by absence or by an empty name, saves and expands with no playlist, cancellation, and
 * the status helpers.
 */
package com.dormeria.layangdungorestu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153_PlaylistManager.Action;
import com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153_PlaylistManager.Broadcast;
import com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153_PlaylistManager.Extra;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This is the name prefix of the second manager. Its actions and broadcasts are this prefix
     * plus "action." or "broadcast." and the name.
     */
    private static final String OTHER = "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.";

    private Application app;
    /**
     * Broadcasts are collected in arrival order and are cleared only inside the cancel test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audioplayer_1611663086_5f44f9c153_PlaylistManager.setSharedPlaylist(null);
        Audioplayer_1611661743_f7f573514e_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153.PlaylistManager.broadcast." + name);
            filter.addAction(OTHER + "broadcast." + name);
        }
        // IntentFilter.match fails when the intent carries a category missing from the filter.
        // Adding the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void run(Class<? extends IntentService> service, Intent intent) {
        // handleIntent calls onHandleIntent synchronously on the test thread, so the manager's
        // work is finished when this returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        // The broadcasts were posted to the main looper. Idling delivers them into the broadcasts
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(Intent intent) {
        run(Audioplayer_1611663086_5f44f9c153_PlaylistManager.class, intent);
    }

    private Intent expandIntent(String action, String filename) {
        // The intent names the four resource arrays to build tracks from and asks the manager to
        // save the result under filename after expanding.
        return new Intent(action)
                .putExtra(Extra.FILES_RES_ID, R.array.playlist_files)
                .putExtra(Extra.TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Extra.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Extra.TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Extra.SAVE_AFTER_EXPANDING, true)
                .putExtra(Extra.FILENAME, filename);
    }

    /**
     * The tracks are left as the Playlist constructor makes them. The cancel test relies on their
     * count staying 0.
     */
    private static Playlist basePlaylist() {
        Playlist playlist = new Playlist("base", "Base");
        playlist.category = "Music";
        playlist.author = "Author";
        return playlist;
    }

    private String lastAction() {
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    private PlaylistStatus status() {
        return Audioplayer_1611663086_5f44f9c153_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandSavesAndLoadReadsTheSameTracksBack() {
        Audioplayer_1611663086_5f44f9c153_PlaylistManager.setSharedPlaylist(basePlaylist());
        run(expandIntent(Action.EXPAND, "list"));

        // Expanding broadcasts PLAYLIST_EXPANDED first. SAVE_AFTER_EXPANDING then adds
        // PLAYLIST_SAVED as the last broadcast.
        assertEquals(Broadcast.PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(Broadcast.PLAYLIST_SAVED, lastAction());
        Playlist expanded = Audioplayer_1611663086_5f44f9c153_PlaylistManager.getSharedPlaylist();
        assertEquals(4, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("track02.mp3", expanded.tracks.get(1).fileName);
        // Expanding also hands the same Playlist object to AudioService's static playlist.
        assertSame(expanded, AudioService.playlist);

        // Clearing the shared playlist forces the load below to read the file instead of keeping
        // the playlist in memory.
        Audioplayer_1611663086_5f44f9c153_PlaylistManager.setSharedPlaylist(null);
        run(Audioplayer_1611663086_5f44f9c153_PlaylistManager.createLoadIntent(app, "list"));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(Broadcast.PLAYLIST_LOADED, lastAction());
        // The loaded broadcast carries the playlist's id, "base", not its title.
        assertEquals("base", broadcasts.get(broadcasts.size() - 1).getStringExtra(Extra.PLAYLIST_ID));
        Playlist loaded = Audioplayer_1611663086_5f44f9c153_PlaylistManager.getSharedPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Base", loaded.title);
        assertEquals("Music", loaded.category);
        assertEquals("Author", loaded.author);
        assertEquals(4, loaded.tracks.size());
        assertEquals("Track 4", loaded.tracks.get(3).title);
        assertEquals("Placeholder track", loaded.tracks.get(3).description);
    }

    @Test
    public void loadRejectsStaleMissingAndUnnamedFiles() throws Exception {
        Audioplayer_1611663086_5f44f9c153_PlaylistManager.setSharedPlaylist(basePlaylist());
        run(new Intent(Action.SAVE).putExtra(Extra.FILENAME, "old"));
        // The sleep makes the saved playlist at least 20 ms old. A limit of 10 ms therefore gives
        // STALE, while the next load with 60000 ms gives FRESH.
        Thread.sleep(20);

        run(new Intent(Action.LOAD).putExtra(Extra.FILENAME, "old").putExtra(Extra.MAX_AGE_MILLISECS, 10L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(Broadcast.PLAYLIST_NOT_LOADED, lastAction());

        run(new Intent(Action.LOAD).putExtra(Extra.FILENAME, "old").putExtra(Extra.MAX_AGE_MILLISECS, 60000L));
        assertEquals(PlaylistStatus.FRESH, status());

        // With no age limit, a missing file gives NOT_FOUND. The NOT_LOADED broadcast also carries
        // that status name in its STATUS extra.
        run(new Intent(Action.LOAD).putExtra(Extra.FILENAME, "missing"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(Broadcast.PLAYLIST_NOT_LOADED, lastAction());
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(Extra.STATUS));

        // An empty file name counts as an error, so it sends ERROR rather than the NOT_LOADED that
        // a missing file sends.
        run(new Intent(Action.LOAD).putExtra(Extra.FILENAME, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(Broadcast.ERROR, lastAction());
    }

    @Test
    public void saveAndExpandWithoutPlaylistFail() {
        // setUp left no playlist, so there is nothing to save. The expand below fails the same
        // way, and neither one writes the file.
        run(new Intent(Action.SAVE).putExtra(Extra.FILENAME, "list"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Broadcast.ERROR, lastAction());

        run(expandIntent(Action.EXPAND, "list"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(Broadcast.ERROR, lastAction());

        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audioplayer_1611663086_5f44f9c153_PlaylistManager.setSharedPlaylist(basePlaylist());
        run(new Intent(Action.SAVE).putExtra(Extra.FILENAME, "list"));

        Intent cancel = new Intent(Action.CANCEL);
        // One manager instance receives CANCEL through onStartCommand, then the load and the
        // expand through onHandleIntent. Whatever CANCEL sets on that instance therefore applies
        // to both later intents.
        Audioplayer_1611663086_5f44f9c153_PlaylistManager manager = Robolectric.buildIntentService(
                Audioplayer_1611663086_5f44f9c153_PlaylistManager.class, cancel).create().get();
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(Audioplayer_1611663086_5f44f9c153_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // The idle drains the load's broadcasts before the clear, so index 0 is the expand's first
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.clear();
        manager.onHandleIntent(expandIntent(Action.EXPAND, "list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(Extra.STATUS));
        // The cancelled expand adds no tracks, and the cancelled load did not replace the base
        // playlist, so the count stays 0.
        assertEquals(0, Audioplayer_1611663086_5f44f9c153_PlaylistManager.getSharedPlaylist().tracks.size());
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        // Nothing has been stored yet, so the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // The status is stored as the enum name under PREFERENCE_STATUS. Writing "EXPANDING" by
        // hand shows that every helper answers from that stored string.
        app.getSharedPreferences(Audioplayer_1611663086_5f44f9c153_PlaylistManager.getPreferencesName(), 0)
                .edit().putString(Audioplayer_1611663086_5f44f9c153_PlaylistManager.PREFERENCE_STATUS, "EXPANDING").commit();
        assertTrue(Audioplayer_1611663086_5f44f9c153_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1611663086_5f44f9c153_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1611663086_5f44f9c153_PlaylistManager.isSavingOrExpanding(app));

        // A SAVE with neither a file name nor a playlist replaces the stored EXPANDING with a
        // failed status, so both helpers turn false.
        run(new Intent(Action.SAVE));
        assertFalse(Audioplayer_1611663086_5f44f9c153_PlaylistManager.isSavingOrExpanding(app));
        assertFalse(Audioplayer_1611663086_5f44f9c153_PlaylistManager.isLoadingOrExpanding(app));
        // The second manager keeps its status in its own preferences, so the first manager's
        // writes leave it at UNKNOWN.
        assertTrue(Audioplayer_1611661743_f7f573514e_PlaylistManager.getStatus(app) == PlaylistStatus.UNKNOWN);
    }

    @Test
    public void secondManagerExpandsSavesAndLoadsThroughItsOwnNames() {
        // The second manager exposes the same flow under other method names, setCurrentPlaylist,
        // getPrefsName and getStatus, and stores its status under the key "STATUS".
        Audioplayer_1611661743_f7f573514e_PlaylistManager.setCurrentPlaylist(basePlaylist());
        run(Audioplayer_1611661743_f7f573514e_PlaylistManager.class, expandIntent(OTHER + "action.EXPAND", "other"));
        assertEquals(OTHER + "broadcast.PLAYLIST_SAVED", lastAction());
        assertSame(Audioplayer_1611661743_f7f573514e_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertTrue(app.getSharedPreferences(Audioplayer_1611661743_f7f573514e_PlaylistManager.getPrefsName(), 0).contains("STATUS"));

        Audioplayer_1611661743_f7f573514e_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1611661743_f7f573514e_PlaylistManager.class,
                Audioplayer_1611661743_f7f573514e_PlaylistManager.createLoadIntent(app, "other"));

        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611661743_f7f573514e_PlaylistManager.getStatus(app));
        assertEquals(OTHER + "broadcast.PLAYLIST_LOADED", lastAction());
        Playlist loaded = Audioplayer_1611661743_f7f573514e_PlaylistManager.getCurrentPlaylist();
        assertEquals("Music", loaded.category);
        assertEquals(4, loaded.tracks.size());
        // The two managers hold separate static playlists. Loading through the second leaves the
        // first one's playlist null.
        assertNull(Audioplayer_1611663086_5f44f9c153_PlaylistManager.getSharedPlaylist());
    }
}
