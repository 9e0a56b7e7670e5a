/*
 * Runnable that adds a status message to TorrovexMain's shared log buffer and calls the page's
 * StatusNetworkReceiver function with the level's name.
 */
package recursive.atlantusnetwork.ui;

import com.torrovex.dsls.TorrovexMain;

import recursive.atlantusnetwork.status.ConnectionLevel;
import recursive.atlantusnetwork.text.StringHelper;

public final class StateUpdateTask implements Runnable {
    public final TorrovexMain activity;
    public final ConnectionLevel level;
    public final String message;

    public StateUpdateTask(TorrovexMain activity, ConnectionLevel level, String message) {
        this.activity = activity;
        this.level = level;
        this.message = message;
    }

    @Override
    public final void run() {
        // Every message gets a leading <br>, so the buffer reads as lines of HTML.
        TorrovexMain.logBuffer += "<br>" + this.message;
        // For example LEVEL_CONNECTED gives StatusNetworkReceiver('LEVEL_CONNECTED'); enum names
        // hold no quotes, so the quoted text stays well formed.
        this.activity.runJavascript(StringHelper.builder("StatusNetworkReceiver('")
                .append(this.level.name()).append("')").toString());
    }
}
