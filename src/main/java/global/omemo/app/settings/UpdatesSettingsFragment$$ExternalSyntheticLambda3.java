package global.omemo.app.settings;

import android.content.DialogInterface;

import eu.pelnemex.conversations.ui.fragment.settings.XmppPreferenceFragment;

public final /* synthetic */ class UpdatesSettingsFragment$$ExternalSyntheticLambda3 implements DialogInterface.OnClickListener {
    /**
     * This value is stored but never read by onClick.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ XmppPreferenceFragment f$0;

    public /* synthetic */ UpdatesSettingsFragment$$ExternalSyntheticLambda3(XmppPreferenceFragment xmppPreferenceFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = xmppPreferenceFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every click forwards here whatever the id is. f$0 must be a WireGuardSettingsFragment,
        // or the cast throws ClassCastException.
        WireGuardSettingsFragment.$r8$lambda$44va_eglonTjaOJVQq_2aQ1Mi_I((WireGuardSettingsFragment) this.f$0, dialogInterface, i);
    }
}
