/*
 * Bundles the two settings stores that callers read: an EncryptedStore over its own preference
 * files and the app's default SharedPreferences. Each construction builds a new EncryptedStore.
 */
package recursive.atlantusnetwork.config;

import android.content.Context;
import android.content.SharedPreferences;

import recursive.atlantusnetwork.prefs.PreferenceStore;
import recursive.atlantusnetwork.secure.EncryptedStore;

public final class SettingsHolder {
    public final EncryptedStore securePrefs;
    public final SharedPreferences preferences;

    public SettingsHolder(Context context) {
        this.securePrefs = new EncryptedStore(context);
        this.preferences = PreferenceStore.getDefault(context);
    }
}
