package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ChatBackend;
import co.silento.chat.Screens;
import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.manager.MessageArchiveManager;
import eu.pelnemex.conversations.xmpp.mam.MamReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 2 and 3: history cleared on the device comes back from the server's archive; files download and open (also from the chat's files), locations open. */
@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has its own data folder.
        final Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private static View row(ConversationFragment fragment, int position) {
        final ListView list = fragment.binding.messagesView;
        return list.getAdapter().getView(position, null, list);
    }

    private static Message sendPlain(XmppConnectionService service, Conversation conversation, String body) {
        final Message message = new Message(conversation, body, Message.ENCRYPTION_NONE, Message.STATUS_UNSEND);
        service.sendMessage(message);
        return message;
    }

    @Test
    public void clearedHistoryComesBackFromTheServerArchive() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation aliceChat = service.findOrCreateConversation(alice, bob.jid);
        final Conversation bobChat = service.findOrCreateConversation(bob, alice.jid);
        sendPlain(service, aliceChat, "one");
        ChatBackend.await(() -> bobChat.getLatestMessage() != null);
        sendPlain(service, bobChat, "two");
        ChatBackend.await(() -> aliceChat.getMessages().size() == 2);

        final ConversationFragment aliceSide = Screens.openChat(aliceChat);
        shadowOf(aliceSide.requireActivity()).clickMenuItem(R.id.action_clear_history);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, aliceChat.getMessages().size());
        assertEquals(1, aliceSide.binding.messagesView.getAdapter().getCount()); // the row that fetches it back

        row(aliceSide, 0).findViewById(R.id.load_more_messages).performClick();
        assertEquals(aliceSide.getString(R.string.fetching_history_from_server), ShadowToast.getTextOfLatestToast());
        ChatBackend.await(() -> aliceSide.binding.messagesView.getAdapter().getCount() == 2);
        final Message one = (Message) aliceSide.binding.messagesView.getAdapter().getItem(0);
        final Message two = (Message) aliceSide.binding.messagesView.getAdapter().getItem(1);
        assertEquals("one", one.body);
        assertEquals(Message.STATUS_SEND, one.status);
        assertEquals("two", two.body);
        assertEquals(Message.STATUS_RECEIVED, two.status);
        assertEquals(bob.jid, two.getCounterpart().asBareJid());
    }

    @Test
    public void aChatWhoseMessagesBurnFetchesNoHistoryFromBeforeItsBurnTime() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation aliceChat = service.findOrCreateConversation(alice, bob.jid);
        final MessageArchiveManager archive = alice.xmppConnection.getManager(MessageArchiveManager.class);
        final long now = System.currentTimeMillis();
        assertNotNull(archive.query(aliceChat, new MamReference(0), now, false));

        aliceChat.setAttribute("burn_default_seconds", 30L);
        assertNull(archive.query(aliceChat, new MamReference(0), now, false));
        assertNotNull(archive.query(aliceChat, new MamReference(now - 10000), now, false));

        service.clearConversationHistory(aliceChat);
        final ConversationFragment aliceSide = Screens.openChat(aliceChat);
        row(aliceSide, 0).findViewById(R.id.load_more_messages).performClick();
        assertEquals(aliceSide.getString(R.string.not_fetching_history_retention_period), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileMessageDownloadsAndOpensAndASharedLocationOpens() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation aliceChat = service.findOrCreateConversation(alice, bob.jid);
        final Conversation bobChat = service.findOrCreateConversation(bob, alice.jid);
        final Context context = RuntimeEnvironment.getApplication();
        final byte[] document = "%PDF-1.4 minutes".getBytes(StandardCharsets.UTF_8);
        final File source = new File(context.getCacheDir(), "minutes.pdf");
        Files.write(source.toPath(), document);
        service.attachFileToConversation(aliceChat, Uri.fromFile(source), "application/pdf", null, Message.ENCRYPTION_NONE);
        ChatBackend.await(() -> bobChat.getLatestMessage() != null && bobChat.getLatestMessage().relativeFilePath != null);
        final Message received = bobChat.getLatestMessage();
        final File file = new File(received.relativeFilePath);
        file.delete(); // gone from the device since: its row offers the download again

        final ConversationFragment bobSide = Screens.openChat(bobChat);
        final Button download = row(bobSide, 0).findViewById(R.id.download_button);
        assertEquals(bobSide.getString(R.string.binding_download), download.getText().toString());
        download.performClick();
        ChatBackend.await(() -> file.length() == document.length);
        final Button openFile = row(bobSide, 0).findViewById(R.id.download_button);
        assertEquals(bobSide.getString(R.string.open_file, file.getName()), openFile.getText().toString());
        openFile.performClick();
        final Intent view = shadowOf(bobSide.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(context.getPackageName() + ".fileprovider", view.getData().getAuthority());
        assertArrayEquals(document, Files.readAllBytes(file.toPath()));

        // the chat's files, from its menu
        shadowOf(bobSide.requireActivity()).clickMenuItem(R.id.action_media_browser);
        final MediaBrowserActivity browser = Robolectric.buildActivity(MediaBrowserActivity.class,
                shadowOf(bobSide.requireActivity()).getNextStartedActivity()).setup().get();
        final RecyclerView grid = browser.findViewById(R.id.media);
        ChatBackend.await(() -> grid.getAdapter().getItemCount() == 1);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).findViewById(R.id.media).performClick();
        final Intent fromFiles = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fromFiles.getAction());
        assertEquals(view.getData(), fromFiles.getData());

        sendPlain(service, aliceChat, "geo:48.858370,2.294481");
        ChatBackend.await(() -> bobChat.getMessages().size() == 2);
        row(bobSide, 1).findViewById(R.id.message_body).performClick();
        assertEquals(bobSide.getString(R.string.no_application_found_to_display_location), ShadowToast.getTextOfLatestToast());
        // a maps app on the device
        final ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maps);
        final IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(maps, geo);
        row(bobSide, 1).findViewById(R.id.message_body).performClick();
        final Intent location = shadowOf(bobSide.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, location.getAction());
        assertEquals("geo:48.858370,2.294481?q=48.858370,2.294481", location.getDataString());
    }
}
