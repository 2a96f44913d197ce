package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import co.silento.chat.R;

import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.databinding.FragmentConversationBinding;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Conversational;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.MessageAdapter;
import eu.pelnemex.conversations.utils.SecureVideoBridge;

import global.omemo.app.securevideo.SecureVideoManager;

import java.util.ArrayList;
import java.util.List;

/** One conversation: its messages and the composer that sends a text. */
public class ConversationFragment extends XmppFragment {

    private static final String ARG_CONVERSATION = "conversationUuid";

    public FragmentConversationBinding binding;
    public Conversation conversation;
    public final List<Message> messageList = new ArrayList<>();
    private MessageAdapter messageListAdapter;
    private Object secureVideoPane;

    /** The conversation shown in the activity's container {@code containerId}, or null. */
    public static Conversation getConversation(android.app.Activity activity, int containerId) {
        if (!(activity instanceof androidx.fragment.app.FragmentActivity)) return null;
        final androidx.fragment.app.Fragment fragment = ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(containerId);
        return fragment instanceof ConversationFragment ? ((ConversationFragment) fragment).conversation : null;
    }

    public static ConversationFragment newInstance(String conversationUuid) {
        final ConversationFragment fragment = new ConversationFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_CONVERSATION, conversationUuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_conversation, container, false);
        messageListAdapter = new MessageAdapter(requireXmppActivity(), messageList);
        binding.messagesView.setAdapter(messageListAdapter);
        binding.textinput.setOnEditorActionListener(new ConversationFragmentEditorActionListener(this));
        binding.textSendButton.setOnClickListener(v -> sendMessage());
        refresh();
        return binding.getRoot();
    }

    @Override
    public void refresh() {
        final XmppConnectionService service = requireXmppActivity().xmppConnectionService;
        if (binding == null || service == null) return;
        if (conversation == null) {
            conversation = service.findConversationByUuid(requireArguments().getString(ARG_CONVERSATION));
            if (conversation == null) return;
            requireActivity().setTitle(conversation.getName());
            final AxolotlService axolotl = conversation.getAccount().getAxolotlService();
            if (axolotl != null && conversation.getNextEncryption() == Message.ENCRYPTION_AXOLOTL) {
                axolotl.createSessionsIfNeeded(conversation);
            }
        }
        synchronized (messageList) {
            messageList.clear();
            messageList.addAll(conversation.getMessages());
        }
        messageListAdapter.notifyDataSetChanged();
        binding.messagesView.setSelection(messageList.size() - 1);
        refreshSecureVideoForConversation();
    }

    /** The secure video pane above the messages, in a group chat that can hold one; gone otherwise. */
    public void refreshSecureVideoForConversation() {
        final SecureVideoManager manager = SecureVideoManager.get(requireContext());
        if (SecureVideoBridge.isSupported(requireContext(), conversation)) {
            if (secureVideoPane == null) {
                secureVideoPane = manager.attachPane(requireActivity(), requireXmppActivity().xmppConnectionService,
                        conversation, binding.getRoot().findViewById(R.id.secure_video_pane));
            }
        } else if (secureVideoPane != null) {
            manager.detachPane(secureVideoPane);
            secureVideoPane = null;
        }
    }

    @Override
    public void onDestroyView() {
        if (secureVideoPane != null) SecureVideoManager.get(requireContext()).detachPane(secureVideoPane);
        secureVideoPane = null;
        super.onDestroyView();
    }

    /** Sends the composer's text, if any, to this conversation. */
    public void sendMessage() {
        final String body = binding.textinput.getText() == null ? "" : binding.textinput.getText().toString().trim();
        final XmppConnectionService service = requireXmppActivity().xmppConnectionService;
        if (body.isEmpty() || conversation == null || service == null) return;
        final Message message = new Message(conversation, body, conversation.getNextEncryption(), Message.STATUS_UNSEND);
        if (message.encryption == Message.ENCRYPTION_AXOLOTL && peerHasNoOmemoDevice()) {
            // The peer published no OMEMO device: the user may fall back to plain text for this chat.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.omemo_peer_has_no_device_title)
                    .setMessage(R.string.omemo_peer_has_no_device)
                    .setPositiveButton(R.string.binding_disable_encryption,
                            new ConversationFragment$$ExternalSyntheticLambda1(this, service, message))
                    .setNegativeButton(R.string.binding_cancel, null)
                    .show();
            return;
        }
        service.sendMessage(message);
        messageSent();
    }

    /** True once the one-to-one peer's device list was fetched and names no device. */
    private boolean peerHasNoOmemoDevice() {
        final AxolotlService axolotl = conversation.getAccount().getAxolotlService();
        return conversation.getMode() == Conversational.MODE_SINGLE && axolotl != null
                && axolotl.fetchDeviceListStatus.containsKey(conversation.getJid())
                && axolotl.getDeviceIds(conversation.getJid()).isEmpty();
    }

    public void messageSent() {
        binding.textinput.setText("");
        refresh();
    }
}
