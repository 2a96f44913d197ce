package eu.pelnemex.conversations.ui;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.databinding.DialogBlockContactBinding;
import eu.pelnemex.conversations.entities.Blockable;

/** Asks before an address goes on the block list (with a spam report if ticked), or comes off it. */
public final class BlockContactDialog {

    private BlockContactDialog() {}

    public static void show(XmppActivity activity, Blockable blockable, String serverMsgId) {
        final boolean blocked = blockable.isBlocked();
        final DialogBlockContactBinding binding =
                DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.dialog_block_contact, null, false);
        final String address = blockable.getBlockedJid().asBareJid().toString();
        binding.text.setText(activity.getString(blocked ? R.string.unblock_contact_text : R.string.block_contact_text, address));
        binding.reportSpam.setVisibility(blocked ? View.GONE : View.VISIBLE);
        new MaterialAlertDialogBuilder(activity).setView(binding.getRoot())
                .setPositiveButton(blocked ? R.string.unblock : R.string.block, (dialog, which) -> {
                    if (blocked) activity.xmppConnectionService.sendUnblockRequest(blockable);
                    else activity.xmppConnectionService.sendBlockRequest(blockable, binding.reportSpam.isChecked(), serverMsgId);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
