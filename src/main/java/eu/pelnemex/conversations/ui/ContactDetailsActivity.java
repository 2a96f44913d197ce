package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.widget.TextView;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.xmpp.Jid;

/** A contact's details: its name, address and the account it is a contact of. */
public class ContactDetailsActivity extends XmppActivity {

    public static final String EXTRA_CONTACT = "contact";

    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    @Override
    protected void onBackendConnected() {
        final Account account = xmppConnectionService.findAccountByJid(Jid.of(getIntent().getStringExtra(EditAccountActivity.EXTRA_ACCOUNT)));
        if (account == null) {
            finish();
            return;
        }
        contact = account.getRoster().getContact(Jid.of(getIntent().getStringExtra(EXTRA_CONTACT)));
        refreshUiReal();
    }

    @Override
    protected void refreshUiReal() {
        if (contact == null) return;
        setTitle(contact.getDisplayName());
        ((TextView) findViewById(R.id.details_contactjid)).setText(contact.jid.toString());
        ((TextView) findViewById(R.id.details_account)).setText(getString(R.string.using_account, contact.account.jid.asBareJid()));
    }
}
