/*
 * Shows a voicemail inbox by fetching rows through VoipClient on a single background thread, then
 * posting the result to the main thread to fill a RecyclerView and a summary line. Playback
 * downloads the audio on the same executor and checks currentlyPlayingId when the result arrives,
 * so stale downloads are dropped before a MediaPlayer plays the file. Deleting asks for
 * confirmation, deletes in the background and reloads the list on success. Because the executor
 * has one thread, tasks run in the order they are submitted. onResume reloads each time, and
 * onDestroy stops playback and shuts the executor down.
 */
package global.omemo.app.miniapps.calls;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Voicemail inbox, optionally filtered to one number.
 * Tap the play button to play; long-press a row to delete.
 */
public class VoicemailListActivity extends XmppActivity {

    public static final String EXTRA_PHONE_ID = "phone_id";
    public static final String EXTRA_PHONE_LABEL = "phone_label";

    /**
     * One worker thread, so the listing, download, mark-read and delete tasks never overlap and
     * run in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted here so that views and the playback fields are only touched on
     * the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView title, summary, empty;
    private RecyclerView list;
    private final VmAdapter adapter = new VmAdapter();

    private String phoneIdFilter; // null when no number was given
    private MediaPlayer player;
    /**
     * Id of the voicemail whose download or playback is in progress, set before the download
     * starts. Callbacks compare it with their own id to find out whether they are still wanted.
     */
    private String currentlyPlayingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicemail_list);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        title = findViewById(R.id.voicemail_title);
        summary = findViewById(R.id.voicemail_summary);
        list = findViewById(R.id.voicemail_list);
        empty = findViewById(R.id.voicemail_empty);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        phoneIdFilter = getIntent().getStringExtra(EXTRA_PHONE_ID);
        String label = getIntent().getStringExtra(EXTRA_PHONE_LABEL);
        // When no label is given or it is empty, the title keeps its layout default.
        if (label != null && !label.isEmpty()) {
            title.setText(getString(R.string.voicemail_title_with_number_fmt, label));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading in onResume refreshes the list every time the screen returns to the foreground.
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback();
        // shutdownNow drops queued tasks; doDelete checks isShutdown before touching the UI.
        io.shutdownNow();
    }

    private void load() {
        io.execute(() -> {
            // rows stays null when the call throws, and bind treats a null list as the failure
            // signal.
            java.util.List<VoipClient.Voicemail> rows = null;
            String err = null;
            try {
                rows = VoipClient.listVoicemails(getApplicationContext(), phoneIdFilter);
            } catch (Exception e) {
                err = e.getMessage();
            }
            // Copies into final locals so the posted lambda can capture them.
            final java.util.List<VoipClient.Voicemail> r = rows;
            final String e = err;
            ui.post(() -> bind(r, e));
        });
    }

    private void bind(java.util.List<VoipClient.Voicemail> rows, String err) {
        // On failure only the summary changes and the previous rows stay visible; a null error
        // message is shown as an empty string.
        if (rows == null) {
            summary.setText(getString(R.string.voicemail_load_failed_fmt, err == null ? "" : err));
            return;
        }
        adapter.replace(rows);
        if (rows.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            summary.setText(R.string.voicemail_summary_zero);
        } else {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            int unread = 0;
            // A row counts as unread when readAtIso is null. For example, 5 rows with 2 unread
            // give the plural text for 5 plus the unread format with 2.
            for (VoipClient.Voicemail v : rows) if (v.readAtIso == null) unread++;
            String base = getResources().getQuantityString(R.plurals.voicemail_summary_count, rows.size(), rows.size());
            summary.setText(unread > 0
                    ? getString(R.string.voicemail_summary_with_unread_fmt, base, unread)
                    : base);
        }
    }

    private void togglePlayback(VoipClient.Voicemail vm, TextView playBtn) {
        // Tapping the row that is already playing or downloading stops it instead of restarting
        // it.
        if (vm.id.equals(currentlyPlayingId)) {
            stopPlayback();
            playBtn.setText("▶");
            return;
        }
        stopPlayback();
        currentlyPlayingId = vm.id;
        playBtn.setText("⏸");
        // Stays disabled until the download result is posted, so repeated taps cannot queue a
        // second download for this row.
        playBtn.setEnabled(false);
        io.execute(() -> {
            java.io.File file = null;
            String err = null;
            try {
                file = VoipClient.downloadVoicemailAudio(getApplicationContext(), vm.id);
            } catch (Exception e) {
                err = e.getMessage();
            }
            final java.io.File f = file;
            final String e = err;
            ui.post(() -> {
                playBtn.setEnabled(true);
                // Skip a download that is no longer wanted: another item was tapped, the item was
                // deleted, or the screen was destroyed (each clears or replaces currentlyPlayingId).
                if (!vm.id.equals(currentlyPlayingId)) {
                    playBtn.setText("▶");
                    return;
                }
                // A null file means the download threw; the dialog shows its message, or a
                // fallback string when the message is null.
                if (f == null) {
                    playBtn.setText("▶");
                    currentlyPlayingId = null;
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.voicemail_play_failed_title)
                            .setMessage(e != null ? e : getString(R.string.voicemail_audio_fetch_failed))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                playFile(f, vm, playBtn);
            });
        });
        // Mark as read; failures are ignored.
        io.execute(() -> {
            // Queued after the download, so on the single thread it runs only once the download
            // has finished. The unread dot is not updated until the next load.
            try { VoipClient.markVoicemailRead(getApplicationContext(), vm.id, true); } catch (Exception ignored) {}
        });
    }

    private void playFile(java.io.File file, VoipClient.Voicemail vm, TextView playBtn) {
        try {
            // Kept in a field so stopPlayback can stop and release it later.
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            // On completion the button is reset and the player is released through stopPlayback.
            player.setOnCompletionListener(mp -> {
                playBtn.setText("▶");
                currentlyPlayingId = null;
                stopPlayback();
            });
            player.setOnPreparedListener(mp -> mp.start());
            // Prepares without blocking the caller; the prepared listener starts playback.
            player.prepareAsync();
        } catch (Exception e) {
            // Reached if setDataSource or the setup throws. Releases the partly built player and
            // clears the id so the row can be tapped again.
            stopPlayback();
            playBtn.setText("▶");
            currentlyPlayingId = null;
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.voicemail_play_failed_title)
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void stopPlayback() {
        if (player != null) {
            // Each step has its own try so that an error from stop still lets release run and the
            // field be cleared.
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        // Clearing the id makes any download still in flight discard its result when it is posted.
        currentlyPlayingId = null;
    }

    private void confirmDelete(VoipClient.Voicemail vm) {
        // The duration is shown as elapsed time; for example, 75 seconds becomes 01:15.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.voicemail_delete_title)
                .setMessage(getString(R.string.voicemail_delete_message_fmt,
                        formatPretty(vm.callerE164),
                        DateUtils.formatElapsedTime(vm.durationSec)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.voicemail_delete_button, (d, w) -> doDelete(vm))
                .show();
    }

    private void doDelete(VoipClient.Voicemail vm) {
        // Stops playback only when the deleted item is the current one; the cleared id also makes
        // a pending download for it discard its result.
        if (vm.id.equals(currentlyPlayingId)) stopPlayback();
        io.execute(() -> {
            String err = null;
            try {
                VoipClient.deleteVoicemail(getApplicationContext(), vm.id);
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so the dialog always
                // has text.
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String e = err;
            ui.post(() -> {
                // Skips dialogs and the reload once the screen has been destroyed and the executor
                // shut down.
                if (io.isShutdown()) return;
                if (e != null) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.voicemail_delete_failed_title)
                            .setMessage(e)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // Reloads the whole list from VoipClient instead of removing the row locally.
                    load();
                }
            });
        });
    }

    private static String formatPretty(String e164) {
        if (e164 == null) return "";
        // Only a 12-character +1 number is grouped; for example, +12345678901 becomes +1 234 567
        // 8901. Any other non-null value is returned unchanged.
        if (e164.startsWith("+1") && e164.length() == 12) {
            return "+1 " + e164.substring(2, 5) + " " + e164.substring(5, 8) + " " + e164.substring(8);
        }
        return e164;
    }

    private static String humanAge(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            // Expects an ISO-8601 instant. A parse failure returns an empty string, and the
            // relative text has a resolution of one minute.
            java.time.Instant t = java.time.Instant.parse(iso);
            return DateUtils.getRelativeTimeSpanString(t.toEpochMilli(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Left empty; this screen does not react to these XmppActivity callbacks.
     */
    @Override public void refreshUiReal() {}
    @Override public void onBackendConnected() {}

    /**
     * Keeps its own copy of the rows, replaced wholesale by replace.
     */
    public final class VmAdapter extends RecyclerView.Adapter<VmAdapter.VH> {
        private final java.util.List<VoipClient.Voicemail> rows = new java.util.ArrayList<>();

        @androidx.annotation.NonNull
        @Override
        public VH onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voicemail_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull VH h, int pos) {
            VoipClient.Voicemail vm = rows.get(pos);
            h.caller.setText(formatPretty(vm.callerE164));
            // The row shows the receiving number's label and falls back to its e164 when the label
            // is absent or empty.
            String phoneDisplay = (vm.label != null && !vm.label.isEmpty()) ? vm.label : vm.e164;
            // Produces text such as 01:15 · 3 minutes ago · label, where the middle part is empty
            // when the timestamp is missing or cannot be parsed.
            String meta = DateUtils.formatElapsedTime(vm.durationSec) + " · " + humanAge(vm.createdAtIso)
                    + " · " + phoneDisplay;
            h.meta.setText(meta);
            h.unreadDot.setVisibility(vm.readAtIso == null ? View.VISIBLE : View.INVISIBLE);
            // Reflects currentlyPlayingId at bind time, so a row rebound during playback shows the
            // pause symbol.
            h.play.setText(vm.id.equals(currentlyPlayingId) ? "⏸" : "▶");
            // Listeners are set again on every bind because holders are recycled, so each one
            // captures the voicemail now shown in the row.
            h.play.setOnClickListener(v -> togglePlayback(vm, h.play));
            h.itemView.setOnLongClickListener(v -> { confirmDelete(vm); return true; });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Copies the given list into the adapter's own list and redraws everything with a full
         * notify.
         */
        public void replace(java.util.List<VoipClient.Voicemail> next) {
            rows.clear();
            rows.addAll(next);
            notifyDataSetChanged();
        }

        /**
         * Looks up the row's views once, so binding does not repeat findViewById.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView caller, meta;
            final TextView play;
            final View unreadDot;

            public VH(@androidx.annotation.NonNull View itemView) {
                super(itemView);
                caller = itemView.findViewById(R.id.voicemail_caller);
                meta = itemView.findViewById(R.id.voicemail_meta);
                unreadDot = itemView.findViewById(R.id.voicemail_unread_dot);
                play = itemView.findViewById(R.id.voicemail_play);
            }
        }
    }
}
