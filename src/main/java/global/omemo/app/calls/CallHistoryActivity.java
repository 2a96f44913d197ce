/*
 * Shows up to 200 recent call entries read straight from the local messages table and lets the
 * user ring a listed counterpart. onCreate wires the bottom navigation, loads the rows
 * synchronously, then shows either the list or the empty-state view. Tapping a row asks for
 * confirmation and then places an audio-only call from the first account. Each row keeps the
 * counterpart, the send time and an outgoing flag derived from the message status.
 */
package global.omemo.app.calls;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.ImmutableSet;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.persistance.DbKeyProvider;
import eu.pelnemex.conversations.services.CallIntegrationConnectionService;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.jingle.Media;

import global.omemo.app.miniapps.AppsActivity;
import global.omemo.app.miniapps.MiniAppRegistry;

import java.util.ArrayList;
import java.util.List;

/** Call history screen.
*/
public class CallHistoryActivity extends XmppActivity {

	/**
	 * Stays null when no rows were found, since the adapter is only created for a non-empty list.
	 */
	private CallsAdapter adapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_history);
		final MaterialToolbar toolbar = findViewById(R.id.toolbar);
		findViewById(R.id.back_button).setOnClickListener(
				(v) -> finish());
		final RecyclerView list = findViewById(R.id.calls_list);
		final TextView empty = findViewById(R.id.empty_state);
		final BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
		wireBottomNav(bottomNav);
		final List<Row> rows = loadCallRows();
		if (rows.isEmpty()) {
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			adapter = new CallsAdapter(rows);
			list.setAdapter(adapter);
		}
	}

	@Override
	public void refreshUiReal() {
	}

	@Override
	public void onBackendConnected() {
	}

	/**
	 * Without a database key the database is never opened and the result is empty. The query keeps
	 * non-deleted messages of type 6, newest first, with the limit argument capping them at 200.
	 * Any exception while querying or reading is swallowed, and rows already collected are still
	 * returned.
	 */
	private List<Row> loadCallRows() {
		final ArrayList<Row> rows = new ArrayList<>();
		final DatabaseBackend db;
		if (DbKeyProvider.getDbKey(getApplicationContext()) == null) {
			db = null;
		} else {
			db = DatabaseBackend.getInstance(getApplicationContext());
		}
		if (db != null) {
			try {
				final Cursor c = db.getReadableDatabase().query(
						"messages",
						new String[]{"counterpart",
								"timeSent",
								"status"},
						"type = ? AND deleted = 0",
						new String[]{String.valueOf(6)},
						null, null,
						"timeSent DESC",
						"200");
				try {
					final int idxN = c.getColumnIndexOrThrow(
							"counterpart");
					final int idxT = c.getColumnIndexOrThrow(
							"timeSent");
					final int idxS = c.getColumnIndexOrThrow(
							"status");
					while (c.moveToNext()) {
						String n = c.getString(idxN);
						// A null counterpart becomes the localized unknown label, which
						// promptAndCall later refuses to dial.
						if (n == null) {
							n = getString(R.string.call_history_unknown);
						}
						rows.add(new Row(n, c.getLong(idxT),
								c.getInt(idxS)));
					}
				} finally {
					// Closed in finally so a failed column lookup or read does not leak the
					// cursor.
					c.close();
				}
			} catch (final Throwable ignored) {
			}
		}
		return rows;
	}

	/**
	 * Does nothing when the service is not bound yet, no account exists or the counterpart is not
	 * a valid Jid; otherwise it calls from the first account in the list with audio only.
	 */
	private void placeCall(final String counterpart) {
		if (xmppConnectionService == null
				|| xmppConnectionService.getAccounts().isEmpty()) {
			return;
		}
		final Account account = xmppConnectionService.getAccounts().get(0);
		final Jid target;
		try {
			target = Jid.of(counterpart);
		} catch (final IllegalArgumentException e) {
			return;
		}
		CallIntegrationConnectionService.placeCall(
				xmppConnectionService,
				account,
				target,
				ImmutableSet.of(Media.AUDIO));
	}

	/**
	 * Rows showing the unknown label are skipped by comparing against the same string resource
	 * used when loading, and the dialog's call button is the only route to placeCall.
	 */
	private void promptAndCall(final String counterpart) {
		if (counterpart == null || counterpart.isEmpty()
				|| counterpart.equals(
						getString(R.string.call_history_unknown))) {
			return;
		}
		new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.call_history_dialog_title)
				.setMessage(getString(R.string.call_history_dialog_message_fmt,
						counterpart))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.call_history_dialog_call,
						(dialog, which) -> placeCall(counterpart))
				.show();
	}

	/**
	 * Menu ids are looked up by name at run time, and a name with no matching resource yields 0,
	 * so the calls tab is only preselected when its id exists.
	 */
	private void wireBottomNav(final BottomNavigationView bottomNav) {
		if (bottomNav == null) {
			return;
		}
		final int callsId = getResources().getIdentifier(
				"nav_calls", "id", getPackageName());
		if (callsId != 0) {
			bottomNav.setSelectedItemId(callsId);
		}
		final int chatsId = getResources().getIdentifier(
				"nav_chats", "id", getPackageName());
		final int appsId = getResources().getIdentifier(
				"nav_apps", "id", getPackageName());
		final int contactsId = getResources().getIdentifier(
				"nav_contacts", "id", getPackageName());
		final int settingsId = getResources().getIdentifier(
				"nav_settings", "id", getPackageName());
		// The apps tab is hidden when no mini app is enabled.
		if (appsId != 0 && !MiniAppRegistry.anyEnabled(this)) {
			final MenuItem appsItem = bottomNav.getMenu().findItem(appsId);
			if (appsItem != null) {
				appsItem.setVisible(false);
			}
		}
		// Returning true only for the calls tab keeps it selected; other tabs launch their screen
		// and return false so the selection stays put, and only the chats branch also finishes
		// this activity, bringing an existing conversations screen to the front.
		bottomNav.setOnItemSelectedListener((item) -> {
			final int id = item.getItemId();
			if (id == callsId) {
				return true;
			} else if (id == chatsId) {
				startActivity(new Intent(this, ConversationsActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				finish();
				return false;
			} else if (id == appsId) {
				startActivity(new Intent(this, AppsActivity.class));
				return false;
			} else if (id == contactsId) {
				startActivity(new Intent(this, StartConversationActivity.class));
				return false;
			} else if (id == settingsId) {
				startActivity(new Intent(this, SettingsActivity.class));
			}
			return false;
		});
	}

	/**
	 * One list entry; when holds the message's timeSent value, which the adapter formats as epoch
	 * milliseconds.
	 */
	public static final class Row {
		final String counterpart;
		final long when;
		final boolean outgoing;

		public Row(final String counterpart,
					final long when, final int status) {
			this.counterpart = counterpart;
			this.when = when;
			// message status codes that count as sent by this account
			this.outgoing = status == 2
					|| status == 7
					|| status == 8
					|| status == 6
					|| status == 5
					|| status == 1;
		}
	}

	/**
	 * An inner, non-static class so binding can use the activity's layout inflater and
	 * promptAndCall.
	 */
	public final class CallsAdapter
			extends RecyclerView.Adapter<CallsAdapter.VH> {

		private final List<Row> rows;

		public CallsAdapter(final List<Row> rows) {
			this.rows = rows;
		}

		@Override
		public VH onCreateViewHolder(final ViewGroup parent,
									  final int viewType) {
			final View v = getLayoutInflater().inflate(
					R.layout.item_call_history, parent, false);
			return new VH(v);
		}

		@Override
		public void onBindViewHolder(final VH holder, final int position) {
			final Row row = rows.get(position);
			holder.counterpart.setText(row.counterpart);
			holder.meta.setText(row.outgoing
					? R.string.call_history_outgoing
					: R.string.call_history_incoming);
			// Shows abbreviated month, date and time in the device locale.
			holder.when.setText(android.text.format.DateUtils
					.formatDateTime(CallHistoryActivity.this, row.when,
							android.text.format.DateUtils.FORMAT_SHOW_DATE
									| android.text.format.DateUtils.FORMAT_SHOW_TIME
									| android.text.format.DateUtils.FORMAT_ABBREV_MONTH));
			// The listener captures this row's counterpart, so rebinding a recycled holder
			// replaces it.
			holder.itemView.setOnClickListener((v) ->
					promptAndCall(row.counterpart));
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		/**
		 * Caches the three text views of an item_call_history row so binding does no view lookups.
		 */
		public final class VH extends RecyclerView.ViewHolder {
			final TextView counterpart;
			final TextView meta;
			final TextView when;

			public VH(final View root) {
				super(root);
				counterpart = root.findViewById(R.id.call_counterpart);
				meta = root.findViewById(R.id.call_meta);
				when = root.findViewById(R.id.call_when);
			}
		}
	}
}
