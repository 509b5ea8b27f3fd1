/*
 * Stand-in for the support library's android.support.v4.content.LocalBroadcastManager, which no
 * registry here serves: delivers broadcasts inside the process, on the main thread, to each
 * registered receiver whose filter matches the intent.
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

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Replaces the instance when the application context changes, unlike the support library,
        // which keeps the first instance it creates.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** Queues the intent for the main thread; true when a receiver's filter matches it now. */
    public boolean sendBroadcast(final Intent intent) {
        if (matching(intent).isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Receivers are matched again when the intent is delivered, so one registered
                // after the send also gets it; the support library delivers only to those matched
                // at send time.
                for (BroadcastReceiver receiver : matching(intent)) {
                    receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }

    private synchronized List<BroadcastReceiver> matching(Intent intent) {
        List<BroadcastReceiver> result = new ArrayList<>();
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(intent.getAction(), intent.getType(), intent.getScheme(),
                    intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                result.add(receivers.get(i));
            }
        }
        return result;
    }
}
