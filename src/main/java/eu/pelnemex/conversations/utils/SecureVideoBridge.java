/*
 * Forwards secure video calls to the SecureVideoManager singleton through reflection, first
 * getting the manager with get(Context) and then invoking the method by name. Any Throwable, from
 * the lookup or from the manager, turns into false.
 */
package eu.pelnemex.conversations.utils;

import android.content.Context;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;

import global.omemo.app.securevideo.SecureVideoManager;

import java.lang.reflect.Method;

public final class SecureVideoBridge {
    private SecureVideoBridge() {
    }

    /**
     * True only when the manager reports it handled the message; a failed lookup or a thrown
     * exception also gives false.
     */
    public static boolean maybeHandleIncoming(Context context, XmppConnectionService service, Message message) {
        try {
            Object manager = SecureVideoManager.class.getMethod("get", Context.class).invoke(null, context);
            Method method = SecureVideoManager.class.getMethod(
                    "maybeHandleIncoming", XmppConnectionService.class, Message.class);
            return (boolean) method.invoke(manager, service, message);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Asks the manager's isSupportedFor whether the conversation can use secure video; any failure
     * reports it as unsupported.
     */
    public static boolean isSupported(Context context, Conversation conversation) {
        try {
            Object manager = SecureVideoManager.class.getMethod("get", Context.class).invoke(null, context);
            Method method = SecureVideoManager.class.getMethod(
                    "isSupportedFor", Conversation.class);
            return (boolean) method.invoke(manager, conversation);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
