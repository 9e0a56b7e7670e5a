/*
 * Runnable whose run method has no statements, so running it changes nothing.
 */
package com.torrovex.dsls;

public final class StartWebTask implements Runnable {
    @Override
    public final void run()
    {
    }
}
