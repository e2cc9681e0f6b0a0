/*
 * Stand-in for the support library's ContextCompat, which the package registries here do not
 * serve: a small working replacement with only the members the app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    /**
     * Starts the service as a foreground service; every platform the app runs on (API 26 and
     * up) has them.
     */
    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the library, never falls back to startService.
        context.startForegroundService(intent);
    }
}
