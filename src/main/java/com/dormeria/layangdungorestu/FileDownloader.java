/*
 * Handles each download request in turn on the IntentService worker. A request streams its url
 * into the path's .part file, checking for a cancel before each write, then deletes any old file
 * and renames the temp file into place. Every outcome is a local broadcast named DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras, so a
 * receiver can match it to its url and path.
 */
package com.dormeria.layangdungorestu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url to a path at a time, through a temporary file that is moved into place when
 * complete
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dormeria.layangdungorestu.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.dormeria.layangdungorestu.FileDownloader.broadcast.";

    private static final String EXTRA = "com.dormeria.layangdungorestu.extra.";

    /**
     * Cancel times by url. onStartCommand sets them on the main thread and the worker checks them:
     * a cancel stops the requests for its url made before it.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, not in onHandleIntent, because the worker thread is busy with the
     * download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, which covers every request
                // stamped earlier. A later cancel for the same url replaces the stored time.
                cancelled.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL still goes to super, so the IntentService counts it and can stop itself when the
        // queue is empty; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelled.get(fromUri);
        // A request stamped 1000 is cancelled by a cancel at 1000 or later, while one stamped 1500
        // still runs against a cancel at 1200. A request without TIMESTAMP counts as 0, so any
        // recorded cancel for its url stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(toPath);
        // Without OVERWRITE, an existing file is reported as DOWNLOADED at once, with no network
        // access and no DOWNLOADING broadcast.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        File temp = new File(AudioCacheMap.tempPath(toPath));
        try {
            // A request cancelled while still queued sends CANCELLED without opening the url.
            if (isCancelled(fromUri, timestamp)) {
                broadcast(intent, "CANCELLED", null);
                return;
            }
            broadcast(intent, "DOWNLOADING", null);

            // openConnection does not connect; getContentType below does. That is why the Accept
            // header has to be set in between.
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped, so "text/html; charset=utf-8" is compared as
                // "text/html", ignoring case.
                type = type.split(";")[0].trim();
                for (String each : unacceptable) {
                    if (each.equalsIgnoreCase(type)) {
                        // Caught below and broadcast as ERROR with this message; the rejected
                        // type's body is never read.
                        throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                    }
                }
            }
            // -1 when the server sends no length, and passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();

            File parent = temp.getParentFile();
            if (parent != null) {
                // A folder that cannot be made shows up as the FileOutputStream's exception and is
                // reported as ERROR.
                parent.mkdirs();
            }
            long bytes = 0;
            long lastProgress = 0;
            // FileOutputStream truncates any .part left over from an earlier attempt.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel stops the download after at most one more read of up to 16 KB, and
                    // the bytes of that read are not written.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // PROGRESS goes out at most once every 250 ms. The first read always sends one
                    // because lastProgress starts at 0, but no final PROGRESS is forced at the
                    // end.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", progress);
                    }
                }
            }
            // A break from the loop looks the same as the end of the stream, so the cancel is
            // checked again before the file is moved into place.
            if (isCancelled(fromUri, timestamp)) {
                temp.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // The old file is deleted first because renameTo's behavior over an existing target
            // depends on the platform. Between the two steps, no file is at the path.
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to move " + temp + " to " + file);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // The partial file is removed on any IOException, including a failed rename.
            temp.delete();
            Intent error = new Intent();
            // Some IOExceptions carry no message; toString then gives at least the class name.
            error.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(intent, "ERROR", error);
        }
    }

    /**
     * Broadcast the result with every extra the request was started with, and those of more
     */
    private void broadcast(Intent request, String name, Intent more) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (more != null) {
            // These extras go in after the request's, so PROGRESS_BYTES, TOTAL_BYTES or the error
            // message replace any request extra with the same key.
            intent.putExtras(more);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
