/*
 * Shows SMS threads, optionally filtered by a phone id passed in the launching intent. Each resume
 * fetches up to 50 threads on a background executor and posts either the list or the error message
 * back to the main thread. The main thread then fills the adapter and shows the list, the empty
 * view or a failure summary. Tapping a row opens the conversation screen with that thread's
 * identifiers, and the compose button opens a new-message screen. Static helpers format +1 numbers
 * and ISO timestamps for the rows.
 */
package global.omemo.app.miniapps.calls;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmsThreadListActivity extends XmppActivity {

	public static final String EXTRA_PHONE_ID = "phone_id";

	/**
	 * A single thread runs loads one at a time in submission order; onDestroy shuts it down and
	 * interrupts any fetch still running.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * Null when the intent has no phone id extra; it is passed to the fetch unchanged.
	 */
	private String phoneIdFilter;
	private TextView summary;
	private RecyclerView list;
	private TextView empty;
	private final ThreadAdapter adapter = new ThreadAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_thread_list);
		findViewById(R.id.back_button).setOnClickListener(v -> finish());

		summary = findViewById(R.id.sms_threads_summary);
		list = findViewById(R.id.sms_threads_list);
		empty = findViewById(R.id.sms_threads_empty);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
		phoneIdFilter = getIntent().getStringExtra(EXTRA_PHONE_ID);
		findViewById(R.id.sms_compose_fab).setOnClickListener(v ->
				startActivity(new Intent(this, SmsComposeActivity.class)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		io.shutdownNow();
	}

	@Override
	public void refreshUiReal() {}

	@Override
	public void onBackendConnected() {}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes the rows refresh after returning from a conversation or
		// the compose screen.
		load();
	}

	private void load() {
		io.execute(() -> {
			List<VoipClient.SmsThread> threads = null;
			String err = null;
			try {
				// Any exception leaves threads null and keeps only its message, which can itself
				// be null.
				threads = VoipClient.listSmsThreads(getApplicationContext(), phoneIdFilter, 50, null);
			} catch (Exception e) {
				err = e.getMessage();
			}
			// These effectively final copies are needed because the posted lambda cannot capture
			// the reassigned locals.
			final List<VoipClient.SmsThread> remainingThreads = threads;
			final String errMessage = err;
			ui.post(() -> onThreadsLoaded(remainingThreads, errMessage));
		});
	}

	private void onThreadsLoaded(List<VoipClient.SmsThread> threads, String err) {
		// Null threads means the fetch failed: the error text (or an empty string) goes into the
		// summary and both views are hidden, while the adapter keeps its previous rows.
		if (threads == null) {
			summary.setText(getString(R.string.sms_threads_load_failed_fmt,
					err == null ? "" : err));
			list.setVisibility(View.GONE);
			empty.setVisibility(View.GONE);
			return;
		}
		adapter.replace(threads);
		if (threads.isEmpty()) {
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
			summary.setText(R.string.sms_threads_summary_zero);
		} else {
			list.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			// The plural form is chosen from the count, which is also the format argument, so 3
			// threads gives the "other" form filled with 3.
			summary.setText(getResources().getQuantityString(
					R.plurals.sms_threads_summary_count,
					threads.size(), threads.size()));
		}
	}

	private void openThread(VoipClient.SmsThread t) {
		Intent intent = new Intent(this, SmsConversationActivity.class);
		intent.putExtra("thread_id", t.id);
		intent.putExtra("peer_e164", t.peerE164);
		intent.putExtra("owned_phone_id", t.ownedPhoneNumberId);
		if (t.label != null) intent.putExtra("label", t.label);
		startActivity(intent);
	}

	// Groups a +1 number as "+1 XXX XXX XXXX"; anything else is returned unchanged.
	public static String formatPretty(String e164) {
		if (e164 == null) return "";
		// The length check requires exactly ten digits after +1; for example "+14155550123"
		// becomes "+1 415 555 0123".
		if (e164.startsWith("+1") && e164.length() == 12) {
			return "+1 " + e164.substring(2, 5) + " " + e164.substring(5, 8)
					+ " " + e164.substring(8);
		}
		return e164;
	}

	/**
	 * Shows the time relative to now at minute resolution; null, empty or unparsable input gives
	 * an empty string.
	 */
	public static String humanAge(String iso) {
		if (iso == null || iso.isEmpty()) return "";
		try {
			java.time.Instant t = java.time.Instant.parse(iso);
			return DateUtils.getRelativeTimeSpanString(t.toEpochMilli(),
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		} catch (Exception e) {
			return "";
		}
	}

	public final class ThreadAdapter
			extends RecyclerView.Adapter<ThreadAdapter.VH> {

		private final List<VoipClient.SmsThread> rows = new ArrayList<>();

		private ThreadAdapter() {}

		@SuppressLint("NotifyDataSetChanged")
		public void replace(@NonNull List<VoipClient.SmsThread> next) {
			// Rows are copied into the adapter's own list, so later changes to the caller's list
			// do not reach it; the full notify rebinds every row.
			rows.clear();
			rows.addAll(next);
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_sms_thread_row, parent, false);
			return new VH(v);
		}

		@Override
		public void onBindViewHolder(@NonNull VH holder, int position) {
			VoipClient.SmsThread t = rows.get(position);
			// A non-empty label takes precedence; otherwise the formatted number is used as the
			// title.
			String title = (t.label != null && !t.label.isEmpty()) ? t.label : formatPretty(t.peerE164);
			holder.peer.setText(title);
			holder.preview.setText(t.preview == null ? "" : t.preview);
			holder.time.setText(humanAge(t.lastMessageAtIso));
			if (t.unreadCount > 0) {
				holder.unreadBadge.setVisibility(View.VISIBLE);
				holder.unreadBadge.setText(String.valueOf(t.unreadCount));
			} else {
				holder.unreadBadge.setVisibility(View.GONE);
			}
			// The listener is set again on each bind because holders are recycled, so it always
			// captures the thread for this position.
			holder.itemView.setOnClickListener(v -> openThread(t));
		}

		@Override
		public int getItemCount() { return rows.size(); }

		public final class VH extends RecyclerView.ViewHolder {
			final TextView peer;
			final TextView preview;
			final TextView time;
			final TextView unreadBadge;

			public VH(@NonNull View v) {
				super(v);
				peer = v.findViewById(R.id.sms_thread_peer);
				preview = v.findViewById(R.id.sms_thread_preview);
				time = v.findViewById(R.id.sms_thread_time);
				unreadBadge = v.findViewById(R.id.sms_thread_unread_badge);
			}
		}
	}
}
