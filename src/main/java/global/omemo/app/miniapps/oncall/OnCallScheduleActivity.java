/*
 * Shows who is on call now, who is on call next and the upcoming shifts. Each time the screen
 * resumes, the schedule is fetched from OnCallClient on a background thread, and the result is
 * bound to the views on the main thread. Placeholders fill the screen until the first fetch
 * returns; a failed fetch only shows a toast and leaves the views as they were. The shift bound as
 * "now" is kept so the Message button can open a chat with its JID, deferring through
 * pendingDeepLinkJid until the XMPP service is bound. Times use the device's default zone, and
 * avatar tints come from a hash of each name blended with theme colours.
 */
package global.omemo.app.miniapps.oncall;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.color.MaterialColors;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.brand.BrandPalette;
import global.omemo.app.calls.CallHistoryActivity;
import global.omemo.app.miniapps.MiniAppErrors;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "Who's on call" screen. Loads the current schedule via
 * {@link OnCallClient#getCurrent} and shows the on-call clinician for "now",
 * with a Message button that opens (finds or creates) a chat with that
 * clinician's XMPP JID, plus the next shift and the upcoming shifts list.
 */
public class OnCallScheduleActivity extends XmppActivity {

    /**
     * Single-threaded, so fetches run one at a time in the order they are queued; each onResume
     * queues another, and onDestroy shuts the executor down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Carries fetch results back to the main thread, since views may only be touched there.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Replaced on every successful load and may become null when nobody is on call; messageOnCall
     * reads it to pick the chat target.
     */
    private OnCallClient.Shift currentShift;
    /**
     * Set when Message is tapped before the service is bound; consumed once in onBackendConnected.
     */
    private String pendingDeepLinkJid;

    @Override
    public void refreshUiReal() {
        // required override; nothing reactive to refresh here.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_call_schedule);

        findViewById(R.id.oncall_back).setOnClickListener(v -> finish());

        TextView headerContext = findViewById(R.id.oncall_header_context);
        // The ward is not known yet, so the header shows a dash until bindSchedule supplies it.
        headerContext.setText(getString(R.string.oncall_header_context_fmt, "—"));

        bindEmptyState();

        findViewById(R.id.oncall_message_button).setOnClickListener(v -> messageOnCall());
        findViewById(R.id.oncall_open_schedules).setOnClickListener(v ->
                startActivity(new Intent(this, ScheduleListActivity.class)));

        wireBottomNav();
    }

    @Override
    public void onBackendConnected() {
        // The field is cleared before opening the chat, so a later backend connection does not
        // reopen the same conversation.
        if (pendingDeepLinkJid != null) {
            String jid = pendingDeepLinkJid;
            pendingDeepLinkJid = null;
            openConversationForJid(jid);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetch fresh data each time the screen appears.
        loadSchedule();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a fetch in progress and drops any queued ones.
        io.shutdownNow();
    }

    /** "Loading" placeholder, shown until {@link #loadSchedule} resolves. */
    private void bindEmptyState() {
        ((TextView) findViewById(R.id.oncall_now_avatar_initials)).setText("—");
        ((TextView) findViewById(R.id.oncall_now_name)).setText("Loading…");
        ((TextView) findViewById(R.id.oncall_now_role)).setText("");
        ((TextView) findViewById(R.id.oncall_now_window)).setText("");
        ((TextView) findViewById(R.id.oncall_now_remaining)).setText("");
        ((TextView) findViewById(R.id.oncall_next_avatar_initials)).setText("—");
        ((TextView) findViewById(R.id.oncall_next_name)).setText("");
        ((TextView) findViewById(R.id.oncall_next_summary)).setText("");
        ((LinearLayout) findViewById(R.id.oncall_upcoming_list)).removeAllViews();
    }

    /** No clinician currently on call. Disables the Message button. */
    private void bindNoOneOnCall() {
        ((TextView) findViewById(R.id.oncall_now_avatar_initials)).setText("—");
        ((TextView) findViewById(R.id.oncall_now_name)).setText(R.string.oncall_no_one_on_call);
        ((TextView) findViewById(R.id.oncall_now_role)).setText("");
        ((TextView) findViewById(R.id.oncall_now_window)).setText("");
        ((TextView) findViewById(R.id.oncall_now_remaining)).setText("");
        // Disabling the button keeps it in step with messageOnCall, which also refuses a null
        // shift and shows the same message as a toast.
        findViewById(R.id.oncall_message_button).setEnabled(false);
        findViewById(R.id.oncall_message_button).setAlpha(OPACITY_DISABLED);
    }

    /** Nothing else queued up after the on-call shift. */
    private void bindNoNextShift() {
        ((TextView) findViewById(R.id.oncall_next_avatar_initials)).setText("—");
        ((TextView) findViewById(R.id.oncall_next_name)).setText(R.string.oncall_no_next_shift);
        ((TextView) findViewById(R.id.oncall_next_summary)).setText("");
    }

    private void bindSchedule(OnCallClient.CurrentSchedule schedule) {
        TextView headerContext = findViewById(R.id.oncall_header_context);
        headerContext.setText(
                getString(R.string.oncall_header_context_fmt, schedule.ward != null ? schedule.ward : "—")
        );

        // Stored even when null, so a tap after a reload never targets a clinician who is no
        // longer on call.
        currentShift = schedule.now;

        if (schedule.now == null) {
            bindNoOneOnCall();
        } else {
            bindOnCallNow(schedule.now);
        }

        if (schedule.next == null) {
            bindNoNextShift();
        } else {
            bindNextShift(schedule.next);
        }

        // Bound last; bindUpcoming clears the list itself, so an empty or null list leaves no rows
        // from an earlier load.
        bindUpcoming(schedule.upcoming);
    }

    private void bindOnCallNow(OnCallClient.Shift shift) {
        View avatarBg = findViewById(R.id.oncall_now_avatar_bg);
        // The tint is derived from the name alone, so the same person gets the same colour in the
        // now, next and upcoming sections.
        avatarBg.setBackgroundTintList(ColorStateList.valueOf(avatarColorFor(shift.name)));
        ((TextView) findViewById(R.id.oncall_now_avatar_initials)).setText(initials(shift.name));
        ((TextView) findViewById(R.id.oncall_now_name)).setText(shift.name);
        ((TextView) findViewById(R.id.oncall_now_role)).setText(shift.role != null ? shift.role : "");
        ((TextView) findViewById(R.id.oncall_now_window)).setText(
                formatHHmm(shift.startsAtMillis) + " — " + formatHHmm(shift.endsAtMillis)
        );
        ((TextView) findViewById(R.id.oncall_now_remaining)).setText(
                formatRemaining(shift.startsAtMillis, shift.endsAtMillis)
        );
        // Re-enabled here because an earlier load may have gone through bindNoOneOnCall and
        // disabled the button.
        findViewById(R.id.oncall_message_button).setEnabled(true);
        findViewById(R.id.oncall_message_button).setAlpha(OPACITY_ENABLED);
    }

    private void bindNextShift(OnCallClient.Shift next) {
        View avatarBg = findViewById(R.id.oncall_next_avatar_bg);
        avatarBg.setBackgroundTintList(ColorStateList.valueOf(avatarColorFor(next.name)));
        ((TextView) findViewById(R.id.oncall_next_avatar_initials)).setText(initials(next.name));
        ((TextView) findViewById(R.id.oncall_next_name)).setText(next.name);
        String window = formatHHmm(next.startsAtMillis) + " — " + formatHHmm(next.endsAtMillis);
        // With a null role the summary is just the time window; otherwise the role follows after a
        // middle dot.
        String summary = next.role != null ? window + " · " + next.role : window;
        ((TextView) findViewById(R.id.oncall_next_summary)).setText(summary);
    }

    private void bindUpcoming(List<OnCallClient.Shift> upcoming) {
        LinearLayout list = findViewById(R.id.oncall_upcoming_list);
        // Clearing comes before the empty check, so stale rows vanish even when the new list is
        // empty.
        list.removeAllViews();
        if (upcoming == null || upcoming.isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (OnCallClient.Shift shift : upcoming) {
            // Inflated against the list but not attached, so the row gets the list's layout params
            // and is then added once via addView.
            View row = inflater.inflate(R.layout.item_oncall_upcoming, list, false);
            row.findViewById(R.id.oncall_row_avatar_bg)
                    .setBackgroundTintList(ColorStateList.valueOf(avatarColorFor(shift.name)));
            ((TextView) row.findViewById(R.id.oncall_row_avatar_initials))
                    .setText(initials(shift.name));
            ((TextView) row.findViewById(R.id.oncall_row_name)).setText(shift.name);
            ((TextView) row.findViewById(R.id.oncall_row_role))
                    .setText(shift.role != null ? shift.role : "");
            ((TextView) row.findViewById(R.id.oncall_row_day))
                    .setText(formatDayLabel(shift.startsAtMillis));
            list.addView(row);
        }
    }

    /** Today / Tomorrow / weekday / "MMM d". */
    private String formatDayLabel(long millis) {
        // Zero is treated as a missing time rather than the epoch.
        if (millis == 0) {
            return "—";
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate target = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
        LocalDate today = LocalDate.now(zone);
        // Counts calendar days, not elapsed time: a shift at 01:00 viewed at 23:00 the previous
        // day gives 1 and reads as tomorrow. Negative values, meaning past days, fall through to
        // the month-and-day format.
        long diffDays = ChronoUnit.DAYS.between(today, target);
        if (diffDays == 0) {
            return getString(R.string.oncall_day_today);
        }
        if (diffDays == 1) {
            return getString(R.string.oncall_day_tomorrow);
        }
        if (diffDays >= 2 && diffDays <= 6) {
            // Two to six days ahead show an abbreviated weekday; seven or more, or any past day,
            // show the abbreviated month and day of month.
            return DateTimeFormatter.ofPattern("EEE", Locale.US).format(target);
        }
        return DateTimeFormatter.ofPattern("MMM d", Locale.US).format(target);
    }

    /** HH:mm in the user's wall clock, e.g. "07:00". */
    private static String formatHHmm(long millis) {
        // Zero means an unknown time and renders as a dash.
        if (millis == 0) {
            return "—";
        }
        // HH is the 24-hour clock, so an evening start reads as 19:00 rather than 07:00.
        return DateTimeFormatter.ofPattern("HH:mm")
                .withLocale(Locale.US)
                .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    private String formatRemaining(long startsAt, long endsAt) {
        long now = System.currentTimeMillis();
        // Three cases: not started yet counts down to the start, already ended shows the ended
        // text, otherwise counts down to the end.
        if (now < startsAt) {
            return formatHoursMinutes(startsAt - now, R.string.oncall_starts_in_fmt);
        }
        if (now >= endsAt) {
            return getString(R.string.oncall_ended);
        }
        return formatHoursMinutes(endsAt - now, R.string.oncall_remaining_fmt);
    }

    private String formatHoursMinutes(long deltaMillis, int formatResId) {
        // Integer division drops seconds: 5,430,000 ms is 90 minutes, giving "1h 30m". The max
        // guards against a negative delta.
        long totalMinutes = Math.max(0, deltaMillis / 60_000);
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        String span = hours + "h " + minutes + "m";
        return getString(formatResId, span);
    }

    /**
     * Initials extractor: takes the first char of the first two
     * whitespace-separated words, skipping a leading "Dr".
     */
    public static String initials(String name) {
        if (name == null || name.isEmpty()) {
            return "?";
        }
        // Strips a leading "Dr" or "Dr." in any case only when whitespace follows, so "Dr. A B"
        // gives "AB", while a name merely starting with those letters keeps them.
        String trimmed = name.replaceAll("(?i)^Dr\\.?\\s+", "").trim();
        // A whitespace-only name trims to an empty string, and splitting it yields one empty
        // token; the empty check below skips it, and the method returns "?".
        String[] words = trimmed.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            out.append(Character.toUpperCase(w.charAt(0)));
            // Stops after two letters, so "A B C" gives "AB".
            if (out.length() == 2) break;
        }
        // Falls back to "?" when no word contributed a letter.
        return out.length() == 0 ? "?" : out.toString();
    }

    private int avatarColorFor(String seed) {
        // Same 31-based recurrence as String.hashCode; a null seed keeps hash 0 and so always gets
        // the first tint.
        int hash = 0;
        if (seed != null) {
            for (int i = 0; i < seed.length(); i++) {
                hash = 31 * hash + seed.charAt(i);
            }
        }
        View contentRoot = findViewById(android.R.id.content);
        // Theme primary and secondary colours, falling back to the brand accent and then to
        // primary when the theme lacks them.
        int primary = MaterialColors.getColor(contentRoot, R.attr.colorPrimary, BrandPalette.accent());
        int secondary = MaterialColors.getColor(contentRoot.getContext(), R.attr.colorSecondary, primary);
        int surfaceHigh = BrandPalette.surface();
        int tintSurface = MaterialColors.getColor(contentRoot.getContext(), R.attr.colorSurfaceContainerHigh, surfaceHigh);

        // floorMod keeps the index in 0..7 even for negative hashes. Even indexes use primary and
        // odd ones secondary; the tilt raises the blend ratio from 0.32 to 0.56. For example, idx
        // 5 uses secondary with tilt index 2, a ratio of 0.48.
        int idx = Math.floorMod(hash, 8);
        int hueIndex = idx % 2;
        int tiltIndex = idx / 2;
        float tilt = 0.08f * tiltIndex;
        int base = hueIndex == 0 ? primary : secondary;
        return ColorUtils.blendARGB(tintSurface, base, 0.32f + tilt);
    }

    private void messageOnCall() {
        // Covers no shift loaded, nobody on call, and a shift without a JID.
        if (currentShift == null || currentShift.jid == null || currentShift.jid.isEmpty()) {
            Toast.makeText(this, R.string.oncall_no_one_on_call, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!xmppConnectionServiceBound) {
            // Opened once the backend connects.
            pendingDeepLinkJid = currentShift.jid;
            return;
        }
        openConversationForJid(currentShift.jid);
    }

    /**
     * Find or create a Conversation with this JID on the first configured
     * account and switch to it. Shows a toast if no account exists or the
     * JID is malformed.
     */
    private void openConversationForJid(String jidString) {
        try {
            // A malformed JID throws IllegalArgumentException here, which the catch below turns
            // into a toast.
            Jid jid = Jid.of(jidString);
            final var accounts = xmppConnectionService.accounts;
            if (accounts.isEmpty()) {
                Toast.makeText(this,
                        "No XMPP account configured",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Pick the first account.
            Account account = accounts.get(0);
            Conversation conversation =
                    xmppConnectionService.findOrCreateConversation(account, jid, false, false, null, true);
            switchToConversation(conversation);
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, "Bad on-call JID: " + jidString, Toast.LENGTH_LONG).show();
        }
    }

    private void loadSchedule() {
        // The network fetch runs off the main thread; the outcome is passed back through the ui
        // handler.
        io.execute(() -> {
            OnCallClient.CurrentSchedule result = null;
            String err = null;
            try {
                result = OnCallClient.getCurrent(getApplicationContext());
            } catch (Exception e) {
                // Any exception is reduced to its message, and result stays null to signal
                // failure.
                err = e.getMessage();
            }
            // Copies into effectively final locals so the posted lambda can capture them.
            OnCallClient.CurrentSchedule finalResult = result;
            String finalErr = err;
            ui.post(() -> onScheduleLoaded(finalResult, finalErr));
        });
    }

    private void onScheduleLoaded(OnCallClient.CurrentSchedule result, String err) {
        // A null result means failure: the views from the last successful load stay as they are,
        // and only a toast is shown.
        if (result == null) {
            Toast.makeText(this,
                    MiniAppErrors.friendly(err),
                    Toast.LENGTH_LONG).show();
            return;
        }
        bindSchedule(result);
    }

    /**
     * Alpha values for the Message button's disabled and enabled looks, used with setEnabled.
     */
    private static final float OPACITY_DISABLED = 0.4f;
    private static final float OPACITY_ENABLED = 1.0f;

    private void wireBottomNav() {
        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        if (nav == null) return;
        // Nav item ids are resolved by name; 0 means the item isn't present.
        int navApps = getResources().getIdentifier("nav_apps", "id", getPackageName());
        if (navApps != 0) {
            nav.setSelectedItemId(navApps);
        }
        final int id_nav_chats = getResources().getIdentifier("nav_chats", "id", getPackageName());
        final int id_nav_calls = getResources().getIdentifier("nav_calls", "id", getPackageName());
        final int id_nav_contacts = getResources().getIdentifier("nav_contacts", "id", getPackageName());
        final int id_nav_settings = getResources().getIdentifier("nav_settings", "id", getPackageName());
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Only the Apps item returns true; the others return false, so the highlight stays on
            // Apps while another screen opens.
            if (id == navApps) return true;
            if (id == id_nav_chats) {
                startActivity(new Intent(this, ConversationsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                // Chats reorders an existing instance in the task to the front and closes this
                // screen, while the other items open on top of it.
                finish();
                return false;
            }
            if (id == id_nav_calls) {
                startActivity(new Intent(this, CallHistoryActivity.class));
                return false;
            }
            if (id == id_nav_contacts) {
                startActivity(new Intent(this, StartConversationActivity.class));
                return false;
            }
            if (id == id_nav_settings) {
                startActivity(new Intent(this, SettingsActivity.class));
                return false;
            }
            // Unrecognised items are ignored and leave the selection unchanged.
            return false;
        });
    }
}
