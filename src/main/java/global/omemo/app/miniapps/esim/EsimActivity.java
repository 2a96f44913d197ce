package global.omemo.app.miniapps.esim;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.MiniAppErrors;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The built-in eSIM screen: the account summary and its activations (each installable on this
 * device through {@link EsimInstaller}), a manual activation code, and the store's plan catalog
 * whose checkout opens in the browser. The account is reloaded on every resume, so a purchase
 * finished in the browser shows when the user comes back.
 */
public class EsimActivity extends XmppActivity {

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private EsimInstaller installer;
    private EsimHub.Summary summary;
    private List<EsimHub.Activation> activations = Collections.emptyList();

    private TextView summaryTitle;
    private TextView summaryStatus;
    private TextView summaryUsage;
    private TextView summaryDetail;
    private TextView installStatus;
    private TextView errorText;
    private LinearLayout activationList;
    private LinearLayout planList;

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esim);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        summaryTitle = findViewById(R.id.esim_summary_title);
        summaryStatus = findViewById(R.id.esim_summary_status);
        summaryUsage = findViewById(R.id.esim_summary_usage);
        summaryDetail = findViewById(R.id.esim_summary_detail);
        installStatus = findViewById(R.id.esim_install_status);
        errorText = findViewById(R.id.esim_error);
        activationList = findViewById(R.id.esim_activation_list);
        planList = findViewById(R.id.esim_plan_list);
        installer = new EsimInstaller(this);
        findViewById(R.id.esim_manual_button).setOnClickListener(v -> showManualDialog());
        loadPlans();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAccount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        installer.close();
        io.shutdownNow();
    }

    // ---- Account ----

    private void loadAccount() {
        if (!EsimHub.isConfigured(this)) {
            summaryTitle.setText(R.string.esim_not_configured);
            return;
        }
        io.execute(() -> {
            try {
                EsimHub.Summary loaded = EsimHub.loadSummary(this);
                List<EsimHub.Activation> rows = EsimHub.loadActivations(this);
                ui.post(() -> showAccount(loaded, rows));
            } catch (Exception e) {
                ui.post(() -> showError(e));
            }
        });
    }

    private void showAccount(EsimHub.Summary loaded, List<EsimHub.Activation> rows) {
        if (isFinishing()) return;
        summary = loaded;
        activations = rows;
        if (loaded == null) {
            summaryTitle.setText(R.string.esim_none);
            summaryStatus.setText("");
            summaryUsage.setText("");
            summaryDetail.setText("");
        } else {
            summaryTitle.setText(firstOf(loaded.label, loaded.accountLabel, loaded.provider, getString(R.string.esim_title)));
            summaryStatus.setText(firstOf(loaded.status, ""));
            summaryUsage.setText(loaded.dataTotalMb > 0
                    ? getString(R.string.esim_usage_fmt, loaded.dataUsedMb, loaded.dataTotalMb, loaded.dataRemainingMb)
                    : getString(R.string.esim_usage_unlimited_fmt, loaded.dataUsedMb));
            summaryDetail.setText(getString(R.string.esim_detail_fmt, firstOf(loaded.iccid, "—"), firstOf(loaded.expiresAt, "—")));
        }
        renderActivations();
    }

    private void renderActivations() {
        activationList.removeAllViews();
        EsimHub.Activation current = EsimProfileRules.selectCurrent(summary, activations);
        // Only API 28+ can ask the device itself; below that the activation status decides.
        boolean deviceChecked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        boolean supported = installer.isSupported();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (EsimHub.Activation activation : activations) {
            View row = inflater.inflate(R.layout.item_esim_activation, activationList, false);
            String label = firstOf(activation.label, activation.smdp, activation.lpa);
            ((TextView) row.findViewById(R.id.esim_activation_label)).setText(activation == current
                    ? getString(R.string.esim_current_fmt, label) : label);
            ((TextView) row.findViewById(R.id.esim_activation_status)).setText(firstOf(activation.status, ""));
            View install = row.findViewById(R.id.esim_activation_install);
            install.setVisibility(EsimProfileRules.canInstallAgain(activation) ? View.VISIBLE : View.GONE);
            install.setEnabled(EsimProfileRules.canInstallOnThisDevice(activation.status, supported, deviceChecked));
            install.setOnClickListener(v -> install(activation.lpa));
            activationList.addView(row);
        }
        if (!activations.isEmpty() && !supported) installStatus.setText(R.string.esim_install_unsupported);
    }

    // ---- Install ----

    private void install(String activationCode) {
        installStatus.setText("");
        installer.install(activationCode, UUID.randomUUID().toString(), this::onInstallState);
    }

    private void onInstallState(EsimInstaller.InstallResult result) {
        switch (result.state) {
            case WORKING:
                installStatus.setText(R.string.esim_install_working);
                break;
            case AWAITING_USER:
                installStatus.setText(R.string.esim_install_awaiting_user);
                break;
            case FINALIZING:
                installStatus.setText(R.string.esim_install_finalizing);
                break;
            case SUCCESS:
                installStatus.setText(R.string.esim_install_success);
                loadAccount();
                break;
            case FAILED:
                installStatus.setText(getString(R.string.esim_install_failed_fmt, result.guidance, result.supportCode));
                break;
            default:
                installStatus.setText(R.string.esim_install_unsupported);
                break;
        }
    }

    private void showManualDialog() {
        View form = LayoutInflater.from(this).inflate(R.layout.dialog_esim_manual, null);
        EditText smdp = form.findViewById(R.id.esim_manual_smdp);
        EditText code = form.findViewById(R.id.esim_manual_code);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.esim_manual_title)
                .setView(form)
                .setPositiveButton(R.string.esim_install, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show, so a field left empty keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onClickEsim(smdp, code, dialog, v));
    }

    /** The manual dialog's install button: SM-DP+ address and matching ID make the LPA string. */
    public void onClickEsim(EditText smdp, EditText code, AlertDialog dialog, View v) {
        String address = smdp.getText().toString().trim();
        String matchingId = code.getText().toString().trim();
        if (address.isEmpty()) {
            smdp.setError(getString(R.string.esim_manual_required));
            return;
        }
        if (matchingId.isEmpty()) {
            code.setError(getString(R.string.esim_manual_required));
            return;
        }
        dialog.dismiss();
        install("LPA:1$" + address + "$" + matchingId);
    }

    // ---- Plans ----

    private void loadPlans() {
        io.execute(() -> {
            try {
                List<EsimStore.Plan> plans = EsimStore.loadPlans();
                ui.post(() -> showPlans(plans));
            } catch (Exception e) {
                ui.post(() -> showError(e));
            }
        });
    }

    private void showPlans(List<EsimStore.Plan> plans) {
        if (isFinishing()) return;
        planList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (EsimStore.Plan plan : plans) {
            View row = inflater.inflate(R.layout.item_esim_plan, planList, false);
            ((TextView) row.findViewById(R.id.esim_plan_name)).setText(plan.name);
            ((TextView) row.findViewById(R.id.esim_plan_data)).setText(getString(R.string.esim_plan_data_fmt,
                    EsimStore.describeData(plan), plan.validityDays, firstOf(plan.coverage, "")));
            ((TextView) row.findViewById(R.id.esim_plan_price)).setText(EsimStore.describePrice(plan));
            row.setOnClickListener(v -> onPlanClick(plan, v));
            planList.addView(row);
        }
    }

    /** A plan row: checkout with this device's top-up token, then the checkout page in the browser. */
    public void onPlanClick(EsimStore.Plan plan, View v) {
        v.setEnabled(false);
        errorText.setVisibility(View.GONE);
        io.execute(() -> {
            try {
                String url = EsimStore.startCheckout(this, plan.slug);
                ui.post(() -> {
                    v.setEnabled(true);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                });
            } catch (Exception e) {
                // The top-up token throws IllegalStateException("not_activated"), not IOException.
                ui.post(() -> {
                    v.setEnabled(true);
                    showError(e);
                });
            }
        });
    }

    private void showError(Exception e) {
        if (isFinishing()) return;
        errorText.setText("payments_unavailable".equals(e.getMessage())
                ? getString(R.string.esim_payments_unavailable) : MiniAppErrors.friendly(e.getMessage()));
        errorText.setVisibility(View.VISIBLE);
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return values[values.length - 1];
    }
}
