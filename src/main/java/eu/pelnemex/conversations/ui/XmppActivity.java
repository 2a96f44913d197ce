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
        }
    }

    @Override
    protected void onStop() {
        if (xmppConnectionServiceBound) xmppConnectionService.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (xmppConnectionServiceBound) {
            unbindService(connection);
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

    private android.widget.Toast toast;

    /** Shows {@code message} in place of the toast this screen showed last. */
    public void replaceToast(String message) {
        if (toast != null) toast.cancel();
        toast = android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT);
        toast.show();
    }
}
