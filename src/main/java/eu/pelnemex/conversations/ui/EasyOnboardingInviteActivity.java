package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import co.silento.chat.R;

import com.google.zxing.WriterException;

import eu.pelnemex.conversations.databinding.ActivityEasyInviteBinding;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.BarcodeProvider;
import eu.pelnemex.conversations.xmpp.Jid;

/**
 * The invite screen: the invite link for the account (extra {@code account}, its bare address) as
 * text and QR code, and a button that shares it. The link is extra {@code invite}; without one it
 * is the account's own shareable link.
 */
public class EasyOnboardingInviteActivity extends XmppActivity {

    private ActivityEasyInviteBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_easy_invite);
        setSupportActionBar(binding.toolbar);
        setTitle(R.string.invite_to_app);
        binding.invite.setVisibility(View.GONE);
    }

    @Override
    protected void refreshUiReal() {}

    @Override
    protected void onBackendConnected() {
        String invite = getIntent().getStringExtra("invite");
        if (invite == null) {
            final String address = getIntent().getStringExtra("account");
            final Account account = address == null ? null : xmppConnectionService.findAccountByJid(Jid.of(address));
            if (account == null) {
                finish();
                return;
            }
            invite = account.getShareableUri().toString();
        }
        final String link = invite;
        binding.tapToShare.setText(getString(R.string.invite_tap_to_share, link));
        try {
            binding.qrCode.setImageBitmap(BarcodeProvider.create2dBarcodeBitmap(link, 512, Color.BLACK, Color.WHITE));
        } catch (WriterException e) {
            binding.qrCode.setVisibility(View.GONE);
        }
        binding.shareButton.setOnClickListener(v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null)));
        binding.inProgress.setVisibility(View.GONE);
        binding.invite.setVisibility(View.VISIBLE);
    }
}
