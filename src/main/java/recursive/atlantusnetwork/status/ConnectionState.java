/*
 * Static hub that holds the current connection level and its listeners; updateState records the
 * level first, then calls every listener synchronously on the caller's thread.
 */
package recursive.atlantusnetwork.status;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ConnectionState {

    public interface StateListener {
        void updateState(String tag, String message, ConnectionLevel level);
    }

    public static volatile ConnectionLevel currentLevel = ConnectionLevel.LEVEL_NOTCONNECTED;
    /**
     * Copy-on-write lets listeners be added or removed during updateState; each pass sees the list
     * as it was when the pass began.
     */
    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        // addIfAbsent keeps one entry per listener, so adding the same listener twice doesn't
        // double its calls.
        listeners.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateState(String tag, String message, ConnectionLevel level) {
        currentLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(tag, message, level);
        }
    }
}
