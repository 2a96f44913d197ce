package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.silento.chat.ChatBackend;
import co.silento.chat.Screens;
import co.silento.chat.R;
import co.silento.stubs.PolicyEndpoints;
import co.silento.stubs.PortalStub;
import co.silento.stubs.PttRelayStub;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.PttBridge;
import eu.pelnemex.conversations.xmpp.manager.PresenceManager;

import global.omemo.app.policy.PolicyManager;
import global.omemo.app.ptt.PttManager;
import global.omemo.app.ptt.PttTalkActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;


/** The Secure Radio bar of a chat between two accounts that have the radio on. */
@RunWith(RobolectricTestRunner.class)
public class SecureRadioBarTest {

    private PortalStub portal;
    private PttRelayStub relay;

    @After
    public void tearDown() throws Exception {
        PttManager.get(RuntimeEnvironment.getApplication()).disarm("test");
        ChatBackend.shutdown();
        relay.stop();
        portal.stop();
    }

    private static void press(View view, int action) {
        final MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void chooseMute(View muteButton, int item) {
        muteButton.performClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** The microphone and the Opus codecs are devices: Robolectric's encoder passes each frame through. */
    private static void fakeMicrophone() {
        final MediaFormat opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16000, 1);
        for (boolean encoder : new boolean[] {true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder ? "opus.enc" : "opus.dec").setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(opus).setIsEncoder(encoder).build()).build());
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, new ShadowMediaCodec.CodecConfig(640, 640, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                SystemClock.sleep(20);
                return sizeInShorts;
            }
        });
    }

    /** The title of the radio's page notification, or null. */
    private static String pageTitle(Application app) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "secure_radio_page".equals(n.getChannelId()))
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    @Test
    public void theRadioBarTalksPagesMutesReportsQualityAndOpensSettings() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        fakeMicrophone();
        portal = PortalStub.start();
        relay = PttRelayStub.start(portal);
        final XmppConnectionService service = ChatBackend.install();
        final Account[] pair = ComposerTest.contacts(service);
        final Account alice = pair[0];
        final Account bob = pair[1];
        final String token = portal.issueDeviceToken();
        final JSONObject radioOn = new JSONObject().put("apps_ptt_disabled", false).put("ptt_relay_url", relay.wssUrl());
        PolicyEndpoints.setPolicy(portal, token, 1, radioOn);
        final PolicyManager policy = new PolicyManager(app);
        policy.saveActivation(relay.httpsBaseUrl(), token, 1, radioOn);
        policy.saveJid(alice.getJid().asBareJid().toString());
        policy.recordActivatedAccount(bob.getJid().asBareJid().toString(), relay.httpsBaseUrl(), portal.issueDeviceToken(), 1, radioOn, "s", false);
        // Both apps now have the radio on and say so in their presence.
        alice.xmppConnection.getManager(PresenceManager.class).available();
        bob.xmppConnection.getManager(PresenceManager.class).available();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        final Conversation chat = service.findOrCreateConversation(alice, bob.jid);
        ChatBackend.await(() -> PttManager.get(app).isSupportedFor(chat));
        final ConversationFragment fragment = Screens.openChat(chat);
        final View bar = fragment.binding.getRoot().findViewById(R.id.secure_radio_bar);

        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(fragment.secureRadioEligible);
        assertFalse(fragment.secureRadioVoiceNoteFallback);
        final View talk = bar.findViewById(R.id.secure_radio_talk_button);
        assertEquals(View.GONE, ((View) talk.getParent()).getVisibility());
        bar.findViewById(R.id.secure_radio_summary).performClick();
        assertEquals(View.VISIBLE, ((View) talk.getParent()).getVisibility());

        // Press to talk holds the radio's transmission until release; the bar shows the live state. Twice.
        final TextView status = bar.findViewById(R.id.secure_radio_status);
        for (int time = 0; time < 2; time++) {
            ChatBackend.await(() -> fragment.secureRadioState == 1);
            assertEquals(app.getString(R.string.ptt_radio_ready), status.getText().toString());
            press(talk, MotionEvent.ACTION_DOWN);
            assertTrue(fragment.secureRadioPressActive);
            ChatBackend.await(() -> fragment.secureRadioState == 2);
            assertTrue(status.getText().toString().startsWith(app.getString(R.string.ptt_radio_talking)));
            // half a second of talk, so the announce reaches Bob while Alice talks: here his side shares her
            // radio manager, which a late announce would move onto his chat
            final int frames = relay.framesRelayed;
            ChatBackend.await(() -> relay.framesRelayed >= frames + 25);
            press(talk, MotionEvent.ACTION_UP);
            assertFalse(fragment.secureRadioPressActive);
            ChatBackend.await(() -> fragment.secureRadioState == 1);
        }

        // A page, then an urgent one (a long press): Bob is asked to join Alice's channel.
        final View page = bar.findViewById(R.id.secure_radio_page_button);
        page.performClick();
        assertEquals(app.getString(R.string.ptt_paged), ShadowToast.getTextOfLatestToast());
        ChatBackend.await(() -> pageTitle(app) != null);
        assertEquals(app.getString(R.string.ptt_page_title, alice.jid.getLocal()), pageTitle(app));
        page.performLongClick();
        ChatBackend.await(() -> app.getString(R.string.ptt_page_title_urgent, alice.jid.getLocal()).equals(pageTitle(app)));
        // the radio's presence, announces and pages are no rows in either side's chat
        assertTrue(chat.getMessages().isEmpty());
        assertTrue(service.findOrCreateConversation(bob, alice.jid).getMessages().isEmpty());

        // Mute: this chat, then all radios, each toggled back.
        final View mute = bar.findViewById(R.id.secure_radio_mute_button);
        chooseMute(mute, 1);
        assertTrue(chat.getBooleanAttribute("ptt_muted", false));
        assertEquals(app.getString(R.string.ptt_mute_on_toast), ShadowToast.getTextOfLatestToast());
        chooseMute(mute, 1);
        assertFalse(chat.getBooleanAttribute("ptt_muted", false));
        assertEquals(app.getString(R.string.ptt_mute_off_toast), ShadowToast.getTextOfLatestToast());
        chooseMute(mute, 2);
        assertTrue(PttBridge.isRadioMutedAll(app));
        assertFalse(chat.getBooleanAttribute("ptt_muted", false));
        chooseMute(mute, 2);
        assertFalse(PttBridge.isRadioMutedAll(app));

        // Quality, then the talk screen's settings on this channel.
        bar.findViewById(R.id.secure_radio_signal_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(fragment.secureRadioState == 0 ? app.getString(R.string.ptt_quality_offline)
                : PttBridge.relayQuality(app) == 0 ? app.getString(R.string.ptt_quality_measuring) : "Link quality"));
        bar.findViewById(R.id.secure_radio_settings_button).performClick();
        final Intent settings = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(PttTalkActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(bob.jid.asBareJid().toString(), settings.getStringExtra("global.omemo.ptt.extra.CHANNEL_JID"));
        assertTrue(settings.getBooleanExtra("global.omemo.ptt.extra.OPEN_SETTINGS", false));

        shadowOf(Looper.getMainLooper()).idle();
    }
}
