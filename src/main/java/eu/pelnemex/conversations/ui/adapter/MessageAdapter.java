package eu.pelnemex.conversations.ui.adapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import co.silento.chat.R;

import eu.pelnemex.conversations.databinding.ItemMessageContentBinding;
import eu.pelnemex.conversations.databinding.ItemMessageEndBinding;
import eu.pelnemex.conversations.databinding.ItemMessageStatusBinding;
import eu.pelnemex.conversations.databinding.ItemMessageRtpSessionBinding;
import eu.pelnemex.conversations.databinding.ItemMessageStartBinding;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.utils.MiniAppCard;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;

import java.util.List;

/** Message rows: received ones start-aligned (item_message_start), sent ones end-aligned (item_message_end). */
public class MessageAdapter extends ArrayAdapter<Message> {

    private static final int RECEIVED = 0;
    private static final int SENT = 1;
    private static final int RTP_SESSION = 2;
    private static final int STATUS = 3;

    /** Told when a message's contact picture is tapped. */
    public interface OnContactPictureClicked {
        void onContactPictureClicked(Message message);
    }

    public final XmppActivity activity;
    public OnContactPictureClicked mOnContactPictureClickedListener;
    /** The conversation screen showing these rows: the reactions chosen in its picker go through it. */
    public eu.pelnemex.conversations.ui.ConversationFragment fragment;

    public MessageAdapter(XmppActivity activity, List<Message> messages) {
        super(activity, 0, messages);
        this.activity = activity;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        final Message message = getItem(position);
        if (message.type == Message.TYPE_RTP_SESSION) return RTP_SESSION;
        if (message.type == Message.TYPE_STATUS) return STATUS;
        return message.isReceived() ? RECEIVED : SENT;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        final Message message = getItem(position);
        final boolean received = getItemViewType(position) == RECEIVED;
        ViewDataBinding binding = view == null ? null : DataBindingUtil.getBinding(view);
        if (getItemViewType(position) == RTP_SESSION) {
            final ItemMessageRtpSessionBinding row = binding != null ? (ItemMessageRtpSessionBinding) binding
                    : DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_message_rtp_session, parent, false);
            row.messageBody.setText(rtpSessionText(getContext(), message));
            row.indicatorReceived.setImageResource(message.isReceived()
                    ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing);
            return row.getRoot();
        }
        if (getItemViewType(position) == STATUS) {
            final ItemMessageStatusBinding row = binding != null ? (ItemMessageStatusBinding) binding
                    : DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_message_status, parent, false);
            row.messagePhoto.setVisibility(View.GONE);
            row.loadMoreMessages.setVisibility(View.VISIBLE);
            row.loadMoreMessages.setOnClickListener(new MessageAdapterClickListener(this, message, 0));
            return row.getRoot();
        }
        if (binding == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    received ? R.layout.item_message_start : R.layout.item_message_end, parent, false);
        }
        final CharSequence time = DateUtils.formatDateTime(getContext(), message.timestamp, DateUtils.FORMAT_SHOW_TIME);
        if (received) {
            final ItemMessageStartBinding start = (ItemMessageStartBinding) binding;
            showBody(start.messageContent.messageBody, message.body);
            showFileOrLocation(start.messageContent, message);
            start.messagePhoto.setOnClickListener(new MessageAdapterClickListener(this, message, 5));
            start.messageTime.setText(time);
            showReactions(start.reactions, start.messageContent.messageBody, message);
            showSecurity(start.securityIndicator, message);
        } else {
            final ItemMessageEndBinding end = (ItemMessageEndBinding) binding;
            showBody(end.messageContent.messageBody, message.body);
            showFileOrLocation(end.messageContent, message);
            end.messagePhoto.setOnClickListener(new MessageAdapterClickListener(this, message, 5));
            end.messageTime.setText(time);
            showReactions(end.reactions, end.messageContent.messageBody, message);
            end.indicatorReceived.setVisibility(message.status == Message.STATUS_SEND ? View.VISIBLE : View.GONE);
            showSecurity(end.securityIndicator, message);
        }
        return binding.getRoot();
    }

    /** A call's row: how it went, from this account's side. */
    public static String rtpSessionText(android.content.Context context, Message message) {
        final boolean received = message.isReceived();
        if (JingleRtpConnection.MISSED.equals(message.body)) {
            return context.getString(received ? R.string.rtp_row_missed : R.string.rtp_row_unanswered);
        }
        if (JingleRtpConnection.DECLINED.equals(message.body)) {
            return context.getString(received ? R.string.rtp_row_declined_incoming : R.string.rtp_row_declined_outgoing);
        }
        return context.getString(received ? R.string.rtp_row_incoming : R.string.rtp_row_outgoing,
                DateUtils.formatElapsedTime(Long.parseLong(message.body)));
    }

    private static final String[] QUICK_REACTIONS = {"\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F"};

    /**
     * The message's reactions as chips, each emoji with its count, checked where this account is
     * among those who chose it: a tap adds or withdraws this account's own, a long press lists who
     * reacted. A long press on the body opens the reaction picker.
     */
    private void showReactions(com.google.android.material.chip.ChipGroup group, View body, Message message) {
        body.setOnLongClickListener(v -> {
            showAddReactionDialog(message);
            return true;
        });
        group.removeAllViews();
        final java.util.Set<String> mine = message.getReactionsOf(message.conversation.account.jid.asBareJid().toString());
        for (java.util.Map.Entry<String, List<String>> entry : message.getAggregatedReactions().entrySet()) {
            final com.google.android.material.chip.Chip chip = new com.google.android.material.chip.Chip(getContext());
            chip.setText(entry.getKey() + " " + entry.getValue().size());
            chip.setCheckable(true);
            chip.setChecked(mine.contains(entry.getKey()));
            chip.setOnClickListener(v -> {
                final java.util.Set<String> toggled = new java.util.LinkedHashSet<>(mine);
                if (!toggled.remove(entry.getKey())) toggled.add(entry.getKey());
                new MessageAdapterReactionConsumer(this, message, 0).accept(toggled);
            });
            chip.setOnLongClickListener(v -> (Boolean) new MessageAdapterReactionFunction(this, message, 0).apply(entry.getKey()));
            group.addView(chip);
        }
        group.setVisibility(group.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /** The reaction picker: a quick emoji, or one typed, is added to (or, if chosen again, taken from) this account's reactions. */
    public void showAddReactionDialog(Message message) {
        final eu.pelnemex.conversations.databinding.DialogAddReactionBinding picker = DataBindingUtil.inflate(
                LayoutInflater.from(activity), R.layout.dialog_add_reaction, null, false);
        final androidx.appcompat.app.AlertDialog dialog =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity).setView(picker.getRoot()).create();
        final java.util.Set<String> mine = message.getReactionsOf(message.conversation.account.jid.asBareJid().toString());
        final java.util.function.Consumer<String> choose = emoji -> {
            if (!mine.remove(emoji)) mine.add(emoji);
            new eu.pelnemex.conversations.ui.ReactionOrRoomConsumer(fragment, message, 0).accept(mine);
            dialog.dismiss();
        };
        for (String emoji : QUICK_REACTIONS) {
            final com.google.android.material.button.MaterialButton button =
                    new com.google.android.material.button.MaterialButton(activity);
            button.setText(emoji);
            button.setOnClickListener(v -> choose.accept(emoji));
            picker.emojis.addView(button);
        }
        picker.more.setVisibility(View.GONE);
        picker.keyboard.setOnClickListener(v -> {
            final String typed = picker.emojiTextInput.getText() == null ? "" : picker.emojiTextInput.getText().toString().trim();
            if (!typed.isEmpty()) choose.accept(typed);
        });
        dialog.show();
    }

    /** Lists who reacted to the message with {@code emoji}; true, as a handled long press. */
    public Boolean showDetailedReaction(Message message, String emoji) {
        final List<String> who = message.getAggregatedReactions().get(emoji);
        if (who == null) return false;
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setTitle(emoji)
                .setItems(who.toArray(new String[0]), null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    /**
     * A file's row: its Download button while the file is not on this device, then its picture
     * (a tap opens it) or an Open button; a shared location opens in a maps app on a tap.
     */
    private void showFileOrLocation(ItemMessageContentBinding content, Message message) {
        final java.io.File file = message.relativeFilePath == null ? null : new java.io.File(message.relativeFilePath);
        final boolean here = file != null && file.exists();
        final int height = getContext().getResources().getDisplayMetrics().heightPixels / 3;
        // a picture that doesn't decode gets the Open button
        final android.graphics.Bitmap picture = here && message.type == Message.TYPE_IMAGE
                ? eu.pelnemex.conversations.persistance.FileBackend.getPicture(file, height) : null;
        final boolean image = picture != null;
        content.downloadButton.setVisibility(message.fileUrl != null && !image ? View.VISIBLE : View.GONE);
        content.messageImage.setVisibility(image ? View.VISIBLE : View.GONE);
        if (image) {
            content.messageImage.setMaxHeight(height);
            content.messageImage.setImageBitmap(picture);
            content.messageImage.setOnClickListener(new MessageAdapterClickListener(this, message, 4));
        } else if (message.fileUrl != null) {
            content.downloadButton.setText(here ? getContext().getString(R.string.open_file, file.getName()) : getContext().getString(R.string.binding_download));
            content.downloadButton.setOnClickListener(new MessageAdapterClickListener(this, message, here ? 2 : 1));
        } else if (eu.pelnemex.conversations.utils.GeoHelper.isGeoUri(message.body)) {
            content.messageBody.setOnClickListener(new MessageAdapterClickListener(this, message, 3));
        }
    }

    /** Opens the message's file in an app that shows its type. */
    public void openDownloadable(Message message) {
        final java.io.File file = new java.io.File(message.relativeFilePath);
        final String mime = eu.pelnemex.conversations.utils.MimeUtils.guessMimeTypeFromExtension(
                eu.pelnemex.conversations.utils.MimeUtils.extractRelevantExtension(file.getName()));
        eu.pelnemex.conversations.ui.util.ViewUtil.view(activity, file, message.uuid, mime == null ? "*/*" : mime);
    }

    /** The lock beside the time of an end-to-end (OMEMO) encrypted message. */
    private static void showSecurity(ImageView indicator, Message message) {
        indicator.setImageResource(R.drawable.ic_lock_24dp);
        indicator.setVisibility(message.encryption == Message.ENCRYPTION_AXOLOTL ? View.VISIBLE : View.GONE);
    }

    /**
     * A mini-app card shows its plain text, and a tap opens what it points at: a receipt's web
     * page, a flight's or vessel's position on its map, a market alert's details.
     */
    private static void showBody(TextView view, String body) {
        final MiniAppCard.Card card = MiniAppCard.decode(body);
        if (card == null) {
            view.setText(body);
            view.setOnClickListener(null);
            return;
        }
        view.setText(body.substring(body.indexOf('\n') + 1));
        switch (card.kind) {
            case SPEI_RECEIPT: view.setOnClickListener(new MessageAdapterCardClickListener(card, 0)); break;
            case AVIATION_TRACK:
            case MARINE_POSITION: view.setOnClickListener(new MessageAdapterCardClickListener(card, 1)); break;
            case MARKET_ALERT_CRYPTO: view.setOnClickListener(new MessageAdapterCardClickListener(card, 2)); break;
            default: view.setOnClickListener(null); break;
        }
    }
}
