package eu.pelnemex.conversations.crypto;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import co.misazo.app.PasswordRewrapTask;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;

import org.openintents.openpgp.OpenPgpError;
import org.openintents.openpgp.util.OpenPgpApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** OpenPGP (XEP-0027) through the provider app's API: whether it holds a contact's key, and a message's body encrypted. */
public class PgpEngine {

    /** The provider needs its user first: {@link #pendingIntent} opens its screen. */
    public static class UserInputRequiredException extends Exception {
        public final PendingIntent pendingIntent;

        public UserInputRequiredException(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
        }
    }

    private final OpenPgpApi api;

    public PgpEngine(OpenPgpApi api) {
        this.api = api;
    }

    /** True once the provider holds a key for the contact's address. */
    public ListenableFuture<Boolean> hasKey(Contact contact) {
        final SettableFuture<Boolean> future = SettableFuture.create();
        final Intent request = new Intent(OpenPgpApi.ACTION_GET_KEY_IDS)
                .putExtra(OpenPgpApi.EXTRA_USER_IDS, new String[]{contact.jid.asBareJid().toString()});
        api.executeApiAsync(request, null, null, result -> {
            final int code = result.getIntExtra(OpenPgpApi.RESULT_CODE, OpenPgpApi.RESULT_CODE_ERROR);
            if (code == OpenPgpApi.RESULT_CODE_SUCCESS) {
                future.set(Boolean.TRUE);
            } else if (code == OpenPgpApi.RESULT_CODE_USER_INTERACTION_REQUIRED) {
                future.setException(new UserInputRequiredException(result.getParcelableExtra(OpenPgpApi.RESULT_INTENT)));
            } else {
                final OpenPgpError error = result.getParcelableExtra(OpenPgpApi.RESULT_ERROR);
                logError(contact.account, error);
                future.setException(new IllegalStateException(error == null || error.message == null ? "" : error.message));
            }
        });
        return future;
    }

    /** Encrypts the message's body to the contact's key and the account's own; done once the message carries it. */
    public ListenableFuture<Void> encrypt(Message message) {
        final SettableFuture<Void> future = SettableFuture.create();
        final Conversation conversation = message.conversation;
        final Intent request = new Intent(OpenPgpApi.ACTION_ENCRYPT).putExtra(OpenPgpApi.EXTRA_USER_IDS,
                new String[]{conversation.contactJid.toString(), conversation.account.jid.asBareJid().toString()});
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        api.executeApiAsync(request, new ByteArrayInputStream(message.body.getBytes(StandardCharsets.UTF_8)), out,
                new PasswordRewrapTask(out, message, future, conversation));
        return future;
    }

    public static void logError(Account account, OpenPgpError error) {
        Log.d(Config.LOGTAG, account.jid + ": OpenPGP error " + (error == null ? null : error.message));
    }
}
