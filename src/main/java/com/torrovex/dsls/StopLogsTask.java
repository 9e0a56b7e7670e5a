/*
 * Runnable whose run method has no statements, so posting it queues an empty step.
 */
package com.torrovex.dsls;

public final class StopLogsTask implements Runnable {
    @Override
    public final void run(){
    }

}
