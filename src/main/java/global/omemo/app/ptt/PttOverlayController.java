package global.omemo.app.ptt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The floating radio window over other apps: a hold-to-talk button, a close button, and one pill
 * per pinned conversation (hold a pill to talk there).
 */
public final class PttOverlayController {

    /** What the overlay asks of the listening service. */
    public interface Host {
        void overlayStartTransmit();

        void overlayStopTransmit();

        boolean overlayListening(String peerBareJid);

        void overlayClose();

        Bitmap overlayAvatar(String peerBareJid, int size);

        void overlayPillHold(String peerBareJid, boolean down);
    }

    private static final int PILL_SIZE = 96;

    private final Context context;
    private final Host host;
    private final WindowManager windowManager;
    private LinearLayout root;
    private TextView talk;

    public static boolean canDraw(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public PttOverlayController(Context context, Host host) {
        this.context = context;
        this.host = host;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public boolean isShowing() {
        return root != null;
    }

    public void show() {
        if (root != null) return;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        finishAttach();
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager.addView(root, params);
    }

    public void hide() {
        if (root == null) return;
        windowManager.removeView(root);
        root = null;
        talk = null;
    }

    /** Rebuilds the buttons, e.g. after the pinned conversations changed. */
    public void rerender() {
        if (root == null) return;
        root.removeAllViews();
        finishAttach();
    }

    public void onState(int state, String detail) {
        if (talk == null) return;
        ((GradientDrawable) talk.getBackground()).setColor(
                state == 2 ? Color.RED : state == 3 ? Color.rgb(0, 150, 136) : state == 5 ? Color.GRAY : Color.DKGRAY);
        talk.setText(state == 3 && detail != null ? detail : "PTT");
    }

    private void finishAttach() {
        for (PttManager.RecentConvo convo : pinned()) {
            final ImageView pill = new ImageView(context);
            pill.setImageBitmap(host.overlayAvatar(convo.jid, PILL_SIZE));
            pill.setAlpha(host.overlayListening(convo.jid) ? 1f : 0.5f);
            pill.setContentDescription(convo.name);
            pill.setOnTouchListener((v, event) -> hold(event, down -> host.overlayPillHold(convo.jid, down)));
            root.addView(pill, new LinearLayout.LayoutParams(PILL_SIZE, PILL_SIZE));
        }
        talk = new TextView(context);
        talk.setGravity(Gravity.CENTER);
        talk.setTextColor(Color.WHITE);
        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        talk.setBackground(circle);
        talk.setOnTouchListener(new PttTalkTouchListener(1, this));
        root.addView(talk, new LinearLayout.LayoutParams(PILL_SIZE * 2, PILL_SIZE * 2));
        final TextView close = new TextView(context);
        close.setText("\u2715");
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(new PttTalkClickListener(17, this));
        root.addView(close, new LinearLayout.LayoutParams(PILL_SIZE * 2, PILL_SIZE / 2));
        onState(0, null);
    }

    private List<PttManager.RecentConvo> pinned() {
        return PttManager.get(context).pinnedConversations();
    }

    public void onCloseClick(View view) {
        host.overlayClose();
    }

    public boolean onTalkTouch(View view, MotionEvent event) {
        return hold(event, down -> {
            if (down) host.overlayStartTransmit(); else host.overlayStopTransmit();
        });
    }

    private static boolean hold(MotionEvent event, java.util.function.Consumer<Boolean> pressed) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: pressed.accept(true); return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: pressed.accept(false); return true;
            default: return false;
        }
    }
}
