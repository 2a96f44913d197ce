package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.PagerAdapter;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.databinding.ActivityStartConversationBinding;
import eu.pelnemex.conversations.databinding.DialogEnterJidBinding;
import eu.pelnemex.conversations.databinding.ItemContactBinding;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.xmpp.Jid;

import java.util.ArrayList;
import java.util.List;

/** Contacts: every account's roster; a tap opens the chat, the button adds a contact by address. */
public class StartConversationActivity extends XmppActivity {

    private ActivityStartConversationBinding binding;
    private final List<Contact> contacts = new ArrayList<>();
    private ArrayAdapter<Contact> contactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_start_conversation);
        setSupportActionBar(binding.toolbar);
        contactsAdapter = new ArrayAdapter<Contact>(this, 0, contacts) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                ItemContactBinding item = view == null ? null : DataBindingUtil.getBinding(view);
                if (item == null) {
                    item = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_contact, parent, false);
                }
                final Contact contact = getItem(position);
                item.contactDisplayName.setText(contact.getDisplayName());
                item.contactJid.setText(contact.jid.toString());
                return item.getRoot();
            }
        };
        final ListView list = new ListView(this);
        list.setAdapter(contactsAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> openConversation(contacts.get(position)));
        binding.startConversationViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(list);
                return list;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(R.string.contacts);
            }
        });
        binding.tabLayout.setupWithViewPager(binding.startConversationViewPager);
        binding.speedDial.getMainFab().setOnClickListener(v -> showEnterJidDialog());
        final BottomNavigationView bar = findViewById(R.id.bottom_nav);
        if (bar != null) {
            bar.setSelectedItemId(R.id.nav_contacts);
            bar.setOnItemSelectedListener(item -> {
                if (item.getItemId() != R.id.nav_chats) return item.getItemId() == R.id.nav_contacts;
                startActivity(new Intent(this, ConversationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                return false;
            });
        }
    }

    @Override
    protected void refreshUiReal() {
        if (xmppConnectionService == null) return;
        contacts.clear();
        for (Account account : xmppConnectionService.accounts) contacts.addAll(account.getRoster().getContacts());
        contactsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onBackendConnected() {
        refreshUiReal();
    }

    private void openConversation(Contact contact) {
        switchToConversation(xmppConnectionService.findOrCreateConversation(contact.account, contact.jid));
        finish();
    }

    /** Asks for an address and the account to add it to; a bad address keeps the dialog open. */
    public AlertDialog showEnterJidDialog() {
        final DialogEnterJidBinding dialogBinding =
                DataBindingUtil.inflate(getLayoutInflater(), R.layout.dialog_enter_jid, null, false);
        final List<String> accountJids = new ArrayList<>();
        for (Account account : xmppConnectionService.accounts) accountJids.add(account.jid.asBareJid().toString());
        dialogBinding.account.setSimpleItems(accountJids.toArray(new String[0]));
        if (!accountJids.isEmpty()) dialogBinding.account.setText(accountJids.get(0), false);
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.add_contact)
                .setView(dialogBinding.getRoot())
                .setPositiveButton(R.string.add, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final Jid jid;
            final Account account;
            try {
                jid = Jid.ofUserInput(String.valueOf(dialogBinding.jid.getText()));
                account = xmppConnectionService.findAccountByJid(Jid.of(String.valueOf(dialogBinding.account.getText())));
            } catch (IllegalArgumentException e) {
                dialogBinding.jidLayout.setError(getString(R.string.invalid_jid));
                return;
            }
            if (account == null || jid.getLocal() == null) {
                dialogBinding.jidLayout.setError(getString(R.string.invalid_jid));
                return;
            }
            final Contact contact = account.getRoster().getContact(jid);
            xmppConnectionService.createContact(contact);
            dialog.dismiss();
            openConversation(contact);
        });
        return dialog;
    }
}
