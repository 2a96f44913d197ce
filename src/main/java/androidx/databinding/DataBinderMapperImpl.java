package androidx.databinding;

import android.view.View;

import co.silento.chat.R;

import eu.pelnemex.conversations.databinding.*;

import java.util.HashMap;

/**
 * The app's binder mapper, which DataBindingUtil loads by this name. It turns an inflated layout
 * into its binding: the root's tag ("layout/NAME_0", or "layout-QUALIFIER/NAME_0" for a variant)
 * picks the binding class. Bindings whose constructor takes the views get them from mapBindings
 * (slots from the class's sViewsWithIds; views without an id carry a "binding_N" tag).
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /** Root tag to layout id, for every layout that has a binding. */
    private static final HashMap<String, Integer> LAYOUTS = new HashMap<>();

    static {
        LAYOUTS.put("layout-w1024dp-h640dp/activity_conversations_0", R.layout.activity_conversations);
        LAYOUTS.put("layout/activity_conversations_0", R.layout.activity_conversations);
        LAYOUTS.put("layout/activity_easy_invite_0", R.layout.activity_easy_invite);
        LAYOUTS.put("layout/activity_edit_account_0", R.layout.activity_edit_account);
        LAYOUTS.put("layout/activity_import_backup_0", R.layout.activity_import_backup);
        LAYOUTS.put("layout/activity_magic_create_0", R.layout.activity_magic_create);
        LAYOUTS.put("layout/activity_manage_accounts_0", R.layout.activity_manage_accounts);
        LAYOUTS.put("layout/activity_pick_server_0", R.layout.activity_pick_server);
        LAYOUTS.put("layout/activity_publish_profile_picture_0", R.layout.activity_publish_profile_picture);
        LAYOUTS.put("layout/activity_recording_0", R.layout.activity_recording);
        LAYOUTS.put("layout/activity_rtp_session_0", R.layout.activity_rtp_session);
        LAYOUTS.put("layout/activity_search_0", R.layout.activity_search);
        LAYOUTS.put("layout/activity_settings_0", R.layout.activity_settings);
        LAYOUTS.put("layout/activity_share_location_0", R.layout.activity_share_location);
        LAYOUTS.put("layout/activity_share_with_0", R.layout.activity_share_with);
        LAYOUTS.put("layout/activity_show_location_0", R.layout.activity_show_location);
        LAYOUTS.put("layout/activity_start_conversation_0", R.layout.activity_start_conversation);
        LAYOUTS.put("layout/activity_trust_keys_0", R.layout.activity_trust_keys);
        LAYOUTS.put("layout/activity_uri_handler_0", R.layout.activity_uri_handler);
        LAYOUTS.put("layout/activity_view_profile_picture_0", R.layout.activity_view_profile_picture);
        LAYOUTS.put("layout/activity_welcome_0", R.layout.activity_welcome);
        LAYOUTS.put("layout/dialog_add_reaction_0", R.layout.dialog_add_reaction);
        LAYOUTS.put("layout/dialog_block_contact_0", R.layout.dialog_block_contact);
        LAYOUTS.put("layout/dialog_create_conference_0", R.layout.dialog_create_conference);
        LAYOUTS.put("layout/dialog_create_public_channel_0", R.layout.dialog_create_public_channel);
        LAYOUTS.put("layout/dialog_enter_jid_0", R.layout.dialog_enter_jid);
        LAYOUTS.put("layout/dialog_enter_password_0", R.layout.dialog_enter_password);
        LAYOUTS.put("layout/dialog_join_conference_0", R.layout.dialog_join_conference);
        LAYOUTS.put("layout/dialog_moderation_0", R.layout.dialog_moderation);
        LAYOUTS.put("layout/dialog_muc_user_ban_0", R.layout.dialog_muc_user_ban);
        LAYOUTS.put("layout/dialog_open_browser_0", R.layout.dialog_open_browser);
        LAYOUTS.put("layout/dialog_presence_0", R.layout.dialog_presence);
        LAYOUTS.put("layout/dialog_quickedit_0", R.layout.dialog_quickedit);
        LAYOUTS.put("layout/fragment_conversation_0", R.layout.fragment_conversation);
        LAYOUTS.put("layout/fragment_conversations_overview_0", R.layout.fragment_conversations_overview);
        LAYOUTS.put("layout/item_account_0", R.layout.item_account);
        LAYOUTS.put("layout/item_channel_discovery_0", R.layout.item_channel_discovery);
        LAYOUTS.put("layout/item_contact_0", R.layout.item_contact);
        LAYOUTS.put("layout/item_conversation_0", R.layout.item_conversation);
        LAYOUTS.put("layout/item_device_fingerprint_0", R.layout.item_device_fingerprint);
        LAYOUTS.put("layout/item_media_0", R.layout.item_media);
        LAYOUTS.put("layout/item_media_preview_0", R.layout.item_media_preview);
        LAYOUTS.put("layout/item_message_content_0", R.layout.item_message_content);
        LAYOUTS.put("layout/item_message_date_bubble_0", R.layout.item_message_date_bubble);
        LAYOUTS.put("layout/item_message_end_0", R.layout.item_message_end);
        LAYOUTS.put("layout/item_message_rtp_session_0", R.layout.item_message_rtp_session);
        LAYOUTS.put("layout/item_message_start_0", R.layout.item_message_start);
        LAYOUTS.put("layout/item_message_status_0", R.layout.item_message_status);
        LAYOUTS.put("layout/item_user_preview_0", R.layout.item_user_preview);
        LAYOUTS.put("layout/keys_card_0", R.layout.keys_card);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (!LAYOUTS.containsValue(layoutId)) {
            return null;
        }
        final Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        final Integer tagLayoutId = LAYOUTS.get(tag);
        if (tagLayoutId == null || tagLayoutId != layoutId) {
            throw new IllegalArgumentException("The tag for " + view.getResources().getResourceEntryName(layoutId)
                    + " is invalid. Received: " + tag);
        }
        final Object[] b;
        switch ((String) tag) {
            case "layout/activity_conversations_0":
                return new ActivityConversationsBindingImpl(view);
            case "layout-w1024dp-h640dp/activity_conversations_0":
                return new ActivityConversationsBindingW1024dpH640dpImpl(view);
            case "layout/activity_easy_invite_0":
                return new ActivityEasyInviteBindingImpl(view);
            case "layout/activity_edit_account_0":
                return new ActivityEditAccountBindingImpl(component, view);
            case "layout/activity_import_backup_0":
                return new ActivityImportBackupBindingImpl(view);
            case "layout/activity_magic_create_0":
                return new ActivityMagicCreateBindingImpl(view);
            case "layout/activity_manage_accounts_0":
                return new ActivityManageAccountsBindingImpl(view);
            case "layout/activity_pick_server_0":
                return new ActivityPickServerBindingImpl(view);
            case "layout/activity_publish_profile_picture_0":
                return new ActivityPublishProfilePictureBindingImpl(view);
            case "layout/activity_recording_0":
                return new ActivityRecordingBindingImpl(view);
            case "layout/activity_rtp_session_0":
                return new ActivityRtpSessionBindingImpl(view);
            case "layout/activity_search_0":
                b = ViewDataBinding.mapBindings(component, view, 4, null, ActivitySearchBindingImpl.sViewsWithIds);
                return root(view, new ActivitySearchBindingImpl(component, view, v(b, 3), v(b, 2)));
            case "layout/activity_settings_0":
                return new ActivitySettingsBindingImpl(view);
            case "layout/activity_share_location_0":
                return new ActivityShareLocationBindingImpl(view);
            case "layout/activity_share_with_0":
                b = ViewDataBinding.mapBindings(component, view, 4, null, ActivityShareWithBindingImpl.sViewsWithIds);
                return root(view, new ActivityShareWithBindingImpl(component, view, v(b, 3), v(b, 2)));
            case "layout/activity_show_location_0":
                b = ViewDataBinding.mapBindings(component, view, 5, null, ActivityShowLocationBindingImpl.sViewsWithIds);
                return root(view, new ActivityShowLocationBindingImpl(component, view, v(b, 4), v(b, 3), v(b, 2)));
            case "layout/activity_start_conversation_0":
                b = ViewDataBinding.mapBindings(component, view, 9, null, ActivityStartConversationBindingImpl.sViewsWithIds);
                return root(view, new ActivityStartConversationBindingImpl(component, view, v(b, 7), v(b, 5), v(b, 4), v(b, 3)));
            case "layout/activity_trust_keys_0":
                b = ViewDataBinding.mapBindings(component, view, 17, null, ActivityTrustKeysBindingImpl.sViewsWithIds);
                return root(view, new ActivityTrustKeysBindingImpl(component, view, v(b, 15), v(b, 9), v(b, 13), v(b, 7), v(b, 8), v(b, 6), v(b, 4), v(b, 10), v(b, 12), v(b, 11), v(b, 16), v(b, 3)));
            case "layout/activity_uri_handler_0":
                return root(view, new ActivityUriHandlerBindingImpl(0, view, component));
            case "layout/activity_view_profile_picture_0":
                b = ViewDataBinding.mapBindings(component, view, 3, null, ActivityViewProfilePictureBindingImpl.sViewsWithIds);
                return root(view, new ActivityViewProfilePictureBindingImpl(component, view, v(b, 2), v(b, 1)));
            case "layout/activity_welcome_0":
                b = ViewDataBinding.mapBindings(component, view, 10, null, ActivityWelcomeBindingImpl.sViewsWithIds);
                return root(view, new ActivityWelcomeBindingImpl(view, v(b, 7), v(b, 9), component, v(b, 2)));
            case "layout/dialog_add_reaction_0":
                b = ViewDataBinding.mapBindings(component, view, 7, null, DialogAddReactionBindingImpl.sViewsWithIds);
                return root(view, new DialogAddReactionBindingImpl(component, view, v(b, 3), v(b, 4), v(b, 2), v(b, 6), v(b, 5)));
            case "layout/dialog_block_contact_0":
                b = ViewDataBinding.mapBindings(component, view, 3, null, DialogBlockContactBindingImpl.sViewsWithIds);
                return root(view, new DialogBlockContactBindingImpl(component, view, v(b, 2), v(b, 1)));
            case "layout/dialog_create_conference_0":
                b = ViewDataBinding.mapBindings(component, view, 3, null, DialogCreateConferenceBindingImpl.sViewsWithIds);
                return root(view, new DialogCreateConferenceBindingImpl(component, view, v(b, 1), v(b, 2)));
            case "layout/dialog_create_public_channel_0":
                b = ViewDataBinding.mapBindings(component, view, 6, null, DialogCreatePublicChannelBindingImpl.sViewsWithIds);
                return root(view, new DialogCreatePublicChannelBindingImpl(component, view, v(b, 1), v(b, 3), v(b, 5), v(b, 2), v(b, 4)));
            case "layout/dialog_enter_jid_0":
                b = ViewDataBinding.mapBindings(component, view, 4, null, DialogEnterJidBindingImpl.sViewsWithIds);
                return root(view, new DialogEnterJidBindingImpl(view, component, v(b, 1), v(b, 3), v(b, 2)));
            case "layout/dialog_enter_password_0":
                b = ViewDataBinding.mapBindings(component, view, 5, null, DialogEnterPasswordBindingImpl.sViewsWithIds);
                return root(view, new DialogEnterPasswordBindingImpl(component, view, v(b, 4), v(b, 3), v(b, 1), v(b, 2)));
            case "layout/dialog_join_conference_0":
                b = ViewDataBinding.mapBindings(component, view, 4, null, DialogJoinConferenceBindingImpl.sViewsWithIds);
                return root(view, new DialogJoinConferenceBindingImpl(view, component, v(b, 1), v(b, 3), v(b, 2)));
            case "layout/dialog_moderation_0":
                b = ViewDataBinding.mapBindings(component, view, 2, null, DialogModerationBindingImpl.sViewsWithIds);
                return root(view, new DialogModerationBindingImpl(component, view, v(b, 1)));
            case "layout/dialog_muc_user_ban_0":
                b = ViewDataBinding.mapBindings(component, view, 3, null, DialogMucUserBanBindingImpl.sViewsWithIds);
                return root(view, new DialogMucUserBanBindingImpl(component, view, v(b, 2), v(b, 1)));
            case "layout/dialog_open_browser_0":
                b = ViewDataBinding.mapBindings(component, view, 2, null, DialogOpenBrowserBindingImpl.sViewsWithIds);
                return root(view, new DialogOpenBrowserBindingImpl(component, view, v(b, 1)));
            case "layout/dialog_presence_0":
                b = ViewDataBinding.mapBindings(component, view, 7, null, DialogPresenceBindingImpl.sViewsWithIds);
                return root(view, new DialogPresenceBindingImpl(component, view, v(b, 3), v(b, 5), v(b, 2), v(b, 1), v(b, 6), v(b, 4)));
            case "layout/dialog_quickedit_0":
                b = ViewDataBinding.mapBindings(component, view, 3, null, DialogQuickeditBindingImpl.sViewsWithIds);
                return root(view, new DialogQuickeditBindingImpl(component, view, v(b, 2), v(b, 1)));
            case "layout/fragment_conversation_0":
                // The base slot after scrollToBottomButton is secureRadioPresenceDot: slot 9.
                b = ViewDataBinding.mapBindings(component, view, 36, null, FragmentConversationBindingImpl.sViewsWithIds);
                return root(view, new FragmentConversationBindingImpl(component, view, v(b, 18), v(b, 20), v(b, 3), v(b, 2), v(b, 4), v(b, 9), v(b, 32), v(b, 34), v(b, 33), v(b, 35), v(b, 19), v(b, 31), v(b, 23), v(b, 5)));
            case "layout/fragment_conversations_overview_0":
                b = ViewDataBinding.mapBindings(component, view, 10, null, FragmentConversationsOverviewBindingImpl.sViewsWithIds);
                return root(view, new FragmentConversationsOverviewBindingImpl(component, view, v(b, 6), v(b, 9), v(b, 5)));
            case "layout/item_account_0":
                b = ViewDataBinding.mapBindings(component, view, 6, null, ItemAccountBindingImpl.sViewsWithIds);
                return root(view, new ItemAccountBindingImpl(component, view, v(b, 1), v(b, 2), v(b, 3), v(b, 4), v(b, 5)));
            case "layout/item_channel_discovery_0":
                b = ViewDataBinding.mapBindings(component, view, 6, null, ItemChannelDiscoveryBindingImpl.sViewsWithIds);
                return root(view, new ItemChannelDiscoveryBindingImpl(component, view, v(b, 1), v(b, 4), v(b, 3), v(b, 2), v(b, 5)));
            case "layout/item_contact_0":
                b = ViewDataBinding.mapBindings(component, view, 7, null, ItemContactBindingImpl.sViewsWithIds);
                return root(view, new ItemContactBindingImpl(component, view, v(b, 2), v(b, 3), v(b, 1), v(b, 5), v(b, 6), v(b, 4)));
            case "layout/item_conversation_0":
                b = ViewDataBinding.mapBindings(component, view, 14, null, ItemConversationBindingImpl.sViewsWithIds);
                return root(view, new ItemConversationBindingImpl(component, view, v(b, 2), v(b, 8), v(b, 7), v(b, 13), v(b, 3), v(b, 1), v(b, 9), v(b, 10), v(b, 11), v(b, 5), v(b, 12)));
            case "layout/item_device_fingerprint_0":
                b = ViewDataBinding.mapBindings(component, view, 8, null, ItemDeviceFingerprintBindingImpl.sViewsWithIds);
                return root(view, new ItemDeviceFingerprintBindingImpl(component, view, v(b, 5), v(b, 1), v(b, 2), v(b, 7), v(b, 6)));
            case "layout/item_media_0":
                b = ViewDataBinding.mapBindings(component, view, 2, null, ItemMediaBindingImpl.sViewsWithIds);
                return root(view, new ItemMediaBindingImpl(component, view, v(b, 1)));
            case "layout/item_media_preview_0":
                b = ViewDataBinding.mapBindings(component, view, 3, null, ItemMediaPreviewBindingImpl.sViewsWithIds);
                return root(view, new ItemMediaPreviewBindingImpl(component, view, v(b, 2), v(b, 1)));
            case "layout/item_message_date_bubble_0":
                b = ViewDataBinding.mapBindings(component, view, 3, null, ItemMessageDateBubbleBindingImpl.sViewsWithIds);
                return root(view, new ItemMessageDateBubbleBindingImpl(component, view, v(b, 2), v(b, 1)));
            case "layout/item_message_end_0":
                b = ViewDataBinding.mapBindings(component, view, 11, ItemMessageEndBindingImpl.sIncludes, ItemMessageEndBindingImpl.sViewsWithIds);
                ItemMessageEndBinding end = root(view, new ItemMessageEndBindingImpl(component, view, v(b, 7), v(b, 8), v(b, 4), v(b, 2), v(b, 3), v(b, 5), v(b, 10), v(b, 6)));
                end.setContainedBinding(end.messageContent);
                return end;
            case "layout/item_message_rtp_session_0":
                b = ViewDataBinding.mapBindings(component, view, 4, null, ItemMessageRtpSessionBindingImpl.sViewsWithIds);
                return root(view, new ItemMessageRtpSessionBindingImpl(component, view, v(b, 2), v(b, 3), v(b, 1)));
            case "layout/item_message_start_0":
                b = ViewDataBinding.mapBindings(component, view, 12, ItemMessageStartBindingImpl.sIncludes, ItemMessageStartBindingImpl.sViewsWithIds);
                ItemMessageStartBinding start = root(view, new ItemMessageStartBindingImpl(component, view, v(b, 8), v(b, 9), v(b, 4), v(b, 2), v(b, 7), v(b, 3), v(b, 5), v(b, 11), v(b, 6)));
                start.setContainedBinding(start.messageContent);
                return start;
            case "layout/item_message_status_0":
                b = ViewDataBinding.mapBindings(component, view, 6, null, ItemMessageStatusBindingImpl.sViewsWithIds);
                return root(view, new ItemMessageStatusBindingImpl(component, view, v(b, 1), v(b, 4), v(b, 3), v(b, 5)));
            case "layout/item_user_preview_0":
                b = ViewDataBinding.mapBindings(component, view, 2, null, ItemUserPreviewBindingImpl.sViewsWithIds);
                return root(view, new ItemUserPreviewBindingImpl(component, view, v(b, 1)));
            case "layout/keys_card_0":
                b = ViewDataBinding.mapBindings(component, view, 4, null, KeysCardBindingImpl.sViewsWithIds);
                return root(view, new KeysCardBindingImpl(component, view, v(b, 0), v(b, 2), v(b, 1), v(b, 3)));
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if (views == null || views.length == 0 || layoutId != R.layout.item_message_content) {
            return null;
        }
        final Object tag = views[0].getTag();
        if (!"layout/item_message_content_0".equals(tag)) {
            throw new IllegalArgumentException("The tag for item_message_content is invalid. Received: " + tag);
        }
        return new ItemMessageContentBindingImpl(views);
    }

    @Override
    public int getLayoutId(String tag) {
        final Integer layoutId = tag == null ? null : LAYOUTS.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // No layout declares variables, so the only BR id is _all (0).
        return localId == 0 ? "_all" : null;
    }

    /** The view in slot i, cast to the constructor parameter it is passed to. */
    @SuppressWarnings("unchecked")
    private static <T> T v(Object[] bindings, int i) {
        return (T) bindings[i];
    }

    /** Clears the root's layout tag and ties the binding to the root, as the mapping constructors do. */
    private static <T extends ViewDataBinding> T root(View view, T binding) {
        view.setTag(null);
        binding.setRootTag(view);
        return binding;
    }
}
