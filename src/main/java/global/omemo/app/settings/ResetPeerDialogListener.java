package global.omemo.app.settings;

import android.content.DialogInterface;

import eu.pelnemex.conversations.ui.fragment.settings.XmppPreferenceFragment;

public final class ResetPeerDialogListener implements DialogInterface.OnClickListener {
    /**
     * This value is stored but never read by onClick.
     */
    public final int classId;
    public final XmppPreferenceFragment fragment;

    public ResetPeerDialogListener(XmppPreferenceFragment xmppPreferenceFragment, int i) {
        this.classId = i;
        this.fragment = xmppPreferenceFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every click forwards here whatever the id is. fragment must be a WireGuardSettingsFragment,
        // or the cast throws ClassCastException.
        WireGuardSettingsFragment.$r8$lambda$44va_eglonTjaOJVQq_2aQ1Mi_I((WireGuardSettingsFragment) this.fragment, dialogInterface, i);
    }
}
