package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.util.concurrent.FutureCallback;

import de.gultsch.common.MiniUri;

import eu.pelnemex.conversations.databinding.ActivityConversationsBinding;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;

/**
 * The hub: the brand toolbar over the chats, and the bottom navigation to calls, contacts, apps
 * and settings. Without an account it leads to activation.
 */
public class ConversationsActivity extends XmppActivity {

    public static final String ACTION_VIEW_CONVERSATION = "eu.pelnemex.conversations.action.VIEW";
    public static final String EXTRA_CONVERSATION = "conversationUuid";

    private ActivityConversationsBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_conversations);
        setSupportActionBar(binding.toolbar);
        wireBottomNav(findViewById(R.id.bottom_nav));
        // Back on the chats list, the toolbar shows the brand again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) setTitle(R.string.app_name);
        });
    }

    /** The toolbar's wordmark shows the title: the brand on the chats list, the contact in a chat. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        final android.widget.TextView wordmark = findViewById(R.id.toolbar_brand_wordmark);
        if (wordmark != null) wordmark.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.hub_overflow, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_account_info) {
            startActivity(new Intent(this, global.omemo.app.account.AccountInfoActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_discover_channels) {
            startActivity(new Intent(this, ChannelDiscoveryActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_invite && xmppConnectionServiceBound && !xmppConnectionService.accounts.isEmpty()) {
            new ConversationsScreenActions(1, this).accept(xmppConnectionService.accounts.get(0));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (xmppConnectionServiceBound) processIntent();
    }

    @Override
    protected void refreshUiReal() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        if (fragment instanceof XmppFragment) ((XmppFragment) fragment).refresh();
    }

    /** A chat's row changed (read, a new message): the chats list shows it anew when it is on screen. */
    public void onConversationsListItemUpdated() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConversationsOverviewFragment) ((ConversationsOverviewFragment) fragment).refresh();
        }
    }

    @Override
    protected void onBackendConnected() {
        if (xmppConnectionService.accounts.isEmpty()) {
            // Started without a link, activation redeems every managed secret as one batch.
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }
        processIntent();
    }

    private void processIntent() {
        final Intent intent = getIntent();
        if (intent != null && ACTION_VIEW_CONVERSATION.equals(intent.getAction())) {
            final Conversation conversation =
                    xmppConnectionService.findConversationByUuid(intent.getStringExtra(EXTRA_CONVERSATION));
            intent.setAction(null);
            if (conversation != null) {
                openConversation(conversation);
                return;
            }
        }
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // An xmpp: link: the chat of the first account with that address.
            intent.setAction(null);
            try {
                final MiniUri mini = MiniUri.tryInternalParse(intent.getData().toString());
                if (mini instanceof MiniUri.Xmpp) {
                    openConversation(xmppConnectionService.findOrCreateConversation(
                            xmppConnectionService.accounts.get(0), ((MiniUri.Xmpp) mini).jid));
                    return;
                }
            } catch (IllegalArgumentException e) {
                // shown below
            }
            Toast.makeText(this, R.string.invalid_jid, Toast.LENGTH_LONG).show();
        }
        showOverviewIfEmpty();
        refreshUiReal();
    }

    private void openConversation(Conversation conversation) {
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        if (current instanceof ConversationFragment
                && conversation == ((ConversationFragment) current).conversation) return;
        getSupportFragmentManager().popBackStackImmediate();
        showOverviewIfEmpty();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, ConversationFragment.newInstance(conversation.getUuid()))
                .addToBackStack(null).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void showOverviewIfEmpty() {
        if (getSupportFragmentManager().findFragmentById(R.id.main_fragment) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, new ConversationsOverviewFragment()).commitNow();
        }
    }

    /** Shows the invite link that came (the server's, or the account's own) on the invite screen. */
    FutureCallback<Uri> inviteCallback(Account account, Toast toast) {
        return new FutureCallback<Uri>() {
            @Override
            public void onSuccess(Uri invite) {
                if (toast != null) toast.cancel();
                startActivity(new Intent(ConversationsActivity.this, EasyOnboardingInviteActivity.class)
                        .putExtra("account", account.jid.asBareJid().toString()).putExtra("invite", invite.toString()));
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                if (toast != null) toast.cancel();
                Toast.makeText(ConversationsActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
    }

    /** Chats is this screen; the other destinations open on top of it, so back returns here. */
    private void wireBottomNav(BottomNavigationView bar) {
        if (bar == null) return;
        bar.setSelectedItemId(R.id.nav_chats);
        // The Apps tab goes when no mini app is enabled, as on the other screens.
        bar.getMenu().findItem(R.id.nav_apps).setVisible(global.omemo.app.miniapps.MiniAppRegistry.anyEnabled(this));
        bar.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_contacts) {
                startActivity(new Intent(this, StartConversationActivity.class));
                return false;
            }
            if (item.getItemId() == R.id.nav_calls) {
                startActivity(new Intent(this, global.omemo.app.calls.CallHistoryActivity.class));
                return false;
            }
            if (item.getItemId() == R.id.nav_apps) {
                startActivity(new Intent(this, global.omemo.app.miniapps.AppsActivity.class));
                return false;
            }
            if (item.getItemId() == R.id.nav_settings) {
                startActivity(new Intent(this, eu.pelnemex.conversations.ui.activity.SettingsActivity.class));
                return false;
            }
            return item.getItemId() == R.id.nav_chats;
        });
    }
}
