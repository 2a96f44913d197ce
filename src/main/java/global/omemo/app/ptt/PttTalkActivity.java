package global.omemo.app.ptt;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Secure Radio, the push-to-talk mini-app: pick a channel (a chat), hold the button to talk to it,
 * hear who talks; page the channel, listen in the background or through the floating button,
 * and the radio's settings.
 */
public class PttTalkActivity extends XmppActivity implements PttEngine.StateListener {

    public static final String EXTRA_OPEN_SETTINGS = "global.omemo.ptt.extra.OPEN_SETTINGS";
    public static final String EXTRA_PAGE_JOIN_JID = "global.omemo.ptt.extra.PAGE_JOIN_JID";
    private static final int REQUEST_MIC = 20570;
    private static final int REQUEST_NOTIFICATIONS = 20571;
    private static final String PREFS = "secure_radio_talk";

    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private TextView channelView;
    private TextView stateView;
    private Button talkButton;
    private LinearLayout controls;
    private LinearLayout notes;
    private LinearLayout submenu;
    private Conversation channel;
    private Conversation picked;
    private AlertDialog pickerDialog;
    private boolean keyGroupEnabled;
    private boolean keyPresenceDisabled;
    private boolean settingsOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ptt_locked_channel_name);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        channelView = new TextView(this);
        channelView.setTextSize(20);
        stateView = new TextView(this);
        root.addView(channelView);
        root.addView(stateView);
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        root.addView(controls);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            onPttGranted();
        } else {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode != REQUEST_MIC) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            onPttGranted();
            refreshUiReal();
        } else {
            stateView.setText(R.string.ptt_mic_needed);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (xmppConnectionService != null) onBackendConnected();
    }

    @Override
    protected void onBackendConnected() {
        main.post(new PttTalkRunnable(this, 0));
    }

    @Override
    protected void refreshUiReal() {
        if (!PttListeningService.radioEnabled(this)) {
            onSecureRadioOff();
            return;
        }
        channelView.setText(channel == null ? getString(R.string.ptt_no_channel) : label(channel));
    }

    @Override
    protected void onResume() {
        super.onResume();
        PttManager.get(this).setUiListener(this);
        // The timed disarm scheduled on pause may have run; the shown channel is armed again.
        if (channel != null && xmppConnectionService != null && PttListeningService.radioEnabled(this)) {
            PttManager.get(this).arm(xmppConnectionService, channel);
        }
    }

    @Override
    protected void onPause() {
        PttManager.get(this).setUiListener(null);
        super.onPause();
    }

    @Override
    public void onState(int state, String detail) {
        stateView.setText(stateText(state, detail));
        if (talkButton != null) talkButton.setPressed(state == 2);
        if (state == 4) main.post(new PttTalkRunnable(this, 1));
        if (state == 5) main.post(new PttTalkRunnable(this, 2));
    }

    // ---- building the screen ----

    private void onPttGranted() {
        controls.removeAllViews();
        talkButton = button(R.string.ptt_hold_to_talk, null);
        talkButton.setMinHeight(360);
        talkButton.setOnTouchListener(new PttTalkTouchListener(0, this));
        controls.addView(talkButton);
        button(R.string.ptt_pick_channel, new PttTalkClickListener(1, this));
        button(R.string.ptt_page, new PttTalkClickListener(2, this));
        button(R.string.ptt_page_urgent, new PttTalkClickListener(3, this));
        button(R.string.ptt_settings, new PttTalkClickListener(4, this));
        button(R.string.ptt_listen_background, new PttTalkClickListener(5, this));
        button(R.string.ptt_mute, new PttTalkClickListener(6, this));
        button(R.string.ptt_floating_button, new PttTalkClickListener(16, this));
        final LinearLayout modes = new LinearLayout(this);
        for (PttMode mode : PttMode.values()) {
            final Button b = new Button(this);
            b.setText(mode == PttMode.HOLD ? R.string.ptt_mode_hold : R.string.ptt_mode_vox);
            b.setOnClickListener(new PttTalkIndexedClickListener(mode.id(), 0, this));
            modes.addView(b);
        }
        controls.addView(modes);
        button(R.string.ptt_recent_channels, new PttTalkClickListener(9, this));
        button(R.string.ptt_pinned_channels, new PttTalkClickListener(10, this));
        button(R.string.ptt_channel_settings, new PttTalkClickListener(15, this));
        button(R.string.ptt_recent_talkers, new PttTalkClickListener(0, this));
        button(R.string.ptt_leave, new PttTalkClickListener(12, this));
        submenu = new LinearLayout(this);
        submenu.setOrientation(LinearLayout.VERTICAL);
        controls.addView(submenu);
        notes = new LinearLayout(this);
        notes.setOrientation(LinearLayout.VERTICAL);
        notes.setVisibility(View.GONE);
        controls.addView(notes);
        askNotificationPermissionOnce();
    }

    private Button button(int text, View.OnClickListener listener) {
        final Button b = new Button(this);
        b.setText(text);
        if (listener != null) {
            b.setOnClickListener(listener);
            controls.addView(b);
        }
        return b;
    }

    private void onSecureRadioOff() {
        controls.removeAllViews();
        channelView.setText(R.string.ptt_radio_off);
        stateView.setText(null);
        button(R.string.ptt_radio_turn_on, new PttTalkClickListener(14, this));
    }

    private void askNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < 33 || PttListeningService.hasNotificationPermission(this)
                || getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("notification_asked", false)) return;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.ptt_notification_rationale)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new PttTalkDismissListener(this, 0));
        dialog.show();
    }

    private String stateText(int state, String detail) {
        switch (state) {
            case 1: return getString(R.string.ptt_locked_state_ready);
            case 2: return getString(R.string.ptt_locked_state_transmitting);
            case 3: return getString(R.string.ptt_locked_notification_receiving,
                    detail == null ? getString(R.string.ptt_chat_someone) : detail, channel == null ? "" : label(channel));
            case 4: return getString(R.string.ptt_locked_state_busy);
            case 5: return getString(R.string.ptt_locked_state_unavailable);
            default: return getString(R.string.ptt_locked_state_connecting);
        }
    }

    private static String label(Conversation conversation) {
        final CharSequence name = conversation.getName();
        return name == null || name.length() == 0 ? conversation.getJid().asBareJid().toString() : name.toString();
    }

    private Conversation findByJid(String jid) {
        if (jid == null || xmppConnectionService == null) return null;
        for (Conversation conversation : xmppConnectionService.getConversations()) {
            if (jid.equals(conversation.getJid().asBareJid().toString())) return conversation;
        }
        return null;
    }

    /** Makes {@code conversation} the channel: armed for listening and talking. */
    private void select(Conversation conversation) {
        if (conversation == null || xmppConnectionService == null) return;
        channel = conversation;
        PttPageNotifier.clear(this, conversation);
        PttManager.get(this).arm(xmppConnectionService, conversation);
        refreshUiReal();
    }

    // ---- handlers, reached through the PttTalk*Listener holders ----

    /** After login (the backend bound): the channel from the intent, else the last one. */
    public void selectStartChannel() {
        final Intent intent = getIntent();
        String jid = intent.getStringExtra(EXTRA_PAGE_JOIN_JID);
        if (jid == null) jid = intent.getStringExtra(PttListeningService.EXTRA_CHANNEL_JID);
        if (jid == null && channel == null) {
            final List<PttManager.RecentConvo> recent = PttManager.get(this).recentConversations();
            if (!recent.isEmpty()) jid = recent.get(0).jid;
        }
        final Conversation conversation = findByJid(jid);
        if (conversation != null) select(conversation);
        refreshUiReal();
        if (intent.getBooleanExtra(EXTRA_OPEN_SETTINGS, false) && !settingsOpened) {
            settingsOpened = true;
            showAdvancedConfigDialog();
        }
    }

    public void selectStartChannel(View v) {
        selectStartChannel();
    }

    public boolean onTalkTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (channel == null) {
                    Toast.makeText(this, R.string.ptt_no_channel, Toast.LENGTH_SHORT).show();
                    return true;
                }
                PttManager.get(this).startTransmit();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                PttManager.get(this).stopTransmit();
                return true;
            default:
                return false;
        }
    }

    public void showBusy() {
        Toast.makeText(this, R.string.ptt_locked_state_busy, Toast.LENGTH_SHORT).show();
    }

    public void showUnavailable() {
        Toast.makeText(this, R.string.ptt_locked_state_unavailable, Toast.LENGTH_SHORT).show();
    }

    /** Pick channel. */
    public void onPickChannelClick(View v) {
        showContactPicker();
    }

    /** Page the channel. */
    public void onPageClick(View v) {
        page(false);
    }

    /** Urgent page. */
    public void onUrgentPageClick(View v) {
        page(true);
    }

    /** Radio settings. */
    public void onSettingsClick(View v) {
        showAdvancedConfigDialog();
    }

    /** Listen in the background (lock screen notification) on or off. */
    public void onListenInBackgroundClick(View v) {
        if (PttListeningService.isEnabled(this)) {
            PttListeningService.disable(this);
        } else if (channel != null) {
            PttListeningService.enable(this, channel.getJid().asBareJid().toString(), label(channel));
        }
    }

    /** Mute menu. */
    public void onMuteClick(View v) {
        showMuteMenu(v);
    }

    /** Floating button on or off. */
    public void onFloatingButtonClick(View v) {
        if (PttListeningService.isOverlayEnabled(this)) {
            PttListeningService.disableOverlay(this);
        } else if (!PttListeningService.enableOverlay(this)) {
            Toast.makeText(this, R.string.ptt_overlay_permission, Toast.LENGTH_LONG).show();
        }
    }

    public void onTurnRadioOnClick(View v) {
        PttListeningService.setRadioEnabled(this, true);
        onPttGranted();
        selectStartChannel();
    }

    private void page(boolean urgent) {
        if (channel == null || xmppConnectionService == null) return;
        Toast.makeText(this, PttManager.get(this).sendPage(xmppConnectionService, channel, urgent)
                ? R.string.ptt_page_sent : R.string.ptt_page_failed, Toast.LENGTH_SHORT).show();
    }

    // channel picker

    private void showContactPicker() {
        if (xmppConnectionService == null) return;
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        picked = channel;
        final List<CheckBox> boxes = new ArrayList<>();
        for (Conversation conversation : xmppConnectionService.getConversations()) {
            if (!PttManager.get(this).isReceiveEligibleFor(conversation)) continue;
            final CheckBox box = new CheckBox(this);
            box.setText(label(conversation));
            box.setChecked(conversation == channel);
            box.setTag(boxes);
            box.setOnCheckedChangeListener(new PttTalkConversationCheckListener(this, conversation, 0));
            boxes.add(box);
            list.addView(box);
        }
        final Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new PttTalkClickListener(7, this));
        list.addView(done);
        pickerDialog = new AlertDialog.Builder(this).setTitle(R.string.ptt_pick_channel).setView(list).show();
    }

    @SuppressWarnings("unchecked")
    public void onPickerChecked(Conversation conversation, android.widget.CompoundButton v, boolean checked) {
        if (!checked) {
            if (picked == conversation) picked = null;
            return;
        }
        picked = conversation;
        for (CheckBox other : (List<CheckBox>) v.getTag()) {
            if (other != v) other.setChecked(false);
        }
    }

    public void onPickerDone(View v) {
        if (pickerDialog != null) pickerDialog.dismiss();
        if (picked != null) select(picked);
    }

    // recent and pinned channels

    public void onRecentChannelsClick(View v) {
        showChannels(PttManager.get(this).recentConversations(), 0);
    }

    public void onPinnedChannelsClick(View v) {
        showChannels(PttManager.get(this).pinnedConversations(), 1);
    }

    private void showChannels(List<PttManager.RecentConvo> convos, int id) {
        submenu.removeAllViews();
        final List<PttManager.RecentConvo> pinned = PttManager.get(this).pinnedConversations();
        for (PttManager.RecentConvo convo : convos) {
            final Conversation conversation = findByJid(convo.jid);
            if (conversation == null) continue;
            final LinearLayout row = new LinearLayout(this);
            final TextView name = new TextView(this);
            name.setText(convo.name);
            name.setPadding(0, 24, 24, 24);
            name.setOnClickListener(new PttTalkConversationClickListener(this, conversation, id));
            final CheckBox pin = new CheckBox(this);
            pin.setText(R.string.ptt_pin);
            pin.setChecked(contains(pinned, convo.jid));
            pin.setOnCheckedChangeListener(new PttTalkConversationCheckListener(this, conversation, 1));
            row.addView(name);
            row.addView(pin);
            submenu.addView(row);
        }
    }

    /** A recent channel picked. */
    public void onRecentChannelPicked(Conversation conversation, View v) {
        select(conversation);
    }

    /** A pinned channel picked. */
    public void onPinnedChannelPicked(Conversation conversation, View v) {
        select(conversation);
    }

    /** Pins or unpins a channel (the floating button shows the pinned ones). */
    public void onPinChecked(Conversation conversation, android.widget.CompoundButton v, boolean checked) {
        final String jid = conversation.getJid().asBareJid().toString();
        final List<PttManager.RecentConvo> pinned = new ArrayList<>();
        for (PttManager.RecentConvo convo : PttManager.get(this).pinnedConversations()) {
            if (!convo.jid.equals(jid)) pinned.add(convo);
        }
        if (checked) pinned.add(0, new PttManager.RecentConvo(jid, label(conversation), System.currentTimeMillis()));
        PttManager.get(this).setPinnedConversations(pinned);
    }

    private static boolean contains(List<PttManager.RecentConvo> convos, String jid) {
        for (PttManager.RecentConvo convo : convos) {
            if (convo.jid.equals(jid)) return true;
        }
        return false;
    }

    // mute and leave

    private void showMuteMenu(View anchor) {
        final boolean conversationMuted = channel != null && channel.getBooleanAttribute("ptt_muted", false);
        final PopupMenu menu = new PopupMenu(this, anchor);
        final Menu items = menu.getMenu();
        if (channel != null) items.add(Menu.NONE, 1, 0, conversationMuted ? R.string.ptt_unmute_channel : R.string.ptt_mute_channel);
        items.add(Menu.NONE, 2, 1, PttListeningService.isRadioMutedAll(this) ? R.string.ptt_unmute_all : R.string.ptt_mute_all);
        menu.setOnMenuItemClickListener(new PttTalkMenuItemClickListener(this, conversationMuted,
                PttListeningService.isRadioMutedAll(this), 0));
        menu.show();
    }

    public void onMuteMenuClick(View v) {
        showMuteMenu(v);
    }

    /** Leaves the channel: stops listening here and in the background. */
    public void onLeaveClick(View v) {
        PttListeningService.disable(this);
        PttManager.get(this).disarm("user-left");
        channel = null;
        refreshUiReal();
    }

    public boolean onMuteMenuItemClick(boolean conversationMuted, boolean allRadiosMuted, MenuItem item) {
        final boolean nowMuted;
        if (item.getItemId() == 1) {
            nowMuted = !conversationMuted;
            channel.setAttribute("ptt_muted", nowMuted);
            if (xmppConnectionService != null) xmppConnectionService.updateConversation(channel);
        } else {
            nowMuted = !allRadiosMuted;
            PttListeningService.setRadioMutedAll(this, nowMuted);
        }
        Toast.makeText(this, nowMuted ? R.string.ptt_mute_on_toast : R.string.ptt_mute_off_toast,
                Toast.LENGTH_SHORT).show();
        return true;
    }

    /** Transmit mode picked: 0 hold to talk, 1 voice activated. */
    public void onTransmitModeClick(int index, View v) {
        PttListeningService.setTransmitMode(this, PttMode.fromId(index));
        PttListeningService.refreshVox(this);
    }

    // recent talkers

    public void onRecentTalkersClick(View v) {
        notes.setVisibility(notes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        refreshNotes();
    }

    private void refreshNotes() {
        notes.removeAllViews();
        for (PttManager.Recent recent : PttManager.get(this).recentTransmissions()) {
            final TextView line = new TextView(this);
            line.setText(getString(R.string.ptt_recent_line, recent.talker,
                    android.text.format.DateUtils.getRelativeTimeSpanString(recent.at)));
            notes.addView(line);
        }
        final Button refresh = new Button(this);
        refresh.setText(R.string.ptt_refresh);
        refresh.setOnClickListener(new PttTalkClickListener(8, this));
        notes.addView(refresh);
    }

    public void onRefreshTalkersClick(View v) {
        refreshNotes();
    }

    // group admin: the channel's radio and listening presence

    public void onChannelSettingsClick(View v) {
        if (channel == null || !PttManager.get(this).canManage(channel)) {
            Toast.makeText(this, R.string.ptt_admin_only, Toast.LENGTH_SHORT).show();
            return;
        }
        keyGroupEnabled = PttManager.get(this).isGroupEnabled(channel);
        keyPresenceDisabled = channel.isPttPresenceDisabled();
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(check(R.string.ptt_group_enabled, keyGroupEnabled, new PttTalkCheckedChangeListener(this, 0)));
        box.addView(check(R.string.ptt_group_presence_off, keyPresenceDisabled, new PttTalkCheckedChangeListener(this, 1)));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.ptt_channel_settings)
                .setView(box)
                .setPositiveButton(android.R.string.ok, new PttTalkDialogClickListener(this, 0))
                .setNegativeButton(android.R.string.cancel, new PttTalkDialogClickListener(this, 1))
                .create();
        dialog.setOnDismissListener(new PttTalkDismissListener(this, 1));
        dialog.show();
    }

    public void onGroupEnabledChecked(android.widget.CompoundButton v, boolean checked) {
        keyGroupEnabled = checked;
    }

    public void onPresenceOffChecked(android.widget.CompoundButton v, boolean checked) {
        keyPresenceDisabled = checked;
    }

    public void onChannelSettingsOk(DialogInterface dialog, int which) {
        final PttManager manager = PttManager.get(this);
        if (keyGroupEnabled != manager.isGroupEnabled(channel)) {
            manager.setGroupEnabled(xmppConnectionService, channel, keyGroupEnabled);
        }
        if (keyPresenceDisabled != channel.isPttPresenceDisabled()) {
            manager.setPresenceDisabled(xmppConnectionService, channel, keyPresenceDisabled);
        }
    }

    public void onChannelSettingsCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public void onChannelSettingsDismissed(DialogInterface dialog) {
        refreshUiReal();
    }

    public void onNotificationRationaleDismissed(DialogInterface dialog) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("notification_asked", true).apply();
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    // radio settings

    private CheckBox check(int text, boolean checked, PttTalkCheckedChangeListener listener) {
        final CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(listener);
        return box;
    }

    private void showAdvancedConfigDialog() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(check(R.string.ptt_setting_radio_enabled, PttListeningService.radioEnabled(this), new PttTalkCheckedChangeListener(this, 2)));
        box.addView(check(R.string.ptt_mute_all, PttListeningService.isRadioMutedAll(this), new PttTalkCheckedChangeListener(this, 3)));
        box.addView(check(R.string.ptt_setting_presence, PttListeningService.presenceBroadcast(this), new PttTalkCheckedChangeListener(this, 4)));
        box.addView(check(R.string.ptt_setting_chat_bar, PttListeningService.chatBarExpandedDefault(this), new PttTalkCheckedChangeListener(this, 5)));
        box.addView(check(R.string.ptt_setting_lock_controls, PttListeningService.areTransmitControlsEnabled(this), new PttTalkCheckedChangeListener(this, 6)));
        box.addView(check(R.string.ptt_setting_pills_expanded, PttListeningService.pillsAlwaysExpanded(this), new PttTalkCheckedChangeListener(this, 7)));
        box.addView(check(R.string.ptt_setting_pills_pinned, PttListeningService.pillsUsePinned(this), new PttTalkCheckedChangeListener(this, 8)));
        final CheckBox history = check(R.string.ptt_setting_history,
                channel != null && channel.getBooleanAttribute("ptt_history_enabled", false), new PttTalkCheckedChangeListener(this, 9));
        history.setEnabled(channel != null);
        box.addView(history);
        new AlertDialog.Builder(this).setTitle(R.string.ptt_settings).setView(box)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void onRadioEnabledChecked(android.widget.CompoundButton v, boolean checked) {
        PttListeningService.setRadioEnabled(this, checked);
        if (!checked) PttManager.get(this).disarm("radio-off");
    }

    public void onMuteAllChecked(android.widget.CompoundButton v, boolean checked) {
        PttListeningService.setRadioMutedAll(this, checked);
    }

    public void onPresenceBroadcastChecked(android.widget.CompoundButton v, boolean checked) {
        PttListeningService.setPresenceBroadcast(this, checked);
        PttManager.get(this).refreshPresenceBeacon();
    }

    public void onChatBarExpandedChecked(android.widget.CompoundButton v, boolean checked) {
        PttListeningService.setChatBarExpandedDefault(this, checked);
    }

    public void onTransmitControlsChecked(android.widget.CompoundButton v, boolean checked) {
        PttListeningService.setTransmitControlsEnabled(this, checked);
    }

    public void onPillsExpandedChecked(android.widget.CompoundButton v, boolean checked) {
        PttListeningService.setPillsAlwaysExpanded(this, checked);
    }

    public void onPillsPinnedChecked(android.widget.CompoundButton v, boolean checked) {
        PttListeningService.setPillsUsePinned(this, checked);
    }

    public void onHistoryChecked(android.widget.CompoundButton v, boolean checked) {
        if (channel == null) return;
        channel.setAttribute("ptt_history_enabled", checked);
        if (xmppConnectionService != null) xmppConnectionService.updateConversation(channel);
    }
}
