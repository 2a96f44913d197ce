package eu.pelnemex.conversations.ui.fragment.settings;

import android.os.Bundle;

import co.silento.chat.R;

/** The settings start page: rows that open the other settings pages. */
public class MainSettingsFragment extends XmppPreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_main, rootKey);
    }
}
