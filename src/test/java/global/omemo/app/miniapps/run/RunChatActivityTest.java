package global.omemo.app.miniapps.run;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class RunChatActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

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
