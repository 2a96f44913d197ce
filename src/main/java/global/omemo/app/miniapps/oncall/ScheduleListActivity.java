/*
 * Shows the on-call schedules with the user's role on each and lets the user create one, keeping
 * all client calls on a single background thread. Each resume reloads the list on that thread and
 * posts the result back through the main-thread handler, where rows is replaced and the adapter
 * refreshed. A create follows the same path, then opens the new schedule's detail screen and
 * reloads. Only the main thread touches rows, and the single-thread executor runs loads and
 * creates in the order they are submitted. Destroying the screen shuts the executor down, which
 * later reloads check for.
 */
package global.omemo.app.miniapps.oncall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;

import global.omemo.app.calls.CallHistoryActivity;
import global.omemo.app.miniapps.AppsActivity;
import global.omemo.app.miniapps.MiniAppErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the on-call schedules with the user's role on each, and lets the
 * user create a new one.
 */
public class ScheduleListActivity extends XmppActivity {

    /**
     * One worker thread, so a create and the reload it triggers never run at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts background results back to the main thread, where views and rows may be touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Backing data for the adapter, replaced as a whole on each successful load.
     */
    private final List<OnCallClient.ScheduleSummary> rows = new ArrayList<>();

    private RecyclerView list;
    private View emptyState;
    private final Adapter adapter = new Adapter();

    // Entry points used by ScheduleListActivity$$ExternalSyntheticLambda0.
    public static void forwardCreate(ScheduleListActivity activity, String name,
            String ward) {
        // Runs the create and posts its result, on whatever thread calls this.
        activity.createInBackground(name, ward);
    }

    public static void forwardSchedulesLoaded(ScheduleListActivity activity, List list,
            String err) {
        activity.onSchedulesLoaded(list, err);
    }

    public static void forwardScheduleCreated(ScheduleListActivity activity,
            OnCallClient.ScheduleSummary summary, String err) {
        activity.onScheduleCreated(summary, err);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oncall_schedules);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        list = findViewById(R.id.oncall_schedules_list);
        emptyState = findViewById(R.id.oncall_schedules_empty);
        list.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration divider = new DividerItemDecoration(
                list.getContext(), LinearLayoutManager.VERTICAL);
        list.addItemDecoration(divider);
        list.setAdapter(adapter);

        findViewById(R.id.oncall_schedules_fab).setOnClickListener(v -> showCreateDialog());

        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        wireBottomNav(nav);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also refreshes the list when the user comes back from a detail
        // screen.
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running load or create and makes isShutdown true, which reload
        // checks.
        io.shutdownNow();
    }

    @Override
    public void refreshUiReal() {
        // No-op.
    }

    @Override
    public void onBackendConnected() {
        // No-op.
    }

    private void wireBottomNav(BottomNavigationView nav) {
        // Without a bottom bar in the layout, no navigation is wired.
        if (nav == null) {
            return;
        }

        // getIdentifier returns 0 when the id is absent, so the apps tab is preselected only if it
        // exists.
        int miniAppsId = getResources().getIdentifier("nav_apps", "id", getPackageName());
        if (miniAppsId != 0) {
            // This runs before the listener is attached, so preselecting the tab does not start
            // AppsActivity.
            nav.setSelectedItemId(miniAppsId);
        }

        // Any missing id stays 0 and no menu item matches it, so that tab does nothing.
        int chatsId = getResources().getIdentifier("nav_chats", "id", getPackageName());
        int callsId = getResources().getIdentifier("nav_calls", "id", getPackageName());
        int contactsId = getResources().getIdentifier("nav_contacts", "id", getPackageName());
        int settingsId = getResources().getIdentifier("nav_settings", "id", getPackageName());

        // Every branch returns false, so the bar keeps its current highlight instead of moving to
        // the tapped tab.
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == miniAppsId) {
                startActivity(new Intent(this, AppsActivity.class));
                return false;
            }
            if (id == chatsId) {
                // Only the chats tab finishes this screen; the flag brings an existing
                // ConversationsActivity to the front rather than stacking a new one.
                startActivity(new Intent(this, ConversationsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                return false;
            }
            if (id == callsId) {
                startActivity(new Intent(this, CallHistoryActivity.class));
                return false;
            }
            if (id == contactsId) {
                startActivity(new Intent(this, StartConversationActivity.class));
                return false;
            }
            if (id == settingsId) {
                startActivity(new Intent(this, SettingsActivity.class));
                return false;
            }
            return false;
        });
    }

    private void reload() {
        // After onDestroy the executor rejects new work, so a late create result skips the reload.
        if (io.isShutdown()) {
            return;
        }
        io.execute(() -> {
            List<OnCallClient.ScheduleSummary> out = null;
            String err = null;
            try {
                out = OnCallClient.listSchedules(getApplicationContext());
            } catch (Exception e) {
                // A thrown exception becomes its message while the list stays null, which is what
                // signals failure.
                err = e.getMessage();
            }
            List<OnCallClient.ScheduleSummary> finalOut = out;
            String finalErr = err;
            ui.post(() -> onSchedulesLoaded(finalOut, finalErr));
        });
    }

    private void onSchedulesLoaded(List<OnCallClient.ScheduleSummary> out, String err) {
        // A null list means the load failed: rows and views stay as they were and only a toast
        // shows. An empty list hides the RecyclerView and shows the empty state.
        if (out != null) {
            rows.clear();
            rows.addAll(out);
            adapter.notifyDataSetChanged();
            list.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
            emptyState.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            Toast.makeText(this, MiniAppErrors.friendly(err), Toast.LENGTH_LONG).show();
        }
    }

    private void showCreateDialog() {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_create_oncall_schedule, null, false);
        TextInputLayout nameLayoutView = dialogView.findViewById(R.id.oncall_schedule_name_layout);
        TextInputEditText nameInputView = dialogView.findViewById(R.id.oncall_schedule_name_input);
        TextInputEditText wardInputView = dialogView.findViewById(R.id.oncall_schedule_ward_input);

        AlertDialog dlg = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.oncall_schedules_create_title)
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.oncall_schedules_create_pos, null)
                .create();

        // The positive button's click handler is replaced after the dialog shows, so an empty name
        // keeps it open; the builder's default handler would dismiss it on any click.
        dlg.setOnShowListener(d -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String name = nameInputView.getText() == null
                        ? "" : nameInputView.getText().toString().trim();
                // For example, a name of three spaces trims to empty and shows the field error
                // instead of submitting.
                if (name.isEmpty()) {
                    nameLayoutView.setError("Name is required.");
                    return;
                }
                String ward = wardInputView.getText() == null
                        ? "" : wardInputView.getText().toString().trim();
                dlg.dismiss();
                // A blank ward is passed on as null rather than as an empty string.
                submitCreate(name, ward.isEmpty() ? null : ward);
            });
        });

        dlg.show();
    }

    private void submitCreate(String name, String ward) {
        // Queued behind any load already running on the single worker.
        io.execute(() -> createInBackground(name, ward));
    }

    private void createInBackground(String name, String ward) {
        OnCallClient.ScheduleSummary created = null;
        String err = null;
        try {
            created = OnCallClient.createSchedule(getApplicationContext(), name, ward);
        } catch (Exception e) {
            err = e.getMessage();
        }
        OnCallClient.ScheduleSummary finalCreated = created;
        String finalErr = err;
        // Both outcomes go back to the main thread; if the exception had no message, both values
        // are null and the failure branch still runs.
        ui.post(() -> onScheduleCreated(finalCreated, finalErr));
    }

    private void onScheduleCreated(OnCallClient.ScheduleSummary created, String err) {
        if (created != null) {
            Toast.makeText(this, "Schedule created", Toast.LENGTH_SHORT).show();
            // The detail screen opens first and the list reloads behind it, so the new schedule is
            // listed on return.
            openDetail(created);
            reload();
        } else {
            Toast.makeText(this, MiniAppErrors.friendly(err), Toast.LENGTH_LONG).show();
        }
    }

    private void openDetail(OnCallClient.ScheduleSummary s) {
        Intent i = new Intent(this, ScheduleDetailActivity.class);
        i.putExtra("schedule_id", s.id);
        i.putExtra("schedule_name", s.name);
        startActivity(i);
    }

    public final class Adapter
            extends RecyclerView.Adapter<Adapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_oncall_schedule, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // Reads the shared rows list, which only the main thread changes, so it matches
            // getItemCount.
            OnCallClient.ScheduleSummary s = rows.get(position);
            h.name.setText(s.name);

            StringBuilder meta = new StringBuilder();
            // The meta line shows only the ward and is blank when there is none.
            if (s.ward != null && !s.ward.isEmpty()) {
                meta.append(s.ward);
            }
            h.meta.setText(meta.toString());

            h.role.setVisibility(View.VISIBLE);
            // OWNER and ADMIN get their own labels; VIEWER and any other role string fall back to
            // the viewer label.
            switch (s.role) {
                case "OWNER":
                    h.role.setText(R.string.oncall_schedules_role_owner);
                    break;
                case "ADMIN":
                    h.role.setText(R.string.oncall_schedules_role_admin);
                    break;
                case "VIEWER":
                default:
                    h.role.setText(R.string.oncall_schedules_role_viewer);
                    break;
            }

            // Captures this row's summary so a tap opens its detail screen.
            h.itemView.setOnClickListener(v -> openDetail(s));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Looks up the three text views once per inflated row, so binding does not search the view
         * tree again.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView meta;
            final TextView role;

            public VH(@NonNull View item) {
                super(item);
                name = item.findViewById(R.id.oncall_schedule_name);
                meta = item.findViewById(R.id.oncall_schedule_meta);
                role = item.findViewById(R.id.oncall_schedule_role);
            }
        }
    }
}
