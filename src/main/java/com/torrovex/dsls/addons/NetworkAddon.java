/*
 * Android service that keeps at most one TorrovexWork thread: a start command whose action is
 * "STOP" stops the service, and any other start launches a new worker only if none is alive.
 */
package com.torrovex.dsls.addons;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torrovex.online.TorrovexWork;

public class NetworkAddon extends Service {
    public TorrovexWork work;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            // STOP only stops the service itself, and nothing here touches the worker thread,
            // which keeps running until its own loop ends.
            stopSelf();
        } else if (this.work == null || !this.work.isAlive()) {
            this.work = new TorrovexWork(this);
            this.work.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
