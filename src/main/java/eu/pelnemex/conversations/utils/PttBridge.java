/*
 * Forwards push-to-talk calls from the messaging code to the PttManager singleton and to
 * PttListeningService through reflection, so every lookup or invocation failure turns into a plain
 * default. Each forwarding method first obtains the manager with the static get(Context), then
 * looks up the target method by name and parameter types and invokes it. Any Throwable is
 * swallowed: boolean calls return false, relayQuality returns 0 and void calls do nothing.
 * isOutboundControlAllowed combines PttWire's body classification with two of these capability
 * queries to decide whether an outgoing control message may be sent.
 */
package eu.pelnemex.conversations.utils;

import android.content.Context;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;

import global.omemo.app.ptt.PttListeningService;
import global.omemo.app.ptt.PttManager;

import java.lang.reflect.Method;

public final class PttBridge {
    private PttBridge() {
    }

    /**
     * Callback for chat state, passed by reflection as the third argument of
     * PttManager.attachChat; bars and line are whatever the manager reports.
     */
    public interface StateListener {
        void onState(int bars, String line);
    }

    /**
     * Returns true only when the manager reports that it consumed the message; a false result also
     * covers a missing method or an exception thrown by the manager.
     */
    public static boolean maybeHandleIncoming(Context context, XmppConnectionService service, Message message) {
        try {
            Object manager = PttManager.class.getMethod("get", Context.class).invoke(null, context);
            Method method = PttManager.class.getMethod("maybeHandleIncoming", XmppConnectionService.class, Message.class);
            return (boolean) method.invoke(manager, service, message);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean attachChat(Context context, XmppConnectionService service, Conversation conversation, StateListener listener) {
        try {
            Object manager = PttManager.class.getMethod("get", Context.class).invoke(null, context);
            Method method = PttManager.class.getMethod("attachChat", XmppConnectionService.class, Conversation.class, StateListener.class);
            return (boolean) method.invoke(manager, service, conversation, listener);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Calls the public no-argument manager method with the given name; an unknown name or a
     * failing call is silently ignored.
     */
    public static void invokeNoArg(Context context, String method) {
        try {
            Object manager = PttManager.class.getMethod("get", Context.class).invoke(null, context);
            PttManager.class.getMethod(method).invoke(manager);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Generic lookup of a boolean method that takes a Conversation, used with "isAvailableFor" and
     * "isSupportedFor"; a wrong name or a non-boolean result yields false.
     */
    public static boolean invokeConversationBoolean(Context context, String method, Conversation conversation) {
        try {
            Object manager = PttManager.class.getMethod("get", Context.class).invoke(null, context);
            Method cap = PttManager.class.getMethod(method, Conversation.class);
            return (boolean) cap.invoke(manager, conversation);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void onPeerCapabilitiesChanged(Context context, String bareJid, String resource) {
        // Null arguments return before any reflective lookup, so the manager is never called with
        // a missing JID or resource.
        if (context == null || bareJid == null || resource == null) {
            return;
        }
        try {
            Object manager = PttManager.class.getMethod("get", Context.class).invoke(null, context);
            Method method = PttManager.class.getMethod("onPeerCapabilitiesChanged", String.class, String.class);
            method.invoke(manager, bareJid, resource);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Non-control bodies are always allowed; control bodies are checked against the conversation,
     * with the service passed in as the Context.
     */
    public static boolean isOutboundControlAllowed(String body, XmppConnectionService service, Conversation conversation) {
        if (!PttWire.isCapabilityGatedControl(body)) {
            return true;
        }
        // Announce, presence and page messages need the stricter isAvailableFor check, while the
        // remaining gated kind, group config, only needs isSupportedFor.
        if (PttWire.isTransientControl(body) || PttWire.parsePage(body) != null) {
            return invokeConversationBoolean(service, "isAvailableFor", conversation);
        }
        return invokeConversationBoolean(service, "isSupportedFor", conversation);
    }

    /**
     * Returns 0 as the fallback when the manager cannot be reached or the call throws.
     */
    public static int relayQuality(Context context) {
        try {
            Object manager = PttManager.class.getMethod("get", Context.class).invoke(null, context);
            Method method = PttManager.class.getMethod("relayQuality");
            return (int) method.invoke(manager);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Calls a static method, so invoke receives null as its target instead of a manager instance.
     */
    public static boolean isRadioMutedAll(Context context) {
        try {
            Method method = PttListeningService.class.getMethod("isRadioMutedAll", Context.class);
            return (boolean) method.invoke(null, context);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
