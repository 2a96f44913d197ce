/*
 * Builds and drives a video panel inside a host ViewGroup. attach() builds a header with a title,
 * a status line, join and go-live buttons, and a horizontal strip of video tiles;
 * detachFromManager() tears it all down. Button taps call the SecureVideoManager, and the manager
 * reports back through the SecureVideoEngine.Listener callbacks, which update the
 * joining/joined/broadcasting flags, the counts and the tiles. Video tracks are keyed by peer id
 * or LOCAL_TILE. Tracks that arrive before an EGL context is known are parked in pendingTracks and
 * rendered once onReady supplies one. Most callbacks do nothing while the pane is not attached.
 */
package global.omemo.app.securevideo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

final class SecureVideoPaneController implements SecureVideoEngine.Listener {
    private static final int CYAN = Color.rgb(35, 201, 248);
    private static final int MUTED = Color.rgb(156, 168, 207);
    private static final int LIVE = Color.rgb(231, 75, 75);
    /**
     * Map key for the local camera tile, kept in the same tiles and pendingTracks maps as the
     * remote peer ids.
     */
    private static final String LOCAL_TILE = "__local__";
    /**
     * Request code passed with the camera and microphone request; toggleBroadcast returns right
     * after asking, so broadcasting starts only on a later tap once both permissions are granted.
     */
    private static final int REQUEST_VIDEO_PERMISSIONS = 536;

    /**
     * One rendered video: the card view inside tileRow and the renderer registered as a sink of
     * track, kept together so removeTile can detach the sink, release the renderer and drop the
     * card.
     */
    public static final class Tile {
        final View card;
        final SurfaceViewRenderer renderer;
        final TextView label;
        final VideoTrack track;

        public Tile(final View card, final SurfaceViewRenderer renderer, final TextView label, final VideoTrack track) {
            this.card = card;
            this.renderer = renderer;
            this.label = label;
            this.track = track;
        }
    }

    /**
     * A label and track held back until an EGL context exists; onReady replays these.
     */
    public static final class PendingTrack {
        final String label;
        final VideoTrack track;

        public PendingTrack(final String label, final VideoTrack track) {
            this.label = label;
            this.track = track;
        }
    }

    private final FragmentActivity activity;
    private final SecureVideoManager manager;
    private final XmppConnectionService service;
    private final Conversation conversation;
    private final ViewGroup pane;
    /**
     * Insertion-ordered, at most one tile per key, because showTrack removes any existing tile for
     * a key before adding a new one.
     */
    private final Map<String, Tile> tiles = new LinkedHashMap<>();
    /**
     * A newer track for the same key replaces the older entry; onReady replays entries in
     * insertion order.
     */
    private final Map<String, PendingTrack> pendingTracks = new LinkedHashMap<>();

    private LinearLayout root;
    private LinearLayout tileRow;
    private HorizontalScrollView tileScroller;
    private TextView status;
    private MaterialButton joinButton;
    private MaterialButton liveButton;
    /**
     * Set by onReady and nulled by resetJoinedUi and detachFromManager; while it is null,
     * showTrack parks tracks instead of building renderers.
     */
    private EglBase.Context eglContext;
    private boolean attached;
    /**
     * True from setConnecting until onReady, showError or resetJoinedUi; while set, renderStatus
     * leaves the "connecting" text alone.
     */
    private boolean joining;
    /**
     * Set only by onReady; gates toggleBroadcast and selects the leave branch in toggleJoin.
     */
    private boolean joined;
    private boolean broadcasting;
    private int participants;
    private int broadcasters;

    public SecureVideoPaneController(final FragmentActivity activity,
                                     final SecureVideoManager manager,
                                     final XmppConnectionService service,
                                     final Conversation conversation,
                                     final ViewGroup pane) {
        this.activity = activity;
        this.manager = manager;
        this.service = service;
        this.conversation = conversation;
        this.pane = pane;
    }

    private int brand(final int color) {
        return ContextCompat.getColor(activity, color);
    }

    /**
     * Compact rounded button with white text; text is a string resource id. Insets and minimum
     * widths are zeroed so the 36dp height from buttonParams is not padded out.
     */
    private MaterialButton button(final int text, final int color) {
        final MaterialButton button = new MaterialButton(activity);
        button.setText(text);
        button.setTextSize(12);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setPadding(dp(11), 0, dp(11), 0);
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setCornerRadius(dp(16));
        return button;
    }

    private LinearLayout.LayoutParams buttonParams() {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(36)
        );
        params.setMarginStart(dp(7));
        return params;
    }

    /**
     * Idempotent: a second call returns at once. This must run before any listener callback has an
     * effect, since most of them return while attached is false.
     */
    public void attach() {
        if (this.attached) {
            return;
        }
        this.attached = true;

        // Drops whatever the host pane held before so the panel is its only child.
        this.pane.removeAllViews();
        this.pane.setVisibility(View.VISIBLE);

        this.root = new LinearLayout(this.activity);
        this.root.setOrientation(LinearLayout.VERTICAL);
        this.root.setPadding(dp(12), dp(8), dp(12), dp(8));
        this.root.setBackground(rounded(brand(R.color.omemo_ui_surface_dim), 0, 0, 0));
        this.pane.addView(this.root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        final LinearLayout header = new LinearLayout(this.activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        this.root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        final ImageView icon = new ImageView(this.activity);
        icon.setImageResource(R.drawable.ic_videocam_24dp);
        icon.setImageTintList(ColorStateList.valueOf(CYAN));
        final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        iconParams.setMarginEnd(dp(9));
        header.addView(icon, iconParams);

        final LinearLayout text = new LinearLayout(this.activity);
        text.setOrientation(LinearLayout.VERTICAL);
        header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView title = new TextView(this.activity);
        title.setText(R.string.secure_video_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(title);
        this.status = new TextView(this.activity);
        this.status.setText(R.string.secure_video_idle);
        this.status.setTextColor(MUTED);
        this.status.setTextSize(12);
        this.status.setMaxLines(1);
        this.status.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(this.status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        this.liveButton = button(R.string.secure_video_go_live, LIVE);
        // Hidden until onReady, because toggleBroadcast ignores taps before joined.
        this.liveButton.setVisibility(View.GONE);
        this.liveButton.setOnClickListener(ignored -> toggleBroadcast());
        header.addView(this.liveButton, buttonParams());

        this.joinButton = button(R.string.secure_video_join, Color.rgb(18, 111, 137));
        this.joinButton.setOnClickListener(ignored -> toggleJoin());
        header.addView(this.joinButton, buttonParams());

        this.tileScroller = new HorizontalScrollView(this.activity);
        this.tileScroller.setHorizontalScrollBarEnabled(false);
        this.tileScroller.setFillViewport(false);
        this.tileScroller.setVisibility(View.GONE);
        final LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        scrollerParams.topMargin = dp(8);
        this.root.addView(this.tileScroller, scrollerParams);

        this.tileRow = new LinearLayout(this.activity);
        this.tileRow.setOrientation(LinearLayout.HORIZONTAL);
        // The scroller is a FrameLayout subclass, so its child takes FrameLayout params; the row
        // wraps its content so it can grow wider than the screen and scroll.
        this.tileScroller.addView(this.tileRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Releases every tile's renderer before the views are dropped, then nulls the view fields so
     * the null checks in later callbacks skip them; attached becomes false, so most later
     * callbacks return early.
     */
    public void detachFromManager() {
        this.attached = false;
        releaseAllTiles();
        this.pendingTracks.clear();
        this.pane.removeAllViews();
        this.pane.setVisibility(View.GONE);
        this.root = null;
        this.tileRow = null;
        this.tileScroller = null;
        this.status = null;
        this.joinButton = null;
        this.liveButton = null;
        this.eglContext = null;
    }

    /**
     * One button serves join, cancel and leave: a tap while joining cancels by leaving. The UI is
     * reset locally right away rather than waiting for onLeft.
     */
    private void toggleJoin() {
        if (this.joining || this.joined) {
            this.manager.leave(this);
            resetJoinedUi();
        } else {
            this.manager.join(this, this);
        }
    }

    /**
     * Does nothing until joined. If either media permission is missing, it asks for both and
     * returns without starting.
     */
    private void toggleBroadcast() {
        if (!this.joined) {
            return;
        }

        if (this.broadcasting) {
            this.manager.stopBroadcast(this);
        } else {
            if (!hasMediaPermissions()) {
                ActivityCompat.requestPermissions(this.activity, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                }, REQUEST_VIDEO_PERMISSIONS);
                Toast.makeText(this.activity, R.string.secure_video_permission_prompt, Toast.LENGTH_LONG).show();
                return;
            }
            this.manager.startBroadcast(this);
        }
    }

    /**
     * Setting joining makes renderStatus skip, so the connecting text stays until onReady or a
     * reset.
     */
    public void setConnecting() {
        if (!this.attached) {
            return;
        }
        this.joining = true;
        if (this.status != null) {
            this.status.setText(R.string.secure_video_connecting);
            this.status.setTextColor(MUTED);
        }
        if (this.joinButton != null) {
            this.joinButton.setText(R.string.secure_video_cancel);
            this.joinButton.setEnabled(true);
        }
    }

    /**
     * Only an error during joining aborts the attempt by leaving; an error after joining shows the
     * message and keeps the session. The red status text lasts until the next renderStatus
     * rewrites it.
     */
    public void showError(final String message) {
        if (!this.attached) {
            return;
        }
        if (this.status != null) {
            this.status.setText(message);
            this.status.setTextColor(LIVE);
        }
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
        if (this.joining) {
            this.joining = false;
            this.manager.leave(this);
            resetJoinedUi();
        }
    }

    @Override
    public void onReady(final org.webrtc.EglBase.Context context) {
        if (!this.attached) {
            return;
        }
        this.joining = false;
        this.joined = true;
        this.eglContext = context;
        if (this.joinButton != null) {
            this.joinButton.setText(R.string.secure_video_leave);
        }
        if (this.liveButton != null) {
            this.liveButton.setVisibility(View.VISIBLE);
        }
        renderStatus();
        for (final Map.Entry<String, PendingTrack> entry : new ArrayList<>(this.pendingTracks.entrySet())) {
            showTrack(entry.getKey(), entry.getValue().label, entry.getValue().track);
        }
        this.pendingTracks.clear();
    }

    @Override
    public void onLeft() {
        if (this.attached) {
            resetJoinedUi();
        }
    }

    @Override
    public void onCountsChanged(final int participants, final int broadcasters) {
        // Counts are stored even when detached; renderStatus ignores them until the pane is
        // attached and joined.
        this.participants = participants;
        this.broadcasters = broadcasters;
        renderStatus();
    }

    @Override
    public void onBroadcastingChanged(final boolean broadcasting) {
        this.broadcasting = broadcasting;
        if (this.liveButton != null) {
            this.liveButton.setText(broadcasting ? R.string.secure_video_stop : R.string.secure_video_go_live);
            this.liveButton.setBackgroundTintList(ColorStateList.valueOf(
                    broadcasting ? Color.rgb(120, 36, 43) : LIVE
            ));
        }
        renderStatus();
    }

    @Override
    public void onLocalVideo(final VideoTrack track, final boolean mirror) {
        showTrack(LOCAL_TILE, this.activity.getString(R.string.secure_video_you_live), track);
        final Tile tile = this.tiles.get(LOCAL_TILE);
        if (tile != null) {
            tile.renderer.setMirror(mirror);
        }
    }

    @Override
    public void onRemoteVideo(final String peerId, final String nickname, final VideoTrack track) {
        showTrack(peerId, nickname, track);
    }

    @Override
    public void onError(final String message) {
        // A null message is replaced with the generic unavailable string before it reaches
        // showError.
        showError(message == null ? activity.getString(R.string.secure_video_unavailable) : message);
    }

    /**
     * Skips while joining so the connecting text is not overwritten. When not joined, it shows the
     * idle text. When joined, participants are shown as at least 1 and broadcasters as at least 0,
     * so counts 0 and -1 display as 1 and 0. The format string and the colour depend on whether we
     * are broadcasting.
     */
    private void renderStatus() {
        if (!this.attached || this.status == null || this.joining) {
            return;
        }
        if (!this.joined) {
            this.status.setText(R.string.secure_video_idle);
            this.status.setTextColor(MUTED);
            return;
        }
        this.status.setText(this.activity.getString(
                this.broadcasting ? R.string.secure_video_counts : R.string.secure_video_counts_watching,
                Math.max(1, this.participants),
                Math.max(0, this.broadcasters)
        ));
        this.status.setTextColor(this.broadcasting ? LIVE : CYAN);
    }

    /**
     * A null track removes both the parked entry and the tile for that key. If the tile already
     * holds this exact track, only the label changes. Any other track for the key releases the old
     * tile and builds a new card, renderer and label.
     */
    private void showTrack(final String key, final String label, final VideoTrack track) {
        if (!this.attached) {
            return;
        }
        if (track == null) {
            this.pendingTracks.remove(key);
            removeTile(key);
            return;
        }
        // Tracks arriving before the renderer context is ready are shown later by onReady
        if (this.eglContext == null || this.tileRow == null) {
            this.pendingTracks.put(key, new PendingTrack(label, track));
            return;
        }

        Tile tile = this.tiles.get(key);
        // Reference comparison: an equal but distinct track object still rebuilds the tile.
        if (tile != null && tile.track == track) {
            tile.label.setText(label);
            return;
        }
        removeTile(key);

        final LinearLayout card = new LinearLayout(this.activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(rounded(brand(R.color.omemo_ui_surface_container), dp(12), brand(R.color.omemo_ui_outline), dp(1)));
        card.setPadding(dp(3), dp(3), dp(3), dp(5));
        final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                dp(190),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMarginEnd(dp(8));
        this.tileRow.addView(card, cardParams);

        final FrameLayout videoFrame = new FrameLayout(this.activity);
        card.addView(videoFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(128)
        ));
        final SurfaceViewRenderer renderer = new SurfaceViewRenderer(this.activity);
        // Every renderer shares the EGL context from onReady; no renderer event listener is
        // passed.
        renderer.init(this.eglContext, null);
        renderer.setEnableHardwareScaler(true);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        renderer.setZOrderMediaOverlay(true);
        videoFrame.addView(renderer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        final TextView tileLabel = new TextView(this.activity);
        tileLabel.setText(label);
        tileLabel.setTextColor(Color.WHITE);
        tileLabel.setTextSize(12);
        tileLabel.setMaxLines(1);
        tileLabel.setGravity(Gravity.CENTER_VERTICAL);
        tileLabel.setPadding(dp(7), dp(4), dp(7), 0);
        card.addView(tileLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(25)
        ));

        // The sink is added only after the renderer is initialized and in the layout; removeTile
        // undoes this in reverse order.
        track.addSink(renderer);
        this.tiles.put(key, new Tile(card, renderer, tileLabel, track));
        updateTileStripVisibility();
    }

    private void removeTile(final String key) {
        final Tile tile = this.tiles.remove(key);
        if (tile == null) {
            return;
        }
        // The sink is removed before release so the track stops delivering frames to a released
        // renderer.
        tile.track.removeSink(tile.renderer);
        tile.renderer.release();
        if (this.tileRow != null) {
            this.tileRow.removeView(tile.card);
        }
        updateTileStripVisibility();
    }

    private void releaseAllTiles() {
        // Iterates a copy of the keys because removeTile removes entries from tiles.
        for (final String key : new ArrayList<>(this.tiles.keySet())) {
            removeTile(key);
        }
    }

    /**
     * The strip is shown only while at least one tile exists.
     */
    private void updateTileStripVisibility() {
        if (this.tileScroller != null) {
            this.tileScroller.setVisibility(this.tiles.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Clears all session flags, counts and the EGL context, releases every tile and drops the
     * parked tracks. Because joining is now false, the closing renderStatus shows the idle text.
     */
    private void resetJoinedUi() {
        this.joining = false;
        this.joined = false;
        this.broadcasting = false;
        this.participants = 0;
        this.broadcasters = 0;
        this.eglContext = null;
        releaseAllTiles();
        this.pendingTracks.clear();
        if (this.joinButton != null) {
            this.joinButton.setText(R.string.secure_video_join);
        }
        if (this.liveButton != null) {
            this.liveButton.setText(R.string.secure_video_go_live);
            this.liveButton.setVisibility(View.GONE);
        }
        renderStatus();
    }

    private boolean hasMediaPermissions() {
        // Both camera and microphone must be granted; either one missing triggers the request in
        // toggleBroadcast.
        return ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Radius and stroke width are applied as pixel values, so callers pass dp() results. A stroke
     * is drawn only for a width above 0, so attach's zeros give a square, borderless fill.
     */
    private GradientDrawable rounded(final int fill, final int radiusDp, final int stroke, final int strokeDp) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radiusDp);
        if (strokeDp > 0) {
            drawable.setStroke(strokeDp, stroke);
        }
        return drawable;
    }

    /**
     * Scales by screen density and rounds; at density 2.75, dp(12) is round(33.0) = 33 and dp(11)
     * is round(30.25) = 30.
     */
    private int dp(final int value) {
        return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
    }
}
