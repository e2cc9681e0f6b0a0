/*
 * Shows the playlist's tracks in a grid driven by the playlist manager's broadcasts. onCreate
 * registers for them and asks for the saved playlist to be loaded. A missing file starts an EXPAND
 * from the app's string arrays, and a loaded or expanded playlist is copied into tracks for the
 * adapter. A tap hands the track to ItemResolver; a long press reads its tag on a new thread and
 * posts a runnable back that fills the info fields and shows dialog 2. infoRequest ties each
 * answer to the latest long press, so an older or late answer is dropped.
 */
package com.dormeria.layangdungorestu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153_PlaylistManager.Action;
import com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153_PlaylistManager.Broadcast;
import com.dormeria.layangdungorestu.Audioplayer_1611663086_5f44f9c153_PlaylistManager.Extra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's main screen: the playlist's tracks in a grid. A tap plays a track, a long press shows
 * its tag info.
 */
public class Audioplayer_1611663086_5f44f9c153 extends Activity {

    // The file the playlist is saved to
    static final String PLAYLIST_FILE = "playlist";

    // The fewest columns of the grid
    private static final int MIN_COLUMNS = 2;

    // The message of the last item that could not be resolved
    String errorMessage;

    // The values shown in dialog 2
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    /**
     * Set false when a request starts; AudioplayerInfoCallback and AudioplayerItemRunnable set it
     * true once the fields are filled.
     */
    boolean infoReady;

    // Dialog 2's text, made from the values above
    private String infoText = "";

    // The running info request; results of any other request are dropped
    private Object infoRequest;

    /**
     * The adapter's data, replaced only by showPlaylist.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;

    /**
     * Local broadcasts are delivered on the main thread, so tracks and the adapter are only
     * changed there.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Broadcast.PLAYLIST_LOADED.equals(action) || Broadcast.PLAYLIST_EXPANDED.equals(action)) {
                // Both actions read the manager's shared playlist rather than anything carried by
                // the broadcast.
                showPlaylist(Audioplayer_1611663086_5f44f9c153_PlaylistManager.getSharedPlaylist());
            } else if (Broadcast.PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist: build it from the app's arrays and save it for the next start
                Audioplayer_1611663086_5f44f9c153_PlaylistManager.setSharedPlaylist(
                        new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
                // The new empty Playlist, named after PLAYLIST_FILE with the app name as title, is
                // made shared before the EXPAND request is sent.
                Intent expand = new Intent(Action.EXPAND, null, Audioplayer_1611663086_5f44f9c153.this,
                        Audioplayer_1611663086_5f44f9c153_PlaylistManager.class);
                expand.putExtra(Extra.FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Extra.TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Extra.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Extra.TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(Extra.FILENAME, PLAYLIST_FILE);
                expand.putExtra(Extra.SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (Broadcast.ERROR.equals(action)) {
                // A missing STATUS extra is formatted into the message as "null".
                Toast.makeText(Audioplayer_1611663086_5f44f9c153.this,
                        getString(R.string.playlist_error, intent.getStringExtra(Extra.STATUS)), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        RecyclerView recyclerView = findViewById(R.id.playlist);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Broadcast.PLAYLIST_LOADED);
        filter.addAction(Broadcast.PLAYLIST_NOT_LOADED);
        filter.addAction(Broadcast.PLAYLIST_EXPANDED);
        filter.addAction(Broadcast.ERROR);
        // An intent matches only when every category it carries is in the filter, so this accepts
        // broadcasts sent with CATEGORY_DEFAULT, as this app's services add.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // The receiver is registered before the load starts, so even a quick answer is caught.
        startService(Audioplayer_1611663086_5f44f9c153_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        // A tag read still running then finds a different request and drops its result instead of
        // touching the dialogs of a destroyed activity.
        infoRequest = null;
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist empties the grid.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Resolves the track and plays it, or shows why it can't be played.
     */
    void playItem(AudioItem item) {
        // Only a message written to errorMessage before resolve returns is shown as a toast here.
        errorMessage = null;
        new ItemResolver(this).resolve(item, new AudioplayerItemListener(this, item));
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows dialog 3 while the track's tag is read off the main thread, then dialog 2 with its
     * values.
     */
    void showTrackInfo(final AudioItem item) {
        final Object request = new Object();
        // A fresh object identifies this request, and a later long press replaces it.
        infoRequest = request;
        infoReady = false;
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    // The read runs on this worker thread. A tag, no tag and an IOException each
                    // choose a different runnable, and none of them touches the activity until it
                    // runs on the UI thread.
                    final TrackInfo trackInfo = TrackInfo.read(Audioplayer_1611663086_5f44f9c153.this, item);
                    if (trackInfo != null) {
                        result = new Runnable() {
                            @Override
                            public void run() {
                                new AudioplayerInfoCallback(Audioplayer_1611663086_5f44f9c153.this, item).onTrackInfo(trackInfo);
                            }
                        };
                    } else {
                        result = new AudioplayerItemRunnable(Audioplayer_1611663086_5f44f9c153.this, item);
                    }
                } catch (IOException ex) {
                    result = new AudioplayerTrackInfoErrorRunnable(Audioplayer_1611663086_5f44f9c153.this);
                }
                final Runnable answer = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // infoRequest is written only on the UI thread, so this identity check
                        // needs no lock. With a press on A and then B, A's answer finds B's object
                        // and is dropped.
                        if (infoRequest == request) {
                            answer.run();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The callbacks call removeDialog(2), so each showDialog(2) comes back here and picks up
        // the current infoText instead of reusing the first dialog's text.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the resolved track in the player service.
     */
    static void playResolvedItem(Audioplayer_1611663086_5f44f9c153 activity, AudioItem item, ResolvedItem resolved) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
        // The service takes the file name from FILE_NAME_EXTRA and opens it as an asset.
        intent.putExtra(AudioService.FILE_NAME_EXTRA, resolved.fileName);
        activity.startService(intent);
    }

    /**
     * Puts the info values into dialog 2's text.
     */
    static void updateInfoText(Audioplayer_1611663086_5f44f9c153 activity) {
        // The six values fill the format's placeholders in this order.
        activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoFileName);
    }

    /**
     * Drops the previous dialog 2, so that the next one is made with the new values.
     */
    static void removeInfoDialog(Audioplayer_1611663086_5f44f9c153 activity) {
        activity.removeDialog(2);
    }

    /**
     * Ends the running info request.
     */
    static void endInfoRequest(Audioplayer_1611663086_5f44f9c153 activity) {
        // Any answer the worker posts after this fails the identity check and is dropped.
        activity.infoRequest = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Listeners are set again on every bind because holders are recycled for other
            // positions; each one captures the item at this position.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playItem(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
        }
    }
}
