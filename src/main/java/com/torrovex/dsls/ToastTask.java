/*
 * Runnable that shows its text as a short toast in the held activity. The bridge posts it with
 * runOnUiThread so the toast is created on the main thread.
 */
package com.torrovex.dsls;

import android.app.Activity;
import android.widget.Toast;

public final class ToastTask implements Runnable {
    public final Activity activity;
    public final String text;

    public ToastTask(Activity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity, this.text, Toast.LENGTH_SHORT).show();
    }
}
