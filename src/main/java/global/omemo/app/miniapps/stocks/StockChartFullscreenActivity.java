/*
 * Shows a full-screen price chart for the symbol passed in the launching intent, with chips for
 * time range and drawing tool, zoom and drawing buttons, and a line/candlestick toggle. onCreate
 * hides the system bars and wires every control. onStart reapplies the stored chart style and
 * reloads the data. Candles are fetched on one background thread and posted back to the main
 * thread, where a request counter discards any result that a newer load has replaced. The selected
 * range survives recreation through the saved instance state, while the chart style is kept in
 * StockChartPreferences.
 */
package global.omemo.app.miniapps.stocks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.color.MaterialColors;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StockChartFullscreenActivity extends XmppActivity {
    public static final String EXTRA_SYMBOL = "symbol";

    private static final String STATE_RANGE = "chart_range";

    /**
     * A single thread runs loads one at a time in submission order; onDestroy stops it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String symbol;
    private String activeRange = "1d";
    private StockChartView chart;
    private TextView chartStatus;
    private MaterialButtonToggleGroup chartStyleToggle;
    private TextView[] rangeChips;
    private TextView[] toolChips;
    private StockChartView.DrawingTool[] drawingTools;
    /**
     * Incremented by each reloadChart. For example, a 1d load gets id 1, then tapping 5d starts id
     * 2, so when the 1d result arrives, 1 != 2 and it is ignored.
     */
    private int chartRequestId;

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterFullscreen();
        setContentView(R.layout.activity_stock_chart_fullscreen);

        symbol = getIntent().getStringExtra(EXTRA_SYMBOL);
        // A missing extra becomes an empty string, so the title and the candle request never
        // receive null.
        if (symbol == null) symbol = "";
        if (savedInstanceState != null) {
            // A restored range replaces the "1d" default before the chart and chips are styled
            // from it.
            activeRange = savedInstanceState.getString(STATE_RANGE, "1d");
        }

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.fullscreen_chart_title)).setText(symbol);
        chartStatus = findViewById(R.id.fullscreen_chart_status);

        chart = findViewById(R.id.fullscreen_stock_chart);
        chart.setInteractive(true);
        chart.setRange(activeRange);
        chartStyleToggle = findViewById(R.id.fullscreen_chart_style_toggle);
        chartStyleToggle.addOnButtonCheckedListener(this::onChartStyleChecked);
        // The listener is already attached, so if check() runs here it fires onChartStyleChecked,
        // which writes back the same stored value.
        applyChartStylePreference();

        rangeChips = new TextView[] {
                findViewById(R.id.fullscreen_range_1d),
                findViewById(R.id.fullscreen_range_5d),
                findViewById(R.id.fullscreen_range_1m),
                findViewById(R.id.fullscreen_range_3m),
                findViewById(R.id.fullscreen_range_1y),
        };
        // Paired by index with rangeChips, and must match the same list in applyRangeStyle.
        final String[] ranges = {"1d", "5d", "1m", "3m", "1y"};
        for (int i = 0; i < rangeChips.length; i++) {
            final String range = ranges[i];
            rangeChips[i].setOnClickListener(v -> onRangeClicked(range, v));
        }
        applyRangeStyle();

        findViewById(R.id.chart_zoom_in).setOnClickListener(v -> chart.zoomIn());
        findViewById(R.id.chart_zoom_out).setOnClickListener(v -> chart.zoomOut());
        findViewById(R.id.chart_zoom_reset).setOnClickListener(v -> chart.resetZoom());
        findViewById(R.id.chart_tool_undo).setOnClickListener(v -> chart.undoDrawing());
        findViewById(R.id.chart_tool_clear).setOnClickListener(v -> chart.clearDrawings());

        toolChips = new TextView[] {
                findViewById(R.id.chart_tool_pan),
                findViewById(R.id.chart_tool_crosshair),
                findViewById(R.id.chart_tool_trend),
                findViewById(R.id.chart_tool_horizontal),
                findViewById(R.id.chart_tool_vertical),
                findViewById(R.id.chart_tool_rectangle),
                findViewById(R.id.chart_tool_fibonacci),
                findViewById(R.id.chart_tool_freehand),
        };
        // Parallel to toolChips: the chip at index i selects drawingTools[i], so both arrays must
        // stay in the same order.
        drawingTools = new StockChartView.DrawingTool[] {
                StockChartView.DrawingTool.PAN,
                StockChartView.DrawingTool.CROSSHAIR,
                StockChartView.DrawingTool.TREND,
                StockChartView.DrawingTool.HORIZONTAL,
                StockChartView.DrawingTool.VERTICAL,
                StockChartView.DrawingTool.RECTANGLE,
                StockChartView.DrawingTool.FIBONACCI,
                StockChartView.DrawingTool.FREEHAND,
        };
        for (int i = 0; i < toolChips.length; i++) {
            final StockChartView.DrawingTool tool = drawingTools[i];
            toolChips[i].setOnClickListener(v -> onToolClicked(tool, v));
        }
        // The tool is not saved in the instance state, so every creation starts in pan mode.
        selectDrawingTool(StockChartView.DrawingTool.PAN);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on each start so a style changed elsewhere while this screen was hidden is shown.
        applyChartStylePreference();
        // Runs after onCreate has bound chart and chartStatus, which reloadChart needs.
        reloadChart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_RANGE, activeRange);
        super.onSaveInstanceState(outState);
    }

    private void reloadChart() {
        final String range = activeRange;
        // The id is pre-incremented and captured, so it equals chartRequestId only until another
        // reload starts.
        final int requestId = ++chartRequestId;
        chartStatus.setText(R.string.stocks_loading_chart);
        chart.setRange(range);
        // range and requestId are passed as values, so later changes to the fields do not affect
        // this load.
        io.execute(() -> loadCandles(range, requestId));
    }

    private void loadCandles(String range, int requestId) {
        List<StocksClient.Candle> candles;
        try {
            candles = StocksClient.getCandles(getApplicationContext(), symbol, range);
        } catch (Exception e) {
            // Any failure becomes an empty list, which onCandlesLoaded reports as the chart being
            // unavailable.
            candles = Collections.emptyList();
        }
        final List<StocksClient.Candle> loaded = candles;
        // The result goes back to the main looper because views may only be touched there.
        ui.post(() -> onCandlesLoaded(requestId, loaded));
    }

    private void onCandlesLoaded(int requestId, List<StocksClient.Candle> candles) {
        // A newer request has been started since; drop this stale result.
        if (requestId != chartRequestId) return;
        chart.setCandles(candles);
        // An empty list shows the unavailable message; otherwise the message shows the number of
        // candles, for example 78.
        chartStatus.setText(candles.isEmpty()
                ? getString(R.string.stocks_chart_unavailable)
                : getString(R.string.stocks_chart_points, candles.size()));
    }

    private void onRangeClicked(String range, View target) {
        selectRange(range);
    }

    private void selectRange(String range) {
        // Tapping the range that is already active does nothing and does not start a new load.
        if (range.equals(activeRange)) return;
        activeRange = range;
        chart.setRange(range);
        applyRangeStyle();
        reloadChart();
    }

    private void applyRangeStyle() {
        String[] ranges = {"1d", "5d", "1m", "3m", "1y"};
        for (int i = 0; i < rangeChips.length; i++) {
            boolean active = ranges[i].equals(activeRange);
            rangeChips[i].setBackgroundResource(active ? R.drawable.bg_stock_chip_active : R.drawable.bg_stock_chip);
            // MaterialColors returns the given ARGB fallback when the theme does not define the
            // attribute.
            rangeChips[i].setTextColor(MaterialColors.getColor(
                    rangeChips[i],
                    active ? R.attr.colorOnPrimaryContainer : R.attr.colorOnSurfaceVariant,
                    active ? 0xFFFFFFFF : 0xFF9CA3AF));
        }
    }

    private void selectDrawingTool(StockChartView.DrawingTool tool) {
        chart.setDrawingTool(tool);
        for (int i = 0; i < toolChips.length; i++) {
            // Exactly one chip is active, the one whose index holds the chosen tool.
            boolean active = drawingTools[i] == tool;
            toolChips[i].setBackgroundResource(active ? R.drawable.bg_stock_chip_active : R.drawable.bg_stock_chip);
            toolChips[i].setTextColor(MaterialColors.getColor(
                    toolChips[i],
                    active ? R.attr.colorOnPrimaryContainer : R.attr.colorOnSurfaceVariant,
                    active ? 0xFFFFFFFF : 0xFF9CA3AF));
        }
    }

    private void onToolClicked(StockChartView.DrawingTool tool, View target) {
        selectDrawingTool(tool);
    }

    private void onChartStyleChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // The group reports unchecked buttons as well; only the newly checked button is acted on,
        // so one switch gives one write.
        if (!isChecked) return;
        // Any checked id other than the candles button means line style.
        boolean useCandles = checkedId == R.id.fullscreen_chart_style_candles;
        StockChartPreferences.setUseCandlesticks(this, useCandles);
        chart.setCandlestick(useCandles);
    }

    private void applyChartStylePreference() {
        boolean useCandles = StockChartPreferences.useCandlesticks(this);
        int style = useCandles ? R.id.fullscreen_chart_style_candles : R.id.fullscreen_chart_style_line;
        // check() is called only when the selection differs, which avoids a redundant listener
        // call and preference write.
        if (chartStyleToggle.getCheckedButtonId() != style) {
            chartStyleToggle.check(style);
        }
        chart.setCandlestick(useCandles);
    }

    private void enterFullscreen() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Hides the status, navigation and caption bars together.
        controller.hide(WindowInsetsCompat.Type.statusBars()
                | WindowInsetsCompat.Type.navigationBars()
                | WindowInsetsCompat.Type.captionBar());
        // A swipe shows the hidden bars only briefly instead of restoring them for good.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
