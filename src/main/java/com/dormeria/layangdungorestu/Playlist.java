/*
 * Holds a playlist's metadata and a read-only list of its tracks, and moves playlists in and out
 * of that form. PlaylistLoader reads a playlist from a private app file in two calls, open then
 * read, and writes one back with save. PlaylistBuilder assembles a playlist from parallel arrays,
 * calling addTracks and then build. Both helpers keep a volatile state that moves from PENDING to
 * RUNNING, then to DONE or FAILED, and no later step can move it off CANCELLED once another thread
 * sets it. The saved JSON carries a save time, which open exposes before any track is parsed.
 */
package com.dormeria.layangdungorestu;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String category;
    public String author;
    public String artwork;
    /**
     * Read-only view over the list handed to the private constructor. The public constructor
     * passes an empty list, so a playlist made that way never has tracks.
     */
    public final List<AudioItem> tracks;

    public Playlist(String id, String title) {
        this(id, title, new ArrayList<AudioItem>());
    }

    private Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        // Wraps the list rather than copying it. Both callers, read and build, hand over a fresh
        // list, so the tracks stay fixed once the playlist exists.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads a playlist from, or saves one to, a file in the app's files. The file holds one JSON
     * object: the save time, the metadata and the tracks.
     */
    public static class PlaylistLoader {
        /**
         * PlaylistBuilder keeps its own state with this same type.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // Set to CANCELLED from another thread to stop the loader
        public volatile LoaderState state = LoaderState.PENDING;

        // The time the opened file was saved, in milliseconds
        public long timestamp;

        /**
         * Set by the one-argument constructor or replaced by read; save writes whichever playlist
         * is current.
         */
        private Playlist playlist;
        /**
         * The parsed file, filled by open and consumed by read, so read depends on a successful
         * open before it.
         */
        private JSONObject data;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its save time.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The loop ends at the end of the stream, or early once the state turns CANCELLED,
                // and the partial bytes are then left unparsed.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // After a cancel, data and timestamp keep their earlier values and the state stays
                // CANCELLED.
                if (!isCancelled()) {
                    data = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                    // A file without a timestamp fails here with a JSONException, which is turned
                    // into an IOException below.
                    timestamp = data.getLong("timestamp");
                }
            } catch (IOException | JSONException ex) {
                setState(LoaderState.FAILED);
                // Callers only ever see IOException: an I/O error is rethrown as it is, a parse
                // error is wrapped, and the state is marked FAILED first.
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }

        /**
         * @return the playlist of the opened file
         */
        public Playlist read(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = data.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString gives an empty string for a missing key. Because put with a null
                    // value stores no key, a track saved with a null title reads back with an
                    // empty title.
                    items.add(new AudioItem(track.optString("fileName"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // id is required, and getString throws when it is absent; a missing title falls
                // back to an empty string.
                playlist = new Playlist(data.getString("id"), data.optString("title"), items);
                // Metadata falls back to null instead, so a field that was null when save ran, and
                // so was left out of the file, reads back as null.
                playlist.description = data.optString("description", null);
                playlist.category = data.optString("category", null);
                playlist.author = data.optString("author", null);
                playlist.artwork = data.optString("artwork", null);
            } catch (JSONException ex) {
                setState(LoaderState.FAILED);
                throw new IOException(ex);
            }
            // Reached only after parsing succeeds; a cancelled loader stays CANCELLED.
            setState(LoaderState.DONE);
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its save time.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE without append replaces any earlier content, so each save writes the
            // whole playlist.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("fileName", item.fileName).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // The save time is taken here, so a later open of this file reports when this call
                // ran.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("author", playlist.author)
                        .put("artwork", playlist.artwork)
                        .put("tracks", tracks);
                // Encoded as UTF-8 to match the decoding in open.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException ex) {
                setState(LoaderState.FAILED);
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
            setState(LoaderState.DONE);
        }

        // A cancelled loader stays cancelled
        private void setState(LoaderState next) {
            // Keeps a cancel made from another thread from being overwritten by the RUNNING, DONE
            // or FAILED writes of a step already under way.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from arrays of track data.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String title;
        public String description;
        public String category;
        public String author;
        public String artwork;

        /**
         * Collected across addTracks calls. build copies this list, so tracks added afterwards
         * never reach a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file; a missing title, description or type is empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] typeNames) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            // A cancel between iterations stops the loop and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Example: with three files and one title, the first track gets titles[0] and the
                // second and third get empty titles. Titles beyond files.length are ignored.
                tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(typeNames, i)));
            }
            return this;
        }

        /**
         * @return the playlist, or null when the builder was cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<>(tracks));
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            // The builder can build again after this, and each call returns a new playlist.
            setState(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        private static String valueAt(String[] values, int index) {
            // A null array, or one shorter than files, yields an empty string instead of throwing.
            return values != null && index < values.length ? values[index] : "";
        }

        private void setState(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Writes the state directly rather than through setState, so it takes effect from any
         * state and is never undone.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
