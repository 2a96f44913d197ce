package global.omemo.app.miniapps.stocks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A symbol's chart over one range: closes as a line or candles. When interactive (full screen) it
 * zooms around the latest candle, pans, shows a crosshair and keeps drawings (trend, horizontal,
 * vertical, rectangle, Fibonacci, freehand) in price/candle coordinates, so they follow zoom and
 * pan. A new range clears the drawings.
 */
public class StockChartView extends View {

    public enum DrawingTool { PAN, CROSSHAIR, TREND, HORIZONTAL, VERTICAL, RECTANGLE, FIBONACCI, FREEHAND }

    static final double[] FIB_LEVELS = {0, 0.236, 0.382, 0.5, 0.618, 0.786, 1};
    private static final int MIN_VISIBLE = 10;
    private static final double ZOOM_STEP = 1.5;

    /** One drawing: its tool and its points as {candle index, price}. */
    private static final class Drawing {
        final DrawingTool tool;
        final List<double[]> points = new ArrayList<>();

        Drawing(DrawingTool tool) {
            this.tool = tool;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<Drawing> drawings = new ArrayList<>();
    private List<StocksClient.Candle> candles = Collections.emptyList();
    private boolean candlestick;
    private boolean interactive;
    private String range = "1d";
    private DrawingTool tool = DrawingTool.PAN;
    private int visible;
    private int end;
    private Drawing active;
    private float lastX;
    private double[] crosshair;

    public StockChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(1.5f * density);
        text.setTextSize(11 * density);
    }

    public void setCandlestick(boolean candlestick) {
        this.candlestick = candlestick;
        invalidate();
    }

    public void setRange(String range) {
        if (!range.equals(this.range)) drawings.clear();
        this.range = range;
        invalidate();
    }

    public void setCandles(List<StocksClient.Candle> candles) {
        this.candles = candles == null ? Collections.emptyList() : candles;
        resetZoom();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setDrawingTool(DrawingTool tool) {
        this.tool = tool;
        crosshair = null;
        invalidate();
    }

    public void zoomIn() {
        setWindow((int) Math.round(visible / ZOOM_STEP), end);
    }

    public void zoomOut() {
        setWindow((int) Math.round(visible * ZOOM_STEP), end);
    }

    public void resetZoom() {
        setWindow(candles.size(), candles.size());
    }

    public void undoDrawing() {
        if (!drawings.isEmpty()) drawings.remove(drawings.size() - 1);
        invalidate();
    }

    public void clearDrawings() {
        drawings.clear();
        invalidate();
    }

    private void setWindow(int visibleCount, int endIndex) {
        int[] w = window(candles.size(), visibleCount, endIndex);
        visible = w[1] - w[0];
        end = w[1];
        invalidate();
    }

    /**
     * The shown candles [start, end) for a wish of {@code visible} candles ending at {@code end}:
     * at least MIN_VISIBLE (or all, when fewer), at most all, kept inside the list.
     */
    static int[] window(int size, int visible, int end) {
        int count = Math.max(Math.min(size, MIN_VISIBLE), Math.min(size, visible));
        int e = Math.max(count, Math.min(size, end));
        return new int[] {e - count, e};
    }

    /** The price of a Fibonacci level between a drawing's start and end: level 0 is the end. */
    static double fibonacciPrice(double start, double end, double level) {
        return end - (end - start) * level;
    }

    private float slot() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) Math.max(1, visible);
    }

    private float xOf(double index) {
        return getPaddingLeft() + (float) (index - (end - visible) + 0.5) * slot();
    }

    private double indexOf(float x) {
        return (end - visible) + (x - getPaddingLeft()) / slot() - 0.5;
    }

    private double[] range() {
        return MarketSparklineView.priceRange(candles, end - visible, end);
    }

    private float yOf(double price, double[] r) {
        return MarketSparklineView.priceToY(price, r[0], r[1], getPaddingTop(), getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private double priceOf(float y, double[] r) {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return h <= 0 || r[1] <= r[0] ? r[0] : r[1] - (y - getPaddingTop()) / h * (r[1] - r[0]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive || candles.isEmpty()) return super.onTouchEvent(event);
        double[] point = {indexOf(event.getX()), priceOf(event.getY(), range())};
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                if (tool == DrawingTool.CROSSHAIR) {
                    crosshair = point;
                } else if (tool != DrawingTool.PAN) {
                    active = new Drawing(tool);
                    active.points.add(point);
                    if (tool != DrawingTool.HORIZONTAL && tool != DrawingTool.VERTICAL) active.points.add(point);
                    drawings.add(active);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tool == DrawingTool.PAN) {
                    int shift = Math.round((lastX - event.getX()) / slot());
                    if (shift != 0) {
                        lastX = event.getX();
                        setWindow(visible, end + shift);
                    }
                } else if (tool == DrawingTool.CROSSHAIR) {
                    crosshair = point;
                } else if (active != null && active.points.size() > 1) {
                    if (tool == DrawingTool.FREEHAND) active.points.add(point);
                    else active.points.set(1, point);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = null;
                crosshair = null;
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (candles.isEmpty() || visible == 0) return;
        int up = ContextCompat.getColor(getContext(), R.color.book_amount_positive);
        int down = ContextCompat.getColor(getContext(), R.color.book_amount_negative);
        int accent = ContextCompat.getColor(getContext(), R.color.omemo_ui_accent);
        double[] r = range();
        float slot = slot();
        int start = end - visible;
        path.reset();
        for (int i = start; i < end; i++) {
            StocksClient.Candle c = candles.get(i);
            float x = xOf(i);
            if (candlestick) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.c >= c.o ? up : down);
                canvas.drawLine(x, yOf(c.h, r), x, yOf(c.l, r), paint);
                canvas.drawRect(x - slot * 0.35f, Math.min(yOf(c.o, r), yOf(c.c, r)),
                        x + slot * 0.35f, Math.max(yOf(c.o, r), yOf(c.c, r)) + 1, paint);
            } else if (i == start) {
                path.moveTo(x, yOf(c.c, r));
            } else {
                path.lineTo(x, yOf(c.c, r));
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        if (!candlestick) {
            paint.setColor(candles.get(end - 1).c >= candles.get(start).c ? up : down);
            canvas.drawPath(path, paint);
        }
        paint.setColor(accent);
        text.setColor(accent);
        for (Drawing d : drawings) drawDrawing(canvas, d, r);
        if (crosshair != null) {
            int i = (int) Math.max(start, Math.min(end - 1, Math.round(crosshair[0])));
            float x = xOf(i);
            float y = yOf(crosshair[1], r);
            canvas.drawLine(x, getPaddingTop(), x, getHeight() - getPaddingBottom(), paint);
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
            StocksClient.Candle c = candles.get(i);
            String pattern = "1d".equals(range) ? "HH:mm" : "5d".equals(range) ? "EEE HH:mm" : "MMM d";
            canvas.drawText(new SimpleDateFormat(pattern, Locale.US).format(new Date(c.t * 1000L))
                    + "  " + StocksActivity.formatMoney(c.c), getPaddingLeft() + 4, getPaddingTop() + text.getTextSize(), text);
        }
    }

    private void drawDrawing(Canvas canvas, Drawing d, double[] r) {
        double[] a = d.points.get(0);
        double[] b = d.points.get(d.points.size() - 1);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        switch (d.tool) {
            case HORIZONTAL:
                canvas.drawLine(left, yOf(a[1], r), right, yOf(a[1], r), paint);
                break;
            case VERTICAL:
                canvas.drawLine(xOf(a[0]), getPaddingTop(), xOf(a[0]), getHeight() - getPaddingBottom(), paint);
                break;
            case RECTANGLE:
                canvas.drawRect(Math.min(xOf(a[0]), xOf(b[0])), Math.min(yOf(a[1], r), yOf(b[1], r)),
                        Math.max(xOf(a[0]), xOf(b[0])), Math.max(yOf(a[1], r), yOf(b[1], r)), paint);
                break;
            case FIBONACCI:
                for (double level : FIB_LEVELS) {
                    float y = yOf(fibonacciPrice(a[1], b[1], level), r);
                    canvas.drawLine(Math.min(xOf(a[0]), xOf(b[0])), y, right, y, paint);
                    canvas.drawText(String.format(Locale.US, "%.1f%%", level * 100), right - 48, y - 2, text);
                }
                break;
            case FREEHAND:
                path.reset();
                for (int i = 0; i < d.points.size(); i++) {
                    double[] p = d.points.get(i);
                    if (i == 0) path.moveTo(xOf(p[0]), yOf(p[1], r)); else path.lineTo(xOf(p[0]), yOf(p[1], r));
                }
                canvas.drawPath(path, paint);
                break;
            default:
                canvas.drawLine(xOf(a[0]), yOf(a[1], r), xOf(b[0]), yOf(b[1], r), paint);
        }
    }
}
