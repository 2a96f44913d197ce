package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.persistance.FileBackend;
import eu.pelnemex.conversations.ui.adapter.MediaPreviewAdapter;
import eu.pelnemex.conversations.ui.util.Attachment;
import eu.pelnemex.conversations.ui.util.PresenceSelector;
import eu.pelnemex.conversations.ui.util.VaultAttachmentStager;
import eu.pelnemex.conversations.utils.MimeUtils;
import eu.pelnemex.conversations.utils.PttBridge;
import eu.pelnemex.conversations.utils.VoiceChangerMode;

import global.omemo.app.lock.VaultImagePickerBridgeActivity;
import global.omemo.app.ptt.PttManager;
import global.omemo.app.ui.PhotoComposeActivity;
import global.omemo.app.voice.PushToTalkRecorder;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.Executors;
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
public class ConversationFragment extends XmppFragment implements MessageAdapter.OnContactPictureClicked {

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
        messageListAdapter.fragment = this;
        messageListAdapter.mOnContactPictureClickedListener = this;
        binding.messagesView.setAdapter(messageListAdapter);
        binding.textinput.setOnEditorActionListener(new ConversationFragmentEditorActionListener(this));
        binding.textSendButton.setOnClickListener(v -> sendMessage());
        binding.textinput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void afterTextChanged(android.text.Editable text) {
                binding.textinput.post(new ConversationFragmentRunnable(ConversationFragment.this, 3));
            }
        });
        setHasOptionsMenu(true);
        binding.mediaPreview.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        binding.mediaPreview.setAdapter(mediaPreviewAdapter);
        bindComposerAndBars();
        refresh();
        return binding.getRoot();
    }

    // The conversation screen's messages and menus.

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
                menu.add(android.view.Menu.NONE, R.id.action_voice_changer, android.view.Menu.NONE, R.string.voice_changer);
                menu.add(android.view.Menu.NONE, R.id.action_clear_history, android.view.Menu.NONE,
                        R.string.action_clear_history);
                menu.add(android.view.Menu.NONE, R.id.action_media_browser, android.view.Menu.NONE,
                        R.string.action_media_browser);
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
                if (item.getItemId() == R.id.action_voice_changer) {
                    showVoiceChangerPicker();
                    return true;
                }
                if (item.getItemId() == R.id.action_media_browser) {
                    startActivity(MediaBrowserActivity.intent(requireContext(), conversation));
                    return true;
                }
                if (item.getItemId() == R.id.action_clear_history) {
                    requireXmppActivity().xmppConnectionService.clearConversationHistory(conversation);
                    return true;
                }
                if (item.getItemId() != R.id.action_archive_chat) return false;
                requireXmppActivity().xmppConnectionService.archiveConversation(conversation);
                requireActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        }, getViewLifecycleOwner());
    }

    /** The conversation screen that the activity shows, or null. */
    public static ConversationFragment findConversationFragment(Activity activity) {
        if (!(activity instanceof androidx.fragment.app.FragmentActivity)) return null;
        final androidx.fragment.app.Fragment fragment = ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        return fragment instanceof ConversationFragment ? (ConversationFragment) fragment : null;
    }

    /** Fetches a message's file that is not on this device (yet, or any more). */
    public void startDownloadable(Message message) {
        if (message.fileUrl != null) requireXmppActivity().xmppConnectionService.startDownload(message);
    }

    /**
     * The avatar's menu: a contact's details and QR code, the own account's details, the accounts,
     * or, in a room that shows its occupants' addresses, the occupant's.
     */
    @Override
    public void onContactPictureClicked(Message message) {
        final eu.pelnemex.conversations.entities.MucOptions.User user = conversation.getMode() == Conversational.MODE_MULTI
                && message.isReceived() ? conversation.getMucOptions().getUser(message) : null;
        if (conversation.getMode() == Conversational.MODE_MULTI && message.isReceived() && (user == null || user.realJid == null)) return;
        final View row = binding.messagesView.getChildAt(messageList.indexOf(message) - binding.messagesView.getFirstVisiblePosition());
        final PopupMenu popupMenu = new PopupMenu(requireContext(), row == null ? binding.messagesView : row.findViewById(R.id.message_photo));
        popupMenu.inflate(user != null ? R.menu.muc_user : message.isReceived() ? R.menu.contact_picture : R.menu.account_picture);
        popupMenu.setOnMenuItemClickListener(new ConversationFragmentPopupMenuListener(this,
                user != null ? user : message, null, user != null ? 2 : message.isReceived() ? 0 : 1));
        popupMenu.show();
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

    /** Sends a message of an OpenPGP chat: the provider app encrypts it on its way out. */
    public void sendPgpMessage(Message message) {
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
            // after the history was cleared here, its first row fetches it back from the server
            if (conversation.getLongAttribute("last_clear_history") != 0) {
                final Message status = new Message(conversation, null, Message.ENCRYPTION_NONE, Message.STATUS_RECEIVED);
                status.type = Message.TYPE_STATUS;
                messageList.add(status);
            }
            messageList.addAll(conversation.getMessages());
        }
        messageListAdapter.notifyDataSetChanged();
        binding.messagesView.post(new SetSelectionRunnable(this, messageList.size() - 1, true));
        binding.messagesView.post(new ConversationFragmentRunnable(this, 5));
        binding.textinput.post(new ConversationFragmentRunnable(this, 3));
        refreshSecureVideoForConversation();
        refreshComposerAndBars();
    }

    /** What arrived in the chat on screen is read: its row in the chats list follows. */
    public void fireReadEvent() {
        if (conversation == null || !isResumed()) return;
        long latest = conversation.lastRead;
        for (Message message : conversation.getMessages()) if (message.isReceived()) latest = Math.max(latest, message.timestamp);
        if (latest == conversation.lastRead) return;
        conversation.lastRead = latest;
        requireXmppActivity().xmppConnectionService.updateConversation(conversation);
        binding.messagesView.post(new ConversationFragmentRunnable(this, 2));
    }

    /** The send button takes a text or the media preview's files. */
    public void updateSendButton() {
        final CharSequence text = binding.textinput.getText();
        binding.textSendButton.setEnabled(text != null && text.toString().trim().length() > 0 || mediaPreviewAdapter.hasAttachments());
    }

    public ConversationsActivity requireConversationsActivity() {
        if (requireActivity() instanceof ConversationsActivity) return (ConversationsActivity) requireActivity();
        throw new IllegalStateException(this + " is not in the chats hub");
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
        releaseComposerAndBars();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        voiceWork.shutdown();
        super.onDestroy();
    }

    /** Sends the composer's text, if any, to this conversation. */
    public void sendMessage() {
        if (mediaPreviewAdapter.hasAttachments()) sendMediaPreviews();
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
                            new SendUnencryptedListener(this, service, message))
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

    // ---- Composer and bars: attachments, voice notes, live location, burn timer, blocking, Secure Radio ----

    /** The burn timer's steps in seconds, in the order of the picker's rows (off, 30 s … 30 days). */
    public static final long[] BURN_TIME_STEPS_SECONDS = {0, 30, 60, 300, 1800, 3600, 21600, 43200, 86400, 259200, 604800, 2592000};
    /** Live location durations offered, in milliseconds: 15 minutes, 1 hour, 8 hours. */
    static final long[] LIVE_LOCATION_DURATIONS_MS = {15 * 60000L, 60 * 60000L, 8 * 60 * 60000L};
    static final long LIVE_LOCATION_INTERVAL_MS = 60000L;
    private static final int REQUEST_RECORD_AUDIO = 533;
    private static final int REQUEST_LOCATION = 534;
    private static final int REQUEST_PGP_USER_INPUT = 539;

    /** Who holds the voice recorder: the composer's mic button or the radio bar in voice-note fallback. */
    public enum PushToTalkOwner { COMPOSER, SECURE_RADIO }

    private File pendingTakePhoto;
    private static final int REQUEST_PHOTO_COMPOSE = 776;
    public final MediaPreviewAdapter mediaPreviewAdapter = new MediaPreviewAdapter();
    /** Staged Secure Vault photos handed to the photo composer, the latest first. */
    public final Deque<Uri> pendingVaultPhotoUri = new ArrayDeque<>();
    public boolean micPushToTalkPressActive;
    public float pushToTalkStartX;
    public boolean pushToTalkSlideCancelled;
    public PushToTalkRecorder pushToTalkRecorder;
    public PushToTalkOwner pushToTalkRecorderOwner;
    public long pushToTalkPresenceGeneration;
    public File selectingPushToTalkFile;
    public long pushToTalkWorkGeneration;
    public File transformingPushToTalkFile;
    private File pendingPushToTalkFile;
    private int pendingPushToTalkMode;
    private final ListeningExecutorService voiceWork = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    private final Handler liveLocationHandler = new Handler(Looper.getMainLooper());
    private long liveLocationUntil;
    private long pendingLiveLocationMs;

    public View secureRadioBar;
    public boolean secureRadioEligible;
    public boolean secureRadioExpanded;
    public int secureRadioState;
    public String secureRadioDetail;
    public boolean secureRadioPressActive;
    public boolean secureRadioVoiceNoteFallback;
    private PttBridge.StateListener secureRadioListener;

    private void bindComposerAndBars() {
        final View root = binding.getRoot();
        root.findViewById(R.id.attachButton).setOnClickListener(new ConversationFragmentClickListener(this, 1));
        root.findViewById(R.id.cameraButton).setOnClickListener(new ConversationFragmentClickListener(this, 2));
        root.findViewById(R.id.burnTimeButton).setOnClickListener(new ConversationFragmentClickListener(this, 10));
        final float slideCancelDistance = getResources().getDisplayMetrics().density * 100;
        final View mic = root.findViewById(R.id.micShortcutButton);
        mic.setOnTouchListener(new PushToTalkTouchListener(this, mic, slideCancelDistance));
        binding.snackbarSecondaryAction.setOnClickListener(new ConversationFragmentClickListener(this, 0));
        binding.snackbarSecondaryAction.setOnLongClickListener(new ConversationFragmentLongClickListener(this, 0));
        secureRadioBar = root.findViewById(R.id.secure_radio_bar);
        root.findViewById(R.id.secure_radio_summary).setOnClickListener(new ConversationFragmentClickListener(this, 3));
        root.findViewById(R.id.secure_radio_settings_button).setOnClickListener(new ConversationFragmentClickListener(this, 4));
        root.findViewById(R.id.secure_radio_mute_button).setOnClickListener(new ConversationFragmentClickListener(this, 5));
        root.findViewById(R.id.secure_radio_signal_button).setOnClickListener(new ConversationFragmentClickListener(this, 6));
        final View page = root.findViewById(R.id.secure_radio_page_button);
        page.setOnClickListener(new ConversationFragmentClickListener(this, 7));
        page.setOnLongClickListener(new ConversationFragmentLongClickListener(this, 2));
        root.findViewById(R.id.secure_radio_admin_button).setOnClickListener(new ConversationFragmentClickListener(this, 8));
        final View talk = root.findViewById(R.id.secure_radio_talk_button);
        talk.setOnTouchListener(new SecureRadioTouchListener(this));
        talk.setOnLongClickListener(new ConversationFragmentLongClickListener(this, 1));
    }

    private void refreshComposerAndBars() {
        if (conversation == null) return;
        updateSnackBar(conversation);
        final long burn = conversation.getLongAttribute("burn_default_seconds");
        ((ImageView) binding.getRoot().findViewById(R.id.burnTimeButton)).setColorFilter(burn > 0 ? Color.parseColor("#F97316") : Color.GRAY);
        if (secureRadioListener == null) refreshSecureRadioForConversation();
    }

    private void releaseComposerAndBars() {
        if (pushToTalkRecorder != null) pushToTalkRecorder.cancel();
        liveLocationHandler.removeCallbacksAndMessages(null);
        cancelSecureRadioTransmission();
        if (secureRadioListener != null) PttManager.get(requireContext()).detachChat(secureRadioListener);
        secureRadioListener = null;
    }

    /** Puts icon, label and colour on an attach sheet tile. */
    public static void configureAttachTile(View sheet, int tileId, int iconRes, int labelRes, int color, View.OnClickListener listener) {
        final View tile = sheet.findViewById(tileId);
        final ImageView icon = tile.findViewById(R.id.tile_icon);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Color.WHITE);
        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        icon.setBackground(circle);
        ((TextView) tile.findViewById(R.id.tile_label)).setText(labelRes);
        tile.setOnClickListener(listener);
    }

    /** Starts the picker for the attachment kind {@code requestCode}. */
    public void attachFile(int requestCode, boolean fromSheet) {
        if (conversation == null) return;
        if (conversation.getNextEncryption() == Message.ENCRYPTION_AXOLOTL && peerHasNoOmemoDevice()) {
            // As with a text: the file goes only once the user lets this chat fall back to plain.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.omemo_peer_has_no_device_title)
                    .setMessage(R.string.omemo_peer_has_no_device)
                    .setPositiveButton(R.string.binding_disable_encryption, new ConversationFragmentEncryptionDialogListener(this, requestCode))
                    .setNegativeButton(R.string.binding_cancel, null)
                    .show();
            return;
        }
        if (conversation.getNextEncryption() == Message.ENCRYPTION_PGP) {
            // the OpenPGP provider must hold the contact's key before a file goes
            Futures.addCallback(requireXmppActivity().xmppConnectionService.getPgpEngine().hasKey(conversation.getContact()),
                    new PgpAttachCallback(this, requestCode), ContextCompat.getMainExecutor(requireContext()));
            return;
        }
        invokeAttachFileIntent(requestCode);
    }

    private int pendingPgpAttachChoice;

    /** Opens the OpenPGP provider's screen; once its user is done there, the attachment goes on. */
    public void startPendingIntent(android.app.PendingIntent pendingIntent, int attachmentChoice) {
        pendingPgpAttachChoice = attachmentChoice;
        try {
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PGP_USER_INPUT, null, 0, 0, 0, null);
        } catch (android.content.IntentSender.SendIntentException e) {
            Toast.makeText(requireContext(), R.string.no_application_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void invokeAttachFileIntent(int requestCode) {
        final Intent intent;
        switch (requestCode) {
            case 769:
                intent = new Intent(requireContext(), VaultImagePickerBridgeActivity.class);
                break;
            case 770:
                pendingTakePhoto = new FileBackend.Cache(requireContext()).image("jpg");
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, FileBackend.getUriForFile(requireContext(), pendingTakePhoto))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                break;
            case 773:
                intent = new Intent(requireContext(), LocationActivity.class);
                break;
            default:
                intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(requestCode == 772 ? "audio/*" : requestCode == 775 ? "video/*" : "*/*");
                break;
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(), R.string.no_application_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final XmppConnectionService service = requireXmppActivity().xmppConnectionService;
        if (requestCode == 538 && pendingPushToTalkFile != null) {
            final File file = pendingPushToTalkFile;
            pendingPushToTalkFile = null;
            if (resultCode == Activity.RESULT_OK && service != null) sendRecordedVoiceFile(file, conversation, pendingPushToTalkMode, service, requireContext());
            else discardPushToTalkFile(file);
            return;
        }
        if (requestCode == REQUEST_PGP_USER_INPUT) {
            if (resultCode == Activity.RESULT_OK) attachFile(pendingPgpAttachChoice, false);
            return;
        }
        final Context context = requireContext().getApplicationContext();
        if (requestCode == REQUEST_PHOTO_COMPOSE) {
            final Uri staged = pendingVaultPhotoUri.poll();
            if (resultCode != Activity.RESULT_OK || service == null || conversation == null) {
                VaultAttachmentStager.discard(context, staged);
                return;
            }
            final String caption = data == null ? null : data.getStringExtra(PhotoComposeActivity.EXTRA_CAPTION);
            attachStagedImage(service, staged, caption);
            return;
        }
        if (resultCode != Activity.RESULT_OK || service == null || conversation == null) return;
        if (requestCode == 769 && data != null && data.getData() != null) {
            final Toast toast = Toast.makeText(requireContext(), R.string.preparing_file, Toast.LENGTH_LONG);
            toast.show();
            Futures.addCallback(voiceWork.submit(new ConversationFragmentVaultImageCallable(context, data.getData())),
                    new SecureVaultImageCallback(this, toast, context), ContextCompat.getMainExecutor(context));
            return;
        }
        if (requestCode == 773 && data != null) {
            service.sendMessage(new Message(conversation, String.format(Locale.US, "geo:%.6f,%.6f",
                    data.getDoubleExtra(LocationActivity.EXTRA_LATITUDE, 0), data.getDoubleExtra(LocationActivity.EXTRA_LONGITUDE, 0)),
                    conversation.getNextEncryption(), Message.STATUS_UNSEND));
            refresh();
            return;
        }
        final Toast toast = Toast.makeText(requireContext(), R.string.preparing_file, Toast.LENGTH_LONG);
        toast.show();
        if (requestCode == 770) {
            final Uri uri = Uri.fromFile(pendingTakePhoto);
            pendingTakePhoto = null;
            Futures.addCallback(service.attachFileToConversation(conversation, uri, "image/jpeg", null, conversation.getNextEncryption()),
                    new AttachImageCallback(this, toast, context, uri), ContextCompat.getMainExecutor(context));
        } else if (data != null && (data.getData() != null || data.getClipData() != null)) {
            final List<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
            } else {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                Futures.addCallback(service.attachFileToConversation(conversation, uri, MimeUtils.guessMimeTypeFromUri(context, uri), null,
                        conversation.getNextEncryption()), new PrepareFileCallback(this, toast), ContextCompat.getMainExecutor(context));
            }
        } else {
            toast.cancel();
        }
    }

    /** Tells why an attachment failed. */
    public void displayToastForException(Throwable throwable) {
        if (!isAdded()) return;
        final String reason = throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
        Toast.makeText(requireContext(), getString(R.string.could_not_attach_file, reason), Toast.LENGTH_LONG).show();
    }

    /** This device's latest position among the enabled providers, or null. */
    public static Location lastKnownLocation(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            Log.d(Config.LOGTAG, "no location permission");
        }
        return best;
    }

    /** Sends where this device is as a geo: message; false when no position is known. */
    private boolean sendCurrentLocation() {
        final Location location = lastKnownLocation(requireContext());
        final XmppConnectionService service = requireXmppActivity().xmppConnectionService;
        if (location == null || service == null || conversation == null) {
            Toast.makeText(requireContext(), R.string.no_location, Toast.LENGTH_SHORT).show();
            return false;
        }
        service.sendMessage(new Message(conversation, String.format(Locale.US, "geo:%.6f,%.6f", location.getLatitude(), location.getLongitude()),
                conversation.getNextEncryption(), Message.STATUS_UNSEND));
        refresh();
        return true;
    }

    /** Asks for which tracked position to send: this device's now, or its live share for a while. */
    public void showLiveTrackerPicker() {
        final String[] choices = {getString(R.string.attach_tile_location), getString(R.string.share_live_location)};
        new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.live_tracker_title)
                .setItems(choices, (dialog, which) -> {
                    if (which == 0) sendCurrentLocation(); else showLiveLocationDurationPicker();
                }).show();
    }

    public void showLiveLocationDurationPicker() {
        final String[] labels = {getString(R.string.live_location_15m), getString(R.string.live_location_1h), getString(R.string.live_location_8h)};
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.live_location_duration);
        builder.setItems(labels, (dialog, which) -> new LiveLocationClickListener(this, LIVE_LOCATION_DURATIONS_MS[which]).onClick(dialog, which));
        builder.show();
    }

    /** The location permissions asked for together: precise, or approximate where the user grants only that. */
    static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Whether this app may read where the device is (precise or approximate). */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Sends this device's position now and once a minute until {@code durationMs} has passed. */
    public void beginLiveLocationShare(long durationMs) {
        if (!hasLocationPermission(requireContext())) {
            pendingLiveLocationMs = durationMs;
            requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION);
            return;
        }
        liveLocationHandler.removeCallbacksAndMessages(null);
        liveLocationUntil = SystemClock.uptimeMillis() + durationMs;
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (binding == null || SystemClock.uptimeMillis() >= liveLocationUntil) return;
                sendCurrentLocation();
                liveLocationHandler.postDelayed(this, LIVE_LOCATION_INTERVAL_MS);
            }
        };
        if (!sendCurrentLocation()) return;
        liveLocationHandler.postDelayed(tick, LIVE_LOCATION_INTERVAL_MS);
        Toast.makeText(requireContext(), R.string.live_location_sharing, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) return;
        if (hasLocationPermission(requireContext())) beginLiveLocationShare(pendingLiveLocationMs);
        else Toast.makeText(requireContext(), R.string.location_permission_needed, Toast.LENGTH_SHORT).show();
    }

    /** Sets the chat's burn time for the messages sent from now on. */
    public void setBurnTime(Conversation conversation, long seconds) {
        if (conversation == null) return;
        conversation.setAttribute("burn_default_seconds", seconds);
        final XmppConnectionService service = requireXmppActivity().xmppConnectionService;
        if (service != null) service.updateConversation(conversation);
        refreshComposerAndBars();
    }

    /** The block choices for the chat partner: the contact, its whole domain, or no more presence. */
    public void showBlockSubmenu(View anchor) {
        if (conversation == null) return;
        final PopupMenu popupMenu = new PopupMenu(requireContext(), anchor);
        popupMenu.inflate(R.menu.block_submenu);
        final Contact contact = conversation.getContact();
        popupMenu.getMenu().findItem(R.id.reject).setVisible("from".equals(contact.subscription) || "both".equals(contact.subscription));
        popupMenu.setOnMenuItemClickListener(new ConversationFragmentBlockMenuListener(this, conversation.getJid()));
        popupMenu.show();
    }

    /** The bar under the composer: a blocked chat offers to unblock; a stranger's to add or block. */
    public void updateSnackBar(Conversation conversation) {
        final Contact contact = conversation.getContact();
        final boolean received = !conversation.getMessages().isEmpty() && conversation.getMessages().stream().anyMatch(Message::isReceived);
        if (conversation.isBlocked()) {
            binding.snackbar.setVisibility(View.VISIBLE);
            binding.snackbarMessage.setText(R.string.contact_blocked);
            binding.snackbarAction.setText(R.string.unblock);
            binding.snackbarAction.setVisibility(View.VISIBLE);
            binding.snackbarAction.setOnClickListener(v -> BlockContactDialog.show(requireXmppActivity(), conversation, null));
            binding.snackbarSecondaryAction.setVisibility(View.GONE);
        } else if (!contact.inRoster && received || "from".equals(contact.subscription) || "both".equals(contact.subscription)) {
            binding.snackbar.setVisibility(View.VISIBLE);
            binding.snackbarMessage.setText(contact.inRoster ? R.string.block_contact : R.string.not_in_roster);
            binding.snackbarAction.setText(R.string.add_contact);
            binding.snackbarAction.setVisibility(contact.inRoster ? View.GONE : View.VISIBLE);
            binding.snackbarAction.setOnClickListener(v -> requireXmppActivity().xmppConnectionService.createContact(contact));
            binding.snackbarSecondaryAction.setVisibility(View.VISIBLE);
            binding.snackbarSecondaryAction.setText(R.string.block);
        } else {
            binding.snackbar.setVisibility(View.GONE);
        }
    }

    // Voice notes: hold the mic to record, release to send, slide left to cancel.

    public boolean startPushToTalk(View button, int requestCode, PushToTalkOwner owner) {
        if (conversation == null) return false;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            return false;
        }
        if (pushToTalkRecorder == null) pushToTalkRecorder = new PushToTalkRecorder();
        if (!pushToTalkRecorder.start(requireContext())) return false;
        pushToTalkRecorderOwner = owner;
        binding.getRoot().findViewById(R.id.recording_overlay).setVisibility(View.VISIBLE);
        updateSlideCancelHint(button, false);
        return true;
    }

    public void updateSlideCancelHint(View button, boolean cancelled) {
        ((TextView) binding.getRoot().findViewById(R.id.recording_slide_hint)).setText(cancelled ? R.string.release_to_cancel : R.string.slide_to_cancel);
    }

    public void cancelPushToTalk(View button, PushToTalkOwner owner) {
        if (pushToTalkRecorder != null && pushToTalkRecorderOwner == owner) pushToTalkRecorder.cancel();
        pushToTalkRecorderOwner = null;
        binding.getRoot().findViewById(R.id.recording_overlay).setVisibility(View.GONE);
    }

    /** Stops the recording and sends it, through the voice changer when one is chosen for this chat. */
    public void stopPushToTalkAndSend(View button, PushToTalkOwner owner) {
        if (pushToTalkRecorder == null || pushToTalkRecorderOwner != owner) return;
        final File file = pushToTalkRecorder.stop();
        pushToTalkRecorderOwner = null;
        binding.getRoot().findViewById(R.id.recording_overlay).setVisibility(View.GONE);
        final XmppConnectionService service = requireXmppActivity().xmppConnectionService;
        if (file == null || service == null) {
            discardPushToTalkFile(file);
            return;
        }
        final int mode = conversation.getNextEncryption();
        final VoiceChangerMode voice = voiceChangerMode(conversation);
        if (voice == VoiceChangerMode.OFF) {
            sendRecordedVoiceFile(file, conversation, mode, service, requireContext());
            return;
        }
        transformingPushToTalkFile = file;
        voiceWork.execute(new VoiceChangerSteps(this, file, voice, requireContext(), ++pushToTalkWorkGeneration, conversation, mode, service));
    }

    /** The voice changer chosen for the chat (its {@code voice_changer} setting, a mode's wire key). */
    public static VoiceChangerMode voiceChangerMode(Conversation conversation) {
        final String key = conversation.getStringAttribute("voice_changer");
        for (VoiceChangerMode mode : VoiceChangerMode.values()) if (mode.wireKey.equals(key)) return mode;
        return VoiceChangerMode.OFF;
    }

    /** Picks the voice changer for this chat's voice notes from the modes' names. */
    public void showVoiceChangerPicker() {
        final VoiceChangerMode[] modes = VoiceChangerMode.values();
        final String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++) names[i] = getString(modes[i].displayNameRes);
        new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.voice_changer)
                .setSingleChoiceItems(names, voiceChangerMode(conversation).ordinal(), (dialog, which) -> {
                    conversation.setAttribute("voice_changer", modes[which].wireKey);
                    requireXmppActivity().xmppConnectionService.updateConversation(conversation);
                    dialog.dismiss();
                }).show();
    }

    public void sendRecordedVoiceFile(File file, Conversation conversation, int mode, XmppConnectionService service, Context context) {
        final PushToTalkSend send = new PushToTalkSend(this, file, conversation, mode, service, context);
        selectingPushToTalkFile = file;
        PresenceSelector.selectPresence(requireActivity(), conversation,
                new PushToTalkPresenceListener(this, ++pushToTalkPresenceGeneration, file, send));
    }

    /** Whether sending must wait until the user has looked at new keys; this chat core has no key trust screen. */
    public boolean trustKeysIfNeededForConversation(Conversation conversation, int requestCode) {
        return false;
    }

    public void holdPendingPushToTalkSend(File file, Conversation conversation, int mode, boolean waitForTrust) {
        discardPushToTalkFile(pendingPushToTalkFile);
        pendingPushToTalkFile = file;
        pendingPushToTalkMode = mode;
    }

    public static void discardPushToTalkFile(File file) {
        if (file != null && file.exists() && !file.delete()) Log.w(Config.LOGTAG, "could not delete " + file);
    }

    /** Told when a voice note's upload ended: the staged recording goes either way. */
    FutureCallback<Void> voiceNoteSent(File file) {
        return new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                discardPushToTalkFile(file);
                if (binding != null) refresh();
            }

            @Override
            public void onFailure(Throwable throwable) {
                discardPushToTalkFile(file);
                displayToastForException(throwable);
            }
        };
    }

    // The Secure Radio bar of a chat whose radio is on.

    public void refreshSecureRadioForConversation() {
        if (secureRadioBar == null || conversation == null) return;
        final PttManager manager = PttManager.get(requireContext());
        secureRadioVoiceNoteFallback = manager.isVoiceNoteFallbackFor(conversation);
        secureRadioListener = new SecureRadioStateListener(this);
        secureRadioEligible = PttBridge.attachChat(requireContext(), requireXmppActivity().xmppConnectionService, conversation, secureRadioListener);
        if (!secureRadioEligible) {
            final boolean manage = PttBridge.invokeConversationBoolean(requireContext(), "canManage", conversation);
            secureRadioBar.setVisibility(manage ? View.VISIBLE : View.GONE);
            if (manage) renderSecureRadioOwnerIdle();
            secureRadioListener = manage ? secureRadioListener : null;
            return;
        }
        secureRadioBar.setVisibility(View.VISIBLE);
        applySecureRadioExpansion();
        refreshSecureRadioMuteIcon();
    }

    public void applySecureRadioExpansion() {
        final View controls = (View) secureRadioBar.findViewById(R.id.secure_radio_talk_button).getParent();
        controls.setVisibility(secureRadioExpanded ? View.VISIBLE : View.GONE);
        ((ImageView) secureRadioBar.findViewById(R.id.secure_radio_chevron)).setImageResource(secureRadioExpanded
                ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
    }

    /** Shows the radio's state: 0 connecting, 1 ready, 2 talking, 3 receiving, 4 busy, 5 error. */
    public void renderSecureRadioState(int state, String detail) {
        secureRadioState = state;
        secureRadioDetail = detail;
        if (secureRadioBar == null) return;
        final String[] names = {getString(R.string.ptt_radio_connecting), getString(R.string.ptt_radio_ready), getString(R.string.ptt_radio_talking),
                getString(R.string.ptt_radio_receiving), getString(R.string.ptt_radio_busy), getString(R.string.ptt_radio_error)};
        final String name = state >= 0 && state < names.length ? names[state] : "";
        ((TextView) secureRadioBar.findViewById(R.id.secure_radio_status)).setText(detail == null || detail.isEmpty() ? name : name + " · " + detail);
        secureRadioBar.findViewById(R.id.secure_radio_presence_dot).setBackgroundColor(state == 0 ? Color.GRAY : state == 2 ? Color.RED : Color.GREEN);
        // a busy channel shows for a moment, then the bar is ready again unless its state moved on
        if (state == 4) secureRadioBar.postDelayed(new ConversationFragmentRunnable(this, 0), 3000);
    }

    /** The bar of a group admin whose radio is off: only the admin button. */
    public void renderSecureRadioOwnerIdle() {
        ((TextView) secureRadioBar.findViewById(R.id.secure_radio_status)).setText(R.string.ptt_admin_title);
        secureRadioBar.findViewById(R.id.secure_radio_presence_dot).setBackgroundColor(Color.GRAY);
    }

    public void refreshSecureRadioMuteIcon() {
        if (secureRadioBar == null || conversation == null) return;
        final boolean muted = conversation.getBooleanAttribute("ptt_muted", false) || PttBridge.isRadioMutedAll(requireContext());
        ((TextView) secureRadioBar.findViewById(R.id.secure_radio_mute_button)).setText(muted ? R.string.ptt_mute_on_toast : R.string.binding_mute_button);
    }

    public void beginSecureRadioTransmission(View button) {
        if (!secureRadioEligible || secureRadioPressActive) return;
        secureRadioPressActive = true;
        if (secureRadioVoiceNoteFallback) {
            secureRadioPressActive = startPushToTalk(button, REQUEST_RECORD_AUDIO, PushToTalkOwner.SECURE_RADIO);
            return;
        }
        PttManager.get(requireContext()).startTransmit();
    }

    public void endSecureRadioTransmission() {
        if (!secureRadioPressActive) return;
        secureRadioPressActive = false;
        if (secureRadioVoiceNoteFallback) stopPushToTalkAndSend(null, PushToTalkOwner.SECURE_RADIO);
        else PttManager.get(requireContext()).stopTransmit();
    }

    public void cancelSecureRadioTransmission() {
        if (!secureRadioPressActive) return;
        secureRadioPressActive = false;
        if (secureRadioVoiceNoteFallback) cancelPushToTalk(null, PushToTalkOwner.SECURE_RADIO);
        else PttManager.get(requireContext()).stopTransmit();
    }

    /** Pages the group to join the radio; an urgent page rings through. */
    public void sendSecureRadioPage(boolean urgent) {
        if (conversation == null) return;
        if (PttManager.get(requireContext()).sendPage(requireXmppActivity().xmppConnectionService, conversation, urgent)) {
            Toast.makeText(requireContext(), R.string.ptt_paged, Toast.LENGTH_SHORT).show();
        }
    }

    /** The group admin's radio switch for this chat. */
    public void showSecureRadioAdminDialog() {
        if (conversation == null) return;
        final PttManager manager = PttManager.get(requireContext());
        final boolean enabled = manager.isGroupEnabled(conversation);
        new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.ptt_admin_title)
                .setPositiveButton(enabled ? R.string.ptt_admin_disable : R.string.ptt_admin_enable, (dialog, which) -> {
                    manager.setGroupEnabled(requireXmppActivity().xmppConnectionService, conversation, !enabled);
                    refreshSecureRadioForConversation();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // Secure Vault photos: staged into the cache, then through the photo composer or the media preview.

    /** Opens the photo composer on a staged photo; false when it can't be opened. */
    public boolean launchPhotoCompose(Uri uri) {
        try {
            startActivityForResult(new Intent(requireContext(), PhotoComposeActivity.class).putExtra(PhotoComposeActivity.EXTRA_PHOTO_URI, uri),
                    REQUEST_PHOTO_COMPOSE);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Shows the media preview when it holds files. */
    public void toggleInputMethod() {
        binding.mediaPreview.setVisibility(mediaPreviewAdapter.hasAttachments() ? View.VISIBLE : View.GONE);
        updateSendButton();
    }

    private void sendMediaPreviews() {
        final XmppConnectionService service = requireXmppActivity().xmppConnectionService;
        for (Attachment attachment : mediaPreviewAdapter.takeAttachments()) {
            if (service != null && conversation != null) attachStagedImage(service, attachment.uri, null);
        }
        toggleInputMethod();
    }

    /** Sends a staged image (a cache file behind a FileProvider URI), then its caption; the staged copy goes after. */
    private void attachStagedImage(XmppConnectionService service, Uri staged, String caption) {
        final Context context = requireContext().getApplicationContext();
        final Toast toast = Toast.makeText(requireContext(), R.string.preparing_file, Toast.LENGTH_LONG);
        toast.show();
        final Uri file = Uri.fromFile(new File(new File(context.getCacheDir(), "media"), staged.getLastPathSegment()));
        Futures.addCallback(service.attachFileToConversation(conversation, file, MimeUtils.guessMimeTypeFromUri(context, file), null, conversation.getNextEncryption()),
                new AttachImageCallback(this, toast, context, staged), ContextCompat.getMainExecutor(context));
        if (caption != null && !caption.trim().isEmpty()) {
            service.sendMessage(new Message(conversation, caption, conversation.getNextEncryption(), Message.STATUS_UNSEND));
        }
    }
}
