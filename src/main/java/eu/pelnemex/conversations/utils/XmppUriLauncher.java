package eu.pelnemex.conversations.utils;

import android.app.Activity;
import android.content.Intent;

import de.gultsch.common.MiniUri;

import eu.pelnemex.conversations.ui.ConversationsActivity;

/** Opens the conversation with the address of an {@code xmpp:} link in the hub. */
public class XmppUriLauncher {

    private final Activity activity;
    private final boolean inApp;

    /** {@code inApp}: started from a screen of this app, so no new task is needed. */
    public XmppUriLauncher(Activity activity, boolean inApp) {
        this.activity = activity;
        this.inApp = inApp;
    }

    public void launch(MiniUri.Xmpp xmpp) {
        final Intent intent = new Intent(activity, ConversationsActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(xmpp.asUri());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | (inApp ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.startActivity(intent);
    }
}
