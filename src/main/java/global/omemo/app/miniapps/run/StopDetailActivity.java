/*
 * Runs a single delivery stop for a runner. It loads the stop from RunDb on a background executor,
 * shows its name, address and expected amount, and measures the device's distance to the stop's
 * coordinates. Bags are added by QR scan into an in-memory list, and the confirm button is enabled
 * only when both toggles are on and at least one bag is listed. Confirming either records custody
 * directly or, for token-protected drop-offs, first asks for a code and checks it with RunClient.
 * Recording writes a CustodyEvent, marks the stop done, mirrors the event to the server when the
 * run has a server id, posts a chat card and closes the screen, with all database and network work
 * on one worker thread.
 */
package global.omemo.app.miniapps.run;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.result.ScanQrCode;
import eu.pelnemex.conversations.utils.MiniAppCard;

import global.omemo.app.brand.BrandPalette;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Stop Detail — the runner's per-stop screen:
 *
 * <ul>
 *   <li><b>Geofence status</b> — distance from the stop, on-site within
 *       75 m;</li>
 *   <li><b>Dual-confirmation</b> — a confirm button enabled only after
 *       at least one bag has been scanned AND both confirm slots are
 *       toggled;</li>
 *   <li><b>Custody event</b> — recorded into {@link CustodyEvent} rows
 *       with amount and GPS coordinates, then the stop is marked done and
 *       the run advances;</li>
 *   <li><b>Bag scanning</b> — bags are scanned through the
 *       {@code ScanQrCode} contract.</li>
 * </ul>
 *
 * Pickup/drop-off mode is selectable per stop.
 */
@SuppressLint("MissingPermission")
public class StopDetailActivity extends XmppActivity {

    /**
     * Long id read by loadStop; when the extra is absent it defaults to -1, and a null lookup
     * result closes the screen.
     */
    public static final String EXTRA_STOP_ID = "stop_id";

    /** Geofence radius (metres) — the runner counts as on-site at/within this. */
    private static final int GEOFENCE_METERS = 75;

    /**
     * A single worker, so background tasks run one at a time in submission order; it is shut down
     * in onDestroy, and submitIo drops any work after that.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts results from the worker back to the main thread, which is where all view updates
     * happen.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView title;
    private TextView address;
    private TextView geofence;
    private TextView amount;
    /** Pickup/drop-off toggle. */
    private TextView modeButton;
    private TextView scanButton;
    private LinearLayout bagList;
    private TextView confirmAButton;
    private TextView confirmBButton;
    private TextView confirmButton;

    /**
     * Scanned bag ids in scan order, without duplicates; recordCustody joins them with commas into
     * CustodyEvent.bagIds.
     */
    private final List<String> bags = new ArrayList<>();
    private boolean confirmA;
    private boolean confirmB;
    /** Set once a custody event has been submitted for this screen. */
    private boolean recording;
    /**
     * Starts in pickup mode and is flipped by the mode button; it decides whether a drop-off code
     * check is needed and sets the event kind.
     */
    private boolean isPickup = true;
    private int brandColor = BrandPalette.accent();

    /**
     * Null until loadStop's result arrives; confirmCustody and recordCustody return early while it
     * is null.
     */
    private RunStop stop;
    /**
     * Last device fix from computeGeofence, written on the worker thread; both stay null when no
     * location was obtained, and recordCustody then leaves the event's coordinates unset.
     */
    private Double curLat;
    private Double curLng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_detail);

        title = findViewById(R.id.stop_title);
        address = findViewById(R.id.stop_address);
        geofence = findViewById(R.id.stop_geofence);
        amount = findViewById(R.id.stop_amount);
        modeButton = findViewById(R.id.stop_mode);
        scanButton = findViewById(R.id.stop_scan);
        bagList = findViewById(R.id.stop_bags);
        confirmAButton = findViewById(R.id.stop_confirm_a);
        confirmBButton = findViewById(R.id.stop_confirm_b);
        confirmButton = findViewById(R.id.stop_confirm);

        // Resolved before any drawable is built, because the scan, confirm and toggle backgrounds
        // all read brandColor.
        brandColor = resolveBrandColor();
        final int accent = brandColor;
        // Shared corner radius for the scan and confirm backgrounds, converted from
        // density-independent pixels by dp.
        final float c14 = dp(13);

        // Scan button (secondary action): brand-tinted outline on a transparent fill.
        GradientDrawable iconFill = new GradientDrawable();
        iconFill.setColor(0); // transparent
        // withAlpha keeps the accent's RGB and replaces only its alpha byte with 153.
        iconFill.setStroke(dp(1), withAlpha(accent, 153));
        iconFill.setCornerRadius(c14);
        scanButton.setBackground(iconFill);

        // Primary confirm button: filled brand background.
        GradientDrawable confirmFill = new GradientDrawable();
        confirmFill.setColor(accent);
        confirmFill.setCornerRadius(c14);
        confirmButton.setBackground(confirmFill);

        // Both slots start in the off style, matching confirmA and confirmB being false.
        styleToggle(confirmAButton, false);
        styleToggle(confirmBButton, false);

        modeButton.setOnClickListener(v -> {
            isPickup = !isPickup;
            modeButton.setText(isPickup ? R.string.run_stop_mode_pickup
                    : R.string.run_stop_mode_dropoff);
        });

        scanButton.setOnClickListener(v -> onScanClicked());
        confirmAButton.setOnClickListener(v -> {
            // Each tap flips the slot, adds a check mark when it is on, restyles it and rechecks
            // whether confirmation is allowed; the B slot below works the same way.
            confirmA = !confirmA;
            confirmAButton.setText((confirmA ? "\u2713 " : "")
                    + getString(R.string.run_stop_confirm_a));
            styleToggle(confirmAButton, confirmA);
            updateConfirmState();
        });
        confirmBButton.setOnClickListener(v -> {
            confirmB = !confirmB;
            confirmBButton.setText((confirmB ? "\u2713 " : "")
                    + getString(R.string.run_stop_confirm_b));
            styleToggle(confirmBButton, confirmB);
            updateConfirmState();
        });
        confirmButton.setOnClickListener(v -> confirmCustody());

        // loadStop is asynchronous, so updateConfirmState runs before the stop arrives; with no
        // bags yet it disables the confirm button.
        loadStop();
        updateConfirmState();
    }

    @Override
    public void refreshUiReal() {
        // Nothing to refresh.
    }

    @Override
    public void onBackendConnected() {
        // Nothing to do when the backend connects.
    }

    /** Resolve the app's existing brand color ({@code colorPrimary}). */
    private int resolveBrandColor() {
        TypedValue tv = new TypedValue();
        // A resolved value of 0 is treated as missing, so the palette accent is used instead.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, tv, true) && tv.data != 0) {
            return tv.data;
        }
        return BrandPalette.accent();
    }

    private static int withAlpha(int color, int alpha) {
        // Example: color 0xFF112233 with alpha 153 gives (153 << 24) | 0x112233; the input's own
        // alpha is discarded.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private void loadStop() {
        final long stopId = getIntent().getLongExtra(EXTRA_STOP_ID, -1L);
        submitIo(() -> {
            // Runs on the worker thread; the view updates below go through the ui handler.
            RunStop s = RunDb.get(getApplicationContext()).getStop(stopId);
            ui.post(() -> {
                // An unknown stop id closes the screen instead of showing empty fields.
                if (s == null) { finish(); return; }
                this.stop = s;
                title.setText(safe(s.name));
                address.setText(safe(s.address));
                amount.setText(getString(R.string.run_stop_amount_fmt, money(s.expectedCents)));
                // Queued from the main thread after the stop is set, so the distance check runs as
                // the next worker task.
                computeGeofence(s.lat, s.lng);
            });
        });
    }

    /** Compute the live geofence distance off the main thread. */
    private void computeGeofence(double lat, double lng) {
        submitIo(() -> {
            // May block the worker for up to eight seconds while it waits for a fresh fix.
            Location here = currentLocation();
            Double dist = null;
            if (here != null) {
                Location target = new Location("");
                target.setLatitude(lat);
                target.setLongitude(lng);
                // distanceTo returns metres as a float; the target Location needs only latitude
                // and longitude for this.
                dist = (double) here.distanceTo(target);
                this.curLat = here.getLatitude();
                this.curLng = here.getLongitude();
            }
            final Double d = dist;
            ui.post(() -> renderGeofence(d));
        });
    }

    private void renderGeofence(Double distance) {
        // The worker can finish after the activity has closed, and view updates are skipped in
        // that case.
        if (isFinishing() || isDestroyed()) return;
        if (distance == null) {
            geofence.setText(R.string.run_stop_geofence_unknown);
            geofence.setTextColor(BrandPalette.textSecondary());
            return;
        }
        // Rounding happens before the comparison: 75.4 m becomes 75 and counts as on site, while
        // 75.6 m becomes 76 and does not.
        final int dm = (int) Math.round(distance);
        final boolean onSite = dm <= GEOFENCE_METERS;
        geofence.setText(getString(
                onSite ? R.string.run_stop_geofence_onsite_fmt : R.string.run_stop_geofence_far_fmt, dm));
        geofence.setTextColor(onSite ? 0xFF43D17A : 0xFFF5B23E);
    }

    // ------------------------------------------------------------------
    // Bag scanning
    // ------------------------------------------------------------------

    /**
     * Scans bag QR codes; if the CAMERA permission is missing it is
     * requested first through {@link #cameraPermLauncher}.
     */
    private final ActivityResultLauncher<Void> scanLauncher =
            registerForActivityResult(new ScanQrCode(), this::onBagScanned);

    /**
     * Both launchers are registered as field initializers because registerForActivityResult must
     * be called before the activity is started.
     */
    private final ActivityResultLauncher<String> cameraPermLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    this::onCameraPermissionResult);

    private void onScanClicked() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // ScanQrCode takes no input, hence the null argument.
            scanLauncher.launch(null);
        } else {
            cameraPermLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void onCameraPermissionResult(Boolean granted) {
        // Boolean.TRUE.equals also handles a null result and treats it as a denial.
        if (Boolean.TRUE.equals(granted)) {
            scanLauncher.launch(null);
        } else {
            toast(getString(R.string.run_stop_camera_needed));
        }
    }

    private void onBagScanned(String payload) {
        // A null payload is ignored; the rest is trimmed before the duplicate check, so " B1 " and
        // "B1" count as the same bag and blank or repeated scans add nothing.
        if (payload == null) return;
        String bag = payload.trim();
        if (bag.isEmpty() || bags.contains(bag)) return;
        bags.add(bag);

        // Each accepted bag gets one row appended to bagList; this screen offers no way to remove
        // a bag once it is scanned.
        TextView row = new TextView(this);
        row.setText("\u2713  " + bag);
        row.setTextSize(13);
        row.setTextColor(0xFFEAF0FF);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bgRow = new GradientDrawable();
        bgRow.setColor(BrandPalette.surface());
        bgRow.setStroke(dp(1), withAlpha(brandColor, 85));
        bgRow.setCornerRadius(dp(10));
        row.setBackground(bgRow);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        row.setLayoutParams(lp);
        bagList.addView(row);
        // The first scanned bag can be what enables the confirm button.
        updateConfirmState();
    }

    // ------------------------------------------------------------------
    // Custody event
    // ------------------------------------------------------------------

    /**
     * Enabled only after at least one bag is scanned AND both confirm
     * slots are toggled.
     */
    private void updateConfirmState() {
        boolean ready = !bags.isEmpty() && confirmA && confirmB;
        confirmButton.setEnabled(ready);
        // The disabled state is shown by half opacity as well as by setEnabled.
        confirmButton.setAlpha(ready ? 1f : 0.5f);
    }

    private void confirmCustody() {
        // Repeats the gate from updateConfirmState, so a click proceeds only if every condition
        // holds at click time.
        if (stop == null || bags.isEmpty() || !confirmA || !confirmB) return;

        // Drop-offs that require a delivery token and have a server stop id
        // are verified by code before the custody event is recorded.
        if (!isPickup && stop.requiresDeliveryToken
                && stop.serverStopId != null && !stop.serverStopId.isEmpty()) {
            promptDeliveryCode();
        } else {
            // Pickups, and drop-offs without the token flag or a server stop id, go straight to
            // recording.
            recordCustody();
        }
    }

    /**
     * Delivery gate: the runner enters the recipient's delivery code, which
     * is then verified with the server.
     */
    private void promptDeliveryCode() {
        final android.widget.EditText input = new android.widget.EditText(this);
        // Numeric keypad with masked digits.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(R.string.run_delivery_code_hint);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.run_delivery_code_title)
                .setMessage(R.string.run_delivery_code_body)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.run_delivery_verify, (d, w) -> {
                    final String code = input.getText() == null
                            ? "" : input.getText().toString().trim();
                    // An empty entry closes the dialog without verifying or recording anything.
                    if (!code.isEmpty()) verifyThenRecord(code);
                })
                .show();
    }

    private void verifyThenRecord(String code) {
        // Stop fields and the last fix are copied on the main thread before the work moves to the
        // worker.
        final long runId = stop.runId;
        final String serverStopId = stop.serverStopId;
        final Double lat = curLat;
        final Double lng = curLng;
        submitIo(() -> {
            String outcome = "error";
            try {
                Run run = RunDb.get(getApplicationContext()).getRun(runId);
                String serverRunId = run == null ? null : run.serverId;
                if (serverRunId == null || serverRunId.isEmpty()) {
                    // No server id → cannot verify; report it as a verification error.
                    ui.post(() -> onVerifyResult("error"));
                    return;
                }
                // Any exception from the database or RunClient leaves outcome as "error"; the
                // timestamp is an ISO-8601 instant string.
                outcome = RunClient.verifyDelivery(getApplicationContext(),
                        serverRunId, serverStopId, code, lat, lng,
                        java.time.Instant.now().toString());
            } catch (Exception ignored) {
                // outcome stays "error"
            }
            final String result = outcome;
            ui.post(() -> onVerifyResult(result));
        });
    }

    private void onVerifyResult(String result) {
        if (isFinishing() || isDestroyed()) return;
        // A null result maps to the empty string and falls to the denied message, as does any
        // outcome not listed here.
        switch (result == null ? "" : result) {
            case "accepted":
            case "not_required":
                // Only these two outcomes lead to recording; every other outcome shows a message
                // and leaves the screen open for another try.
                recordCustody();
                break;
            case "locked":
                toast(getString(R.string.run_delivery_locked));
                break;
            case "error":
                toast(getString(R.string.run_delivery_error));
                break;
            default:
                toast(getString(R.string.run_delivery_denied));
                break;
        }
    }

    private void recordCustody() {
        // recording is set before the worker task is queued and is not cleared, so a second tap or
        // a second verification result cannot insert a second event.
        if (recording || stop == null || bags.isEmpty() || !confirmA || !confirmB) return;
        recording = true;

        final CustodyEvent event = new CustodyEvent();
        event.runId = stop.runId;
        event.stopId = stop.id;
        event.kind = isPickup ? "pickup" : "dropoff";
        // Example: bags B1 then B2 give "B1,B2".
        event.bagIds = TextUtils.join(",", bags);
        event.amountCents = stop.expectedCents;
        if (curLat != null && curLng != null) {
            event.lat = curLat;
            event.lng = curLng;
        }
        // Both flags are set directly because the gate above already required both toggles.
        event.confirmedA = true;
        event.confirmedB = true;

        // Copied so the worker task does not read the stop field.
        final long runId = stop.runId;
        final long stopId = stop.id;
        final String stopName = safe(stop.name);
        submitIo(() -> {
            RunDb db = RunDb.get(getApplicationContext());
            // The custody row is written before the stop is marked done, and the run is reloaded
            // after the advance so the server mirror uses its current server id.
            db.insertCustodyEvent(event);
            // Mark the stop done and advance the run.
            db.markStopDoneAndAdvance(runId, stopId);
            Run run = db.getRun(runId);
            // Mirror to the server when this run has a server id.
            if (run != null && run.serverId != null && !run.serverId.isEmpty()) {
                try {
                    // A 0,0 pair is sent as null coordinates rather than as a real position.
                    boolean zeroCoord = event.lat == 0.0 && event.lng == 0.0;
                    RunClient.postCustody(getApplicationContext(), run.serverId, null,
                            serverType(event.kind),
                            zeroCoord ? null : event.lat,
                            zeroCoord ? null : event.lng,
                            java.time.Instant.ofEpochMilli(event.at).toString());
                } catch (Exception ignored) {
                    // server mirror failure is not fatal for the local record
                }
            }
            // Runs after the local write and any server call have finished; the local record
            // stands even if the mirror threw.
            ui.post(() -> {
                toast(getString(R.string.run_stop_recorded));
                // Post a Mini-App card into the run's chat.
                if (run != null) postCustodyToChat(run, event, stopName);
                finish();
            });
        });
    }

    /** Maps the internal kind to the server's custody event types. */
    private static String serverType(String kind) {
        // Only pickup and dropoff are produced in this class; any other kind maps to EXCEPTION.
        if ("pickup".equals(kind)) return "BAG_LOADED";
        if ("dropoff".equals(kind)) return "DELIVERED";
        return "EXCEPTION";
    }

    /**
     * Post a custody-event Mini-App card to the run's chat carrying the run
     * ref, stop, and event payload, with a plain-text summary line.
     */
    private void postCustodyToChat(Run run, CustodyEvent e, String stopName) {
        // Returns without posting when the run has no ref or the XMPP service is not bound.
        if (run == null || run.ref == null
                || !xmppConnectionServiceBound || xmppConnectionService == null) return;
        try {
            JSONObject p = new JSONObject();
            p.put("run", run.ref);
            p.put("stop", stopName);
            p.put("kind", e.kind);
            p.put("bags", e.bagIds == null ? "" : e.bagIds);
            p.put("amount_cents", e.amountCents);
            p.put("lat", e.lat);
            p.put("lng", e.lng);
            p.put("at", e.at);
            // Counts the two confirm flags, which recordCustody always sets, so the count is 2 for
            // events from this screen.
            p.put("signatures", (e.confirmedA ? 1 : 0) + (e.confirmedB ? 1 : 0));
            // Plain-text summary line.
            String fallback = "Custody \u00B7 " + e.kind + " \u00B7 " + stopName
                    + (e.bagIds == null || e.bagIds.isEmpty() ? "" : " \u00B7 " + e.bagIds)
                    + " \u00B7 " + money(e.amountCents) + " \u00B7 signed x2";
            // The JSON payload and the plain-text line go together into one CUSTODY_EVENT card for
            // the run's chat JID.
            RunChat.post(xmppConnectionService, run.chatJid, run.ref,
                    MiniAppCard.Kind.CUSTODY_EVENT, p, fallback);
        } catch (Exception ignored) {
            // Chat post failure is not fatal: the event is already stored locally.
        }
    }

    // ------------------------------------------------------------------
    // Geo + helpers
    // ------------------------------------------------------------------

    private Location currentLocation() {
        // Either fine or coarse permission is enough; with neither, null is returned before
        // LocationManager is touched.
        final boolean fine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final boolean coarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) return null;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null || !LocationManagerCompat.isLocationEnabled(lm)) return null;
        // GPS is preferred, then network; with neither enabled there is no fix.
        String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) return null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // The callback arrives on the main executor while this worker thread waits on the
                // queue, so this must not run on the main thread; a null location is never
                // offered, and poll then returns null after eight seconds.
                final LinkedBlockingQueue<Location> q = new LinkedBlockingQueue<>();
                LocationManagerCompat.getCurrentLocation(lm, provider, (android.os.CancellationSignal) null,
                        ContextCompat.getMainExecutor(this), location -> {
                            if (location != null) q.offer(location);
                        });
                return q.poll(8, TimeUnit.SECONDS);
            }
            // Below API 30 (R) the cached last fix is used, and it can be stale or null.
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException ignored) {
            return null;
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag, which shutdownNow sets when the activity is destroyed
            // during the wait.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static String money(long cents) {
        // Rounds to whole dollars with US grouping: 123456 cents is 1234.56, which rounds to 1235
        // and shows as "$1,235".
        return "$" + String.format(Locale.US, "%,d", Math.round(cents / 100.0));
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private int dp(int v) {
        // Example: with density 2.0, dp(13) is 26 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void styleToggle(TextView tv, boolean on) {
        // A new drawable is built on every call, so the on and off styles never share state.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        if (on) {
            int accent = brandColor;
            bg.setColor(accent);
            bg.setStroke(dp(1), accent);
            tv.setTextColor(0xFFFFFFFF); // white
        } else {
            bg.setColor(BrandPalette.surface());
            bg.setStroke(dp(1), BrandPalette.surfaceContainer());
            tv.setTextColor(BrandPalette.textSecondary());
        }
        tv.setBackground(bg);
    }

    private void submitIo(Runnable r) {
        try {
            io.execute(r);
        } catch (RejectedExecutionException ignored) {
            // Executor already shut down — drop the work.
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running task, such as a wait in currentLocation, and discards
        // queued ones; later submitIo calls are rejected and dropped.
        io.shutdownNow();
    }
}
