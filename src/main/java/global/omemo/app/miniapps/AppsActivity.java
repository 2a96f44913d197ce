/*
 * Shows the launcher grid of active mini-apps, or an empty-state message when there are none, and
 * sends the user back to the chat list when the Apps section is disabled. onCreate checks the
 * kill-switch first, then inflates the layout, wires the back button and bottom navigation, and
 * fills the grid through the nested adapter. The bottom bar resolves its item ids by resource name
 * at runtime and starts the matching top-level screen. Each tile opens the intent its mini-app
 * supplies.
 */
package global.omemo.app.miniapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;

import global.omemo.app.calls.CallHistoryActivity;

import java.util.List;

/**
 * Launcher grid for the mini-app suite: a registry-driven tile grid with an adaptive
 * column count for wider screens. Adds a bottom navigation bar and a back button so the
 * other top-level sections stay reachable.
 */
public class AppsActivity extends XmppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The disabled check runs before setContentView, so a disabled section never inflates its
        // layout; the early return keeps the rest of setup from touching views that were never
        // created.
        super.onCreate(savedInstanceState);

        // Section kill-switch: if Apps is disabled, bounce back to Chats.
        if (MiniAppRegistry.isSectionDisabled(this)) {
            // REORDER_TO_FRONT brings an existing chat-list instance forward instead of stacking a
            // new one.
            startActivity(new Intent(this, ConversationsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
            return;
        }

        setContentView(R.layout.activity_apps);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);

        // Back button.
        findViewById(R.id.back_button).setOnClickListener(this::handleBackClick);

        RecyclerView grid = findViewById(R.id.apps_grid);
        TextView empty = findViewById(R.id.empty_state);

        // Bottom navigation.
        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        wireBottomNav(bottomNav);

        List<MiniApp> apps = MiniAppRegistry.active(this);
        // With no apps, the grid is hidden and gets no layout manager or adapter, so only the
        // empty-state view shows.
        if (apps.isEmpty()) {
            grid.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            return;
        }
        // For example, a 411dp-wide phone gets 3 columns and a 600dp tablet gets 4.
        int cols = getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 4 : 3;
        grid.setLayoutManager(new GridLayoutManager(this, cols));
        grid.setAdapter(new AppsAdapter(apps));
    }

    @Override
    public void refreshUiReal() {
        // no live data; tiles are static
    }

    @Override
    public void onBackendConnected() {
        // no backend sync needed
    }

    private void handleBackClick(View v) {
        finish();
    }

    /**
     * Apps is a top-level destination. Mark its bottom-nav item selected and route
     * the other destinations.
     */
    private void wireBottomNav(BottomNavigationView bar) {
        if (bar == null) return;
        // getIdentifier returns 0 when no id of that name exists, so the Apps item is marked
        // selected only when nav_apps is defined.
        int navApps = getResources().getIdentifier("nav_apps", "id", getPackageName());
        if (navApps != 0) bar.setSelectedItemId(navApps);
        final int appsItemId = navApps;
        final int chatsItemId = getResources().getIdentifier("nav_chats", "id", getPackageName());
        final int callsItemId = getResources().getIdentifier("nav_calls", "id", getPackageName());
        final int contactsItemId = getResources().getIdentifier("nav_contacts", "id", getPackageName());
        final int settingsItemId = getResources().getIdentifier("nav_settings", "id", getPackageName());
        // Returning true for Apps keeps it highlighted. Every other item returns false, so the
        // bar's selection stays on Apps. Chats finishes this screen, while Calls, Contacts and
        // Settings open on top of it, so Back returns here.
        bar.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == appsItemId) return true;
            if (itemId == chatsItemId) {
                startActivity(new Intent(this, ConversationsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                return false;
            }
            if (itemId == callsItemId) {
                startActivity(new Intent(this, CallHistoryActivity.class));
                return false;
            }
            if (itemId == contactsItemId) {
                startActivity(new Intent(this, StartConversationActivity.class));
                return false;
            }
            if (itemId == settingsItemId) {
                startActivity(new Intent(this, SettingsActivity.class));
                return false;
            }
            return false;
        });
    }

    /**
     * Binds one tile per entry in the list it was given; the item count and positions follow that
     * list's order.
     */
    public final class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.VH> {
        private final List<MiniApp> apps;

        public AppsAdapter(List<MiniApp> apps) {
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_miniapp_tile, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            MiniApp app = apps.get(position);
            h.icon.setImageResource(app.iconRes());
            h.label.setText(app.labelRes());
            // Every tile hides its subtitle view, so the grid shows only the icon and the label.
            h.subtitle.setVisibility(View.GONE);
            h.itemView.setOnClickListener(v -> {
                try {
                    // Any exception from building or starting the intent is swallowed, so that tap
                    // does nothing and the grid stays open.
                    startActivity(app.openIntent(AppsActivity.this));
                } catch (Exception ignored) {

                }
            });
        }

        public final class VH extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView label;
            final TextView subtitle;

            /**
             * The three child views are looked up once when a tile is inflated, and are reused
             * each time the tile is rebound.
             */
            public VH(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.miniapp_icon);
                label = itemView.findViewById(R.id.miniapp_label);
                subtitle = itemView.findViewById(R.id.miniapp_subtitle);
            }
        }
    }
}
