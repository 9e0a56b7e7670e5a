package com.torrovex.dsls;

public final class LogAppender implements Runnable {
    public final String bufferS;
    public LogAppender(String logs) {
        this.bufferS = logs;
    }

    @Override
    public final void run() {
        TorrovexMain.logBuffer += this.bufferS;
    }
}
