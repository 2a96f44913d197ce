package global.omemo.app.miniapps.crypto.sentinel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.crypto.CryptoActivity;
import global.omemo.app.miniapps.crypto.CryptoClient;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home of the crypto mini-app (its tile opens it): the Feed and Alerts tabs, and the ways to the
 * watchlist, a new watch and a new alert rule for one of the watched addresses.
 */
public class SentinelShellActivity extends XmppActivity {

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sentinel_shell);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        BottomNavigationView nav = findViewById(R.id.sentinel_bottom_nav);
        nav.setOnItemSelectedListener(this::onNavItemSelected);
        if (savedInstanceState == null) {
            show(new SentinelFeedFragment());
        }
    }

    @Override
    protected void refreshUiReal() {}

    @Override
    protected void onBackendConnected() {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    /** Tabs switch the content; the other items open their screen and keep the tab selected. */
    boolean onNavItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.sentinel_nav_feed) {
            show(new SentinelFeedFragment());
            return true;
        } else if (id == R.id.sentinel_nav_alerts) {
            show(new SentinelAlertsFragment());
            return true;
        } else if (id == R.id.sentinel_nav_watchlist) {
            startActivity(new Intent(this, CryptoActivity.class));
        } else if (id == R.id.sentinel_nav_add_watch) {
            startActivity(new Intent(this, AddWatchActivity.class));
        } else if (id == R.id.sentinel_nav_create_alert) {
            pickWatchForAlert();
        }
        return false;
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.sentinel_content, fragment)
                .commit();
    }

    /** An alert rule belongs to one watched address: the user picks it from the watchlist. */
    private void pickWatchForAlert() {
        io.execute(() -> {
            List<CryptoClient.Watch> watches = null;
            String error = null;
            try {
                watches = CryptoClient.listWatches(getApplicationContext());
            } catch (Exception e) {
                error = e.getMessage();
            }
            final List<CryptoClient.Watch> loaded = watches;
            final String failure = error;
            ui.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (loaded == null) {
                    Toast.makeText(this, getString(R.string.crypto_list_load_failed_fmt,
                            failure == null ? "" : failure), Toast.LENGTH_LONG).show();
                } else if (loaded.isEmpty()) {
                    Toast.makeText(this, R.string.sentinel_shell_no_watches, Toast.LENGTH_LONG).show();
                } else {
                    CharSequence[] names = new CharSequence[loaded.size()];
                    for (int i = 0; i < names.length; i++) {
                        CryptoClient.Watch w = loaded.get(i);
                        names[i] = (w.label == null || w.label.isEmpty() ? w.address : w.label) + " · " + w.chain;
                    }
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.sentinel_shell_pick_watch)
                            .setItems(names, (d, which) -> startActivity(new Intent(this, CreateAlertActivity.class)
                                    .putExtra(CreateAlertActivity.EXTRA_WATCH_ID, loaded.get(which).id)))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            });
        });
    }
}
