/*
 * Stand-in for the support library's ContextCompat, which the package registries here do not
 * serve: a small working replacement with only the members the app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    /**
     * Starts the service as a foreground service where the platform has them, else as a plain
     * started service.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
