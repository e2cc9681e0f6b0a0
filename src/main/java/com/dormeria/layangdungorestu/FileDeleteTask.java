package com.dormeria.layangdungorestu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports the outcome on the main thread
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. delete() returns false when the file is missing or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the listener is called there.
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
