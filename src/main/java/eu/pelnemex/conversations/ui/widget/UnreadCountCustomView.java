package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The badge that shows a count of unread messages: a filled circle with the count, gone at none. */
public class UnreadCountCustomView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int unreadCount;

    public UnreadCountCustomView(final Context context) {
        super(context);
    }

    public UnreadCountCustomView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnreadCount(int count) {
        unreadCount = count;
        setVisibility(count > 0 ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (unreadCount <= 0) return;
        final float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount), getWidth() / 2f, getHeight() / 2f + radius / 3, paint);
    }
}
