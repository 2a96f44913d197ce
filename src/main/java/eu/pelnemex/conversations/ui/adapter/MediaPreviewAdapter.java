package eu.pelnemex.conversations.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import eu.pelnemex.conversations.databinding.ItemMediaPreviewBinding;
import eu.pelnemex.conversations.ui.util.Attachment;

import java.util.ArrayList;
import java.util.List;

/** The composer's row of files to send with the next message; each can be removed before sending. */
public class MediaPreviewAdapter extends RecyclerView.Adapter<MediaPreviewAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ItemMediaPreviewBinding binding;

        ViewHolder(ItemMediaPreviewBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    private final List<Attachment> attachments = new ArrayList<>();

    public void addMediaPreviews(List<Attachment> added) {
        attachments.addAll(added);
        notifyDataSetChanged();
    }

    public boolean hasAttachments() {
        return !attachments.isEmpty();
    }

    /** The files to send, the preview emptied. */
    public List<Attachment> takeAttachments() {
        final List<Attachment> taken = new ArrayList<>(attachments);
        attachments.clear();
        notifyDataSetChanged();
        return taken;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_media_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Attachment attachment = attachments.get(position);
        holder.binding.mediaPreview.setImageURI(attachment.uri);
        holder.binding.deleteButton.setOnClickListener(v -> {
            attachments.remove(attachment);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }
}
