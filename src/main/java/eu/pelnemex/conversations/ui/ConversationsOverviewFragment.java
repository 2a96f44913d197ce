package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.silento.chat.R;

import eu.pelnemex.conversations.databinding.FragmentConversationsOverviewBinding;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.ConversationAdapter;

import java.util.List;

/** The list of chats, the latest first; a tap opens one, the button starts a new one. */
public class ConversationsOverviewFragment extends XmppFragment {

    public static final String STATE_SCROLL_POSITION = "state_scroll_position";

    private FragmentConversationsOverviewBinding binding;
    private ConversationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_conversations_overview, container, false);
        adapter = new ConversationAdapter(conversation -> requireXmppActivity().switchToConversation(conversation));
        adapter.archivedRowClick = () -> startActivity(
                new Intent(requireContext(), global.omemo.app.archive.ArchivedConversationsActivity.class));
        binding.list.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.list.setAdapter(adapter);
        binding.fab.setOnClickListener(v -> startActivity(new Intent(requireContext(), StartConversationActivity.class)));
        refresh();
        return binding.getRoot();
    }

    @Override
    public void refresh() {
        final XmppConnectionService service = requireXmppActivity().xmppConnectionService;
        if (binding == null || service == null) return;
        final List<eu.pelnemex.conversations.entities.Conversation> conversations = service.getConversations();
        adapter.setConversations(conversations);
        adapter.setArchivedRow(service.databaseBackend.hasConversations(
                eu.pelnemex.conversations.entities.Conversation.STATUS_ARCHIVED));
        binding.emptyChatHint.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
