package eu.pelnemex.conversations.ui.adapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import eu.pelnemex.conversations.databinding.ItemConversationBinding;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/** Rows of conversations: name, last message and its time. */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    public interface OnConversationClicked {
        void onConversationClicked(Conversation conversation);
    }

    private final List<Conversation> conversations = new ArrayList<>();
    private final OnConversationClicked listener;
    /** Opens the archived chats; its row closes the list while any chat is archived. */
    public Runnable archivedRowClick;
    private boolean archivedRow;

    public ConversationAdapter(OnConversationClicked listener) {
        this.listener = listener;
    }

    public void setConversations(List<Conversation> list) {
        conversations.clear();
        conversations.addAll(list);
        notifyDataSetChanged();
    }

    public void setArchivedRow(boolean shown) {
        if (archivedRow == shown) return;
        archivedRow = shown;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ItemConversationBinding binding =
                DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_conversation, parent, false);
        return new ConversationViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        if (position == conversations.size()) {
            holder.binding.conversationName.setText(R.string.archived_chats);
            holder.binding.conversationLastmsg.setText("");
            holder.binding.senderName.setVisibility(View.GONE);
            holder.binding.conversationLastmsgImg.setVisibility(View.GONE);
            holder.binding.conversationLastupdate.setText("");
            holder.binding.unreadCount.setUnreadCount(0);
            holder.binding.getRoot().setOnClickListener(v -> {
                if (archivedRowClick != null) archivedRowClick.run();
            });
            return;
        }
        final Conversation conversation = conversations.get(position);
        final Message latest = conversation.getLatestMessage();
        holder.binding.conversationName.setText(conversation.getName());
        holder.binding.conversationLastmsg.setText(latest == null ? "" : latest.type == Message.TYPE_RTP_SESSION
                ? MessageAdapter.rtpSessionText(holder.itemView.getContext(), latest)
                : eu.pelnemex.conversations.utils.MiniAppCard.plainText(latest.body));
        holder.binding.senderName.setVisibility(View.GONE);
        holder.binding.conversationLastmsgImg.setVisibility(View.GONE);
        holder.binding.conversationLastupdate.setText(latest == null ? ""
                : DateUtils.formatSameDayTime(latest.timestamp, System.currentTimeMillis(),
                DateFormat.SHORT, DateFormat.SHORT));
        holder.binding.unreadCount.setUnreadCount(conversation.unreadCount());
        holder.binding.getRoot().setOnClickListener(v -> listener.onConversationClicked(conversation));
    }

    @Override
    public int getItemCount() {
        return conversations.size() + (archivedRow ? 1 : 0);
    }

    public static class ConversationViewHolder extends RecyclerView.ViewHolder {
        final ItemConversationBinding binding;

        ConversationViewHolder(ItemConversationBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
