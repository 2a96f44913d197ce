/*
 * Dispatches taps on the conversation screen's buttons to ConversationFragment, with one listener
 * class serving many buttons through an integer tag fixed at construction. The branches open the
 * block submenu, the attachment sheet, file attachment, the secure radio controls (expand,
 * settings, mute menu, link quality, paging, admin, press-to-talk) and the burn-timer picker. Each
 * branch reads or changes fields on the shared fragment, such as conversation,
 * secureRadioEligible, secureRadioExpanded, secureRadioState and secureRadioPressActive. Most
 * branches return without doing anything when the fragment has no conversation.
 */
package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import co.misazo.app.ClickAction;
import co.silento.chat.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.utils.PttBridge;
import eu.pelnemex.conversations.xmpp.BurnCapability;

import global.omemo.app.ptt.PttManager;
import global.omemo.app.ptt.PttTalkActivity;
import global.omemo.app.ptt.PttTalkMenuItemClickListener;


public final class ConversationFragmentClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; any value outside 0 to 9 falls to the burn-timer picker in
     * the default case.
     */
    public final int classId;
    public final ConversationFragment fragment;

    public ConversationFragmentClickListener(ConversationFragment conversationFragment, int i) {
        this.classId = i;
        this.fragment = conversationFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.classId;
        final ConversationFragment conversationFragment = this.fragment;
        switch (i) {
            case 0:
                conversationFragment.showBlockSubmenu(view);
                return;
            case 1:
                if (conversationFragment.conversation != null) {
                    // Inflates the attachment grid without a parent and then hosts it in a bottom
                    // sheet.
                    View inflate = LayoutInflater.from(conversationFragment.requireContext()).inflate(R.layout.bottom_sheet_attach_grid, null, false);
                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(conversationFragment.requireContext());
                    bottomSheetDialog.setContentView(inflate);
                    // Each tile gets its own listener that holds the sheet, with tags 0 to 7 in
                    // tile order, so the listener for the tapped tile can act on the same sheet it
                    // was opened from.
                    ConversationFragment.configureAttachTile(inflate, R.id.tile_gallery, R.drawable.ic_lock_24dp, R.string.attach_tile_gallery, Color.parseColor("#7E57C2"), new ConversationFragmentAttachTileListener(conversationFragment, bottomSheetDialog, 0));
                    ConversationFragment.configureAttachTile(inflate, R.id.tile_camera, R.drawable.ic_camera_alt_24dp, R.string.attach_tile_camera, Color.parseColor("#EC407A"), new ConversationFragmentAttachTileListener(conversationFragment, bottomSheetDialog, 1));
                    ConversationFragment.configureAttachTile(inflate, R.id.tile_location, R.drawable.ic_location_pin_24dp, R.string.attach_tile_location, Color.parseColor("#26A69A"), new ConversationFragmentAttachTileListener(conversationFragment, bottomSheetDialog, 2));
                    ConversationFragment.configureAttachTile(inflate, R.id.tile_document, R.drawable.ic_description_24dp, R.string.attach_tile_document, Color.parseColor("#5C6BC0"), new ConversationFragmentAttachTileListener(conversationFragment, bottomSheetDialog, 3));
                    ConversationFragment.configureAttachTile(inflate, R.id.tile_audio, R.drawable.ic_mic_24dp, R.string.attach_tile_audio, Color.parseColor("#FF7043"), new ConversationFragmentAttachTileListener(conversationFragment, bottomSheetDialog, 4));
                    ConversationFragment.configureAttachTile(inflate, R.id.tile_video, R.drawable.ic_videocam_24dp, R.string.attach_tile_video, Color.parseColor("#42A5F5"), new ConversationFragmentAttachTileListener(conversationFragment, bottomSheetDialog, 5));
                    ConversationFragment.configureAttachTile(inflate, R.id.tile_live_tracker, R.drawable.ic_location_pin_24dp, R.string.attach_tile_live_tracker, Color.parseColor("#26C6DA"), new ConversationFragmentAttachTileListener(conversationFragment, bottomSheetDialog, 6));
                    ConversationFragment.configureAttachTile(inflate, R.id.tile_live_location, R.drawable.ic_gps_fixed_24dp, R.string.share_live_location, Color.parseColor("#66BB6A"), new ConversationFragmentAttachTileListener(conversationFragment, bottomSheetDialog, 7));
                    bottomSheetDialog.show();
                    return;
                }
                return;
            case 2:
                conversationFragment.attachFile(770, true);
                return;
            case 3:
                if (conversationFragment.conversation != null) {
                    // When the chat is not eligible for secure radio but the bridge reports that
                    // the user can manage the conversation, the admin dialog is offered instead of
                    // the radio panel.
                    if (!conversationFragment.secureRadioEligible && PttBridge.invokeConversationBoolean(conversationFragment.requireContext(), "canManage", conversationFragment.conversation)) {
                        conversationFragment.showSecureRadioAdminDialog();
                        return;
                    } else if (conversationFragment.secureRadioEligible) {
                        // Flips the expanded flag. When the panel was open, any transmission in
                        // progress is cancelled before the new layout is applied, so collapsing
                        // does not leave a transmission running.
                        boolean wasExpanded = conversationFragment.secureRadioExpanded;
                        conversationFragment.secureRadioExpanded = !wasExpanded;
                        if (wasExpanded) {
                            conversationFragment.cancelSecureRadioTransmission();
                        }
                        conversationFragment.applySecureRadioExpansion();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 4:
                Context requireContext = conversationFragment.requireContext();
                Conversation conversation = conversationFragment.conversation;
                if (requireContext != null) {
                    try {
                        Intent intent = new Intent();
                        // Starts the talk activity by class name, with the settings extra set. The
                        // channel extra is added only when a conversation exists, as the bare JID
                        // of the contact.
                        intent.setClassName(requireContext, "global.omemo.app.ptt.PttTalkActivity");
                        if (conversation != null) {
                            intent.putExtra("global.omemo.ptt.extra.CHANNEL_JID", conversation.contactJid.asBareJid().toString());
                        }
                        intent.putExtra(PttTalkActivity.EXTRA_OPEN_SETTINGS, true);
                        if (!(requireContext instanceof Activity)) {
                            // FLAG_ACTIVITY_NEW_TASK, which startActivity
                            // needs when the context is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        requireContext.startActivity(intent);
                    } catch (Throwable throwable) {
                        // Failure to open the settings screen is ignored
                    }
                }
                return;
            case 5:
                if (conversationFragment.isAdded() && conversationFragment.conversation != null) {
                    boolean isRadioMutedAll = PttBridge.isRadioMutedAll(conversationFragment.requireContext());
                    Conversation conversation2 = conversationFragment.conversation;
                    // The per-chat mute state comes from the conversation's ptt_muted attribute
                    // and is false when the attribute is missing.
                    boolean booleanAttribute = conversation2 != null ? conversation2.getBooleanAttribute("ptt_muted", false) : false;
                    PopupMenu popupMenu = new PopupMenu(conversationFragment.requireContext(), view);
                    // Item ids 1 and 2 identify the two checkable mute options. Their current
                    // states are passed to the listener together with tag 1.
                    popupMenu.getMenu().add(0, 1, 0, conversationFragment.getString(R.string.ptt_mute_this_chat)).setCheckable(true).setChecked(booleanAttribute);
                    popupMenu.getMenu().add(0, 2, 1, conversationFragment.getString(R.string.ptt_mute_all)).setCheckable(true).setChecked(isRadioMutedAll);
                    popupMenu.setOnMenuItemClickListener(new PttTalkMenuItemClickListener(conversationFragment, booleanAttribute, isRadioMutedAll, 1));
                    popupMenu.show();
                    return;
                }
                return;
            case 6:
                if (conversationFragment.isAdded()) {
                    // Relay quality is mapped to a label: state 0 gives offline, quality 0 gives
                    // measuring, 4 gives excellent, 3 good, 2 fair, and any other value gives
                    // poor.
                    int relayQuality = PttBridge.relayQuality(conversationFragment.requireContext());
                    Context requireContext2 = conversationFragment.requireContext();
                    // Relay latency is read reflectively; stays -1 when unavailable
                    long latencyMs = -1;
                    try {
                        // Both methods are looked up by reflection. A missing method, a failed
                        // call or a null result lands in the catch, and latencyMs then keeps its
                        // value of -1.
                        Object manager = PttManager.class.getMethod("get", Context.class).invoke(null, requireContext2);
                        latencyMs = (Long) PttManager.class.getMethod("relayLatencyMs", new Class[0]).invoke(manager, new Object[0]);
                    } catch (Throwable throwable) {
                    }
                    String string = conversationFragment.secureRadioState == 0 ? conversationFragment.getString(R.string.ptt_quality_offline) : relayQuality == 0 ? conversationFragment.getString(R.string.ptt_quality_measuring) : conversationFragment.getString(relayQuality == 4 ? R.string.ptt_quality_excellent : relayQuality == 3 ? R.string.ptt_quality_good : relayQuality == 2 ? R.string.ptt_quality_fair : R.string.ptt_quality_poor);
                    StringBuilder builder = new StringBuilder(string);
                    // The delay line is appended only when a latency was read, so a latency of 120
                    // adds a second line showing 120 while -1 adds nothing.
                    builder.append(latencyMs >= 0 ? "\n" + conversationFragment.getString(R.string.ptt_quality_delay, Long.valueOf(latencyMs)) : "");
                    Toast.makeText(conversationFragment.requireContext(), builder.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            case 7:
                conversationFragment.sendSecureRadioPage(false);
                return;
            case 8:
                conversationFragment.showSecureRadioAdminDialog();
                return;
            case 9:
                // Acts as a toggle: it starts a transmission from this view only when no press is
                // active and the state is not 2, and otherwise it ends the current one.
                if (!conversationFragment.secureRadioPressActive && conversationFragment.secureRadioState != 2) {
                    conversationFragment.beginSecureRadioTransmission(view);
                    return;
                } else {
                    conversationFragment.endSecureRadioTransmission();
                    return;
                }
            default:
                // Burn-timer picker. When the peer lacks burn support, an informational dialog is
                // shown in its place.
                Conversation conversation3 = conversationFragment.conversation;
                if (conversation3 != null) {
                    if (!BurnCapability.peerSupports(conversation3)) {
                        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(conversationFragment.requireContext(), 0);
                        materialAlertDialogBuilder.setTitle(R.string.burn_time_unsupported_title);
                        materialAlertDialogBuilder.setMessage(R.string.burn_time_unsupported_body);
                        materialAlertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                        materialAlertDialogBuilder.show();
                        return;
                    } else if (conversationFragment.conversation != null) {
                        final View inflate2 = LayoutInflater.from(conversationFragment.requireContext()).inflate(R.layout.popup_burn_time_picker, null, false);
                        // Uses -2 for both width and height, which is WRAP_CONTENT; the window is
                        // focusable and is dismissed by an outside touch.
                        final PopupWindow popupWindow = new PopupWindow(inflate2, -2, -2, true);
                        popupWindow.setOutsideTouchable(true);
                        // Gives the window a transparent background drawable.
                        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                        long longAttribute = conversationFragment.conversation.getLongAttribute("burn_default_seconds");
                        long[] steps = ConversationFragment.BURN_TIME_STEPS_SECONDS;
                        // Highlight the step closest to the current default
                        int selectedIndex = 0;
                        // A default of zero or less selects index 0. Otherwise the search keeps
                        // the step with the smallest absolute distance, and the strict comparison
                        // keeps the earlier step on a tie. For a default of 45 between steps of 30
                        // and 60 at indexes 1 and 2, both distances are 15, so index 1 is kept.
                        if (longAttribute <= 0) {
                            selectedIndex = 0;
                        } else {
                            long firstStep = steps[0];
                            long abs = Math.abs(firstStep - longAttribute);
                            int index = 1;
                            int closestIndex = 0;
                            while (index < steps.length) {
                                long distance = Math.abs(steps[index] - longAttribute);
                                if (distance < abs) {
                                    abs = distance;
                                    closestIndex = index;
                                }
                                index++;
                            }
                            selectedIndex = closestIndex;
                        }
                        // The selected step index is matched against positions in this array, and
                        // the loop bound of 12 equals its length.
                        int[] rowIds = {R.id.burn_row_off, R.id.burn_row_30s, R.id.burn_row_1m, R.id.burn_row_5m, R.id.burn_row_30m, R.id.burn_row_1h, R.id.burn_row_6h, R.id.burn_row_12h, R.id.burn_row_1d, R.id.burn_row_3d, R.id.burn_row_7d, R.id.burn_row_30d};
                        int parseColor = Color.parseColor("#F97316");
                        for (int row = 0; row < 12; row++) {
                            final TextView textView = (TextView) inflate2.findViewById(rowIds[row]);
                            if (textView != null) {
                                if (row == selectedIndex) {
                                    textView.setTextColor(parseColor);
                                    // Style 1 is Typeface.BOLD, so only the highlighted row is
                                    // shown orange and bold.
                                    textView.setTypeface(textView.getTypeface(), 1);
                                }
                                // Each row listener gets its row index and the popup window.
                                textView.setOnClickListener(new ClickAction(conversationFragment, row, popupWindow));
                            }
                        }
                        // Shifts the popup up by 560 density-independent pixels from the anchor;
                        // at density 2.0 that is -1120 pixels.
                        popupWindow.showAsDropDown(view, 0, -((int) (conversationFragment.getResources().getDisplayMetrics().density * 560.0f)));
                        return;
                    } else {
                        return;
                    }
                }
                return;
        }
    }
}
