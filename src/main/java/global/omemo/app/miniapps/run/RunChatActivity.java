/*
 * Hosts a run's group chat by reusing the conversations screen and moving its main fragment into a
 * split pane with a live crew map above it. onCreate restores the run id, label, status and
 * expanded flag, then installSplit rewires the views and builds the map controller. While the
 * activity is started, a main-thread runnable fetches a live snapshot every ten seconds on one
 * background thread and posts it back to be drawn as per-user markers and trails. Lifecycle
 * callbacks are forwarded to the map controller, and back first collapses the expanded chat before
 * finishing.
 */
package global.omemo.app.miniapps.run;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.ui.ConversationFragment;
import eu.pelnemex.conversations.ui.ConversationsActivity;

import global.omemo.app.brand.BrandPalette;

import java.time.Duration;
import java.time.Instant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.maplibre.android.geometry.LatLng;

/**
 * Run chat host. Reuses the stock Conversations UI and moves
 * {@code main_fragment} into a split pane with a live crew map above the chat.
 */
public final class RunChatActivity extends ConversationsActivity {

	/**
	 * Launch extras that choose the run; they are read only on a fresh start, when there is no
	 * saved bundle.
	 */
	public static final String EXTRA_RUN_ID = "run_chat_run_id";
	public static final String EXTRA_RUN_LABEL = "run_chat_run_label";
	public static final String EXTRA_RUN_STATUS = "run_chat_run_status";

	/**
	 * Bundle keys that take precedence over the launch extras after recreation.
	 */
	private static final String STATE_RUN_ID = "run_chat_state_run_id";
	private static final String STATE_RUN_LABEL = "run_chat_state_run_label";
	private static final String STATE_RUN_STATUS = "run_chat_state_run_status";
	private static final String STATE_EXPANDED = "run_chat_state_expanded";
	private static final long REFRESH_MS = 10_000L;
	/**
	 * Colors for crew members after the first. The index wraps modulo the array length, so the
	 * sixth user (i=5) gets entry 0.
	 */
	private static final int[] CREW_COLORS = {
			0xFF4F7FFF, 0xFF43D17A, 0xFFF5B23E, 0xFF9A45F5, 0xFF35C6D8
	};

	/**
	 * A single thread, so live fetches run one after another and off the main thread; it is shut
	 * down in onDestroy.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final Handler ui = new Handler(Looper.getMainLooper());

	private String runId;
	private String runLabel;
	private String runStatus;
	private boolean expanded;
	/**
	 * Replaced in onCreate by the theme's colorPrimary when that resolves to a non-zero value.
	 */
	private int brandColor = BrandPalette.accent();

	private RunMapController mapController;
	private View mapSurface;
	private TextView mapStatusView;
	private TextView expandButton;

	/**
	 * Reposts itself after each reload, so once posted it repeats until removeCallbacks in onStop
	 * or onDestroy.
	 */
	private final Runnable refreshMap = new Runnable() {
		@Override
		public void run() {
			reloadMap();
			ui.postDelayed(this, REFRESH_MS);
		}
	};

	@Override
	public void onBackendConnected() {
		super.onBackendConnected();
		// Join the hosted conversation once the service is bound.
		ui.post(this::ensureConversationJoined);
	}

	/**
	 * Activate the conversation shown in the secondary or main fragment.
	 */
	private void ensureConversationJoined() {
		// Does nothing until the service is bound; a conversation in the secondary pane wins over
		// the main one.
		if (!xmppConnectionServiceBound || xmppConnectionService == null) return;
		Conversation open = ConversationFragment.getConversation(this, R.id.secondary_fragment);
		if (open == null) {
			open = ConversationFragment.getConversation(this, R.id.main_fragment);
		}
		if (open != null) RunChat.activateConversation(xmppConnectionService, open);
	}

	@Override
	public void onCreate(Bundle bundle) {
		final Intent intent = getIntent();
		// A saved bundle wins over the intent, so a recreated screen keeps its run even if the
		// intent differs.
		runId = bundle == null ? intent.getStringExtra(EXTRA_RUN_ID)
				: bundle.getString(STATE_RUN_ID);
		runLabel = bundle == null ? intent.getStringExtra(EXTRA_RUN_LABEL)
				: bundle.getString(STATE_RUN_LABEL);
		runStatus = bundle == null ? intent.getStringExtra(EXTRA_RUN_STATUS)
				: bundle.getString(STATE_RUN_STATUS);
		// Only a restored state can start expanded; a fresh launch always opens with the split
		// visible.
		expanded = bundle != null && bundle.getBoolean(STATE_EXPANDED, false);
		super.onCreate(bundle);
		brandColor = resolveBrandColor();
		// If main_fragment is absent, the split is skipped and the map fields stay null, which
		// every later use checks.
		installSplit(bundle);
		// Back in expanded mode returns to the split instead of leaving the screen.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (expanded) {
					setExpanded(false);
				} else {
					finish();
				}
			}
		});
	}

	private void installSplit(final Bundle savedInstanceState) {
		// Move main_fragment inside the map+chat split pane.
		final FrameLayout main = findViewById(R.id.main_fragment);
		if (main == null || !(main.getParent() instanceof ViewGroup)) return;
		final ViewGroup mainParent = (ViewGroup) main.getParent();
		// The index and layout params are captured before removal so the split content takes
		// exactly the fragment's old place and size.
		final int mainIndex = mainParent.indexOfChild(main);
		final ViewGroup.LayoutParams layoutParams = main.getLayoutParams();
		// A view must leave its old parent before it can be added to the slot; Android throws
		// IllegalStateException otherwise.
		mainParent.removeView(main);

		final View content = getLayoutInflater().inflate(R.layout.view_run_chat_split, mainParent, false);
		final FrameLayout slot = content.findViewById(R.id.run_chat_conversation_slot);
		slot.addView(main, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mainParent.addView(content, mainIndex, layoutParams);
		// Hide the bottom nav, which the split pane replaces.
		final View bottomNav = findViewById(R.id.bottom_nav);
		if (bottomNav != null) bottomNav.setVisibility(View.GONE);

		mapSurface = content.findViewById(R.id.run_chat_map_surface);
		mapStatusView = content.findViewById(R.id.run_chat_map_status);
		expandButton = content.findViewById(R.id.run_chat_expand);
		final TextView paneTitle = content.findViewById(R.id.run_chat_pane_title);
		// A null or empty label falls back to the plain title.
		paneTitle.setText(runLabel == null || runLabel.isEmpty()
				? getString(R.string.run_chat_title)
				: getString(R.string.run_chat_title_fmt, runLabel));
		expandButton.setOnClickListener(this::toggleExpanded);

		final FrameLayout mapHost = content.findViewById(R.id.run_chat_map_host);
		// If the controller or its toggles fail, the basemap warning is shown and both toggles are
		// hidden. mapController stays null only when the constructor itself throws.
		try {
			mapController = new RunMapController(this, mapHost, savedInstanceState, new RunMapController.Listener() {
				@Override
				public void onMapReady() {
				}

				@Override
				public void onMapUnavailable() {
					mapStatusView.setText(R.string.run_map_basemap_unavailable);
					mapStatusView.setTextColor(0xFFF5B23E);
				}
			});
			mapController.bindModeToggle(content.findViewById(R.id.run_chat_map_mode), brandColor);
			mapController.bindStyleToggle(content.findViewById(R.id.run_chat_map_style), brandColor);
		} catch (Throwable t) {
			mapStatusView.setText(R.string.run_map_basemap_unavailable);
			mapStatusView.setTextColor(0xFFF5B23E);
			content.findViewById(R.id.run_chat_map_mode).setVisibility(View.GONE);
			content.findViewById(R.id.run_chat_map_style).setVisibility(View.GONE);
		}
		// Applies the restored expanded flag now that the surface and button exist.
		setExpanded(expanded);
	}

	// ---- split plumbing ------------------------------------------------------

	private void toggleExpanded(final View ignored) {
		setExpanded(!expanded);
	}

	private void applySnapshot(final RunClient.LiveRunSnapshot snapshot) {
		renderMap(snapshot);
	}

	/**
	 * Examples: 5 seconds old gives "now", 45 gives "45s ago", 125 gives "2m ago", 7300 gives "2h
	 * ago". Future times clamp to 0, and null, empty or unparsable input also returns "now".
	 */
	private static String relativeTime(final String iso) {
		if (iso == null || iso.isEmpty()) return "now";
		try {
			final long seconds = Math.max(0, Duration.between(Instant.parse(iso), Instant.now()).getSeconds());
			if (seconds < 10) return "now";
			if (seconds < 60) return seconds + "s ago";
			if (seconds < 3600) return (seconds / 60) + "m ago";
			return (seconds / 3600) + "h ago";
		} catch (final Exception ignored) {
			return "now";
		}
	}

	private void reloadMap() {
		// Without a run id there is nothing to fetch, so only the waiting status is shown.
		if (runId == null || runId.isEmpty()) {
			if (mapStatusView != null) mapStatusView.setText(R.string.run_map_waiting);
			return;
		}
		io.execute(() -> {
			RunClient.LiveRunSnapshot snapshot = null;
			try {
				// Any fetch failure becomes a null snapshot, which renderMap shows as unavailable.
				snapshot = RunClient.getRunLive(getApplicationContext(), runId);
			} catch (final Exception ignored) {
				snapshot = null;
			}
			final RunClient.LiveRunSnapshot result = snapshot;
			// Handed back to the main thread because the views and map may only be touched there.
			ui.post(() -> applySnapshot(result));
		});
	}

	private void renderMap(final RunClient.LiveRunSnapshot snapshot) {
		// Guards against results posted after the screen began finishing or was destroyed.
		if (isFinishing() || isDestroyed() || mapStatusView == null) return;
		if (snapshot == null) {
			mapStatusView.setText(R.string.run_map_unavailable);
			mapStatusView.setTextColor(0xFFF5B23E);
			return;
		}
		mapStatusView.setTextColor(0xFFEAF0FF);
		final LinkedHashMap<String, RunClient.CrewFix> latest = new LinkedHashMap<>();
		// Each trail holds its user's fixes in reverse order of snapshot.locations.
		final LinkedHashMap<String, List<LatLng>> trails = new LinkedHashMap<>();
		// The first fix seen for a user becomes that user's marker, and inserting at index 0
		// reverses the trail. For locations A1, B1, A2 this gives markers A1 and B1 and the trail
		// for A of [A2, A1].
		for (final RunClient.CrewFix fix : snapshot.locations) {
			if (!latest.containsKey(fix.userId)) {
				latest.put(fix.userId, fix);
			}
			List<LatLng> trail = trails.get(fix.userId);
			if (trail == null) {
				trail = new ArrayList<>();
				trails.put(fix.userId, trail);
			}
			trail.add(0, new LatLng(fix.lat, fix.lng));
		}
		final LinkedHashMap<String, Integer> colorsByUser = new LinkedHashMap<>();
		final ArrayList<RunMapController.Point> points = new ArrayList<>();
		int i = 0;
		for (final RunClient.CrewFix fix : latest.values()) {
			// Users are colored in first-seen order: the first gets brandColor, i=1..4 get
			// CREW_COLORS[i], and i=5 wraps to CREW_COLORS[0].
			final int color = i == 0 ? brandColor : CREW_COLORS[i % CREW_COLORS.length];
			colorsByUser.put(fix.userId, color);
			points.add(new RunMapController.Point(
					fix.userId,
					fix.lat,
					fix.lng,
					fix.displayName == null || fix.displayName.isEmpty() ? getString(R.string.run_crew_member) : fix.displayName,
					getString(R.string.run_location_updated, relativeTime(fix.capturedAtIso)),
					color));
			i++;
		}
		final ArrayList<RunMapController.Trail> mapTrails = new ArrayList<>();
		for (final Map.Entry<String, List<LatLng>> entry : trails.entrySet()) {
			// Every trail key was also added to latest, so a color is found; brandColor is only a
			// fallback.
			final Integer color = colorsByUser.get(entry.getKey());
			mapTrails.add(new RunMapController.Trail(entry.getValue(), color != null ? color : brandColor));
		}
		if (mapController != null) {
			mapController.render(points, mapTrails);
		}
		// The count shown is the number of distinct users, not the number of fixes.
		if (latest.isEmpty()) {
			mapStatusView.setText(R.string.run_map_waiting);
		} else {
			mapStatusView.setText(getString(R.string.run_map_status_fmt, latest.size()));
		}
	}

	private int resolveBrandColor() {
		final TypedValue primary = new TypedValue();
		// A zero value counts as unresolved and falls back to the palette accent.
		if (getTheme().resolveAttribute(R.attr.colorPrimary, primary, true) && primary.data != 0) {
			return primary.data;
		}
		return BrandPalette.accent();
	}

	/**
	 * Expanded hides the map surface so the chat fills the pane; the button label, description and
	 * color flip to offer the opposite action.
	 */
	private void setExpanded(final boolean value) {
		expanded = value;
		if (mapSurface != null) mapSurface.setVisibility(expanded ? View.GONE : View.VISIBLE);
		if (expandButton != null) {
			expandButton.setText(expanded ? R.string.run_chat_split : R.string.run_chat_expand);
			expandButton.setContentDescription(getString(expanded ? R.string.run_chat_show_split : R.string.run_chat_show_full));
			expandButton.setTextColor(expanded ? brandColor : 0xFFFFFFFF);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mapController != null) mapController.onStart();
		// Posting at once gives an immediate refresh, and the runnable then schedules itself every
		// REFRESH_MS.
		ui.post(refreshMap);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapController != null) mapController.onResume();
	}

	@Override
	public void onPause() {
		if (mapController != null) mapController.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		// The refresh cycle stops before the map so that no reload is queued while the activity is
		// stopped.
		ui.removeCallbacks(refreshMap);
		if (mapController != null) mapController.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ui.removeCallbacks(refreshMap);
		if (mapController != null) mapController.onDestroy();
		// Interrupts a pending fetch. Results already posted are dropped by renderMap's
		// isDestroyed check.
		io.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Keep the run and the layout across recreation.
		outState.putString(STATE_RUN_ID, runId);
		outState.putString(STATE_RUN_LABEL, runLabel);
		outState.putString(STATE_RUN_STATUS, runStatus);
		outState.putBoolean(STATE_EXPANDED, expanded);
		// The controller writes its own state into the same bundle, which installSplit passes back
		// to its constructor.
		if (mapController != null) mapController.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Forwarded so the map can react to low memory as well.
		if (mapController != null) mapController.onLowMemory();
	}
}
