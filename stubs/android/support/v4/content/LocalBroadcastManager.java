/*
 * Stand-in for the support library's LocalBroadcastManager, which the package registries here do
 * not serve: a small working replacement with only the members the app calls.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers broadcasts within the app only, on the main thread, to each receiver registered here
 * whose filter matches the intent.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // If a different application context is passed, this builds a fresh instance and drops
        // every registration. The support library keeps its first instance for good.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * @return whether any receiver matched the intent
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(registration.receiver);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    // Each receiver gets its own copy of the intent, whereas the support library
                    // hands every receiver the same intent object.
                    receiver.onReceive(appContext, new Intent(intent));
                }
            }
        });
        return true;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
