/*
 * Activity with no screen of its own: when created it starts NetworkAddon and finishes at once, so
 * launching it only brings the service up.
 */
package com.torrovex.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrovex.dsls.addons.NetworkAddon;

public class RecluseOpener extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        startService(new Intent(this, NetworkAddon.class));
        finish();
    }
}
