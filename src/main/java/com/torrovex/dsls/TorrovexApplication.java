/*
 * Application subclass that, when the process creates it, publishes itself in a static instance
 * field and creates the shared AppRuntime if none exists yet. The base-context and configuration
 * overrides only pass through to the superclass.
 */
package com.torrovex.dsls;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import recursive.atlantusnetwork.runtime.AppRuntime;

public class TorrovexApplication extends Application {
    public static TorrovexApplication instance;
    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // The null check keeps a runtime that is already set in this process instead of replacing
        // it.
        if (AppRuntime.instance == null) {
            AppRuntime.instance = new AppRuntime(this);
        }
    }
}
