/*
 * Handles long presses on conversation controls, chosen by an integer tag. Tag 0 opens the block
 * submenu. Tag 1 ends any secure radio transmission and opens the talk activity for the current
 * chat. Any other tag sends a secure radio page with true, whereas a plain click with tag 7 sends
 * one with false.
 */
package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import eu.pelnemex.conversations.entities.Conversation;

public final class ConversationFragmentLongClickListener implements View.OnLongClickListener {
    public final int classId;
    public final ConversationFragment fragment;

    public ConversationFragmentLongClickListener(ConversationFragment conversationFragment, int i) {
        this.classId = i;
        this.fragment = conversationFragment;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int i = this.classId;
        ConversationFragment conversationFragment = this.fragment;
        switch (i) {
            case 0:
                conversationFragment.showBlockSubmenu(view);
                return true;
            case 1:
                // Applies only when a conversation exists, radio is eligible and voice-note
                // fallback is off. In every other case the method returns false, so the long press
                // is reported as not consumed.
                if (conversationFragment.conversation != null && conversationFragment.secureRadioEligible && !conversationFragment.secureRadioVoiceNoteFallback) {
                    // The current transmission is ended before the talk screen opens.
                    conversationFragment.endSecureRadioTransmission();
                    Context requireContext = conversationFragment.requireContext();
                    Conversation conversation = conversationFragment.conversation;
                    if (requireContext != null && conversation != null) {
                        try {
                            Intent intent = new Intent();
                            intent.setClassName(requireContext, "global.omemo.app.ptt.PttTalkActivity");
                            intent.putExtra("global.omemo.ptt.extra.CHANNEL_JID", conversation.contactJid.asBareJid().toString());
                            if (!(requireContext instanceof Activity)) {
                                // FLAG_ACTIVITY_NEW_TASK, which is needed
                                // outside an Activity context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            requireContext.startActivity(intent);
                            // Returns true only when startActivity did not throw. A failure falls
                            // through to the false at the end of the method.
                            return true;
                        } catch (Throwable throwable) {
                            // Falls through to report the long click as unhandled
                        }
                    }
                }
                return false;
            default:
                conversationFragment.sendSecureRadioPage(true);
                return true;
        }
    }
}
