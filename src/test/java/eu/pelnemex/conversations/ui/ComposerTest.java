package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The conversation screen's composer and bars, between two accounts on the local prosody. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    /** Opens the conversation through the hub, as a tap on its row does. */
    static ConversationFragment open(Conversation conversation) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                .putExtra(ConversationsActivity.EXTRA_CONVERSATION, conversation.getUuid());
        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ConversationFragment) hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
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
        final ConversationFragment aliceSide = open(service.findOrCreateConversation(alice, bob.jid));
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
}
