/*
 * Process-wide singleton that maps each registered receiver to its filter. sendBroadcast compares
 * the intent's action with every filter and posts one main-thread task per match, so delivery
 * happens later, not inside the call. Each task checks again at delivery time, so a receiver
 * unregistered after the send is skipped. All access to the map is synchronized on the one
 * instance.
 */
package recursive.atlantusnetwork.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

// In-process broadcasts, delivered on the main thread to the receivers whose filter has the action
public final class LocalBroadcaster {
    private static LocalBroadcaster instance;
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds the first caller's
            // Activity; every later call ignores its argument.
            instance = new LocalBroadcaster(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver again replaces its filter instead of adding a second
        // entry; the LinkedHashMap keeps registration order, which is the order in which tasks are
        // posted.
        this.receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        this.receivers.remove(receiver);
    }

    public synchronized void sendBroadcast(final Intent intent) {
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : this.receivers.entrySet()) {
            if (entry.getValue().hasAction(intent.getAction())) {
                final BroadcastReceiver receiver = entry.getKey();
                // The Runnable is created before its run, so each queued task holds its own
                // receiver and intent.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        // Re-checked on the main thread because the worker may unregister in its
                        // finally block between the post and the run.
                        if (isRegistered(receiver)) {
                            receiver.onReceive(LocalBroadcaster.this.context, intent);
                        }
                    }
                });
            }
        }
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return this.receivers.containsKey(receiver);
    }
}
