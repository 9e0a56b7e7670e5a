/*
 * Single entry point for the default SharedPreferences that PreferenceManager returns for the
 * given context.
 */
package recursive.atlantusnetwork.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PreferenceStore {
    public static SharedPreferences getDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
