/*
 * Builds an updates settings screen that checks for, describes and installs app updates, and can
 * force a policy refresh. onCreatePreferences wires the rows and starts a background fetch of the
 * installed build's notes. onStart and the check row call refreshStatus, which runs the network
 * fetch on a shared single-thread executor and posts the result to the main-thread handler.
 * applyRefreshResult then updates the status and install rows and stores availableReleaseNotes.
 * The install row reads those notes to decide whether a notes dialog comes before the progress
 * dialog that reports installInBackground callbacks.
 */
package global.omemo.app.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.fragment.settings.XmppPreferenceFragment;

import global.omemo.app.policy.PolicyPoller;
import global.omemo.app.updater.UpdateChecker;
import global.omemo.app.updater.UpdaterClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdatesSettingsFragment extends XmppPreferenceFragment {

    /**
     * Static, so it is shared by every instance of this fragment; with one thread, status and
     * notes fetches queue and run one at a time in submission order instead of overlapping.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every background result is posted through it so preference and
     * dialog views are only touched on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    private Preference statusPref;
    private Preference installPref;
    private Preference viewCurrentNotesPref;
    /**
     * Written only by applyRefreshResult: the trimmed notes of a newer release, or null when there
     * is no newer release or its notes are blank; the install click handler branches on it.
     */
    private String availableReleaseNotes;
    /**
     * Written only by applyCurrentBuildNotes from the installed build's release record; null when
     * that record has no usable notes.
     */
    private String currentReleaseNotes;

    @Override
    public void onCreatePreferences(Bundle b, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_updates, rootKey);

        Preference check = findPreference("check_for_updates");
        if (check != null) {
            check.setOnPreferenceClickListener(p -> {
                Toast.makeText(requireContext(), R.string.update_check_started,
                        Toast.LENGTH_SHORT).show();
                // Same path onStart uses, so a manual check simply repeats the automatic one.
                refreshStatus();
                return true;
            });
        }

        Preference ver = findPreference("current_version");
        if (ver != null) {
            // The summary pairs a fixed version-name literal with the version code read at runtime
            // from UpdateChecker.
            ver.setSummary(getString(R.string.version_with_code_fmt,
                    "2.27.38+free", UpdateChecker.installedVersionCode(requireContext())));
        }

        statusPref = findPreference("update_status");
        installPref = findPreference("install_update");
        if (installPref != null) {
            // Single tap: if we have release notes, show them first; the
            // install only proceeds after the user taps Install in the
            // notes dialog. If no notes are available, skip the notes
            // dialog and go straight to the install progress.
            installPref.setOnPreferenceClickListener(p -> {
                // Null and empty notes both skip the notes dialog; applyRefreshResult already
                // turns blank notes into null, so the emptiness test is a second guard.
                if (availableReleaseNotes != null && !availableReleaseNotes.isEmpty()) {
                    showReleaseNotesAndConfirm();
                } else {
                    showProgressDialogAndInstall();
                }
                return true;
            });
        }
        viewCurrentNotesPref = findPreference("view_current_notes");
        if (viewCurrentNotesPref != null) {
            viewCurrentNotesPref.setOnPreferenceClickListener(p -> {
                showCurrentBuildNotes();
                return true;
            });
        }

        // "Update Policy" row – triggers PolicyPoller immediately and
        // restarts the app if the refresh succeeded.
        Preference policyPref = findPreference("update_policy");
        if (policyPref != null) {
            policyPref.setOnPreferenceClickListener(p -> {
                Toast.makeText(requireContext(), R.string.update_policy_pulling,
                        Toast.LENGTH_SHORT).show();
                // The callback can arrive after the fragment has left its activity, where
                // requireContext would throw, hence the isAdded check before any toast or restart.
                PolicyPoller.refreshNow(requireActivity(), changed -> {
                    if (!isAdded()) return;
                    if (changed) {
                        restartAppToApplyBranding();
                    } else {
                        Toast.makeText(requireContext(), R.string.update_policy_failed,
                                Toast.LENGTH_LONG).show();
                    }
                });
                return true;
            });
        }

        // Started on every preference creation; the result only shows up later via the handler, so
        // the notes row keeps its XML visibility until then.
        loadCurrentBuildNotesAsync();

        // If device-owner / policy disabled updates, mirror that in the
        // UI by disabling the related rows and explaining why.
        boolean deviceOwner = UpdateChecker.isManagedByDeviceOwner(requireContext());
        // Either condition locks the rows; when both hold, the device-owner message wins because
        // it is tested first in the ternary.
        boolean locked = UpdateChecker.isDisabledByPolicy(requireContext())
                || deviceOwner;
        // Rows are only disabled here and never re-enabled; applyRefreshResult relies on the
        // disabled state to leave this explanation in the install summary.
        if (locked) {
            String msg = deviceOwner
                    ? getString(R.string.pref_updates_managed_by_device)
                    : getString(R.string.pref_updates_managed_by_admin);
            if (check != null) { check.setEnabled(false); check.setSummary(msg); }
            if (installPref != null) { installPref.setEnabled(false); installPref.setSummary(msg); }
            Preference auto = findPreference("auto_install_updates");
            if (auto != null) { auto.setEnabled(false); auto.setSummary(msg); }
        }
    }

    /** First non-empty line of a multi-line message. */
    private static String firstLine(String text) {
        // Example: "\n  Fixes crash\nMore" yields "Fixes crash"; null or text with only blank
        // lines yields "".
        if (text == null) return "";
        for (String line : text.split("\n")) {
            String t = line.trim();
            if (!t.isEmpty()) return t;
        }
        return "";
    }

    @Override
    public void onStart() {
        super.onStart();
        requireActivity().setTitle(R.string.pref_updates);
        // Runs every time the screen becomes visible, so returning from elsewhere re-checks the
        // server.
        refreshStatus();
    }

    /**
     * Fetches the latest release off the main thread and shows the
     * result in the status row.
     */
    final void refreshStatus() {
        // Without a status row nothing is fetched at all, so the install row can never become
        // visible in that case.
        if (statusPref == null) return;
        statusPref.setSummary(R.string.update_check_checking);
        statusPref.setIcon(R.drawable.ic_check_24dp);
        IO.execute(() -> {
            UpdaterClient.ReleaseInfo info = null;
            String errorMsg = null;
            boolean missingWg = false;
            try {
                // requireContext runs on the worker thread; if the fragment is detached it throws,
                // the generic catch below turns that into an error message, and applyRefreshResult
                // then returns early on its isAdded check.
                info = UpdaterClient.fetchLatest(requireContext());
            } catch (UpdaterClient.WireGuardRequiredException e) {
                missingWg = true;
                errorMsg = e.getMessage();
            } catch (Exception e) {
                errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied into final locals because the posted lambda can only capture effectively
            // final variables.
            final boolean fWg = missingWg;
            final String fErr = errorMsg;
            final UpdaterClient.ReleaseInfo fInfo = info;
            ui.post(() -> applyRefreshResult(fWg, fErr, fInfo));
        });
    }

    /**
     * Cases are tested in a fixed priority: missing tunnel requirement, then any error, then no
     * release, then the version-code comparison; each earlier case returns before the later ones.
     */
    private void applyRefreshResult(boolean missingWg, String errorMsg,
                                    UpdaterClient.ReleaseInfo info) {
        if (!isAdded() || statusPref == null) return;
        if (missingWg) {
            // Unlike the error branch, this leaves the install row's visibility unchanged.
            statusPref.setSummary(R.string.update_check_wg_required);
            return;
        }
        if (errorMsg != null) {
            String msg;
            // Only the exact string "not_activated" gets its own message; any other error text is
            // replaced by a generic failure string, and the install row is hidden.
            if ("not_activated".equals(errorMsg)) {
                msg = getString(R.string.update_check_not_activated);
            } else {
                msg = getString(R.string.update_check_failed);
            }
            statusPref.setSummary(msg);
            if (installPref != null) installPref.setVisible(false);
            return;
        }
        if (info == null) {
            statusPref.setSummary(getString(R.string.update_check_up_to_date_fmt,
                    "2.27.38+free", UpdateChecker.installedVersionCode(requireContext())));
            if (installPref != null) installPref.setVisible(false);
            availableReleaseNotes = null;
            return;
        }
        long installed = UpdateChecker.installedVersionCode(requireContext());
        // Example: installed code 120 with server code 120 or lower reads as up to date; server
        // code 121 shows the newer-version summary and reveals the install row.
        if (info.versionCode <= installed) {
            statusPref.setSummary(getString(R.string.update_check_up_to_date_fmt,
                    "2.27.38+free", UpdateChecker.installedVersionCode(requireContext())));
            if (installPref != null) installPref.setVisible(false);
            availableReleaseNotes = null;
        } else {
            statusPref.setSummary(getString(R.string.update_check_newer_available_fmt,
                    info.versionName, info.versionCode, UpdateChecker.installedVersionCode(requireContext())));
            if (installPref != null) {
                installPref.setVisible(true);
                // Notes are trimmed, and blank notes become null so a later install tap goes
                // straight to the progress dialog.
                final String raw = info.releaseNotes == null ? "" : info.releaseNotes.trim();
                availableReleaseNotes = raw.isEmpty() ? null : raw;
                // A disabled row means onCreatePreferences locked it; the empty branch keeps that
                // explanation instead of showing notes.
                if (!installPref.isEnabled()) {
                    // Locked by policy: keep the explanation set in onCreatePreferences.
                } else if (availableReleaseNotes != null) {
                    installPref.setSummary(getString(R.string.update_install_with_notes_fmt,
                            firstLine(availableReleaseNotes)));
                } else {
                    installPref.setSummary(R.string.update_install_default_summary);
                }
            }
        }
    }

    private void loadCurrentBuildNotesAsync() {
        IO.execute(() -> {
            UpdaterClient.ReleaseInfo current = null;
            try {
                // The installed version code is narrowed to int for this lookup; any failure is
                // swallowed and treated the same as no record.
                current = UpdaterClient.fetchByVersionCode(requireContext(),
                        (int) UpdateChecker.installedVersionCode(requireContext()));
            } catch (Exception ignored) {
            }
            final UpdaterClient.ReleaseInfo info = current;
            ui.post(() -> applyCurrentBuildNotes(info));
        });
    }

    private void applyCurrentBuildNotes(UpdaterClient.ReleaseInfo current) {
        if (!isAdded() || viewCurrentNotesPref == null) return;
        String notes = current == null ? null : current.releaseNotes;
        if (notes != null) {
            notes = notes.trim();
        }
        // No record hides the row; a record with empty notes still shows it, and tapping then
        // displays the fallback text from showCurrentBuildNotes.
        if (notes == null || notes.isEmpty()) {
            currentReleaseNotes = null;
            viewCurrentNotesPref.setVisible(current != null);
        } else {
            currentReleaseNotes = notes;
            viewCurrentNotesPref.setVisible(true);
        }
    }

    private void showCurrentBuildNotes() {
        String body = currentReleaseNotes != null && !currentReleaseNotes.isEmpty()
                ? currentReleaseNotes
                : getString(R.string.update_current_notes_unavailable);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.update_current_notes_dialog_title)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Restart the application so the refreshed policy takes effect:
     * start the launcher Intent in a fresh task
     * ({@code FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK}) from the
     * application context, then exit the current process.
     */
    private void restartAppToApplyBranding() {
        // The launch intent is started from the application context in a new, cleared task, then
        // the process exits; if the package has no launch intent the process still exits without
        // relaunching.
        android.content.Context app = requireContext().getApplicationContext();
        android.content.Intent intent = app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(intent);
        }
        Runtime.getRuntime().exit(0);
    }

    private void showReleaseNotesAndConfirm() {
        // Only the positive button continues to the install; the negative button just closes the
        // dialog with no further action.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.update_notes_dialog_title)
                .setMessage(availableReleaseNotes)
                .setNegativeButton(R.string.update_notes_later, null)
                .setPositiveButton(R.string.update_notes_install, (d, w) ->
                        showProgressDialogAndInstall())
                .show();
    }

    private void showProgressDialogAndInstall() {
        View dlgView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_update_progress, null, false);
        final ProgressBar bar = dlgView.findViewById(R.id.update_progress_bar);
        final TextView text = dlgView.findViewById(R.id.update_progress_text);

        // The dialog is created and shown before the install begins, so the callbacks below always
        // have views to update.
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.update_progress_title)
                .setView(dlgView)
                // Negative button is the visible cancel — same handler
                // as setOnCancelListener so both the explicit tap and
                // back-key / outside-tap flow through
                // UpdaterClient.cancelActiveDownload().
                .setNegativeButton(R.string.update_progress_cancel, (d, w) ->
                        UpdaterClient.cancelActiveDownload())
                .setOnCancelListener(d -> UpdaterClient.cancelActiveDownload())
                .setCancelable(true)
                .create();
        dialog.show();

        // The callbacks may run on another thread, so each one posts its work to the main-thread
        // handler and checks isAdded before touching views.
        UpdateChecker.installInBackground(requireContext(), new UpdateChecker.InstallProgress() {
            @Override
            public void onStart() {
                ui.post(() -> {
                    if (!isAdded()) return;
                    bar.setIndeterminate(true);
                    text.setText(R.string.update_progress_starting);
                });
            }

            @Override
            public void onProgress(long downloadedBytes, long totalBytes) {
                ui.post(() -> {
                    if (!isAdded()) return;
                    // A total of zero or less means an unknown size, so the bar goes indeterminate
                    // and only the downloaded amount is shown.
                    if (totalBytes > 0) {
                        bar.setIndeterminate(false);
                        // Multiplying by 100L before dividing keeps the math in long; example: 5
                        // MiB of 20 MiB gives 25.
                        int pct = (int) (downloadedBytes * 100L / totalBytes);
                        bar.setProgress(pct);
                        text.setText(getString(R.string.update_progress_fmt,
                                formatBytes(downloadedBytes), formatBytes(totalBytes), pct));
                    } else {
                        bar.setIndeterminate(true);
                        text.setText(getString(R.string.update_progress_indeterminate_fmt,
                                formatBytes(downloadedBytes)));
                    }
                });
            }

            @Override
            public void onFinished(String error) {
                ui.post(() -> {
                    // Once detached, the dialog is still dismissed but no toast is shown, since
                    // that needs a context.
                    if (!isAdded()) { safeDismiss(dialog); return; }
                    if (error == null) {
                        bar.setIndeterminate(false);
                        bar.setProgress(100);
                        text.setText(R.string.update_progress_done);
                        // Close the dialog after a short delay so the user
                        // sees the success state.
                        ui.postDelayed(() -> safeDismiss(dialog), 800);
                        return;
                    }
                    // Non-null result: a known status code, a user
                    // cancellation (neutral Toast) or an error message.
                    if ("up_to_date".equals(error)) {
                        // Already on the latest version: treat as success
                        // and refresh the status row.
                        safeDismiss(dialog);
                        Toast.makeText(requireContext(), R.string.update_check_up_to_date,
                                Toast.LENGTH_SHORT).show();
                        refreshStatus();
                        return;
                    }
                    // A missing release reuses the generic check-failed message rather than the
                    // error text.
                    if ("no_release".equals(error)) {
                        safeDismiss(dialog);
                        Toast.makeText(requireContext(), R.string.update_check_failed,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isCancellation(error)) {
                        safeDismiss(dialog);
                        Toast.makeText(requireContext(), R.string.update_progress_cancelled,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Any remaining string is shown verbatim inside the failure message.
                    safeDismiss(dialog);
                    Toast.makeText(requireContext(),
                            getString(R.string.update_progress_failed_fmt, error),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** dismiss() can throw when the dialog is no longer attached;
     *  ignore that instead of crashing. */
    private static void safeDismiss(Dialog d) {
        try {
            if (d != null && d.isShowing()) d.dismiss();
        } catch (Throwable ignored) {
        }
    }

    /**
     * @param error the error message produced by
     *              {@link UpdateChecker#installInBackground}; {@code null}
     *              is the success path and is handled before this is called.
     */
    static boolean isCancellation(String error) {
        if (error == null) return false;
        // Lower-casing with Locale.US keeps the match stable under locales with special case
        // rules; example: "Socket closed" and "Download was CANCELLED" both match.
        String lc = error.toLowerCase(java.util.Locale.US);
        return lc.contains("canceled") || lc.contains("cancelled")
                || lc.contains("socket closed")
                || lc.contains("stream was reset");
    }

    /**
     * Example: 512 gives "512 B", 1536 gives "1.5 KB", 50 MiB gives "50.0 MB", 200 MiB gives "200
     * MB" and 2 GiB gives "2.00 GB"; String.format uses the default locale, so the decimal
     * separator varies.
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // Below 100 MiB one decimal is kept; from 100 MiB up to 1 GiB the value is rounded to a
        // whole number of MB.
        if (bytes < 100L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        if (bytes < 1024L * 1024 * 1024) return String.format("%.0f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
