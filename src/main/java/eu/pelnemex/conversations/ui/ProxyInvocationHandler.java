/*
 * InvocationHandler for dynamic proxies that dispatches on the kind fixed at construction and
 * returns null from every call. Kind 0 turns a sendCardMessage call with one non-empty String into
 * a message on the fragment's current conversation. Any other kind tears down the mini app pane
 * when closePane is invoked. Calls to any other method name do nothing.
 */
package eu.pelnemex.conversations.ui;

import android.view.View;
import android.view.ViewGroup;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class ProxyInvocationHandler implements InvocationHandler {
    /**
     * 0 selects the card message handler; every other value selects the pane close handler.
     */
    public final int kind;
    public final ConversationFragment fragment;

    public ProxyInvocationHandler(ConversationFragment conversationFragment, int i) {
        this.kind = i;
        this.fragment = conversationFragment;
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] objArr) {
        ConversationFragment conversationFragment = this.fragment;
        switch (this.kind) {
            case 0:
                // The call is acted on only when the name matches and exactly one String argument
                // is given; anything else just returns null.
                if ("sendCardMessage".equals(method.getName()) && objArr != null && objArr.length == 1) {
                    Object argument = objArr[0];
                    if (argument instanceof String) {
                        String body = (String) argument;
                        if (conversationFragment.conversation != null && !body.isEmpty()) {
                            Conversation conversation = conversationFragment.conversation;
                            Message message = new Message(conversation, body, conversation.getNextEncryption(), 1);
                            Message.configurePrivateMessage(message, false);
                            // A next encryption of 1 routes through sendPgpMessage; otherwise the
                            // message goes straight to the connection service, and messageSent is
                            // called afterwards.
                            if (conversationFragment.conversation.getNextEncryption() == 1) {
                                conversationFragment.sendPgpMessage(message);
                            } else {
                                conversationFragment.requireXmppActivity().xmppConnectionService
                                        .sendMessage(message, false, false, false);
                                conversationFragment.messageSent();
                            }
                        }
                    }
                }
                return null;
            default:
                // Nothing happens while the binding is null, because every step below reaches the
                // pane through it.
                if ("closePane".equals(method.getName()) && conversationFragment.binding != null) {
                    Object miniAppPaneInstance = conversationFragment.miniAppPaneInstance;
                    if (miniAppPaneInstance != null) {
                        try {
                            // onDestroy is looked up by reflection, and the instance reference is
                            // cleared even when that lookup or the call throws.
                            miniAppPaneInstance.getClass().getMethod("onDestroy")
                                    .invoke(conversationFragment.miniAppPaneInstance);
                        } catch (Throwable e) {
                            // the pane is torn down regardless of its own cleanup
                        }
                        conversationFragment.miniAppPaneInstance = null;
                    }
                    conversationFragment.binding.miniAppPane.removeAllViews();
                    ViewGroup.LayoutParams layoutParams = conversationFragment.binding.miniAppPane.getLayoutParams();
                    // Zero height plus GONE visibility leaves the emptied pane taking no space.
                    layoutParams.height = 0;
                    conversationFragment.binding.miniAppPane.setLayoutParams(layoutParams);
                    conversationFragment.binding.miniAppPane.setVisibility(View.GONE);
                }
                return null;
        }
    }
}
