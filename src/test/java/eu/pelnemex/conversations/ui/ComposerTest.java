package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import co.silento.chat.ChatBackend;
import co.silento.chat.Screens;
import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.widget.MyLocation;
import eu.pelnemex.conversations.utils.VoiceChangerEffects;
import eu.pelnemex.conversations.utils.VoiceChangerMode;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.lock.VaultImagePickerBridgeActivity;
import global.omemo.app.ui.PhotoComposeActivity;
import global.omemo.app.voice.PushToTalkRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.openintents.openpgp.util.OpenPgpApi;
import org.osmdroid.views.MapView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The conversation screen's composer and bars, between two accounts on the local prosody. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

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

    /** Taps the attach button and the sheet's tile {@code tileId}; returns the picker the app started. */
    private static Intent attachTile(ConversationFragment fragment, int tileId) {
        fragment.binding.getRoot().findViewById(R.id.attachButton).performClick();
        final Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(tileId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        return shadowOf(fragment.requireActivity()).getNextStartedActivityForResult().intent;
    }

    private static Message lastFileMessage(Conversation conversation, int count) throws InterruptedException {
        ChatBackend.await(() -> conversation.getMessages().stream().filter(m -> m.relativeFilePath != null).count() == count);
        return conversation.getMessages().stream().filter(m -> m.relativeFilePath != null).reduce((a, b) -> b).get();
    }

    @Test
    public void picturesAndDocumentsUploadAndThePeerDownloadsThem() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final ConversationFragment aliceSide = Screens.openChat(service.findOrCreateConversation(alice, bob.jid));
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);

        // A document from the document picker.
        final Intent picker = attachTile(aliceSide, R.id.tile_document);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        final byte[] document = "%PDF-1.4 quarterly report".getBytes(StandardCharsets.UTF_8);
        final Uri documentUri = Uri.parse("content://com.example.documents/report.pdf");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(documentUri, new ByteArrayInputStream(document));
        shadowOf(aliceSide.requireActivity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(documentUri));
        final Message received = lastFileMessage(bobsChat, 1);
        assertTrue(received.fileUrl.startsWith("http://127.0.0.1:15280/"));
        assertTrue(received.fileUrl.endsWith("report.pdf"));
        assertArrayEquals(document, Files.readAllBytes(new File(received.relativeFilePath).toPath()));

        // A picture from the camera, which writes it where the app asked.
        final Intent camera = attachTile(aliceSide, R.id.tile_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        final Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        final byte[] picture = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "media"), output.getLastPathSegment()))) {
            out.write(picture);
        }
        shadowOf(aliceSide.requireActivity()).receiveResult(camera, Activity.RESULT_OK, null);
        final Message photo = lastFileMessage(bobsChat, 2);
        assertTrue(photo.fileUrl.endsWith(".jpg"));
        assertArrayEquals(picture, Files.readAllBytes(new File(photo.relativeFilePath).toPath()));
        assertEquals(2, aliceSide.binding.messagesView.getAdapter().getCount());

        // A document that can't be read: no message, the reason shows.
        final Intent again = attachTile(aliceSide, R.id.tile_document);
        shadowOf(aliceSide.requireActivity()).receiveResult(again, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/nonexistent/lost.pdf"))));
        ChatBackend.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Could not attach the file"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, service.findOrCreateConversation(alice, bob.jid).getMessages().size());
    }

    @Test
    public void aFileForAPeerWithoutOmemoWaitsUntilTheChatMayGoPlain() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Jid nobody = Jid.of("nobody-" + System.nanoTime() + "@chat.local");
        final Conversation chat = service.findOrCreateConversation(alice, nobody);
        final ConversationFragment aliceSide = Screens.openChat(chat);
        ChatBackend.await(() -> alice.getAxolotlService().fetchDeviceListStatus.containsKey(nobody));

        aliceSide.binding.getRoot().findViewById(R.id.attachButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tile_document).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(aliceSide.requireActivity()).getNextStartedActivityForResult());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Message.ENCRYPTION_NONE, chat.getNextEncryption());
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(aliceSide.requireActivity()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aFileInAnOpenPgpChatWaitsForThePeersKeyInTheProviderAndGoesOutEncrypted() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation chat = service.findOrCreateConversation(alice, bob.jid);
        chat.setNextEncryption(Message.ENCRYPTION_PGP);
        final ConversationFragment aliceSide = Screens.openChat(chat);
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);
        final ShadowActivity screen = shadowOf(aliceSide.requireActivity());
        final ShadowActivity.IntentForResult[] started = {null};

        // The provider holds no key of Bob's yet: its own screen opens, not the picker.
        OpenPgpApi.createKey(alice.jid.asBareJid().toString());
        aliceSide.binding.getRoot().findViewById(R.id.attachButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tile_document).performClick();
        ChatBackend.await(() -> (started[0] = screen.getNextStartedActivityForResult()) != null);
        assertEquals(OpenPgpApi.ACTION_GET_KEY_IDS, started[0].intent.getAction());

        // Its user makes Bob's key there; back in the chat, the picker opens.
        OpenPgpApi.createKey(bob.jid.asBareJid().toString());
        screen.receiveResult(started[0].intent, Activity.RESULT_OK, null);
        ChatBackend.await(() -> (started[0] = screen.getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_GET_CONTENT, started[0].intent.getAction());
        final byte[] document = "%PDF-1.4 sealed".getBytes(StandardCharsets.UTF_8);
        final Uri documentUri = Uri.parse("content://com.example.documents/sealed.pdf");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(documentUri, new ByteArrayInputStream(document));
        screen.receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().setData(documentUri));

        final Message received = lastFileMessage(bobsChat, 1);
        final Message sent = lastFileMessage(chat, 1);
        assertEquals(Message.STATUS_SEND, sent.status);
        assertEquals(Message.ENCRYPTION_DECRYPTED, sent.encryption);
        assertFalse(sent.encryptedBody.isEmpty());
        assertFalse(received.body.contains(sent.fileUrl));
        assertArrayEquals(document, Files.readAllBytes(new File(received.relativeFilePath).toPath()));
    }

    @Test
    public void aSecureVaultPhotoGoesThroughThePhotoComposerAndIsSent() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final ConversationFragment aliceSide = Screens.openChat(service.findOrCreateConversation(alice, bob.jid));
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);

        final Intent vault = attachTile(aliceSide, R.id.tile_gallery);
        assertEquals(VaultImagePickerBridgeActivity.class.getName(), vault.getComponent().getClassName());
        final byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7, 7};
        final Uri picked = Uri.parse("content://global.omemo.vault.images/item/holiday.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        shadowOf(aliceSide.requireActivity()).receiveResult(vault, Activity.RESULT_OK, new Intent().setData(picked));

        final Intent[] composer = new Intent[1];
        ChatBackend.await(() -> (composer[0] = shadowOf(aliceSide.requireActivity()).peekNextStartedActivityForResult() == null
                ? null : shadowOf(aliceSide.requireActivity()).getNextStartedActivityForResult().intent) != null);
        assertEquals(PhotoComposeActivity.class.getName(), composer[0].getComponent().getClassName());
        final Uri staged = composer[0].getParcelableExtra(PhotoComposeActivity.EXTRA_PHOTO_URI);
        assertEquals("1", staged.getQueryParameter("vaultStaged"));
        final File stagedFile = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "media"), staged.getLastPathSegment());
        assertTrue(stagedFile.getName().endsWith(".png"));
        assertArrayEquals(photo, Files.readAllBytes(stagedFile.toPath()));

        shadowOf(aliceSide.requireActivity()).receiveResult(composer[0], Activity.RESULT_OK,
                new Intent().putExtra(PhotoComposeActivity.EXTRA_PHOTO_URI, staged).putExtra(PhotoComposeActivity.EXTRA_CAPTION, "from the vault"));
        final Message received = lastFileMessage(bobsChat, 1);
        assertArrayEquals(photo, Files.readAllBytes(new File(received.relativeFilePath).toPath()));
        ChatBackend.await(() -> bobsChat.getMessages().stream().anyMatch(m -> "from the vault".equals(m.body)));
        ChatBackend.await(() -> !stagedFile.exists());
    }

    /** Two accounts that are each other's contacts and see each other online. */
    static Account[] contacts(XmppConnectionService service) throws Exception {
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        service.createContact(bob.getRoster().getContact(alice.jid));
        ChatBackend.await(() -> "none".equals(bob.getRoster().getContact(alice.jid).subscription));
        service.createContact(alice.getRoster().getContact(bob.jid));
        ChatBackend.await(() -> alice.getRoster().getContact(bob.jid).online);
        // Alice approves Bob's earlier request, as a tap on it would.
        alice.xmppConnection.sendStanza(new Element("presence").setAttribute("to", bob.jid.toString()).setAttribute("type", "subscribed"));
        ChatBackend.await(() -> bob.getRoster().getContact(alice.jid).online
                && "both".equals(alice.getRoster().getContact(bob.jid).subscription));
        return new Account[]{alice, bob};
    }

    private static void touch(View view, int action, float x) {
        final MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The microphone is a device: what it "recorded" is written where the recorder writes. */
    private static File speak(ConversationFragment fragment, byte[] audio) throws Exception {
        final Field field = PushToTalkRecorder.class.getDeclaredField("recorder");
        field.setAccessible(true);
        final File file = new File(shadowOf((MediaRecorder) field.get(fragment.pushToTalkRecorder)).getOutputPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
        }
        return file;
    }

    @Test
    public void holdingTheMicRecordsAVoiceNoteThatReleaseSendsAndSlidingLeftDrops() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final ConversationFragment aliceSide = Screens.openChat(service.findOrCreateConversation(alice, bob.jid));
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);
        final View mic = aliceSide.binding.getRoot().findViewById(R.id.micShortcutButton);
        final TextView hint = aliceSide.binding.getRoot().findViewById(R.id.recording_slide_hint);
        final float distance = aliceSide.getResources().getDisplayMetrics().density * 100;

        touch(mic, MotionEvent.ACTION_DOWN, 500);
        assertTrue(aliceSide.pushToTalkRecorder.isRecording());
        final byte[] audio = "voice note audio".getBytes(StandardCharsets.UTF_8);
        speak(aliceSide, audio);
        touch(mic, MotionEvent.ACTION_UP, 500);
        final Message note = lastFileMessage(bobsChat, 1);
        assertTrue(note.fileUrl.endsWith(".m4a"));
        assertArrayEquals(audio, Files.readAllBytes(new File(note.relativeFilePath).toPath()));

        // Sliding left short of the distance keeps the note; reaching it cancels on release.
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        final File dropped = speak(aliceSide, audio);
        touch(mic, MotionEvent.ACTION_MOVE, 500 - distance + 1);
        assertEquals(aliceSide.getString(R.string.slide_to_cancel), hint.getText().toString());
        touch(mic, MotionEvent.ACTION_MOVE, 500 - distance);
        assertEquals(aliceSide.getString(R.string.release_to_cancel), hint.getText().toString());
        touch(mic, MotionEvent.ACTION_UP, 500 - distance);
        assertFalse(dropped.exists());
        assertFalse(aliceSide.pushToTalkRecorder.isRecording());
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.findOrCreateConversation(alice, bob.jid).getMessages().size());
    }

    private static byte[] pcm(short[] samples) {
        final ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        return bytes.array();
    }

    @Test
    public void withTheVoiceChangerChosenTheSentVoiceNoteIsTheChangedOne() throws Exception {
        // The codecs are devices: Robolectric's pass the samples through, so the recorded "AAC" track is PCM itself.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final Conversation chat = service.findOrCreateConversation(alice, bob.jid);
        final ConversationFragment aliceSide = Screens.openChat(chat);
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);

        assertTrue(shadowOf(aliceSide.requireActivity()).clickMenuItem(R.id.action_voice_changer));
        shadowOf(Looper.getMainLooper()).idle();
        final ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final int pitchedUp = VoiceChangerMode.PITCHED_UP.ordinal();
        modes.performItemClick(modes.getAdapter().getView(pitchedUp, null, modes), pitchedUp, 0);
        assertEquals(VoiceChangerMode.PITCHED_UP, ConversationFragment.voiceChangerMode(chat));

        final View mic = aliceSide.binding.getRoot().findViewById(R.id.micShortcutButton);
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        final short[] samples = new short[1000];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i * 30);
        final File recording = speak(aliceSide, pcm(samples));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recording.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1), pcm(samples));
        touch(mic, MotionEvent.ACTION_UP, 500);
        final Message note = lastFileMessage(bobsChat, 1);
        assertTrue(note.fileUrl.endsWith("_vc.m4a"));
        assertArrayEquals(pcm(VoiceChangerEffects.apply(samples, VoiceChangerMode.PITCHED_UP)), Files.readAllBytes(new File(note.relativeFilePath).toPath()));
        assertFalse(recording.exists());
    }

    @Test
    public void aBurnTimeMakesMessagesDisappearOnBothSidesAndNeedsAPeerThatSupportsIt() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account[] pair = contacts(service);
        final Conversation chat = service.findOrCreateConversation(pair[0], pair[1].jid);
        final ConversationFragment aliceSide = Screens.openChat(chat);
        final Conversation bobsChat = service.findOrCreateConversation(pair[1], pair[0].jid);
        final View burnButton = aliceSide.binding.getRoot().findViewById(R.id.burnTimeButton);

        burnButton.performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Rows follow the steps: the 1 hour row sets 3600 s, and reopening marks it as the current one.
        picker.getContentView().findViewById(R.id.burn_row_1h).performClick();
        assertEquals(3600, chat.getLongAttribute("burn_default_seconds"));
        assertFalse(picker.isShowing());
        burnButton.performClick();
        picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(Color.parseColor("#F97316"), ((TextView) picker.getContentView().findViewById(R.id.burn_row_1h)).getCurrentTextColor());
        assertNotEquals(Color.parseColor("#F97316"), ((TextView) picker.getContentView().findViewById(R.id.burn_row_6h)).getCurrentTextColor());
        picker.getContentView().findViewById(R.id.burn_row_30s).performClick();
        assertEquals(30, chat.getLongAttribute("burn_default_seconds"));

        aliceSide.binding.textinput.setText("this burns");
        aliceSide.binding.textinput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ChatBackend.await(() -> bobsChat.getLatestMessage() != null);
        assertEquals(30, bobsChat.getLatestMessage().burnSeconds);
        assertEquals(1, chat.getMessages().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(chat.getMessages().isEmpty());
        assertTrue(bobsChat.getMessages().isEmpty());
        assertEquals(0, aliceSide.binding.messagesView.getAdapter().getCount());

        // Someone whose app never said it takes burn timers gets the explanation, not the picker.
        final ConversationFragment stranger = Screens.openChat(service.findOrCreateConversation(pair[0], Jid.of("nobody@chat.local")));
        final PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        stranger.binding.getRoot().findViewById(R.id.burnTimeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(stranger.getString(R.string.burn_time_unsupported_body),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void aBurningMessageWrittenOfflineIsSentOnceOnlineInsteadOfBurningUnsent() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation chat = service.findOrCreateConversation(alice, bob.jid);
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);
        chat.setAttribute("burn_default_seconds", 30L);
        alice.xmppConnection.disconnect();
        final Message message = new Message(chat, "written offline", 0, Message.STATUS_UNSEND);
        service.sendMessage(message);
        ChatBackend.await(() -> message.burnSeconds == 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        service.reconnectAccountInBackground(alice);
        ChatBackend.await(() -> bobsChat.getLatestMessage() != null);
        assertEquals("written offline", bobsChat.getLatestMessage().body);
    }

    @Test
    public void aBurnTimeStillRunsOutAfterARestart() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Conversation chat = service.findOrCreateConversation(ChatBackend.newAccount(service), Jid.of("nobody@chat.local"));
        chat.setAttribute("burn_default_seconds", 30L);
        final Message message = new Message(chat, "burns after a restart", 0, Message.STATUS_UNSEND);
        service.sendMessage(message);
        ChatBackend.await(() -> message.status == Message.STATUS_SEND);
        ChatBackend.shutdown();
        final Conversation again = ChatBackend.install().getConversations().get(0);
        assertEquals(1, again.getMessages().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(again.getMessages().isEmpty());
    }

    /** Opens the block choices from the chat's bar and picks {@code item}. */
    private static void chooseBlock(ConversationFragment fragment, int item) {
        fragment.binding.snackbarSecondaryAction.performClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blockingStopsMessagesUntilUnblockedAndRejectingStopsPresence() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account[] pair = contacts(service);
        final Account alice = pair[0];
        final Account bob = pair[1];
        final Conversation chat = service.findOrCreateConversation(alice, bob.jid);
        final ConversationFragment aliceSide = Screens.openChat(chat);
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);
        assertEquals(View.VISIBLE, aliceSide.binding.snackbar.getVisibility());

        // The domain choice names the whole domain; cancelled here.
        chooseBlock(aliceSide, R.id.block_domain);
        final AlertDialog domainDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) domainDialog.findViewById(R.id.text)).getText().toString().contains("Block chat.local?"));
        domainDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        chooseBlock(aliceSide, R.id.block_contact);
        final AlertDialog blockDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) blockDialog.findViewById(R.id.text)).getText().toString().contains(bob.jid.toString()));
        blockDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(() -> chat.isBlocked());
        ChatBackend.await(() -> aliceSide.binding.snackbarAction.getText().toString().equals(aliceSide.getString(R.string.unblock)));
        assertEquals(View.VISIBLE, aliceSide.binding.snackbarAction.getVisibility());
        service.sendMessage(new Message(bobsChat, "while blocked", 0, Message.STATUS_UNSEND));

        aliceSide.binding.snackbarAction.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(() -> !chat.isBlocked());
        service.sendMessage(new Message(bobsChat, "after unblocking", 0, Message.STATUS_UNSEND));
        ChatBackend.await(() -> chat.getLatestMessage() != null);
        assertEquals("after unblocking", chat.getLatestMessage().body);
        assertEquals(1, chat.getMessages().size());

        // Reject: Bob no longer gets Alice's presence.
        chooseBlock(aliceSide, R.id.reject);
        ChatBackend.await(() -> "from".equals(bob.getRoster().getContact(alice.jid).subscription));
    }

    /** Answers, as the system's permission screen does, the location permission that {@code screen} asked for: granted or denied. */
    private static void answerLocationPermission(Activity screen, boolean granted) {
        final Intent asked = shadowOf(screen).getNextStartedActivity();
        final String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(java.util.Arrays.asList(names).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        final int[] results = new int[names.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) shadowOf(screen.getApplication()).grantPermissions(names);
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveLocationIsSentForTheChosenDurationOnceThePermissionIsGranted() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Application app = RuntimeEnvironment.getApplication();
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix(19.432608, -99.133209));
        final ConversationFragment aliceSide = Screens.openChat(service.findOrCreateConversation(alice, bob.jid));
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);

        // a new install: the share asks for the location; denied, it is refused with a word and nothing goes
        for (boolean granted : new boolean[] {false, true}) {
            aliceSide.binding.getRoot().findViewById(R.id.attachButton).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tile_live_location).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            final ListView durations = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            durations.performItemClick(durations.getAdapter().getView(0, null, durations), 0, 0);
            answerLocationPermission(aliceSide.requireActivity(), granted);
            assertEquals(app.getString(granted ? R.string.live_location_sharing : R.string.location_permission_needed),
                    ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, service.findOrCreateConversation(alice, bob.jid).getMessages().size());
        ChatBackend.await(() -> bobsChat.getLatestMessage() != null);
        assertEquals("geo:19.432608,-99.133209", bobsChat.getLatestMessage().body);

        shadowOf(locations).simulateLocation(fix(19.5, -99.2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConversationFragment.LIVE_LOCATION_INTERVAL_MS));
        ChatBackend.await(() -> "geo:19.500000,-99.200000".equals(bobsChat.getLatestMessage().body));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConversationFragment.LIVE_LOCATION_DURATIONS_MS[0]));
        final int sent = service.findOrCreateConversation(alice, bob.jid).getMessages().size();
        assertEquals(15, sent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(sent, service.findOrCreateConversation(alice, bob.jid).getMessages().size());
        // every fix has reached Bob before the test ends: none is still on its way into the next test's looper
        ChatBackend.await(() -> bobsChat.getMessages().size() == sent);
    }

    @Test
    public void theLocationTileShowsWhereTheDeviceIsOnAMapAndSharesIt() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Application app = RuntimeEnvironment.getApplication();
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix(48.8584, 2.2945));
        final ConversationFragment aliceSide = Screens.openChat(service.findOrCreateConversation(alice, bob.jid));
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);

        final Intent map = attachTile(aliceSide, R.id.tile_location);
        final LocationActivity screen = Robolectric.buildActivity(LocationActivity.class, map).setup().get();
        // a new install: the map asks for the location; denied, Share stays off and the screen says why
        answerLocationPermission(screen, false);
        assertEquals(app.getString(R.string.location_permission_needed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.share_button).isEnabled());
        screen.findViewById(R.id.fab).performClick();
        answerLocationPermission(screen, true);
        assertTrue(((MapView) screen.findViewById(R.id.map)).getOverlays().stream().anyMatch(o -> o instanceof MyLocation));
        screen.findViewById(R.id.share_button).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(aliceSide.requireActivity()).receiveResult(map, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        ChatBackend.await(() -> bobsChat.getLatestMessage() != null);
        assertEquals("geo:48.858400,2.294500", bobsChat.getLatestMessage().body);
    }

    private static Location fix(double latitude, double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
