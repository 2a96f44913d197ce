/*
 * Shows one on-call schedule's shifts and lets users with edit rights add or delete shifts and
 * manage shares, while the owner can also delete the whole schedule. Every OnCallClient call runs
 * on the single-thread executor io, and each result is posted back through the main-looper Handler
 * ui, where views and the fields latest, isOwner and canEdit are written. reload runs from
 * onResume and after each successful shift or share change: it refetches the detail, replaces the
 * shifts list behind the adapter, and recomputes the role flags that gate the FAB, menu items and
 * dialogs. The share dialog can open a contact picker, whose result onActivityResult writes into
 * the input remembered in pendingShareJidInput.
 */
package global.omemo.app.miniapps.oncall;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.MiniAppErrors;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-schedule detail. Renders the current list of shifts and exposes:
 *  - owner / admin: add shift, share schedule, revoke share, long-press shift → delete
 *  - owner: delete schedule
 *  - viewer: read-only.
 */
public class ScheduleDetailActivity extends XmppActivity {

    /** Intent extra carrying the schedule id to render. */
    public static final String EXTRA_SCHEDULE_ID = "schedule_id";
    /** Intent extra carrying the optional schedule name, shown until the detail loads. */
    public static final String EXTRA_SCHEDULE_NAME = "schedule_name";

    /**
     * Looked up once in onCreate; loadScheduleInBackground later switches list and emptyState
     * between each other and shows or hides fab by canEdit.
     */
    private MaterialToolbar toolbar;
    private RecyclerView list;
    private View emptyState;
    private View fab;

    /**
     * Read from the intent and passed to every OnCallClient call; scheduleName is only the title
     * fallback until a detail loads, and the delete dialog's title while latest is null.
     */
    private String scheduleId;
    private String scheduleName;
    /**
     * One worker thread runs network calls in submission order, so a reload queued after a change
     * never overtakes it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted here so view and field updates happen on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Backing list for the adapter, cleared and refilled on each successful load; changed only on
     * the main thread, followed by notifyDataSetChanged.
     */
    private final List<OnCallClient.Shift> shifts = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    /**
     * Last successfully loaded detail; null until the first load, and showSharesDialog does
     * nothing while it is null.
     */
    private OnCallClient.ScheduleDetail latest;

    /**
     * Both stay false until the first successful load, so the guards in showAddShiftDialog,
     * confirmDelete and the shares dialog refuse to act before then.
     */
    private boolean isOwner;
    private boolean canEdit;
    /** True while a share is being added; only touched on the main thread. */
    private boolean sharing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oncall_schedule_detail);

        Intent intent = getIntent();
        scheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID);
        scheduleName = intent.getStringExtra(EXTRA_SCHEDULE_NAME);

        toolbar = findViewById(R.id.toolbar);
        // Falls back to the literal "Schedule" when the name extra is absent; the loaded name
        // replaces it later.
        toolbar.setTitle(scheduleName != null ? scheduleName : "Schedule");
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        setSupportActionBar(toolbar);

        list = findViewById(R.id.oncall_detail_list);
        emptyState = findViewById(R.id.oncall_detail_empty);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        fab = findViewById(R.id.oncall_detail_fab);
        // The FAB keeps its layout visibility until the first load, so showAddShiftDialog checks
        // canEdit itself.
        fab.setOnClickListener(v -> showAddShiftDialog());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the screen was in the background.
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts queued work and makes reload skip later calls; removing callbacks
        // drops results already posted but not yet run.
        io.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }

    @Override
    public void refreshUiReal() {
        // No XMPP-derived state to refresh.
    }

    @Override
    public void onBackendConnected() {
        // Nothing to do; the schedule is loaded in onResume.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the keys matched in onPrepareOptionsMenu and onOptionsItemSelected.
        MenuItem shares = menu.add(0, 1, 0, R.string.oncall_detail_menu_shares);
        shares.setIcon(R.drawable.ic_person_add_24dp);
        shares.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, R.string.oncall_detail_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the first load both flags are false, so both items start hidden;
        // invalidateOptionsMenu after each load reruns this.
        menu.findItem(1).setVisible(canEdit);
        menu.findItem(2).setVisible(isOwner);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 1) { showSharesDialog(); return true; }
        if (id == 2) { confirmDelete(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        // Submitting to a shut-down executor would throw RejectedExecutionException, so reloads
        // after onDestroy are skipped.
        if (io.isShutdown()) return;
        io.execute(this::loadScheduleInBackground);
    }

    /**
     * Fetches off the main thread and copies the result into finals for the posted lambda; on
     * failure the previous state and list stay on screen and only a MiniAppErrors.friendly message
     * is shown.
     */
    private void loadScheduleInBackground() {
        OnCallClient.ScheduleDetail detail = null;
        String error = null;
        try {
            detail = OnCallClient.getSchedule(getApplicationContext(), scheduleId);
        } catch (Exception e) {
            error = e.getMessage();
        }
        final String fError = error;
        final OnCallClient.ScheduleDetail fDetail = detail;
        ui.post(() -> {
            if (fDetail != null) {
                latest = fDetail;
                // "OWNER" sets both flags, "ADMIN" sets only canEdit, and any other role, null
                // included, leaves the screen read-only.
                isOwner = "OWNER".equals(fDetail.role);
                canEdit = isOwner || "ADMIN".equals(fDetail.role);
                toolbar.setTitle(fDetail.name);
                // A null or empty ward shows the generic context string as subtitle instead of a
                // blank line.
                toolbar.setSubtitle(fDetail.ward == null || fDetail.ward.isEmpty()
                        ? getString(R.string.oncall_detail_context) : fDetail.ward);
                shifts.clear();
                shifts.addAll(fDetail.shifts);
                adapter.notifyDataSetChanged();
                // Exactly one of the list and the empty-state view is visible after each load.
                list.setVisibility(shifts.isEmpty() ? View.GONE : View.VISIBLE);
                emptyState.setVisibility(shifts.isEmpty() ? View.VISIBLE : View.GONE);
                fab.setVisibility(canEdit ? View.VISIBLE : View.GONE);
                // Makes the menu re-run onPrepareOptionsMenu so the share and delete items follow
                // the new flags.
                invalidateOptionsMenu();
            } else {
                Toast.makeText(this, MiniAppErrors.friendly(fError), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showAddShiftDialog() {
        if (!canEdit) return;
        View body = LayoutInflater.from(this).inflate(R.layout.dialog_add_shift, null, false);
        final TextInputLayout nameLayout = body.findViewById(R.id.shift_name_layout);
        final TextInputEditText nameInput = body.findViewById(R.id.shift_name_input);
        final TextInputLayout jidLayout = body.findViewById(R.id.shift_jid_layout);
        final TextInputEditText jidInput = body.findViewById(R.id.shift_jid_input);
        final TextInputEditText roleInput = body.findViewById(R.id.shift_role_input);
        final MaterialButton startsButton = body.findViewById(R.id.shift_starts_button);
        final MaterialButton endsButton = body.findViewById(R.id.shift_ends_button);

        // One-element arrays let the picker lambdas write back; 0 means not picked yet, which the
        // validation below rejects and formatLocal renders as a dash.
        final long[] startsAt = {0L};
        final long[] endsAt = {0L};

        // Passing the previous pick reopens the pickers at that time; 0 starts them at the current
        // time.
        startsButton.setOnClickListener(v -> pickDateTime(startsAt[0], picked -> {
            startsAt[0] = picked;
            startsButton.setText(getString(R.string.oncall_detail_shift_starts_at_fmt,
                    formatLocal(picked)));
        }));
        endsButton.setOnClickListener(v -> pickDateTime(endsAt[0], picked -> {
            endsAt[0] = picked;
            endsButton.setText(getString(R.string.oncall_detail_shift_ends_at_fmt,
                    formatLocal(picked)));
        }));

        // The positive button gets a null listener here because the default one would dismiss the
        // dialog before validation; the real handler is attached on show.
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.oncall_detail_add_shift_title)
                .setView(body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.oncall_detail_add_shift_pos, null);
        AlertDialog dialog = b.create();
        // getButton returns the button only once the dialog is shown, which is why the handler is
        // installed in the OnShowListener.
        dialog.setOnShowListener(d -> {
            Button pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            pos.setOnClickListener(v -> {
                String name = nameInput.getText() == null ? "" : nameInput.getText().toString().trim();
                String jid = jidInput.getText() == null ? "" : jidInput.getText().toString().trim();
                String role = roleInput.getText() == null ? "" : roleInput.getText().toString().trim();
                if (name.isEmpty()) { nameLayout.setError("Required."); return; }
                // Only emptiness and an '@' are checked: "x" is rejected, "x@y" passes.
                if (jid.isEmpty() || !jid.contains("@")) { jidLayout.setError("JID required."); return; }
                if (startsAt[0] == 0L || endsAt[0] == 0L) {
                    Toast.makeText(this, R.string.oncall_detail_shift_pick_times, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The window must be strictly positive; equal start and end times are rejected
                // too.
                if (endsAt[0] <= startsAt[0]) {
                    Toast.makeText(this, R.string.oncall_detail_shift_invalid_window, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                // An empty role is sent as null, and this dialog always sends null notes.
                submitAddShift(jid, name,
                        role.isEmpty() ? null : role, null /* notes */,
                        startsAt[0], endsAt[0]);
            });
        });
        dialog.show();
    }

    private void submitAddShift(String jid, String name, @Nullable String role, @Nullable String notes,
                                long startsAt, long endsAt) {
        // Times are sent as ISO-8601 UTC instants.
        final String startIso = Instant.ofEpochMilli(startsAt).toString();
        // pickDateTime zeroes seconds and milliseconds, so these strings end in ":00Z" with no
        // fractional part.
        final String endIso = Instant.ofEpochMilli(endsAt).toString();
        // On success a reload refetches the shift list; on failure the message falls back to
        // toString() when the exception has none.
        io.execute(() -> {
            String error = null;
            try {
                OnCallClient.addShift(getApplicationContext(), scheduleId, jid, name,
                        role, notes, startIso, endIso);
            } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            final String fError = error;
            ui.post(() -> {
                if (fError == null) {
                    Toast.makeText(this, "Shift added", Toast.LENGTH_SHORT).show();
                    reload();
                } else {
                    Toast.makeText(this, "Add shift failed: " + fError, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void confirmDelete() {
        // Owner only; the title prefers the loaded name and falls back to the intent's name.
        if (!isOwner) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.oncall_detail_delete_schedule_title,
                        latest == null ? scheduleName : latest.name))
                .setMessage(R.string.oncall_detail_delete_schedule_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        io.execute(this::deleteScheduleInBackground))
                .show();
    }

    private void deleteScheduleInBackground() {
        String error = null;
        try {
            OnCallClient.deleteSchedule(getApplicationContext(), scheduleId);
        } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
        final String fError = error;
        ui.post(() -> {
            if (fError == null) {
                // The schedule no longer exists, so the screen closes instead of reloading.
                finish();
            } else {
                Toast.makeText(this, "Delete failed: " + fError, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void confirmDeleteShift(OnCallClient.Shift shift) {
        // Reached from a row long-press; canEdit is checked again with its current value at click
        // time.
        if (!canEdit) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.oncall_detail_delete_shift_title, shift.name))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        io.execute(() -> deleteShiftInBackground(shift)))
                .show();
    }

    private void deleteShiftInBackground(OnCallClient.Shift shift) {
        String error = null;
        try {
            // The shift is identified by its id; success triggers a reload that drops it from the
            // list.
            OnCallClient.deleteShift(getApplicationContext(), scheduleId, shift.id);
        } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
        final String fError = error;
        ui.post(() -> {
            if (fError == null) reload();
            else Toast.makeText(this, "Delete failed: " + fError, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Builds one row per active share from the latest snapshot and adds a form to grant new
     * shares.
     */
    private void showSharesDialog() {
        if (!canEdit || latest == null) return;
        View body = LayoutInflater.from(this).inflate(R.layout.dialog_manage_shares, null, false);
        ViewGroup sharesList = body.findViewById(R.id.shares_list);
        sharesList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (OnCallClient.ShareRow row : latest.shares) {
            // A non-null revokedAtIso marks a revoked share, which is left out of the list.
            if (row.revokedAtIso != null) continue; // hide revoked
            View rowView = inflater.inflate(R.layout.item_share_row, sharesList, false);
            TextView jid = rowView.findViewById(R.id.share_jid);
            TextView roleChip = rowView.findViewById(R.id.share_role_chip);
            MaterialButton toggle = rowView.findViewById(R.id.share_role_toggle);
            View revoke = rowView.findViewById(R.id.share_revoke);

            jid.setText(row.granteeJid);
            // Any role other than "ADMIN" is shown as viewer, and the toggle offers the opposite
            // role.
            boolean rowIsAdmin = "ADMIN".equals(row.role);
            roleChip.setText(rowIsAdmin ? R.string.oncall_detail_shares_role_chip_admin
                    : R.string.oncall_detail_shares_role_chip_viewer);
            toggle.setText(rowIsAdmin ? R.string.oncall_detail_shares_make_viewer
                    : R.string.oncall_detail_shares_make_admin);
            toggle.setOnClickListener(v -> {
                // nextRole comes from the role captured when the row was built, so a tap on an
                // admin row sends "VIEWER".
                String nextRole = rowIsAdmin ? "VIEWER" : "ADMIN";
                io.execute(() -> {
                    String error = null;
                    try {
                        OnCallClient.setShareRole(getApplicationContext(), scheduleId,
                                row.id, nextRole);
                    } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
                    final String fError = error;
                    ui.post(() -> {
                        if (fError == null) reload();
                        else Toast.makeText(this, "Update failed: " + fError, Toast.LENGTH_LONG).show();
                    });
                });
            });
            // Revocation runs in the background; success reloads the schedule.
            revoke.setOnClickListener(v -> io.execute(() -> revokeShareInBackground(row)));
            sharesList.addView(rowView);
        }
        // No children means no share exists or all are revoked, so a placeholder text is added.
        if (sharesList.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.oncall_detail_shares_empty);
            empty.setPadding(0, 8, 0, 8);
            sharesList.addView(empty);
        }

        TextInputEditText jidInput = body.findViewById(R.id.share_jid_input);
        ChipGroup roleGroup = body.findViewById(R.id.share_role_group);
        body.findViewById(R.id.share_pick_contact_button).setOnClickListener(v -> {
            // The picker result arrives later in onActivityResult, so the target input is
            // remembered here.
            pendingShareJidInput = jidInput;
            launchContactPicker();
        });
        body.findViewById(R.id.share_add_button).setOnClickListener(v -> {
            // sharing blocks repeated taps until shareScheduleInBackground posts its result back.
            if (sharing) return;
            String jid = jidInput.getText() == null ? "" : jidInput.getText().toString().trim();
            if (jid.isEmpty() || !jid.contains("@")) {
                Toast.makeText(this, "Enter a valid JID", Toast.LENGTH_SHORT).show();
                return;
            }
            int chip = roleGroup.getCheckedChipId();
            // If no chip is checked getCheckedChipId returns View.NO_ID, which falls through to
            // "VIEWER".
            final String role = chip == R.id.share_role_admin ? "ADMIN" : "VIEWER";
            // The dialog stays open. shareScheduleInBackground clears the input on
            // success and reloads the schedule.
            sharing = true;
            io.execute(() -> shareScheduleInBackground(jid, role, jidInput));
        });

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.oncall_detail_menu_shares)
                .setView(body)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Set just before the picker starts and cleared on every handled result, cancel included.
     */
    @Nullable private TextInputEditText pendingShareJidInput;

    /**
     * Request code that onActivityResult uses to recognise the picker's result.
     */
    private static final int REQUEST_PICK_SHARE_CONTACT = 0xc1;

    /** Launch ChooseContactActivity in single-pick mode. Shows a toast if the
     *  picker class can't be found. */
    private void launchContactPicker() {
        try {
            // The picker is looked up by class name at runtime; the two extras ask for a single
            // pick and allow entering an address by hand.
            Class<?> pickerClass = Class.forName("eu.pelnemex.conversations.ui.ChooseContactActivity");
            android.content.Intent pick = new android.content.Intent(this, pickerClass);
            pick.putExtra("extra_select_multiple", false);
            pick.putExtra("extra_show_enter_jid", true);
            startActivityForResult(pick, REQUEST_PICK_SHARE_CONTACT);
        } catch (ClassNotFoundException e) {
            Toast.makeText(this, "Contact picker unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on io; sharing is reset on the main thread whether the call succeeds or fails, and
     * success clears the given input and reloads.
     */
    private void shareScheduleInBackground(String jid, String role,
                                           TextInputEditText consumingInput) {
        String error = null;
        try {
            OnCallClient.shareSchedule(getApplicationContext(), scheduleId, jid, role);
        } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
        final String fError = error;
        ui.post(() -> {
            sharing = false;
            if (fError == null) {
                Toast.makeText(this, "Shared with " + jid, Toast.LENGTH_SHORT).show();
                consumingInput.setText("");
                reload();
            } else {
                Toast.makeText(this, "Share failed: " + fError, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void revokeShareInBackground(OnCallClient.ShareRow row) {
        String error = null;
        try {
            // The share is identified by its row id; success reloads the schedule.
            OnCallClient.revokeShare(getApplicationContext(), scheduleId, row.id);
        } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
        final String fError = error;
        ui.post(() -> {
            if (fError == null) reload();
            else Toast.makeText(this, "Revoke failed: " + fError, Toast.LENGTH_LONG).show();
        });
    }

    /** Receives the epoch millis chosen by pickDateTime. */
    public interface DateTimePicked { void on(long millis); }

    /**
     * Chains a date dialog into a 24-hour time dialog; both start from initial or, when it is 0,
     * from now. The callback gets epoch millis in the device's default zone with seconds and
     * millis zeroed, e.g. picking 14:30 gives 14:30:00.000 local on the chosen day.
     */
    private void pickDateTime(long initial, DateTimePicked cb) {
        final Calendar c = Calendar.getInstance();
        if (initial > 0) c.setTimeInMillis(initial);
        DatePickerDialog dp = new DatePickerDialog(this, (dpv, y, m, d) -> {
            Calendar next = Calendar.getInstance();
            // next only carries the start time's hour and minute into the time dialog's initial
            // values.
            next.set(y, m, d, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            TimePickerDialog tp = new TimePickerDialog(this, (tpv, h, mm) -> {
                Calendar chosen = Calendar.getInstance();
                // The 0-based month from the date dialog goes straight to Calendar, which uses the
                // same convention.
                chosen.set(y, m, d, h, mm, 0);
                chosen.set(Calendar.MILLISECOND, 0);
                cb.on(chosen.getTimeInMillis());
            }, next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE), true);
            tp.show();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    /** Formats epoch millis in the device's zone, e.g. "Wed Apr 29, 14:30"; 0 gives "—". */
    private static String formatLocal(long epochMillis) {
        if (epochMillis == 0L) return "—";
        // Locale.US keeps English day and month names regardless of the device's language.
        return DateTimeFormatter.ofPattern("EEE MMM d, HH:mm", Locale.US)
                .format(ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()));
    }

    /**
     * Reads the outer shifts list directly; it is refilled only on the main thread before
     * notifyDataSetChanged, so counts and bound items stay in step.
     */
    public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_oncall_detail_shift, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            final OnCallClient.Shift shift = shifts.get(position);
            // Both ends use formatLocal, so a zero time shows as a dash.
            holder.when.setText(formatLocal(shift.startsAtMillis)
                    + "  →  " + formatLocal(shift.endsAtMillis));
            holder.name.setText(shift.name);
            // The role line is hidden when the shift has no role or an empty one.
            if (shift.role != null && !shift.role.isEmpty()) {
                holder.role.setVisibility(View.VISIBLE);
                holder.role.setText(shift.role);
            } else {
                holder.role.setVisibility(View.GONE);
            }
            // Recycled views keep old listeners, so each bind either sets or clears the long-press
            // handler.
            if (canEdit) {
                holder.itemView.setOnLongClickListener(v -> {
                    confirmDeleteShift(shift);
                    return true;
                });
            } else {
                holder.itemView.setOnLongClickListener(null);
            }
        }

        @Override
        public int getItemCount() { return shifts.size(); }

        /**
         * Looks up the three text views once per inflated row.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView when;
            final TextView name;
            final TextView role;
            public VH(@NonNull View itemView) {
                super(itemView);
                when = itemView.findViewById(R.id.oncall_detail_shift_when);
                name = itemView.findViewById(R.id.oncall_detail_shift_name);
                role = itemView.findViewById(R.id.oncall_detail_shift_role);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the superclass call above.
        if (requestCode != REQUEST_PICK_SHARE_CONTACT) return;
        // A cancelled or empty result clears the remembered input without changing its text.
        if (resultCode != RESULT_OK || data == null) {
            pendingShareJidInput = null;
            return;
        }
        // The picker may answer with a single "contact" string or a "contacts" array; with the
        // array only the first entry is used.
        String picked = data.getStringExtra("contact");
        if (picked == null) {
            String[] arr = data.getStringArrayExtra("contacts");
            if (arr != null && arr.length > 0) picked = arr[0];
        }
        // The text is written only while an input is still remembered; it is forgotten right after
        // in either case.
        if (picked != null && pendingShareJidInput != null) {
            pendingShareJidInput.setText(picked);
        }
        pendingShareJidInput = null;
    }
}
