/*
 * Maps touch events on the secure radio control to the fragment's begin, end and cancel
 * transmission calls.
 */
package eu.pelnemex.conversations.ui;

import android.view.MotionEvent;
import android.view.View;

public final class SecureRadioTouchListener implements View.OnTouchListener {
    public final ConversationFragment fragment;

    public SecureRadioTouchListener(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ConversationFragment conversationFragment = this.fragment;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down, up and cancel are always consumed, whatever the transmission calls do.
                conversationFragment.beginSecureRadioTransmission(view);
                return true;
            case MotionEvent.ACTION_UP:
                conversationFragment.endSecureRadioTransmission();
                return true;
            case MotionEvent.ACTION_CANCEL:
                conversationFragment.cancelSecureRadioTransmission();
                return true;
            default:
                // Other actions, such as moves, are consumed only while secureRadioPressActive
                // reports an active press.
                return conversationFragment.secureRadioPressActive;
        }
    }
}
