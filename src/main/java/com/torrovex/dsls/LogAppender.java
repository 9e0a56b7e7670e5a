/*
 * Runnable that, when run, appends its text to the static logBuffer field of TorrovexMain.
 */
package com.torrovex.dsls;

public final class LogAppender implements Runnable {
    public final String text;
    public LogAppender(String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        TorrovexMain.logBuffer += this.text;
    }
}
