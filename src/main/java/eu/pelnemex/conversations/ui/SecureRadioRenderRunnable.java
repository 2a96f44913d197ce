/*
 * Applies a secure radio state to a bar in a later run, but only if that bar is still the
 * fragment's current one. In voice note fallback mode it shows state 3, shows an idle owner view
 * when the user can manage the conversation, or otherwise hides the bar. Outside that mode it
 * renders the state only when the fragment is eligible.
 */
package eu.pelnemex.conversations.ui;

import android.view.View;

import eu.pelnemex.conversations.utils.PttBridge;

public final class SecureRadioRenderRunnable implements Runnable {
    public final ConversationFragment fragment;
    public final View bar;
    public final int state;
    public final String text;

    public SecureRadioRenderRunnable(ConversationFragment conversationFragment, View view, int i, String str) {
        this.fragment = conversationFragment;
        this.bar = view;
        this.state = i;
        this.text = str;
    }

    @Override
    public final void run() {
        int i = this.state;
        String str = this.text;
        ConversationFragment conversationFragment = this.fragment;
        View view = this.bar;
        // A bar replaced since this run was posted is ignored, so a stale run cannot change the
        // new bar.
        if (conversationFragment.secureRadioBar != view) {
            return;
        }
        if (conversationFragment.secureRadioVoiceNoteFallback) {
            // Without a conversation the manage check is skipped and counts as false, which hides
            // the bar unless the state is 3.
            boolean z = conversationFragment.conversation != null && PttBridge.invokeConversationBoolean(conversationFragment.requireContext(), "canManage", conversationFragment.conversation);
            if (i == 3) {
                view.setVisibility(View.VISIBLE);
                conversationFragment.renderSecureRadioState(i, str);
            } else if (z) {
                view.setVisibility(View.VISIBLE);
                conversationFragment.renderSecureRadioOwnerIdle();
            } else {
                view.setVisibility(View.GONE);
            }
        } else if (conversationFragment.secureRadioEligible) {
            conversationFragment.renderSecureRadioState(i, str);
        }
    }
}
