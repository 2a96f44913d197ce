package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.silento.chat.R;

import eu.pelnemex.conversations.databinding.ActivityShareWithBinding;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.ui.adapter.ConversationAdapter;

/** Shares a text (ACTION_SEND text/plain): the picked conversation gets it as a message. */
public class ShareWithActivity extends XmppActivity {

    private ActivityShareWithBinding binding;
    private ConversationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_share_with);
        setSupportActionBar(binding.toolbar);
        adapter = new ConversationAdapter(this::share);
        binding.chooseConversationList.setLayoutManager(new LinearLayoutManager(this));
        binding.chooseConversationList.setAdapter(adapter);
    }

    @Override
    protected void refreshUiReal() {
        if (xmppConnectionService != null) adapter.setConversations(xmppConnectionService.getConversations());
    }

    @Override
    protected void onBackendConnected() {
        refreshUiReal();
    }

    private void share(Conversation conversation) {
        final Intent intent = getIntent();
        final String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null && !text.trim().isEmpty()) {
            xmppConnectionService.sendMessage(
                    new Message(conversation, text, conversation.getNextEncryption(), Message.STATUS_UNSEND));
        }
        switchToConversation(conversation);
        finish();
    }
}
