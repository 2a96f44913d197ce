package global.omemo.app.miniapps.run;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * New run: a label, the crew picked from dispatch's crew list and the stops, one a line ("pickup Bank" or
 * "dropoff Store 12"), created on the server and taken in as the active run.
 */
public class NewRunActivity extends AppCompatActivity {

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText label;
    private EditText stops;
    private LinearLayout crewList;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_run);
        label = findViewById(R.id.new_run_label);
        stops = findViewById(R.id.new_run_stops);
        crewList = findViewById(R.id.new_run_crew);
        status = findViewById(R.id.new_run_status);
        findViewById(R.id.new_run_create).setOnClickListener(v -> create());
        final Context app = getApplicationContext();
        io.execute(() -> {
            List<RunClient.CrewMember> crew;
            try {
                crew = RunClient.listCrew(app);
            } catch (IOException e) {
                crew = new ArrayList<>();
                final String detail = e.getMessage();
                ui.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    status.setText(getString(R.string.run_dispatch_failed, detail));
                });
            }
            final List<RunClient.CrewMember> found = crew;
            ui.post(() -> showCrew(found));
        });
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    private void showCrew(List<RunClient.CrewMember> crew) {
        if (isFinishing() || isDestroyed()) return;
        for (RunClient.CrewMember member : crew) {
            final CheckBox box = new CheckBox(this);
            box.setText(member.displayName != null ? member.displayName : member.jid);
            box.setTag(member.id);
            crewList.addView(box);
        }
    }

    /** The stops typed one a line: a kind word (pickup / dropoff) and the stop's label. */
    static List<RunClient.StopInput> parseStops(String text) {
        final List<RunClient.StopInput> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            final String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            final String[] parts = trimmed.split("\\s+", 2);
            final String word = parts[0].toLowerCase(Locale.ROOT).replace("-", "");
            final boolean kindGiven = word.equals("pickup") || word.equals("dropoff");
            final String kind = word.equals("dropoff") ? "DROPOFF" : "PICKUP";
            final String stopLabel = kindGiven ? (parts.length > 1 ? parts[1] : "") : trimmed;
            out.add(new RunClient.StopInput(out.size() + 1, kind, stopLabel));
        }
        return out;
    }

    private void create() {
        final String runLabel = label.getText().toString().trim();
        final List<RunClient.StopInput> route = parseStops(stops.getText().toString());
        if (runLabel.isEmpty() || route.isEmpty()) {
            status.setText(R.string.run_new_missing);
            return;
        }
        final List<String> crew = new ArrayList<>();
        for (int i = 0; i < crewList.getChildCount(); i++) {
            final CheckBox box = (CheckBox) crewList.getChildAt(i);
            if (box.isChecked()) crew.add((String) box.getTag());
        }
        findViewById(R.id.new_run_create).setEnabled(false);
        final Context app = getApplicationContext();
        io.execute(() -> {
            try {
                final RunClient.ServerRun run = RunClient.createRun(app, runLabel, crew, route);
                RunActivity.ingest(app, run);
                ui.post(() -> onRunResult(this, true, run.id));
            } catch (IOException e) {
                ui.post(() -> onRunResult(this, false, e.getMessage()));
            }
        });
    }

    /** The outcome of creating the run: the new run's server id, or the error. */
    public static void onRunResult(NewRunActivity activity, boolean created, String detail) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (created) {
            Toast.makeText(activity, R.string.run_new_created, Toast.LENGTH_SHORT).show();
            activity.setResult(RESULT_OK);
            activity.finish();
        } else {
            activity.findViewById(R.id.new_run_create).setEnabled(true);
            activity.status.setText(activity.getString(R.string.run_new_failed, detail));
        }
    }
}
