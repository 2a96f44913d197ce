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
        setHasOptionsMenu(true);
        refresh();
        return binding.getRoot();
    }

    // The conversation screen's messages and menus (issue 12).

    /** The chat's own item in the hub's toolbar menu: archive it, back to the chats list. */
    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().addMenuProvider(new androidx.core.view.MenuProvider() {
            @Override
            public void onCreateMenu(@androidx.annotation.NonNull android.view.Menu menu,
                                     @androidx.annotation.NonNull android.view.MenuInflater inflater) {
                for (global.omemo.app.miniapps.MiniApp app : global.omemo.app.miniapps.MiniAppRegistry.active(requireContext())) {
                    if ("aviation".equals(app.id())) menu.add(0, R.id.action_mini_app_aviation, 0, app.labelRes());
                    if ("marine".equals(app.id())) menu.add(0, R.id.action_mini_app_marine, 0, app.labelRes());
                }
                menu.add(android.view.Menu.NONE, R.id.action_archive_chat, android.view.Menu.NONE,
                        R.string.action_archive_chat);
            }

            @Override
            public boolean onMenuItemSelected(@androidx.annotation.NonNull android.view.MenuItem item) {
                if (conversation == null) return false;
                if (item.getItemId() == R.id.action_mini_app_aviation) {
                    openMiniAppPane("global.omemo.app.miniapps.aviation.AviationMiniAppPane");
                    return true;
                }
                if (item.getItemId() == R.id.action_mini_app_marine) {
                    openMiniAppPane("global.omemo.app.miniapps.marine.MarineMiniAppPane");
                    return true;
                }
                if (item.getItemId() != R.id.action_archive_chat) return false;
                requireXmppActivity().xmppConnectionService.archiveConversation(conversation);
                requireActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        }, getViewLifecycleOwner());
    }

    /** The open mini-app pane above the messages, or null. */
    public Object miniAppPaneInstance;

    /**
     * Opens a mini app's pane above the messages, loaded by class name: its Sender sends a card
     * into this chat, its Closer closes the pane (both through {@link ProxyInvocationHandler}).
     */
    public void openMiniAppPane(String paneClassName) {
        try {
            final Class<?> pane = Class.forName(paneClassName);
            final Class<?> sender = Class.forName(paneClassName + "$Sender");
            final Class<?> closer = Class.forName(paneClassName + "$Closer");
            new ProxyInvocationHandler(this, 1).invoke(null, closer.getMethod("closePane"), null);
            final android.view.ViewGroup.LayoutParams params = binding.miniAppPane.getLayoutParams();
            params.height = getResources().getDisplayMetrics().heightPixels / 2;
            binding.miniAppPane.setLayoutParams(params);
            binding.miniAppPane.setVisibility(View.VISIBLE);
            miniAppPaneInstance = pane.getConstructor(android.app.Activity.class, ViewGroup.class, sender, closer)
                    .newInstance(requireActivity(), binding.miniAppPane,
                            java.lang.reflect.Proxy.newProxyInstance(sender.getClassLoader(), new Class<?>[]{sender},
                                    new ProxyInvocationHandler(this, 0)),
                            java.lang.reflect.Proxy.newProxyInstance(closer.getClassLoader(), new Class<?>[]{closer},
                                    new ProxyInvocationHandler(this, 1)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no mini-app pane " + paneClassName, e);
        }
    }

    /** OpenPGP (encryption 1) has no engine in this program: the message is stored as failed, never sent in plain. */
    public void sendPgpMessage(Message message) {
        message.status = Message.STATUS_SEND_FAILED;
        requireXmppActivity().xmppConnectionService.sendMessage(message);
        messageSent();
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

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        inflater.inflate(R.menu.conversation_call, menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() != R.id.action_call || conversation == null) return super.onOptionsItemSelected(item);
        // A call already running with this contact is returned to; otherwise an audio call is proposed to its devices.
        final eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection running =
                requireXmppActivity().xmppConnectionService.getOngoingRtpConnection();
        if (running != null && running.account == conversation.account
                && running.getWith().asBareJid().equals(conversation.contactJid.asBareJid())) {
            startActivity(RtpSessionActivity.intent(requireContext(), running));
        } else {
            new CallPlacingAction(this, conversation.getContact(), RtpSessionActivity.ACTION_MAKE_VOICE_CALL)
                    .onFullJidSelected(conversation.contactJid);
        }
        return true;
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
