package global.omemo.app.miniapps.stocks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import java.util.Collections;
import java.util.List;

/**
 * The small one-day chart on a dashboard card: closes as a line, or candles, coloured by the
 * market's trend. Not interactive.
 */
public class MarketSparklineView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private List<StocksClient.Candle> candles = Collections.emptyList();
    private boolean candlestick;
    private boolean trendingUp = true;

    public MarketSparklineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setCandlestick(boolean candlestick) {
        this.candlestick = candlestick;
        invalidate();
    }

    public void setMarket(List<StocksClient.Candle> candles, boolean trendingUp) {
        this.candles = candles == null ? Collections.emptyList() : candles;
        this.trendingUp = trendingUp;
        invalidate();
    }

    /** {low, high} over candles[from, to); {0, 0} when the span is empty. */
    static double[] priceRange(List<StocksClient.Candle> candles, int from, int to) {
        if (from >= to) return new double[] {0, 0};
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = from; i < to; i++) {
            min = Math.min(min, candles.get(i).l);
            max = Math.max(max, candles.get(i).h);
        }
        return new double[] {min, max};
    }

    /** The y of a price in a box [top, top + height]: the high at the top; a flat range in the middle. */
    static float priceToY(double price, double min, double max, float top, float height) {
        if (max <= min) return top + height / 2f;
        return top + (float) ((max - price) / (max - min)) * height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = candles.size();
        if (n == 0) return;
        float pad = paint.getStrokeWidth();
        float top = getPaddingTop() + pad;
        float height = getHeight() - getPaddingBottom() - pad - top;
        float left = getPaddingLeft();
        float slot = (getWidth() - getPaddingRight() - left) / (float) n;
        double[] range = priceRange(candles, 0, n);
        int up = ContextCompat.getColor(getContext(), R.color.book_amount_positive);
        int down = ContextCompat.getColor(getContext(), R.color.book_amount_negative);
        if (candlestick) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < n; i++) {
                StocksClient.Candle c = candles.get(i);
                float x = left + (i + 0.5f) * slot;
                paint.setColor(c.c >= c.o ? up : down);
                canvas.drawLine(x, priceToY(c.h, range[0], range[1], top, height),
                        x, priceToY(c.l, range[0], range[1], top, height), paint);
                float yo = priceToY(c.o, range[0], range[1], top, height);
                float yc = priceToY(c.c, range[0], range[1], top, height);
                canvas.drawRect(x - slot * 0.35f, Math.min(yo, yc), x + slot * 0.35f, Math.max(yo, yc) + 1, paint);
            }
            return;
        }
        path.reset();
        for (int i = 0; i < n; i++) {
            float x = left + (i + 0.5f) * slot;
            float y = priceToY(candles.get(i).c, range[0], range[1], top, height);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(trendingUp ? up : down);
        canvas.drawPath(path, paint);
    }
}
