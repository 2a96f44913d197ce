/*
 * Sends the composed message when the keyboard's send action fires, and hides a fullscreen soft
 * keyboard first.
 */
package eu.pelnemex.conversations.ui;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public final class ConversationFragmentEditorActionListener implements TextView.OnEditorActionListener {
    public final ConversationFragment fragment;

    public ConversationFragmentEditorActionListener(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Action 4 is EditorInfo.IME_ACTION_SEND. For any other action this returns false, so the
        // text view's default handling still runs.
        if (actionId != 4) {
            return false;
        }
        ConversationFragment conversationFragment = this.fragment;
        InputMethodManager inputMethodManager = (InputMethodManager) conversationFragment.requireContext().getSystemService("input_method");
        // Runs only in fullscreen extract mode, where the keyboard would otherwise keep covering
        // the conversation after the send.
        if (inputMethodManager != null && inputMethodManager.isFullscreenMode()) {
            inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
        conversationFragment.sendMessage();
        return true;
    }
}
