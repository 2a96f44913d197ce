package eu.pelnemex.conversations;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's settings in the default preferences, each falling back to its resource default. */
public class AppSettings {

    private final Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    public boolean getBooleanPreference(int defaultResId, String name) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(name, context.getResources().getBoolean(defaultResId));
    }
}
