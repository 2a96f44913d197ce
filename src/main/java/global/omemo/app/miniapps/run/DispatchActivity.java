package global.omemo.app.miniapps.run;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dispatch console: open alerts (duress alarms) to acknowledge and the runs in progress; a run opens the
 * run chat with its live crew map.
 */
public class DispatchActivity extends AppCompatActivity {

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView status;
    private LinearLayout alertList;
    private LinearLayout runList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatch);
        status = findViewById(R.id.dispatch_status);
        alertList = findViewById(R.id.dispatch_alerts);
        runList = findViewById(R.id.dispatch_runs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    private void reload() {
        if (io.isShutdown()) return;
        final Context app = getApplicationContext();
        io.execute(() -> {
            try {
                final List<RunClient.Alert> alerts = RunClient.listAlerts(app);
                final List<RunClient.RunSummary> runs = RunClient.listRuns(app);
                ui.post(() -> render(alerts, runs));
            } catch (IOException e) {
                ui.post(() -> {
                    if (!isDestroyed()) status.setText(getString(R.string.run_dispatch_failed, e.getMessage()));
                });
            }
        });
    }

    private void render(List<RunClient.Alert> alerts, List<RunClient.RunSummary> runs) {
        if (isFinishing() || isDestroyed()) return;
        status.setText(alerts.isEmpty() ? getString(R.string.run_dispatch_no_alerts) : "");
        alertList.removeAllViews();
        for (RunClient.Alert alert : alerts) {
            final LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            final TextView text = new TextView(this);
            text.setText(getString(R.string.run_dispatch_alert_fmt, alert.kind,
                    alert.runLabel != null ? alert.runLabel : alert.runId, alert.raisedBy));
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            final Button ack = new Button(this);
            ack.setText(R.string.run_dispatch_ack);
            ack.setOnClickListener(v -> {
                v.setEnabled(false);
                acknowledge(alert.id);
            });
            row.addView(ack);
            alertList.addView(row);
        }
        runList.removeAllViews();
        for (RunClient.RunSummary run : runs) {
            final TextView row = new TextView(this);
            row.setText(getString(R.string.run_dispatch_run_fmt, run.label, run.status, run.stopCount,
                    run.crewCount, run.bagCount));
            final int pad = Math.round(10 * getResources().getDisplayMetrics().density);
            row.setPadding(0, pad, 0, pad);
            row.setOnClickListener(v -> startActivity(new Intent(this, RunChatActivity.class)
                    .putExtra(RunChatActivity.EXTRA_RUN_ID, run.id)
                    .putExtra(RunChatActivity.EXTRA_RUN_LABEL, run.label)
                    .putExtra(RunChatActivity.EXTRA_RUN_STATUS, run.status)));
            runList.addView(row);
        }
    }

    private void acknowledge(String alertId) {
        final Context app = getApplicationContext();
        io.execute(() -> {
            try {
                RunClient.ackAlert(app, alertId);
            } catch (IOException e) {
                ui.post(() -> {
                    if (!isDestroyed()) status.setText(getString(R.string.run_dispatch_failed, e.getMessage()));
                });
                return;
            }
            reload();
        });
    }
}
