package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.ui.adapter.MediaAdapter;
import eu.pelnemex.conversations.ui.interfaces.OnMediaLoaded;
import eu.pelnemex.conversations.ui.util.Attachment;

import global.omemo.app.fleet.AttachmentLoadTask;

import java.util.List;

/** A chat's files on this device, the newest first, from the chat's menu. */
public class MediaBrowserActivity extends XmppActivity implements OnMediaLoaded {

    private static final String EXTRA_CONVERSATION = "conversationUuid";

    public MediaAdapter mMediaAdapter;

    public static Intent intent(Context context, Conversation conversation) {
        return new Intent(context, MediaBrowserActivity.class).putExtra(EXTRA_CONVERSATION, conversation.getUuid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_browser);
        ((MaterialToolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> finish());
        mMediaAdapter = new MediaAdapter(this);
        final RecyclerView media = findViewById(R.id.media);
        media.setLayoutManager(new GridLayoutManager(this, 3));
        media.setAdapter(mMediaAdapter);
    }

    @Override
    protected void refreshUiReal() {
    }

    @Override
    protected void onBackendConnected() {
        final Conversation conversation = xmppConnectionService.findConversationByUuid(getIntent().getStringExtra(EXTRA_CONVERSATION));
        if (conversation == null) return;
        new Thread(new AttachmentLoadTask(xmppConnectionService, this, conversation.getAccountUuid(), conversation.getJid(), 0)).start();
    }

    @Override
    public void onMediaLoaded(List<Attachment> attachments) {
        runOnUiThread(() -> {
            mMediaAdapter.attachments.clear();
            mMediaAdapter.attachments.addAll(attachments);
            mMediaAdapter.notifyDataSetChanged();
        });
    }
}
