/*
 * Carries out a tap on part of a message row, with the action chosen by a case number given at
 * construction. The actions are refetching the conversation's archive from the server, starting or
 * opening a downloadable attachment, opening a shared location, and reporting a tap on the contact
 * picture. The listener only keeps references. All the state it changes belongs to the message's
 * conversation, the adapter and the adapter's activity.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.ui.ConversationFragment;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.utils.GeoHelper;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.mam.MamReference;
import eu.pelnemex.conversations.xmpp.manager.MessageArchiveManager;

import java.util.Iterator;

public final class MessageAdapterClickListener implements View.OnClickListener {
    /**
     * 0 refetches the archive, 1 starts a download through the conversation fragment, 2 and 4 both
     * open the downloadable, 3 shows the location, and any other value reports a contact-picture
     * tap.
     */
    public final int caseId;
    public final MessageAdapter adapter;
    public final Message message;

    public MessageAdapterClickListener(MessageAdapter adapter, Message message, int caseId) {
        this.caseId = caseId;
        this.adapter = adapter;
        this.message = message;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.caseId;
        Message message = this.message;
        MessageAdapter adapter = this.adapter;
        switch (i) {
            case 0:
                // Reset the local history marker and fetch the archive again from the server
                Conversation conversation = (Conversation) message.conversation;
                XmppConnection xmppConnection = conversation.account.xmppConnection;
                // The clear-history marker is set to 0 and saved through updateConversation before
                // the in-memory archive state is reset below.
                conversation.setAttribute("last_clear_history", Long.toString(0L));
                XmppActivity xmppActivity = adapter.activity;
                xmppActivity.xmppConnectionService.updateConversation(conversation);
                // Marking messages as left on the server and dropping the first archive reference
                // lets the query below start again from the beginning.
                conversation.messagesLeftOnServer = true;
                conversation.mFirstMamReference = null;
                long timestamp = conversation.getLastMessageTransmitted().timestamp;
                // A timestamp of 0 means there is no last transmitted message to bound the range,
                // so the query ends at the current time. Otherwise it ends at that message's
                // timestamp.
                long end = timestamp == 0L ? System.currentTimeMillis() : timestamp;
                conversation.messagesLoaded.set(true);
                // The query asks for the range from reference 0 up to end. A null result means no
                // query was sent, and the user is told the retention period prevents fetching.
                if (((MessageArchiveManager) xmppConnection.getManager(MessageArchiveManager.class))
                        .query(conversation, new MamReference(0L), end, false) != null) {
                    Toast.makeText(xmppActivity, R.string.fetching_history_from_server, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(xmppActivity, R.string.not_fetching_history_retention_period, Toast.LENGTH_SHORT).show();
                }
                return;
            case 1:
                ConversationFragment findConversationFragment = ConversationFragment.findConversationFragment(adapter.activity);
                // Without a conversation fragment in the activity, the tap is ignored.
                if (findConversationFragment != null) {
                    findConversationFragment.startDownloadable(message);
                    return;
                }
                return;
            case 2:
                adapter.openDownloadable(message);
                return;
            case 3:
                // The intents are tried in list order, and the first one that some installed app
                // can handle is started. If none can be handled, a toast is shown.
                Iterator it = GeoHelper.createGeoIntentsFromMessage(adapter.activity, message).iterator();
                while (it.hasNext()) {
                    Intent intent = (Intent) it.next();
                    if (intent.resolveActivity(adapter.getContext().getPackageManager()) != null) {
                        adapter.getContext().startActivity(intent);
                        return;
                    }
                }
                Toast.makeText(adapter.activity, R.string.no_application_found_to_display_location, Toast.LENGTH_SHORT).show();
                return;
            case 4:
                adapter.openDownloadable(message);
                return;
            default:
                MessageAdapter.OnContactPictureClicked onContactPictureClicked =
                        (MessageAdapter.OnContactPictureClicked) adapter.mOnContactPictureClickedListener;
                // The tap is dropped when no contact-picture listener is registered on the
                // adapter.
                if (onContactPictureClicked != null) {
                    onContactPictureClicked.onContactPictureClicked(message);
                    return;
                }
                return;
        }
    }
}
