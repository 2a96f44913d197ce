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

import eu.pelnemex.conversations.databinding.ItemMessageEndBinding;
import eu.pelnemex.conversations.databinding.ItemMessageStartBinding;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.utils.MiniAppCard;

import java.util.List;

/** Message rows: received ones start-aligned (item_message_start), sent ones end-aligned (item_message_end). */
public class MessageAdapter extends ArrayAdapter<Message> {

    private static final int RECEIVED = 0;
    private static final int SENT = 1;

    public final XmppActivity activity;

    public MessageAdapter(XmppActivity activity, List<Message> messages) {
        super(activity, 0, messages);
        this.activity = activity;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isReceived() ? RECEIVED : SENT;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        final Message message = getItem(position);
        final boolean received = getItemViewType(position) == RECEIVED;
        ViewDataBinding binding = view == null ? null : DataBindingUtil.getBinding(view);
        if (binding == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    received ? R.layout.item_message_start : R.layout.item_message_end, parent, false);
        }
        final CharSequence time = DateUtils.formatDateTime(getContext(), message.timestamp, DateUtils.FORMAT_SHOW_TIME);
        if (received) {
            final ItemMessageStartBinding start = (ItemMessageStartBinding) binding;
            showBody(start.messageContent.messageBody, message.body);
            start.messageTime.setText(time);
            showSecurity(start.securityIndicator, message);
        } else {
            final ItemMessageEndBinding end = (ItemMessageEndBinding) binding;
            showBody(end.messageContent.messageBody, message.body);
            end.messageTime.setText(time);
            end.indicatorReceived.setVisibility(message.status == Message.STATUS_SEND ? View.VISIBLE : View.GONE);
            showSecurity(end.securityIndicator, message);
        }
        return binding.getRoot();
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
