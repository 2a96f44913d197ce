/*
 * Shows one SMS thread and lets the user send into it. onCreate reads the thread coordinates from
 * the intent and wires the views. Each onResume then queues a load of the thread and a mark-read
 * call on one background executor, and results come back to the main thread through a Handler.
 * Sending adds a pending bubble at once and calls the send endpoint in the background. It then
 * either shows a mapped error or reloads the thread so the server rows replace the pending one.
 * Sending needs ownedPhoneId, which a load can fill in when the intent lacked it.
 */
package global.omemo.app.miniapps.calls;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One SMS thread: its messages and a send box, with the thread coordinates
 * passed in the intent extras.
 */
public class SmsConversationActivity extends XmppActivity {

    /**
     * Intent extra keys; callers put the thread id, the peer number and the owned number id under
     * these names.
     */
    public static final String EXTRA_THREAD_ID = "thread_id";
    public static final String EXTRA_PEER_E164 = "peer_e164";
    public static final String EXTRA_OWNED_PHONE_ID = "owned_phone_id";
    /** Resolved contact name (may be absent). Title; the number becomes the subtitle. */
    public static final String EXTRA_LABEL = "label";

    /**
     * Copied from the intent in onCreate; ownedPhoneId may later be set from the loaded thread.
     */
    private String threadId;
    private String peerE164;
    private String ownedPhoneId;
    private String label;

    /**
     * One thread runs load, markRead and send calls in submission order, so the load queued by
     * onResume runs before markRead.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted here because views may only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private RecyclerView list;
    private final MessageAdapter adapter = new MessageAdapter();
    private TextView status;
    private EditText input;
    private TextView send;

    /**
     * View types that pick the inbound or outbound bubble layout per row.
     */
    private static final int TYPE_IN = 0;
    private static final int TYPE_OUT = 1;

    /**
     * Left empty: this screen gets its data through load() and onSend(), not from the backend
     * hooks.
     */
    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_conversation);

        threadId = getIntent().getStringExtra(EXTRA_THREAD_ID);
        peerE164 = getIntent().getStringExtra(EXTRA_PEER_E164);
        ownedPhoneId = getIntent().getStringExtra(EXTRA_OWNED_PHONE_ID);
        label = getIntent().getStringExtra(EXTRA_LABEL);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        TextView titleView = (TextView) findViewById(R.id.sms_conversation_title);
        TextView subtitleView = (TextView) findViewById(R.id.sms_conversation_subtitle);

        // Contact name as title with the number below when a label was given,
        // else just the number.
        String number = SmsThreadListActivity.formatPretty(peerE164);
        if (label != null && !label.isEmpty()) {
            titleView.setText(label);
            subtitleView.setText(number);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(number);
            subtitleView.setVisibility(View.GONE);
        }

        list = (RecyclerView) findViewById(R.id.sms_conversation_list);
        status = (TextView) findViewById(R.id.sms_conversation_status);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Fills the list from the bottom, so a short thread sits next to the input like a chat.
        lm.setStackFromEnd(true);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);

        input = (EditText) findViewById(R.id.sms_conversation_input);
        send = (TextView) findViewById(R.id.sms_conversation_send);
        send.setOnClickListener(v -> onSend());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued tasks; the reload posted after a send checks isShutdown so it
        // does not submit to a dead executor.
        io.shutdownNow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening this page marks the thread read.
        load();
        markRead();
    }

    private void markRead() {
        if (TextUtils.isEmpty(threadId)) {
            return;
        }
        io.execute(() -> {
            try {
                VoipClient.markThreadRead(getApplicationContext(), threadId);
            } catch (Exception ignored) {
                // Best-effort; failures are ignored.
            }
        });
    }

    private void load() {
        if (TextUtils.isEmpty(threadId)) {
            return;
        }
        io.execute(() -> {
            try {
                VoipClient.SmsThreadPage page =
                        VoipClient.getSmsThread(getApplicationContext(), threadId, 50, null);
                ui.post(() -> onThreadLoaded(page, null));
            } catch (Exception e) {
                // getMessage() may be null; onThreadLoaded turns a null error into an empty string
                // for the format.
                ui.post(() -> onThreadLoaded(null, e.getMessage()));
            }
        });
    }

    private void onThreadLoaded(VoipClient.SmsThreadPage page, String error) {
        if (page == null) {
            setStatus(getString(R.string.sms_conversation_load_failed_fmt,
                    error == null ? "" : error));
            return;
        }
        clearStatus();
        // The thread's owned number is adopted only when the intent gave none, so a thread opened
        // without that extra can still send.
        if (page.thread != null && (ownedPhoneId == null || ownedPhoneId.isEmpty())) {
            ownedPhoneId = page.thread.ownedPhoneNumberId;
        }
        // Replacing all rows also removes any pending bubble, since the server list now holds the
        // real message.
        adapter.replace(page.messages);
        if (!page.messages.isEmpty()) {
            list.scrollToPosition(page.messages.size() - 1);
        }
    }

    private void onSend() {
        // Trimmed, so whitespace-only input sends nothing.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Without an owned number there is no sender; this happens when the intent lacked it and
        // no load has filled it in.
        if (TextUtils.isEmpty(ownedPhoneId)) {
            setStatus(getString(R.string.sms_send_no_number));
            return;
        }
        clearStatus();
        // The input is cleared before the request; on failure only the status line changes and the
        // pending bubble stays until the next load.
        input.setText("");
        // Optimistic bubble (PENDING) so the send feels instant, then reconcile
        // against the server by reloading the thread.
        VoipClient.SmsMessage pending = optimistic(text);
        adapter.append(pending);
        list.scrollToPosition(adapter.getItemCount() - 1);

        io.execute(() -> {
            String error;
            try {
                VoipClient.sendSms(getApplicationContext(), ownedPhoneId, peerE164, text);
                error = null;
            } catch (Exception e) {
                // Some exceptions carry no message, so toString keeps the error non-null and the
                // failure branch is still taken.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied to an effectively final local so the posted lambda can capture it.
            String sendError = error;
            ui.post(() -> {
                if (sendError != null) {
                    setStatus(describeSendError(sendError));
                    return;
                }
                // A reload after destroy would submit to a shut-down executor, which rejects new
                // tasks.
                if (!io.isShutdown()) {
                    load();
                }
            });
        });
    }

    /**
     * Builds a local outbound row: an id from the current millis, PENDING status (shown as the
     * sending label), and a sentAt from Instant.toString that humanTime reads back with
     * Instant.parse.
     */
    private VoipClient.SmsMessage optimistic(String body) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", "pending-" + System.currentTimeMillis());
            o.put("direction", "OUTBOUND");
            o.put("fromE164", "");
            o.put("toE164", peerE164 != null ? peerE164 : "");
            o.put("body", body);
            o.put("status", "PENDING");
            o.put("sentAt", Instant.now().toString());
        } catch (Exception ignored) {
        }
        return new VoipClient.SmsMessage(o);
    }

    private void setStatus(String text) {
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    private void clearStatus() {
        status.setVisibility(View.GONE);
    }

    private String describeSendError(String raw) {
        if (raw == null) {
            return getString(R.string.sms_send_failed_generic);
        }
        // The error code is read from JSON after the first colon. For example, "send failed:
        // {\"error\":\"insufficient_balance\"}" yields insufficient_balance and the balance
        // message. Text with no colon or no JSON leaves code empty, and the default shows the raw
        // text.
        String code = "";
        int idx = raw.indexOf(':');
        String tail = idx >= 0 ? raw.substring(idx + 1) : "";
        try {
            code = new JSONObject(tail).optString("error", "");
        } catch (Exception ignored) {
        }
        switch (code) {
            case "insufficient_balance":
                return getString(R.string.sms_send_err_balance);
            case "number_not_owned":
                return getString(R.string.sms_send_err_not_owned);
            case "number_suspended":
                return getString(R.string.sms_send_err_suspended);
            case "sms_disabled":
                return getString(R.string.sms_send_err_disabled);
            case "sms_not_supported":
                return getString(R.string.sms_send_err_not_supported);
            case "bad_phone_number":
                return getString(R.string.sms_send_err_bad_number);
            case "message_too_long":
                return getString(R.string.sms_send_err_too_long);
            default:
                return getString(R.string.sms_send_failed_fmt, raw);
        }
    }

    /**
     * Formats only the time of day in the user's locale; null, empty or unparseable input gives
     * "", which joinMeta then drops.
     */
    private String humanTime(String iso) {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        try {
            return DateUtils.formatDateTime(this, Instant.parse(iso).toEpochMilli(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
        } catch (Exception e) {
            return "";
        }
    }

    // Plain-text delivery status for an outgoing bubble: "Delivered" once the
    // carrier reports delivery, else derived from the status code.
    private String statusLabel(VoipClient.SmsMessage m) {
        // A delivery timestamp wins over whatever the status code says.
        if (m.deliveredAtIso != null && !m.deliveredAtIso.isEmpty()) {
            return getString(R.string.sms_status_delivered);
        }
        // Upper-cased so status codes match regardless of case.
        String s = m.status == null ? "" : m.status.toUpperCase();
        switch (s) {
            case "PENDING":
            case "QUEUED":
            case "SENDING":
            case "ACCEPTED":
                return getString(R.string.sms_status_sending);
            case "DELIVERED":
                return getString(R.string.sms_status_delivered);
            case "FAILED":
            case "UNDELIVERED":
                return getString(R.string.sms_status_failed);
            // Any other code, including an empty one, shows the sent label.
            default:
                return getString(R.string.sms_status_sent);
        }
    }

    /**
     * Joins two parts with a middle dot and skips empty ones, e.g. ("10:42", "Sent") gives "10:42
     * · Sent" while ("", "Sent") gives "Sent".
     */
    private static String joinMeta(String a, String b) {
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return a + " · " + b;
    }

    /**
     * Holds the rows shown in the list; replace runs from the posted load result and append from
     * the send click, both on the main thread.
     */
    public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {
        private final List<VoipClient.SmsMessage> rows = new ArrayList<>();

        private MessageAdapter() {
        }

        /**
         * A full refresh, since the new list may differ from the old one at any position.
         */
        public void replace(List<VoipClient.SmsMessage> items) {
            rows.clear();
            rows.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Only the new last row is announced, so the existing bubbles are not rebound.
         */
        public void append(VoipClient.SmsMessage item) {
            rows.add(item);
            notifyItemInserted(rows.size() - 1);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Outbound rows get the outgoing layout; all others use the incoming one.
            return rows.get(position).isOutbound() ? TYPE_OUT : TYPE_IN;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == TYPE_OUT ? R.layout.item_sms_message_out : R.layout.item_sms_message_in,
                    parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            VoipClient.SmsMessage m = rows.get(position);
            holder.body.setText(m.body);
            // Outbound bubbles carry the delivery receipt underneath the time —
            // sent, then "Delivered"/"Failed" once the carrier reports back.
            if (m.isOutbound()) {
                holder.meta.setText(joinMeta(humanTime(m.sentAtIso), statusLabel(m)));
            } else {
                holder.meta.setText(humanTime(m.sentAtIso));
            }
        }

        /**
         * Caches the body and meta text views so binding does not look them up again.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView body;
            final TextView meta;

            public VH(View v) {
                super(v);
                body = v.findViewById(R.id.sms_message_body);
                meta = v.findViewById(R.id.sms_message_meta);
            }
        }
    }
}
