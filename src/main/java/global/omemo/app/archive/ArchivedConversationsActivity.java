/*
 * Lists conversations stored with archived status and lets the user restore or permanently delete
 * each one from a popup menu on its row. Every reload queries DatabaseBackend afresh. Once the
 * XmppConnectionService is bound, a reload keeps only conversations whose account uuid matches a
 * loaded account and attaches that account. Restoring writes the available status to the database
 * and adds the conversation to the service's in-memory list. Deleting removes its messages and row
 * in one transaction and drops it from that list, and both actions then refresh the service's
 * conversation UI and rebuild this list.
 */
package global.omemo.app.archive;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ArchivedConversationsActivity extends XmppActivity {

    private RecyclerView list;
    private TextView empty;
    private Adapter adapter;

    /**
     * No-op: the list is refreshed only by reload, from onBackendConnected, onResume and after
     * each restore or delete.
     */
    @Override
    public void refreshUiReal() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_conversations);
        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        this.list = findViewById(R.id.archived_list);
        this.empty = findViewById(R.id.empty_state);
    }

    private void onNavigationClicked(View view) {
        finish();
    }

    @Override
    public void onBackendConnected() {
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only reloads once the service is bound; before that, onBackendConnected performs the
        // first load.
        if (xmppConnectionService != null) {
            reload();
        }
    }

    /**
     * Builds a new Adapter over a fresh query on each call rather than updating the old one; with
     * no rows, the old adapter stays attached but the list is hidden behind the empty state.
     */
    private void reload() {
        final List<Conversation> archived = loadArchived();
        if (archived.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            return;
        }
        list.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        this.adapter = new Adapter(archived);
        list.setAdapter(adapter);
    }

    /** Archived conversations; once the service is bound, only those of known accounts. */
    private List<Conversation> loadArchived() {
        final List<Conversation> all =
                DatabaseBackend.getInstance(getApplicationContext())
                        .getConversations(Conversation.STATUS_ARCHIVED);
        final XmppConnectionService service = xmppConnectionService;
        // Before the service is bound, every archived row is returned without an account attached.
        if (service == null) {
            return all;
        }
        final List<Account> accounts = service.getAccounts();
        final List<Conversation> result = new ArrayList<>(all.size());
        for (final Conversation conversation : all) {
            // Each conversation scans all accounts, so cost grows with conversations times
            // accounts; the first account with an equal uuid is attached.
            for (final Account account : accounts) {
                if (account.getUuid().equals(conversation.getAccountUuid())) {
                    conversation.setAccount(account);
                    break;
                }
            }
            // A conversation is kept only if getAccount is non-null after the scan, which hides
            // archived rows of accounts the service does not hold.
            if (conversation.getAccount() != null) {
                result.add(conversation);
            }
        }
        return result;
    }

    private void restore(final Conversation conversation) {
        final XmppConnectionService service = xmppConnectionService;
        // Restore needs the service's in-memory list, so it silently does nothing before binding.
        if (service == null) {
            return;
        }
        // The status is persisted first so the next loadArchived no longer returns this row.
        conversation.setStatus(Conversation.STATUS_AVAILABLE);
        DatabaseBackend.getInstance(getApplicationContext()).updateConversation(conversation);
        final List<Conversation> conversations = service.conversations;
        // The contains check avoids a duplicate entry if the list already holds an equal
        // conversation.
        if (!conversations.contains(conversation)) {
            conversations.add(conversation);
        }
        service.updateConversationUi();
        reload();
    }

    private void showRowMenu(final View view, final Conversation conversation) {
        final PopupMenu popup = new PopupMenu(this, view);
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.restore_conversation);
        // Item ids 1 and 2 are matched in the listener below; order 1 places delete after restore,
        // which uses order 0 (Menu.NONE).
        popup.getMenu().add(Menu.NONE, 2, 1, R.string.permanently_delete);
        popup.setOnMenuItemClickListener(
                item -> {
                    if (item.getItemId() == 1) {
                        restore(conversation);
                        return true;
                    }
                    if (item.getItemId() == 2) {
                        confirmPermanentDelete(conversation);
                        return true;
                    }
                    return false;
                });
        popup.show();
    }

    private void confirmPermanentDelete(final Conversation conversation) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.permanently_delete)
                .setMessage(R.string.permanently_delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(
                        R.string.delete,
                        (dialog, which) -> performPermanentDelete(conversation, dialog, which))
                .show();
    }

    private void performPermanentDelete(
            final Conversation conversation, final DialogInterface dialog, final int which) {
        final DatabaseBackend backend =
                DatabaseBackend.getInstance(getApplicationContext());
        final long start = SystemClock.elapsedRealtime();
        final SQLiteDatabase database = backend.getWritableDatabase();
        // Both deletes share one transaction, and endTransaction in finally commits only if
        // setTransactionSuccessful was reached. An exception therefore leaves both the messages
        // and the conversation row in place.
        database.beginTransaction();
        try {
            final String[] uuid = {conversation.getUuid()};
            // Messages are removed by conversationUuid before the conversation row they belong to.
            database.delete("messages", "conversationUuid=?", uuid);
            database.delete("conversations", "uuid=?", uuid);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Logs the bare JID when present, else the uuid, with the elapsed milliseconds of the
        // database work.
        Log.d(
                Config.LOGTAG,
                "deleted conversation "
                        + (conversation.getJid() == null
                                ? conversation.getUuid()
                                : conversation.getJid().asBareJid())
                        + " in "
                        + (SystemClock.elapsedRealtime() - start)
                        + "ms");
        final XmppConnectionService service = xmppConnectionService;
        if (service != null) {
            // Without a bound service only the database rows are removed, and the in-memory list
            // is left untouched.
            service.conversations.remove(conversation);
            service.updateConversationUi();
        }
        reload();
    }

    public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        /**
         * Holds the list passed in rather than a copy; reload always supplies a new list, so the
         * adapter never sees later changes.
         */
        private final List<Conversation> rows;

        public Adapter(final List<Conversation> rows) {
            this.rows = rows;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_archived_conversation, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final Conversation conversation = rows.get(position);
            holder.name.setText(displayName(conversation));
            holder.meta.setText(
                    conversation.getJid() == null ? "" : conversation.getJid().toString());
            // Click and long click both open the same restore/delete menu for this row.
            holder.itemView.setOnClickListener(
                    view -> showRowMenu(view, conversation));
            holder.itemView.setOnLongClickListener(
                    view -> {
                        showRowMenu(view, conversation);
                        return true;
                    });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Any exception from getName is swallowed; a null or empty name falls back to the full
         * JID, and a missing JID to "(unknown)".
         */
        private CharSequence displayName(final Conversation conversation) {
            try {
                final CharSequence name = conversation.getName();
                if (name != null && name.length() > 0) {
                    return name;
                }
            } catch (Exception ignored) {
                // fall through
            }
            return conversation.getJid() == null
                    ? "(unknown)"
                    : conversation.getJid().toString();
        }

        public final class VH extends RecyclerView.ViewHolder {

            final TextView name;
            final TextView meta;

            public VH(final View view) {
                super(view);
                this.name = view.findViewById(R.id.archived_name);
                this.meta = view.findViewById(R.id.archived_meta);
            }
        }
    }
}
