package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.stubs.AviationEndpoints;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.time.Instant;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: the chat's aviation pane shares a tapped aircraft as a card into the chat, then closes. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppPaneInChatTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    @Test
    public void thePaneSendsACardIntoTheChatAndCloses() throws Exception {
        AviationEndpoints.report(activated.portal, "86d4a1", "Japan", new AviationEndpoints.Report("JAL123",
                35.60, 139.80, 3000.0, 180.0, 340.0, 1200.0, false, Instant.now(), "2201"));
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation chat = service.findOrCreateConversation(alice, bob.jid);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                .putExtra(ConversationsActivity.EXTRA_CONVERSATION, chat.getUuid());
        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final ConversationFragment fragment =
                (ConversationFragment) hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment);

        assertTrue(shadowOf(hub).clickMenuItem(R.id.action_mini_app_aviation));
        final FrameLayout pane = fragment.binding.miniAppPane;
        assertEquals(View.VISIBLE, pane.getVisibility());
        final TextView status = pane.findViewById(R.id.mini_app_pane_status);
        ChatBackend.await(() -> "ADS-B · 1 in view".contentEquals(status.getText()));
        final MapView mapView = (MapView) ((FrameLayout) pane.findViewById(R.id.mini_app_pane_map)).getChildAt(0);
        final MapLibreMap[] map = new MapLibreMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        ChatBackend.await(() -> map[0] != null);
        final PointF at = map[0].getProjection().toScreenLocation(new LatLng(35.60, 139.80));
        final long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.track_share).performClick();

        assertTrue(chat.getLatestMessage().body.contains("JAL123"));
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);
        ChatBackend.await(() -> bobsChat.getLatestMessage() != null);
        assertEquals(chat.getLatestMessage().body, bobsChat.getLatestMessage().body);

        pane.findViewById(R.id.mini_app_pane_close).performClick();
        assertEquals(View.GONE, pane.getVisibility());
        assertEquals(0, pane.getChildCount());
        assertNull(fragment.miniAppPaneInstance);
    }
}
