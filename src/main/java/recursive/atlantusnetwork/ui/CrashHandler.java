/*
 * Uncaught-exception handler that logs the throwable with the thread's name, then passes it to
 * whichever default handler was in place when it was constructed.
 */
package recursive.atlantusnetwork.ui;

import android.content.Context;
import android.util.Log;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        Log.e("CrashHandler", "Uncaught exception in " + thread.getName(), error);
        // With no earlier handler the exception is only logged, and nothing else runs here.
        if (this.previous != null) {
            this.previous.uncaughtException(thread, error);
        }
    }
}
