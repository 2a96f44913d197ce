package global.omemo.app.miniapps.run;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.xmpp.Jid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Run home: the active run synced from dispatch, its stops (each opens {@link StopDetailActivity}) and
 * custody log, location sharing through {@link RunLocationService}, the run chat, panic and closing the run.
 */
public class RunActivity extends XmppActivity {

    private static final String PREFS = "run_prefs";
    private static final String KEY_TRACKING = "tracking";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView title;
    private TextView status;
    private Button tracking;
    private LinearLayout stopList;
    private LinearLayout eventList;
    private Run run;

    private final ActivityResultLauncher<String> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (Boolean.TRUE.equals(granted)) setTracking(true);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run);
        title = findViewById(R.id.run_title);
        status = findViewById(R.id.run_status);
        tracking = findViewById(R.id.run_tracking);
        stopList = findViewById(R.id.run_stops);
        eventList = findViewById(R.id.run_events);
        tracking.setOnClickListener(v -> {
            if (isTracking(this)) setTracking(false);
            else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        });
        findViewById(R.id.run_chat).setOnClickListener(v -> openChat());
        findViewById(R.id.run_panic).setOnClickListener(v -> confirmPanic());
        findViewById(R.id.run_close).setOnClickListener(v -> closeRun());
        findViewById(R.id.run_new).setOnClickListener(v -> startActivity(new Intent(this, NewRunActivity.class)));
        findViewById(R.id.run_dispatch).setOnClickListener(v -> startActivity(new Intent(this, DispatchActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        sync();
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void refreshUiReal() {
    }

    @Override
    protected void onBackendConnected() {
    }

    /** Takes the caller's current run from dispatch into the local store, then shows the active run. */
    private void sync() {
        status.setText(R.string.run_syncing);
        final Context app = getApplicationContext();
        io.execute(() -> {
            String error = null;
            try {
                final RunClient.ServerRun server = RunClient.fetchCurrentRun(app);
                if (server != null) ingest(app, server);
            } catch (IOException e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final RunDb db = RunDb.get(app);
            final Run active = db.getActiveRun();
            final List<RunStop> stops = active == null ? new ArrayList<>() : db.listStops(active.id);
            final List<CustodyEvent> events = active == null ? new ArrayList<>() : db.listEvents(active.id);
            final String failure = error;
            ui.post(() -> render(active, stops, events, failure));
        });
    }

    /** Stores a server run with its stops; bags declared at a stop add up to its expected amount. */
    static void ingest(Context context, RunClient.ServerRun server) {
        final Run run = new Run();
        run.ref = server.label.isEmpty() ? server.id : server.label;
        run.status = "CLOSED".equalsIgnoreCase(server.status) ? "closed" : "active";
        run.serverId = server.id;
        run.chatJid = server.mucRoomJid;
        final List<RunStop> stops = new ArrayList<>();
        boolean current = false;
        for (RunClient.ServerStop s : server.stops) {
            final RunStop stop = new RunStop();
            stop.seq = s.seq;
            stop.name = s.label;
            stop.address = s.kind;
            stop.lat = s.lat == null ? 0 : s.lat;
            stop.lng = s.lng == null ? 0 : s.lng;
            stop.serverStopId = s.id;
            stop.requiresDeliveryToken = s.deliveryTokenRequired;
            for (RunClient.ServerBag bag : server.bags) {
                if (s.id.equals(bag.pickupStopId)) stop.expectedCents += bag.amountCents;
            }
            run.liabilityCents += stop.expectedCents;
            final boolean done = "DONE".equalsIgnoreCase(s.status) || "COMPLETED".equalsIgnoreCase(s.status);
            stop.status = done ? RunStop.STATUS_DONE : current ? RunStop.STATUS_UPCOMING : RunStop.STATUS_CURRENT;
            current |= !done;
            stops.add(stop);
        }
        RunDb.get(context).ingestServerRun(run, stops);
    }

    private void render(Run active, List<RunStop> stops, List<CustodyEvent> events, String error) {
        if (isFinishing() || isDestroyed()) return;
        run = active;
        status.setText(error != null ? getString(R.string.run_sync_failed, error)
                : active == null ? getString(R.string.run_none) : "");
        title.setText(active == null ? getString(R.string.run_title)
                : getString(R.string.run_header_fmt, active.ref, active.status));
        tracking.setText(isTracking(this) ? R.string.run_tracking_stop : R.string.run_tracking_start);
        stopList.removeAllViews();
        for (RunStop s : stops) {
            final TextView row = row(getString(R.string.run_stop_row_fmt, s.seq, s.name == null ? "" : s.name, s.status));
            row.setOnClickListener(v -> startActivity(new Intent(this, StopDetailActivity.class)
                    .putExtra(StopDetailActivity.EXTRA_STOP_ID, s.id)));
            stopList.addView(row);
        }
        eventList.removeAllViews();
        for (CustodyEvent e : events) {
            eventList.addView(row(getString(R.string.run_event_row_fmt, e.kind, e.bagIds == null ? "" : e.bagIds,
                    DateUtils.getRelativeTimeSpanString(e.at))));
        }
    }

    private TextView row(CharSequence text) {
        final TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(15);
        final int pad = Math.round(10 * getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        return row;
    }

    static boolean isTracking(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_TRACKING, false);
    }

    private void setTracking(boolean on) {
        if (on && (run == null || run.serverId == null)) {
            Toast.makeText(this, R.string.run_tracking_needs_server, Toast.LENGTH_SHORT).show();
            return;
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_TRACKING, on).apply();
        if (on) RunLocationService.start(this);
        else RunLocationService.stop(this);
        tracking.setText(on ? R.string.run_tracking_stop : R.string.run_tracking_start);
    }

    /** Opens the run's room in the run chat (with the crew map) once the chat service is there. */
    private void openChat() {
        if (run == null || run.serverId == null) return;
        final Intent intent = new Intent(this, RunChatActivity.class)
                .putExtra(RunChatActivity.EXTRA_RUN_ID, run.serverId)
                .putExtra(RunChatActivity.EXTRA_RUN_LABEL, run.ref)
                .putExtra(RunChatActivity.EXTRA_RUN_STATUS, run.status);
        if (xmppConnectionServiceBound && run.chatJid != null && !xmppConnectionService.getAccounts().isEmpty()) {
            final Conversation room = xmppConnectionService.findOrCreateConversation(
                    xmppConnectionService.getAccounts().get(0), Jid.of(run.chatJid));
            intent.setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                    .putExtra(ConversationsActivity.EXTRA_CONVERSATION, room.getUuid());
        }
        startActivity(intent);
    }

    private void confirmPanic() {
        if (run == null || run.serverId == null) return;
        final String serverId = run.serverId;
        new AlertDialog.Builder(this)
                .setTitle(R.string.run_panic_title)
                .setMessage(R.string.run_panic_body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.run_panic, (d, w) -> io.execute(() -> {
                    boolean sent;
                    try {
                        RunClient.raiseDuress(getApplicationContext(), serverId, null, null);
                        sent = true;
                    } catch (IOException e) {
                        sent = false;
                    }
                    final boolean ok = sent;
                    ui.post(() -> Toast.makeText(this, ok ? R.string.run_panic_sent : R.string.run_panic_failed,
                            Toast.LENGTH_LONG).show());
                }))
                .show();
    }

    private void closeRun() {
        if (run == null) return;
        final long id = run.id;
        if (isTracking(this)) setTracking(false);
        io.execute(() -> RunDb.get(getApplicationContext()).setRunStatus(id, "closed"));
        Toast.makeText(this, R.string.run_closed, Toast.LENGTH_SHORT).show();
        sync();
    }
}
