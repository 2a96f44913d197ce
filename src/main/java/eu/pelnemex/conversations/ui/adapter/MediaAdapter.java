package eu.pelnemex.conversations.ui.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import eu.pelnemex.conversations.databinding.ItemMediaBinding;
import eu.pelnemex.conversations.persistance.FileBackend;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.util.Attachment;
import eu.pelnemex.conversations.ui.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A chat's files as tiles: a picture shows itself, another file an icon; a tap opens it. */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    public final XmppActivity activity;
    public final List<Attachment> attachments = new ArrayList<>();

    public MediaAdapter(XmppActivity activity) {
        this.activity = activity;
    }

    static final class MediaViewHolder extends RecyclerView.ViewHolder {
        final ItemMediaBinding binding;

        MediaViewHolder(ItemMediaBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MediaViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        final Attachment attachment = attachments.get(position);
        final File file = new File(attachment.uri.getPath());
        // a picture that doesn't decode shows the file icon
        final Bitmap picture = attachment.type == Attachment.Type.IMAGE
                ? FileBackend.getPicture(file, (int) (96 * activity.getResources().getDisplayMetrics().density)) : null;
        if (picture != null) holder.binding.media.setImageBitmap(picture);
        else holder.binding.media.setImageResource(android.R.drawable.ic_menu_agenda);
        holder.binding.media.setOnClickListener(v -> ViewUtil.view(activity, file, attachment.uuid,
                attachment.mime == null ? "*/*" : attachment.mime));
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }
}
