package eu.pelnemex.conversations.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.databinding.ActivityEditAccountBinding;
import eu.pelnemex.conversations.databinding.DialogPresenceBinding;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.PresenceTemplate;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.PresenceTemplateAdapter;
import eu.pelnemex.conversations.xmpp.Jid;

import im.conversations.android.xmpp.model.data.Data;

import java.util.ArrayList;

/**
 * An account's editing screen: its address, password and server, its key, its presence and its
 * deletion; without an account it adds one, registered on its server when asked to.
 */
public class EditAccountActivity extends XmppActivity implements XmppConnectionService.OnCaptchaRequested {

    public static final String EXTRA_ACCOUNT = "account";
    private static final String[] SHOWS = {null, "away", "xa", "dnd"};

    public ActivityEditAccountBinding binding;
    public Dialog mCaptchaDialog;
    private Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_edit_account);
        setSupportActionBar(binding.toolbar);
        binding.namePort.setVisibility(View.VISIBLE);
        binding.saveButton.setOnClickListener(v -> save());
        binding.cancelButton.setOnClickListener(v -> finish());
        binding.showQrCodeButton.setOnClickListener(v -> showQrCode(account.getShareableUri()));
    }

    @Override
    protected void onBackendConnected() {
        final String jid = getIntent().getStringExtra(EXTRA_ACCOUNT);
        account = jid == null ? null : xmppConnectionService.findAccountByJid(Jid.of(jid));
        if (account != null) {
            binding.accountJid.setText(account.jid.asBareJid().toString());
            binding.accountPassword.setText(account.password);
            binding.hostname.setText(account.hostname);
            binding.port.setText(String.valueOf(account.port));
            binding.yourName.setText(account.getDisplayName());
        }
        binding.accountJid.setEnabled(account == null);
        binding.accountRegisterNew.setVisibility(account == null ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
        refreshUiReal();
    }

    @Override
    protected void refreshUiReal() {
        if (account == null) return;
        binding.serviceOutage.setVisibility(account.isServiceOutage() ? View.VISIBLE : View.GONE);
        final String fingerprint = account.getAxolotlService() == null ? null : account.getAxolotlService().getOwnFingerprint();
        binding.axolotlFingerprintBox.setVisibility(fingerprint == null ? View.GONE : View.VISIBLE);
        binding.axolotlFingerprint.setText(fingerprint);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editaccount, menu);
        menu.findItem(R.id.action_change_presence).setVisible(account != null);
        menu.findItem(R.id.action_delete_account).setVisible(account != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_change_presence) {
            changePresence();
            return true;
        } else if (item.getItemId() == R.id.action_delete_account) {
            deleteAccount(account, this::finish);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The presence dialog: show and status message, with the saved messages offered as the user types. */
    private void changePresence() {
        final DialogPresenceBinding dialog = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.dialog_presence, null, false);
        dialog.statusMessage.setAdapter(new PresenceTemplateAdapter(this, new ArrayList<>(xmppConnectionService.getPresenceTemplates())));
        dialog.statusMessage.setText(account.presenceStatusMessage);
        final int[] buttons = {R.id.online, R.id.away, R.id.xa, R.id.dnd};
        for (int i = 0; i < SHOWS.length; i++) {
            if (java.util.Objects.equals(SHOWS[i], account.presenceShow)) dialog.show.check(buttons[i]);
        }
        new MaterialAlertDialogBuilder(this).setTitle(R.string.change_presence).setView(dialog.getRoot())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.binding_save, (d, which) -> {
                    String show = null;
                    for (int i = 0; i < buttons.length; i++) if (dialog.show.getCheckedRadioButtonId() == buttons[i]) show = SHOWS[i];
                    xmppConnectionService.changeStatus(account, show,
                            new PresenceTemplate(dialog.statusMessage.getText().toString().trim()));
                })
                .show();
    }

    /** Saves the address, password and server, and logs in again; a new account is added, and registered first when asked. */
    private void save() {
        final String password = binding.accountPassword.getText() == null ? "" : binding.accountPassword.getText().toString();
        final String hostname = binding.hostname.getText().toString().trim();
        final boolean created = account == null;
        if (created) {
            final Jid jid;
            try {
                jid = Jid.of(binding.accountJid.getText().toString().trim());
            } catch (IllegalArgumentException e) {
                binding.accountJidLayout.setError(getString(R.string.invalid_jid));
                return;
            }
            account = new Account(jid, password);
            account.setOption(Account.OPTION_REGISTER, binding.accountRegisterNew.isChecked());
        }
        account.password = password;
        account.hostname = hostname.isEmpty() ? null : hostname;
        try {
            account.port = Integer.parseInt(binding.port.getText().toString().trim());
        } catch (NumberFormatException e) {
            account.port = 5222;
        }
        if (created) {
            xmppConnectionService.createAccount(account);
            getIntent().putExtra(EXTRA_ACCOUNT, account.jid.asBareJid().toString());
            onBackendConnected();
        } else {
            xmppConnectionService.updateAccount(account);
            xmppConnectionService.reconnectAccountInBackground(account);
            finish();
        }
    }

    /** The server asks for a captcha before it registers the account. */
    @Override
    public void onCaptchaRequested(Account account, Data data, Bitmap captcha) {
        runOnUiThread(new XmppScreenActions(this, captcha, account, data));
    }
}
