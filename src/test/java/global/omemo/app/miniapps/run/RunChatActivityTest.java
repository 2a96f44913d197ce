package global.omemo.app.miniapps.run;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class RunChatActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    /** Job 4: the run's room, opened from the run home, carries a crew member's message to the other and back. */
    @Test
    public void aCrewMembersMessageReachesTheRunsRoomAndTheOtherMemberSeesIt() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account ana = ChatBackend.newAccount(service);
        final Account ben = ChatBackend.newAccount(service);
        RunTesting.freshStore();
        RunTesting.serverRun("Crew run");
        final RunActivity home = Robolectric.buildActivity(RunActivity.class).setup().get();
        await(() -> ((android.widget.LinearLayout) home.findViewById(R.id.run_stops)).getChildCount() == 2);
        home.findViewById(R.id.run_chat).performClick();
        final Intent opened = shadowOf(home).getNextStartedActivity();
        final RunChatActivity chat = Robolectric.buildActivity(RunChatActivity.class, opened).setup().get();
        final ConversationFragment anaSide =
                (ConversationFragment) chat.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        final Conversation anasRoom = anaSide.conversation;
        assertEquals(RunDb.get(context()).getActiveRun().chatJid, anasRoom.getJid().toString());
        await(() -> anasRoom.getMucOptions().participating());

        final Conversation bensRoom = service.findOrCreateConversation(ben, anasRoom.getJid());
        service.joinMuc(bensRoom);
        await(() -> bensRoom.getMucOptions().participating() && bensRoom.getMucOptions().getUsers().size() == 1);
        assertEquals(ana.getJid(), bensRoom.getMucOptions().getUsers().iterator().next().realJid);
        // Ana encrypts for the occupants she knows: Ben's join must have reached her too
        await(() -> anasRoom.getMucOptions().getUsers().size() == 1);

        anaSide.binding.textinput.setText("at the bank now");
        anaSide.binding.textinput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> bensRoom.getLatestMessage() != null);
        assertEquals("at the bank now", bensRoom.getLatestMessage().getBody());
        assertEquals(Message.ENCRYPTION_AXOLOTL, bensRoom.getLatestMessage().getEncryption());
        assertEquals(anasRoom.getJid() + "/" + ana.getJid().getLocal(), bensRoom.getLatestMessage().getCounterpart().toString());

        service.sendMessage(new Message(bensRoom, "copy, on my way", Message.ENCRYPTION_NONE, Message.STATUS_UNSEND));
        final ListView list = anaSide.binding.messagesView;
        await(() -> list.getAdapter().getCount() == 2);
        assertTrue(((Message) list.getAdapter().getItem(1)).isReceived());
        assertEquals("copy, on my way", ((Message) list.getAdapter().getItem(1)).getBody());
        assertEquals(Message.STATUS_SEND, ((Message) list.getAdapter().getItem(0)).getStatus()); // ours, once: its echo is no second copy
    }

    @Test
    public void runChatShowsTheCrewAboveTheChatAndExpands() throws Exception {
        RunTesting.freshStore();
        final RunClient.ServerRun server = RunTesting.serverRun("Chat run");
        RunClient.postLocation(context(), server.id, 40.0, -3.0, 5f, Instant.now().minusSeconds(90).toString());
        RunClient.postLocation(context(), server.id, 40.1, -3.1, 5f, Instant.now().toString());
        final RunChatActivity activity = Robolectric.buildActivity(RunChatActivity.class,
                new Intent(context(), RunChatActivity.class).putExtra(RunChatActivity.EXTRA_RUN_ID, server.id)
                        .putExtra(RunChatActivity.EXTRA_RUN_LABEL, server.label)).setup().get();
        final TextView status = activity.findViewById(R.id.run_chat_map_status);
        await(() -> "1 crew on the map".equals(status.getText().toString()));
        assertEquals("Run chat · Chat run", ((TextView) activity.findViewById(R.id.run_chat_pane_title)).getText().toString());

        activity.findViewById(R.id.run_chat_expand).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.run_chat_map_surface).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.run_chat_map_surface).getVisibility());
    }
}
