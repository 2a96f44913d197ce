/*
 * Drives push-to-talk recording from the composer through fragment state. A press starts
 * recording, sliding left past a threshold marks it cancelled, and release either cancels or stops
 * and sends. The fragment fields micPushToTalkPressActive, pushToTalkStartX and
 * pushToTalkSlideCancelled carry the gesture between events, so a down event must come before move
 * and up are acted on.
 */
package eu.pelnemex.conversations.ui;

import android.view.MotionEvent;
import android.view.View;

import global.omemo.app.voice.PushToTalkRecorder;

public final class PushToTalkTouchListener implements View.OnTouchListener {
    public final ConversationFragment fragment;
    public final View target;
    /**
     * Leftward distance, in the same raw X units as the touch events, that marks the recording as
     * cancelled.
     */
    public final float slideCancelDistance;

    public PushToTalkTouchListener(ConversationFragment conversationFragment, View view, float f) {
        this.fragment = conversationFragment;
        this.target = view;
        this.slideCancelDistance = f;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ConversationFragment conversationFragment = this.fragment;
        View targetView = this.target;
        ConversationFragment.PushToTalkOwner owner = ConversationFragment.PushToTalkOwner.COMPOSER;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                conversationFragment.pushToTalkStartX = motionEvent.getRawX();
                conversationFragment.pushToTalkSlideCancelled = false;
                // startPushToTalk reports whether recording began; when it did not, later events
                // in this gesture skip every stop and cancel call.
                conversationFragment.micPushToTalkPressActive = conversationFragment.startPushToTalk(targetView, 533, owner);
                if (!conversationFragment.micPushToTalkPressActive) {
                    view.setPressed(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                if (conversationFragment.micPushToTalkPressActive) {
                    conversationFragment.micPushToTalkPressActive = false;
                    // The flag reflects the last move, so sliding back before release still sends.
                    if (conversationFragment.pushToTalkSlideCancelled) {
                        conversationFragment.cancelPushToTalk(targetView, owner);
                    } else {
                        conversationFragment.stopPushToTalkAndSend(targetView, owner);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves count only while this press is active, the recorder belongs to the
                // composer owner and it is recording.
                if (conversationFragment.micPushToTalkPressActive && conversationFragment.pushToTalkRecorderOwner == owner) {
                    PushToTalkRecorder pushToTalkRecorder = conversationFragment.pushToTalkRecorder;
                    if (pushToTalkRecorder != null && pushToTalkRecorder.isRecording()) {
                        // sliding far enough to the left cancels the recording
                        boolean cancelled = motionEvent.getRawX() - conversationFragment.pushToTalkStartX <= -this.slideCancelDistance;
                        // The hint is updated only when the cancelled flag flips, not on every
                        // move.
                        if (cancelled != conversationFragment.pushToTalkSlideCancelled) {
                            conversationFragment.pushToTalkSlideCancelled = cancelled;
                            conversationFragment.updateSlideCancelHint(targetView, cancelled);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                if (conversationFragment.micPushToTalkPressActive) {
                    conversationFragment.micPushToTalkPressActive = false;
                    conversationFragment.cancelPushToTalk(targetView, owner);
                }
                return true;
            default:
                // Other actions, such as extra pointers going down or up, are not consumed.
                return false;
        }
    }
}
