/*
 * Runnable that moves the held activity's task to the back when run; passing true lets this work
 * even when the activity is not the task root.
 */
package com.torrovex.dsls;

import android.app.Activity;

public final class MinimizeTask implements Runnable {

    public final Activity activity;

    public MinimizeTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.moveTaskToBack(true);
    }
}
