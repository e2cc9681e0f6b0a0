/*
 * Plays one track at a time on a single MediaPlayer that is reused between tracks. An ACTION_PLAY
 * start names a file, ResolvedItem opens it as an asset descriptor, and a failure is reported to
 * the user in a toast. The playlist field is static and volatile so the static hooks can set it
 * without an instance, and other threads see the newest value.
 */
package com.dormeria.layangdungorestu;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

/**
 * The app's player service: it holds the playlist the playlist managers hand it and plays the
 * track the main screen asks for.
 */
public class AudioService extends Service {

    public static final String ACTION_PLAY = "com.dormeria.layangdungorestu.AudioService.action.PLAY";

    // The resolved track's file name
    public static final String FILE_NAME_EXTRA = "com.dormeria.layangdungorestu.AudioService.extra.FILE_NAME";

    // The playlist the managers last loaded or expanded
    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(FILE_NAME_EXTRA));
        }
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String fileName) {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            // reset returns a reused player to the idle state so a new data source can be set, and
            // a new player starts out idle.
            player.reset();
        }
        try (AssetFileDescriptor descriptor = new ResolvedItem(fileName).openFd(this)) {
            // The offset and length limit playback to this asset's part of the descriptor's file.
            // The descriptor is closed once prepare has run.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException ex) {
            // Resetting on failure leaves the player idle, so the next play can set a new source.
            player.reset();
            Toast.makeText(this, getString(R.string.unable_to_play, fileName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null prevents binding, so the service is reached only through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
