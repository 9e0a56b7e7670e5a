/*
 * Holds an Application; the static instance field stays null until some caller assigns it.
 */
package recursive.atlantusnetwork.runtime;

import android.app.Application;

public final class AppRuntime {
    public static AppRuntime instance;
    public final Application application;

    public AppRuntime(Application application) {
        this.application = application;
    }
}
