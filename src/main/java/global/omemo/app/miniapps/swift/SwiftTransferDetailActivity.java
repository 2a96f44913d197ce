package global.omemo.app.miniapps.swift;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.MiniAppErrors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One SWIFT transfer, opened with the String extra "transfer_id" from the list and after a new
 * transfer: amount, parties, status, the tracker's last evidence, milestones and shares.
 *
 * <p>"Check now" runs the tracker on every source; tapping a source re-checks that host only.
 * Anyone who can see the transfer records milestones; the owner also shares it with a JID,
 * revokes a share (tap it) and deletes the transfer. Every change reloads the detail.
 */
public class SwiftTransferDetailActivity extends XmppActivity {

    public static final String EXTRA_TRANSFER_ID = "transfer_id";

    /** Milestone kinds offered; the first five are transfer statuses, OTHER is a plain note. */
    static final String[] MILESTONE_KINDS =
            {"INITIATED", "IN_TRANSIT", "COMPLETED", "EXCEPTION", "RETURNED", "OTHER"};

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String id;
    private TextView errorBanner;

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swift_transfer_detail);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        id = getIntent().getStringExtra(EXTRA_TRANSFER_ID);
        if (id == null || id.isEmpty()) {
            finish();
            return;
        }
        errorBanner = findViewById(R.id.error_banner);
        findViewById(R.id.swift_detail_check).setOnClickListener(
                v -> run(() -> SwiftClient.autoCheck(getApplicationContext(), id), false));
        findViewById(R.id.swift_detail_add_milestone).setOnClickListener(v -> showMilestoneDialog());
        findViewById(R.id.swift_detail_share).setOnClickListener(v -> showShareDialog());
        findViewById(R.id.swift_detail_delete).setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.swift_delete_transfer)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.swift_delete_transfer, (d, w) -> run(() -> {
                    SwiftClient.deleteTransfer(getApplicationContext(), id);
                    return null;
                }, true))
                .show());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (id != null && !id.isEmpty()) reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    private void reload() {
        io.execute(() -> {
            SwiftClient.Detail d = null;
            String err = null;
            try {
                d = SwiftClient.getDetail(getApplicationContext(), id);
            } catch (Exception e) {
                err = e.getMessage();
            }
            final SwiftClient.Detail detail = d;
            final String error = err;
            ui.post(() -> {
                if (detail == null) showError(error);
                else bind(detail);
            });
        });
    }

    /** Runs one change off the main thread; then reloads, or closes the screen when asked. */
    private void run(Callable<?> change, boolean finishAfter) {
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> {
            String err = null;
            try {
                change.call();
            } catch (Exception e) {
                err = e.getMessage() == null ? "" : e.getMessage();
            }
            final String error = err;
            ui.post(() -> {
                if (error != null) showError(error);
                else if (finishAfter) finish();
                else if (!io.isShutdown()) reload();
            });
        });
    }

    private void showError(String raw) {
        errorBanner.setText(MiniAppErrors.friendly(raw));
        errorBanner.setVisibility(View.VISIBLE);
    }

    private void bind(SwiftClient.Detail d) {
        SwiftClient.Transfer t = d.transfer;
        boolean owner = !"GRANTEE".equals(t.role);
        ((TextView) findViewById(R.id.swift_detail_amount))
                .setText(t.currency + " " + SwiftActivity.formatMoney(t.amount.doubleValue()));
        TextView status = findViewById(R.id.swift_detail_status);
        status.setText(SwiftActivity.prettyStatus(this, t.status));
        status.setBackgroundResource(SwiftActivity.statusBg(t.status));
        ((TextView) findViewById(R.id.swift_detail_banks))
                .setText(t.senderBank + "  →  " + t.beneficiaryBank);
        ((TextView) findViewById(R.id.swift_detail_uetr)).setText(
                t.uetr == null || t.uetr.isEmpty() ? getString(R.string.swift_list_no_uetr) : t.uetr);
        StringBuilder meta = new StringBuilder();
        if (t.fee != null) meta.append(getString(R.string.swift_detail_fee_fmt,
                t.currency + " " + SwiftActivity.formatMoney(t.fee.doubleValue()))).append('\n');
        if (t.reference != null) meta.append(t.reference).append('\n');
        if (!owner && t.ownerJid != null) meta.append(getString(R.string.swift_detail_owner_fmt, t.ownerJid));
        ((TextView) findViewById(R.id.swift_detail_meta)).setText(meta.toString().trim());

        ((TextView) findViewById(R.id.swift_detail_tracker_checked)).setText(t.trackerCheckedAt.isEmpty()
                ? getString(R.string.swift_detail_never_checked)
                : getString(R.string.swift_detail_checked_fmt, t.trackerCheckedAt));
        LinearLayout sources = findViewById(R.id.swift_detail_sources);
        sources.removeAllViews();
        for (SwiftClient.SourceResult s : t.trackerSources) {
            TextView row = addRow(sources, s.displayName + ": " + sourceLine(s));
            row.setOnClickListener(v -> run(
                    () -> SwiftClient.checkOneHost(getApplicationContext(), id, s.source), false));
        }

        LinearLayout milestones = findViewById(R.id.swift_detail_milestones);
        milestones.removeAllViews();
        for (SwiftClient.Milestone m : d.milestones) {
            addRow(milestones, kindLabel(m.kind) + "  ·  " + m.occurredAtIso
                    + (m.description == null ? "" : "\n" + m.description)
                    + (m.submitterJid.isEmpty() ? "" : "\n" + m.submitterJid));
        }

        LinearLayout shares = findViewById(R.id.swift_detail_shares);
        shares.removeAllViews();
        for (SwiftClient.Share s : d.shares) {
            if (s.revokedAtIso != null) continue;
            TextView row = addRow(shares, s.granteeJid);
            if (owner) row.setOnClickListener(v -> confirmRevoke(s));
        }
        findViewById(R.id.swift_detail_share).setVisibility(owner ? View.VISIBLE : View.GONE);
        findViewById(R.id.swift_detail_delete).setVisibility(owner ? View.VISIBLE : View.GONE);
    }

    /** A source's answer: the parsed tracker status when it has one, else why it failed. */
    static String sourceLine(SwiftClient.SourceResult s) {
        if (!s.ok) return s.message.isEmpty() ? s.reason : s.reason + " (" + s.message + ")";
        if (s.parsed == null) return s.status;
        StringBuilder sb = new StringBuilder(s.parsed.statusText);
        if (!s.parsed.latestEvent.isEmpty()) sb.append(" · ").append(s.parsed.latestEvent);
        for (SwiftClient.BankRow b : s.parsed.banks) {
            sb.append("\n").append(b.name);
            if (!b.bic.isEmpty()) sb.append(" · ").append(b.bic);
            if (!b.country.isEmpty()) sb.append(" · ").append(b.country);
        }
        return sb.toString();
    }

    private String kindLabel(String kind) {
        return "OTHER".equals(kind) ? getString(R.string.swift_milestone_other)
                : SwiftActivity.prettyStatus(this, kind);
    }

    private TextView addRow(LinearLayout parent, String text) {
        TextView row = new TextView(this);
        row.setText(text);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        parent.addView(row);
        return row;
    }

    private void showMilestoneDialog() {
        RadioGroup kinds = new RadioGroup(this);
        for (String kind : MILESTONE_KINDS) {
            RadioButton b = new RadioButton(this);
            b.setId(View.generateViewId());
            b.setText(kindLabel(kind));
            b.setTag(kind);
            kinds.addView(b);
        }
        kinds.check(kinds.getChildAt(0).getId());
        TextInputLayout layout = new TextInputLayout(this);
        TextInputEditText description = new TextInputEditText(layout.getContext());
        layout.setHint(R.string.swift_milestone_description);
        layout.addView(description);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        body.setPadding(pad, 0, pad, 0);
        body.addView(kinds);
        body.addView(layout);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.swift_detail_add_milestone)
                .setView(body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.swift_detail_add_milestone, (d, w) -> {
                    String kind = (String) kinds.findViewById(kinds.getCheckedRadioButtonId()).getTag();
                    String text = description.getText() == null ? "" : description.getText().toString().trim();
                    run(() -> SwiftClient.addMilestone(getApplicationContext(), id, kind, text, null), false);
                })
                .show();
    }

    private void showShareDialog() {
        TextInputLayout layout = new TextInputLayout(this);
        TextInputEditText jid = new TextInputEditText(layout.getContext());
        layout.setHint(R.string.swift_share_hint);
        layout.addView(jid);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, 0, pad, 0);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.swift_detail_share)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.swift_detail_share, null)
                .show();
        // Set after show() so that an invalid JID keeps the dialog open with the error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String grantee = jid.getText() == null ? "" : jid.getText().toString().trim();
            if (!isJid(grantee)) {
                layout.setError(getString(R.string.swift_share_invalid_jid));
                return;
            }
            dialog.dismiss();
            run(() -> SwiftClient.grantShare(getApplicationContext(), id, grantee), false);
        });
    }

    /** A bare JID: local@domain, no spaces, no resource. */
    static boolean isJid(String s) {
        return s.matches("[^@/\\s]+@[^@/\\s]+");
    }

    private void confirmRevoke(SwiftClient.Share share) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.swift_revoke_share)
                .setMessage(getString(R.string.swift_revoke_confirm_fmt, share.granteeJid))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.swift_revoke_share, (d, w) -> run(() -> {
                    SwiftClient.revokeShare(getApplicationContext(), id, share.id);
                    return null;
                }, false))
                .show();
    }
}
