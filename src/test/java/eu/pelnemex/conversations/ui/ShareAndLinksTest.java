package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 6: a shared text goes to the picked chat. Job 7: an xmpp: link opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndLinksTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    @Test
    public void sharedTextIsSentToThePickedConversation() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation withBob = service.findOrCreateConversation(alice, bob.jid);

        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this").setClass(context, ShareWithActivity.class);
        final ShareWithActivity share = Robolectric.buildActivity(ShareWithActivity.class, send).setup().get();
        final RecyclerView list = share.findViewById(R.id.choose_conversation_list);
        ChatBackend.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();

        assertEquals(withBob.getUuid(), shadowOf(share).getNextStartedActivity()
                .getStringExtra(ConversationsActivity.EXTRA_CONVERSATION));
        ChatBackend.await(() -> withBob.getLatestMessage() != null && withBob.getLatestMessage().status == Message.STATUS_SEND);
        final Conversation atBob = service.findOrCreateConversation(bob, alice.jid);
        ChatBackend.await(() -> atBob.getLatestMessage() != null);
        assertEquals("look at this", atBob.getLatestMessage().body);
    }

    @Test
    public void xmppLinkOpensTheConversationOrSaysInvalid() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);

        final YuriLauncherActivity launcher = Robolectric.buildActivity(YuriLauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("xmpp:carol@chat.local?message"))).setup().get();
        final Intent toHub = shadowOf(launcher).getNextStartedActivity();
        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class, toHub).setup().get();
        ChatBackend.await(() -> hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment)
                instanceof ConversationFragment);
        final Conversation opened =
                ((ConversationFragment) hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment)).conversation;
        assertEquals("carol@chat.local", opened.contactJid.toString());
        assertEquals(alice, opened.account);
        ChatBackend.await(launcher::isFinishing);

        Robolectric.buildActivity(YuriLauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("xmpp:bad@@chat.local"))).setup();
        assertEquals(context.getString(R.string.invalid_jid), ShadowToast.getTextOfLatestToast());
    }
}
