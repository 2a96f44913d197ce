package eu.pelnemex.conversations.services;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import eu.pelnemex.conversations.entities.Conversation;

/** Avatars: a conversation's first letter on a colour taken from its address. */
public class AvatarService {

    /** Something shown with an avatar: a message's sender, a room occupant, a room found by discovery. */
    public interface Avatar {}

    public Bitmap get(Conversation conversation, int size, boolean cachedOnly) {
        final String name = String.valueOf(conversation.getName());
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[] {Math.abs(conversation.getJid().hashCode() % 360), 0.5f, 0.7f}));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        final String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
