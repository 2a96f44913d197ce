package eu.pelnemex.conversations.ui.fragment.settings;

import androidx.preference.PreferenceFragmentCompat;

/** A settings page that its host tells when the chat backend is bound. */
public abstract class XmppPreferenceFragment extends PreferenceFragmentCompat {

    /** Called by the host once the chat backend is bound; pages that read it override this. */
    public void onBackendConnected() {
    }
}
