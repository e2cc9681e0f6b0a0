/*
 * Robolectric tests of the audio player activity. Each test builds the activity fresh and runs the
 * services its start queued, then drives the playlist grid by clicks and long presses, or calls
 * playItem and showTrackInfo directly. setUp clears the playlist manager's static shared playlist
 * before the start, so every start must load or build its playlist instead of reusing one left by
 * an earlier test. Track info answers asynchronously, so awaitInfo keeps idling the main looper
 * until the activity reports the answer or a toast appears.
 */
package com.dormeria.layangdungorestu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private Application app;
    private Audioplayer_1611663086_5f44f9c153 activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shared playlist is static and outlives each activity; if it were not cleared, a
        // playlist left by an earlier test would be shown without being loaded.
        Audioplayer_1611663086_5f44f9c153_PlaylistManager.setSharedPlaylist(null);
        start();
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(Audioplayer_1611663086_5f44f9c153.class).setup().get();
        // The activity's start only queues services, which Robolectric records without running.
        // runStartedServices runs them, including the playlist manager, so the grid is filled
        // before the test reads it.
        AppStart.runStartedServices(app);
        grid = activity.findViewById(R.id.playlist);
    }

    /** Waits for the info request started by a long press or showTrackInfo to answer. */
    private void awaitInfo() throws InterruptedException {
        // This polls at most 500 rounds of 10 ms, about five seconds. It stops early once
        // infoReady is set or any toast exists, because a failed read reports by toast. A toast
        // shown earlier in the same test therefore ends the wait at once.
        for (int i = 0; i < 500 && !activity.infoReady && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            // Idling runs the work posted to the main thread, which is how the answer reaches the
            // activity.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String infoDialogText() {
        // This expects the info AlertDialog to be the latest dialog. If the ProgressDialog is
        // still the latest, the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startShowsTheArraysPlaylistAndTheNextStartLoadsItsSavedFile() throws Exception {
        // The first start builds four items from the resource arrays and saves them to
        // PLAYLIST_FILE. The second start, with the shared playlist cleared again, finds that file
        // and reads it back with status FRESH.
        assertEquals(4, grid.getChildCount());
        assertEquals("Track 3", ((TextView) grid.getChildAt(2)).getText().toString());
        assertTrue(app.getFileStreamPath(Audioplayer_1611663086_5f44f9c153.PLAYLIST_FILE).exists());

        Audioplayer_1611663086_5f44f9c153_PlaylistManager.setSharedPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611663086_5f44f9c153_PlaylistManager.readStatus(app));
        assertEquals(4, grid.getChildCount());
        assertEquals("Track 4", ((TextView) grid.getChildAt(3)).getText().toString());
    }

    @Test
    public void tapPlaysTheTrackAndUnresolvedItemsShowTheirError() {
        // Every source reports a duration of 1000 ms and no preparation delay, so the service's
        // player can prepare and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        grid.getChildAt(1).performClick();

        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals("track02.mp3", play.getStringExtra(AudioService.FILE_NAME_EXTRA));
        // The activity only sends the play intent. The test builds AudioService from that recorded
        // intent and delivers the start itself.
        AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        assertTrue(service.player.isPlaying());

        activity.playItem(new AudioItem("", "Silence", "", ""));
        assertEquals("Silence has no file to play", ShadowToast.getTextOfLatestToast());
        activity.playItem(new AudioItem("gone.mp3", "Gone", "", ""));
        assertEquals("gone.mp3 is not there", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void longPressShowsEachTracksOwnTagInfo() throws Exception {
        // The long press shows a ProgressDialog at once, and the tag info arrives later.
        grid.getChildAt(1).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        awaitInfo();
        String first = infoDialogText();
        assertTrue(first, first.contains("Title: Track 2\nArtist: Artist 2\nAlbum: Album 2\nYear: 2022"));
        // Dialog id 3 is the activity's managed progress dialog. It is removed once the answer
        // arrives, both on success here and on failure at the end of the next test.
        assertNull(shadowOf(activity).getDialogById(3));

        // A second long press on another row checks that tags are read for each track and are not
        // carried over from the first answer.
        grid.getChildAt(3).performLongClick();
        awaitInfo();
        String second = infoDialogText();
        assertTrue(second, second.contains("Artist: Artist 4") && second.contains("File: track04.mp3"));
    }

    @Test
    public void trackWithoutTagShowsTitleOnlyAndFailedReadShowsToast() throws Exception {
        // The file holds 600 zero bytes, so it carries no tag, and only the item's own title fills
        // the info. Artist, album and year stay empty.
        File plain = new File(app.getFilesDir(), "plain.mp3");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write(new byte[600]);
        }
        activity.showTrackInfo(new AudioItem(plain.getAbsolutePath(), "Plain", "", ""));
        awaitInfo();
        assertTrue(infoDialogText().startsWith("Title: Plain\nArtist: \nAlbum: \nYear: \n"));

        activity.showTrackInfo(new AudioItem("gone.mp3", "Gone", "", ""));
        // The progress dialog is showing while the read of the missing file is still pending.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        awaitInfo();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
