package eu.pelnemex.conversations.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import co.silento.chat.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Inflates every data-bound layout through DataBindingUtil and checks that each bound view is set. */
@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

    private static final String[] LAYOUTS = {
        "activity_conversations", "activity_easy_invite", "activity_edit_account", "activity_import_backup",
        "activity_magic_create", "activity_manage_accounts", "activity_pick_server", "activity_publish_profile_picture",
        "activity_recording", "activity_rtp_session", "activity_search", "activity_share_location",
        "activity_share_with", "activity_show_location", "activity_start_conversation", "activity_trust_keys",
        "activity_uri_handler", "activity_view_profile_picture", "activity_welcome", "dialog_add_reaction",
        "dialog_block_contact", "dialog_create_conference", "dialog_create_public_channel", "dialog_enter_jid",
        "dialog_enter_password", "dialog_join_conference", "dialog_moderation", "dialog_muc_user_ban",
        "dialog_open_browser", "dialog_presence", "dialog_quickedit", "fragment_conversation",
        "fragment_conversations_overview", "item_account", "item_channel_discovery", "item_contact",
        "item_conversation", "item_device_fingerprint", "item_media", "item_media_preview",
        "item_message_date_bubble", "item_message_end", "item_message_rtp_session", "item_message_start",
        "item_message_status", "item_user_preview", "keys_card",
    };

    @Test
    public void everyLayoutInflatesToItsBindingWithAllViews() throws Exception {
        AppCompatActivity activity = activity();
        for (String name : LAYOUTS) {
            int layout = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            ViewDataBinding binding = DataBindingUtil.inflate(activity.getLayoutInflater(), layout, new FrameLayout(activity), false);
            check(name, "", binding, Set.of("secondaryFragment"));
        }
        // The merge layout, bound through its four root views.
        ViewDataBinding content = DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.item_message_content, new LinearLayout(activity), true);
        check("item_message_content", "", content, Set.of());
        // An activity sets its layout as the program does.
        ActivitySettingsBinding settings = DataBindingUtil.setContentView(activity, R.layout.activity_settings);
        check("activity_settings", "", settings, Set.of());
        assertSame(settings, DataBindingUtil.findBinding(activity.findViewById(R.id.fragment_container)));

        // The wide screen gets the two-pane variant of the conversations layout.
        RuntimeEnvironment.setQualifiers("w1100dp-h700dp");
        AppCompatActivity wide = activity();
        ViewDataBinding conversations = DataBindingUtil.inflate(wide.getLayoutInflater(), R.layout.activity_conversations, null, false);
        check("activity_conversations", "W1024dpH640dp", conversations, Set.of("toolbarE2eePill"));
    }

    private static AppCompatActivity activity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    /** The binding is NameBinding[variant]Impl, is found from its root, and has every view field set. */
    private static void check(String name, String variant, ViewDataBinding binding, Set<String> absent) throws Exception {
        StringBuilder camel = new StringBuilder();
        for (String part : name.split("_")) {
            camel.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        assertNotNull(name, binding);
        assertEquals(name, camel + "Binding" + variant + "Impl", binding.getClass().getSimpleName());
        assertSame(name, binding, DataBindingUtil.getBinding(binding.getRoot()));
        for (Field field : binding.getClass().getSuperclass().getDeclaredFields()) {
            boolean bound = View.class.isAssignableFrom(field.getType()) || ViewDataBinding.class.isAssignableFrom(field.getType());
            if (bound && Modifier.isPublic(field.getModifiers()) && !absent.contains(field.getName())) {
                assertNotNull(name + "." + field.getName(), field.get(binding));
            }
        }
    }
}
