package eu.pelnemex.conversations.ui.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;

import co.silento.chat.R;

/** Notification settings: the app's notification channels live in the system's settings. */
public class NotificationsSettingsFragment extends XmppPreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_notifications, rootKey);
        final Preference channels = findPreference("notification_channels");
        if (channels != null) {
            channels.setIntent(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName()));
        }
    }
}
