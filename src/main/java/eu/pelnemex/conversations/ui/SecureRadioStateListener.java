/*
 * Forwards push-to-talk bridge state changes to the secure radio bar by posting a render step to
 * the bar's view; changes arriving while the bar is null are dropped.
 */
package eu.pelnemex.conversations.ui;

import android.view.View;

import eu.pelnemex.conversations.utils.PttBridge;

public final class SecureRadioStateListener implements PttBridge.StateListener {
    public final ConversationFragment fragment;

    public SecureRadioStateListener(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    @Override // eu.pelnemex.conversations.utils.PttBridge.StateListener
    public final void onState(int i, String str) {
        // The field is read once, so the posted runnable keeps this view even if the field changes
        // before it runs.
        View view = this.fragment.secureRadioBar;
        if (view == null) {
            return;
        }
        view.post(new SecureRadioRenderRunnable(this.fragment, view, i, str));
    }
}
