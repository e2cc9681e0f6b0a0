package com.dormeria.layangdungorestu;

import android.content.Context;

import java.io.IOException;

/**
 * Works out what the player opens for a track.
 */
public class ItemResolver {

    /**
     * The result of resolve: exactly one of these is called, on the caller's thread.
     */
    public interface Listener {
        void onResolved(ResolvedItem item);

        void onStatus(String message, int code);
    }

    // Status codes
    public static final int NO_FILE_NAME = -1;
    public static final int FILE_NOT_FOUND = -3;

    private final Context context;

    public ItemResolver(Context context) {
        this.context = context;
    }

    /**
     * Tells the listener what the track resolves to, or why it does not resolve.
     */
    public void resolve(AudioItem item, Listener listener) {
        if (item.fileName == null || item.fileName.length() == 0) {
            listener.onStatus(context.getString(R.string.no_file_name, item.title), NO_FILE_NAME);
            return;
        }
        ResolvedItem resolved = new ResolvedItem(item.fileName);
        try {
            // The descriptor is opened only to prove the file is there and is closed at once. Any
            // IOException counts as not found.
            resolved.openFd(context).close();
        } catch (IOException ex) {
            listener.onStatus(context.getString(R.string.file_not_found, item.fileName), FILE_NOT_FOUND);
            return;
        }
        listener.onResolved(resolved);
    }
}
