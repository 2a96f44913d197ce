package eu.pelnemex.conversations.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;

/**
 * Base of the app's screens: binds {@link XmppConnectionService} while started; subclasses fill
 * their views in {@link #onBackendConnected()} once the backend is there and redraw in
 * {@link #refreshUiReal()}, which runs on every backend update.
 */
public abstract class XmppActivity extends AppCompatActivity implements XmppConnectionService.OnUpdate {

    public XmppConnectionService xmppConnectionService;
    public boolean xmppConnectionServiceBound = false;
    private boolean serviceBindRequested = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof XmppConnectionService.XmppConnectionBinder)) return;
            xmppConnectionService = ((XmppConnectionService.XmppConnectionBinder) service).getService();
            xmppConnectionServiceBound = true;
            xmppConnectionService.addListener(XmppActivity.this);
            onBackendConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            xmppConnectionServiceBound = false;
        }
    };

    protected abstract void refreshUiReal();

    protected abstract void onBackendConnected();

    @Override
    protected void onStart() {
        super.onStart();
        if (xmppConnectionServiceBound) {
            xmppConnectionService.addListener(this);
            onBackendConnected();
        } else {
            final Intent intent = new Intent(this, XmppConnectionService.class);
            startService(intent);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
            serviceBindRequested = true;
        }
    }

    @Override
    protected void onStop() {
        if (xmppConnectionServiceBound) xmppConnectionService.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (serviceBindRequested) {
            unbindService(connection);
            serviceBindRequested = false;
            xmppConnectionServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackendUpdate() {
        refreshUi();
    }

    public void refreshUi() {
        refreshUiReal();
    }

    /** Sends the account's new set of reactions to the message. */
    public void sendReactions(eu.pelnemex.conversations.entities.Message message, java.util.Collection<String> reactions) {
        xmppConnectionService.sendReactions(message, reactions);
    }

    /** Opens the conversation in the hub. */
    public void switchToConversation(Conversation conversation) {
        final Intent intent = new Intent(this, ConversationsActivity.class);
        intent.setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION);
        intent.putExtra(ConversationsActivity.EXTRA_CONVERSATION, conversation.getUuid());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Opens the contact's details. */
    public void switchToContactDetails(eu.pelnemex.conversations.entities.Contact contact, String messageFingerprint) {
        startActivity(new Intent(this, ContactDetailsActivity.class)
                .putExtra(EditAccountActivity.EXTRA_ACCOUNT, contact.account.jid.asBareJid().toString())
                .putExtra(ContactDetailsActivity.EXTRA_CONTACT, contact.jid.toString()));
    }

    /** Opens the account's editing screen. */
    public void switchToAccount(eu.pelnemex.conversations.entities.Account account, String fingerprint) {
        startActivity(new Intent(this, EditAccountActivity.class)
                .putExtra(EditAccountActivity.EXTRA_ACCOUNT, account.jid.asBareJid().toString()));
    }

    /** Shows the link as a QR code to scan. */
    public void showQrCode(de.gultsch.common.MiniUri uri) {
        showQrCode(uri instanceof de.gultsch.common.MiniUri.Xmpp
                ? ((de.gultsch.common.MiniUri.Xmpp) uri).asUri() : ((de.gultsch.common.MiniUri.Transformable) uri).uri);
    }

    public void showQrCode(android.net.Uri uri) {
        final String content = uri.toString();
        final android.widget.ImageView image = new android.widget.ImageView(this);
        try {
            image.setImageBitmap(eu.pelnemex.conversations.services.BarcodeProvider.create2dBarcodeBitmap(
                    content, 640, android.graphics.Color.BLACK, android.graphics.Color.WHITE));
        } catch (com.google.zxing.WriterException e) {
            android.widget.Toast.makeText(this, e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this).setTitle(content).setView(image).show();
    }

    /** Asks before deleting the account, from this device or also from its server; {@code postDelete} runs once it is gone. */
    public void deleteAccount(eu.pelnemex.conversations.entities.Account account, Runnable postDelete) {
        final android.widget.CheckBox fromServer = new android.widget.CheckBox(this);
        fromServer.setText(co.silento.chat.R.string.delete_account_from_server);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(co.silento.chat.R.string.delete_account)
                .setMessage(getString(co.silento.chat.R.string.account_info_remove_account_confirm, account.jid.asBareJid()))
                .setView(fromServer)
                .setNegativeButton(co.silento.chat.R.string.cancel, null)
                .setPositiveButton(co.silento.chat.R.string.account_info_remove_account_button, (dialog, which) -> {
                    if (!fromServer.isChecked()) {
                        xmppConnectionService.deleteAccount(account);
                        postDelete.run();
                        return;
                    }
                    final androidx.appcompat.app.AlertDialog progress = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                            .setMessage(co.silento.chat.R.string.deleting_account).setCancelable(false).show();
                    com.google.common.util.concurrent.Futures.addCallback(xmppConnectionService.unregisterAccount(account),
                            new AccountUnregisterCallback(progress, account, this, postDelete),
                            com.google.common.util.concurrent.MoreExecutors.directExecutor());
                })
                .show();
    }

    /** The server removed the account: it goes from this device too. */
    public void onAccountDeletedSuccess(eu.pelnemex.conversations.entities.Account account, androidx.appcompat.app.AlertDialog dialog, Runnable postDelete) {
        dialog.dismiss();
        xmppConnectionService.deleteAccount(account);
        postDelete.run();
    }

    private android.widget.Toast toast;

    /** Shows {@code message} in place of the toast this screen showed last. */
    public void replaceToast(String message) {
        if (toast != null) toast.cancel();
        toast = android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT);
        toast.show();
    }
}
