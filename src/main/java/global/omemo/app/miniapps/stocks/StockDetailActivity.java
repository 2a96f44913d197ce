/*
 * Shows one stock symbol's quote, held position, transactions, price chart and news. Each section
 * is loaded from StocksClient on a four-thread pool, and the result is posted back to the main
 * thread through a Handler. onCreate binds the views and wires the range chips, the chart-style
 * toggle and the buttons. onStart then starts four independent loads, so each section fills in
 * when its own call returns. A request counter makes sure only the latest chart request is drawn,
 * and long-pressing a transaction deletes it and reloads the position.
 */
package global.omemo.app.miniapps.stocks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stock detail: quote, position, chart, transactions and news for one symbol.
 */
public class StockDetailActivity extends XmppActivity {

	/**
	 * Intent extra key read in onCreate; the fullscreen chart is launched with the literal
	 * "symbol", which has the same value.
	 */
	public static final String EXTRA_SYMBOL = "symbol";

	/**
	 * Shared parser used only by formatDate, which runs while binding rows on the main thread;
	 * SimpleDateFormat keeps mutable state, so it must not be called from the pool threads.
	 */
	private static final SimpleDateFormat ISO_PARSE =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
	/**
	 * Medium-length date format for the default locale, fixed when the class loads.
	 */
	private static final DateFormat DATE_FMT = DateFormat.getDateInstance(DateFormat.MEDIUM);

	static {
		ISO_PARSE.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Never null after onCreate: a missing extra becomes an empty string, and that value is passed
	 * to every StocksClient call.
	 */
	private String symbol;
	/**
	 * Four workers let the position, quote, chart and news loads started in onStart run at the
	 * same time.
	 */
	private final ExecutorService io = Executors.newFixedThreadPool(4);
	/**
	 * Main-looper handler; every worker posts its view updates through it because views may only
	 * be touched on the UI thread.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());

	private TextView quotePrice;
	private TextView quoteChange;
	private TextView quoteSubtitle;
	private TextView quoteOpen;
	private TextView quoteHigh;
	private TextView quoteLow;
	private TextView quotePreviousClose;
	private StockChartView stockChart;
	private TextView chartStatus;
	private MaterialButtonToggleGroup chartStyleToggle;
	private TextView[] rangeChips;
	/**
	 * Key of the highlighted range chip; starts as "1d" to match the first chip.
	 */
	private String activeRange = "1d";
	/**
	 * Incremented for each chart load; a finished load is drawn only if its captured id still
	 * equals this value. Example: switching to 5d before the 1d load returns makes the counter 2,
	 * so the 1d result carrying id 1 is dropped.
	 */
	private int chartRequestId;
	private View positionCard;
	private TextView positionSharesAvg;
	private TextView positionUnrealizedRealized;
	private RecyclerView txList;
	private TextView txEmpty;
	private final TransactionAdapter transactionAdapter = new TransactionAdapter();
	private RecyclerView newsList;
	private TextView newsEmpty;
	private final NewsAdapter newsAdapter = new NewsAdapter();
	private TextView errorBanner;

	@Override
	public void refreshUiReal() {
		// no-op; data reload is triggered manually in onStart
	}

	@Override
	public void onBackendConnected() {
		// no-op; data reload is triggered manually in onStart
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_detail);

		// getStringExtra returns null when the extra is absent.
		symbol = getIntent().getStringExtra(EXTRA_SYMBOL);
		if (symbol == null) {
			symbol = "";
		}

		findViewById(R.id.back_button).setOnClickListener(v -> finish());
		((TextView) findViewById(R.id.stock_detail_title)).setText(symbol);

		quotePrice = findViewById(R.id.quote_price);
		quoteChange = findViewById(R.id.quote_change);
		quoteSubtitle = findViewById(R.id.quote_subtitle);
		quoteOpen = findViewById(R.id.quote_open);
		quoteHigh = findViewById(R.id.quote_high);
		quoteLow = findViewById(R.id.quote_low);
		quotePreviousClose = findViewById(R.id.quote_previous_close);
		stockChart = findViewById(R.id.stock_chart);
		chartStatus = findViewById(R.id.chart_status);
		chartStyleToggle = findViewById(R.id.detail_chart_style_toggle);
		positionCard = findViewById(R.id.position_card);
		positionSharesAvg = findViewById(R.id.position_shares_avg);
		positionUnrealizedRealized = findViewById(R.id.position_unrealized_realized);
		txList = findViewById(R.id.transactions_list);
		txEmpty = findViewById(R.id.transactions_empty);
		newsList = findViewById(R.id.stock_news_list);
		newsEmpty = findViewById(R.id.stock_news_empty);
		errorBanner = findViewById(R.id.error_banner);

		txList.setLayoutManager(new LinearLayoutManager(this));
		txList.setAdapter(transactionAdapter);
		newsList.setLayoutManager(new LinearLayoutManager(this));
		newsList.setAdapter(newsAdapter);

		// Order must match the ranges arrays below and in applyRangeStyle, because chip i maps to
		// ranges[i].
		rangeChips = new TextView[]{
				findViewById(R.id.chart_range_1d),
				findViewById(R.id.chart_range_5d),
				findViewById(R.id.chart_range_1m),
				findViewById(R.id.chart_range_3m),
				findViewById(R.id.chart_range_1y)
		};
		final String[] ranges = {"1d", "5d", "1m", "3m", "1y"};
		for (int i = 0; i < rangeChips.length; i++) {
			// Copied to a final local so each click lambda captures its own range key.
			final String r = ranges[i];
			rangeChips[i].setOnClickListener(v -> selectRange(r));
		}
		// Paints the initial highlight for activeRange before any chip is tapped.
		applyRangeStyle();

		chartStyleToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
			// The toggle also reports the button being unchecked when another becomes checked;
			// only the checked event is handled, so the preference is written once per switch.
			if (!isChecked) {
				return;
			}
			final boolean candlestick = checkedId == R.id.detail_chart_style_candles;
			StockChartPreferences.setUseCandlesticks(this, candlestick);
			stockChart.setCandlestick(candlestick);
		});
		// check() inside this call fires the listener above, which writes the same value back to
		// the preferences.
		applyChartStylePreference();

		findViewById(R.id.chart_fullscreen).setOnClickListener(v -> {
			Intent i = new Intent(this, StockChartFullscreenActivity.class);
			// The literal key equals EXTRA_SYMBOL.
			i.putExtra("symbol", symbol);
			startActivity(i);
		});

		findViewById(R.id.fab_add_tx).setOnClickListener(v -> {
			Intent i = new Intent(this, AddTransactionActivity.class);
			i.putExtra("prefillSymbol", symbol);
			startActivity(i);
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupts running loads and makes later execute calls throw RejectedExecutionException,
		// which is why reloadPosition checks isShutdown first.
		io.shutdownNow();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-read on every start, so a style changed elsewhere while this screen was stopped is
		// shown on return.
		applyChartStylePreference();
		// Each reload submits its own task; this order only sets submission order, and results may
		// arrive in any order.
		reloadPosition();
		reloadQuote();
		reloadChart();
		reloadNews();
	}

	private void applyChartStylePreference() {
		final boolean candlestick = StockChartPreferences.useCandlesticks(this);
		final int checkedId = candlestick ? R.id.detail_chart_style_candles : R.id.detail_chart_style_line;
		// Calls check only when the state differs, avoiding a redundant listener callback and
		// preference write.
		if (chartStyleToggle.getCheckedButtonId() != checkedId) {
			chartStyleToggle.check(checkedId);
		}
		stockChart.setCandlestick(candlestick);
	}

	private void selectRange(final String range) {
		// Tapping the already active chip starts no duplicate request.
		if (range.equals(activeRange)) {
			return;
		}
		activeRange = range;
		applyRangeStyle();
		reloadChart();
	}

	private void applyRangeStyle() {
		final String[] ranges = {"1d", "5d", "1m", "3m", "1y"};
		for (int i = 0; i < rangeChips.length; i++) {
			final boolean active = ranges[i].equals(activeRange);
			// The fallback colours passed to getColor are used when the theme does not define the
			// attribute.
			rangeChips[i].setBackgroundResource(active ? R.drawable.bg_stock_chip_active : R.drawable.bg_stock_chip);
			rangeChips[i].setTextColor(MaterialColors.getColor(rangeChips[i],
					active ? R.attr.colorOnPrimaryContainer : R.attr.colorOnSurfaceVariant,
					active ? 0xFFFFFFFF : 0xFF9CA3AF));
		}
	}

	private void reloadChart() {
		// Range and id are captured on the main thread, so the worker uses this call's values even
		// if the user picks another range meanwhile.
		final String range = activeRange;
		final int requestId = ++chartRequestId;
		chartStatus.setText(R.string.stocks_loading_chart);
		stockChart.setRange(range);
		io.execute(() -> {
			// Any failure leaves the list empty, which showChartCandles reports as unavailable.
			List<StocksClient.Candle> candles = Collections.emptyList();
			try {
				candles = StocksClient.getCandles(getApplicationContext(), symbol, range);
			} catch (Exception ignored) {
				// keep empty; status shows the chart as unavailable
			}
			final List<StocksClient.Candle> result = candles;
			// The counter is incremented and compared only on the main thread, so no
			// synchronization is needed.
			ui.post(() -> showChartCandles(requestId, result));
		});
	}

	private void showChartCandles(final int requestId, final List<StocksClient.Candle> candles) {
		// ignore results of superseded requests
		if (requestId != chartRequestId) {
			return;
		}
		stockChart.setCandles(candles);
		chartStatus.setText(candles.isEmpty()
				? getString(R.string.stocks_chart_unavailable)
				: getString(R.string.stocks_chart_points, candles.size()));
	}

	private void reloadQuote() {
		// Placeholder while loading; the change line reuses the chart-loading string.
		quotePrice.setText("—");
		quoteChange.setText(R.string.stocks_loading_chart);
		io.execute(() -> {
			try {
				final StocksClient.Quote quote = StocksClient.getQuote(getApplicationContext(), symbol);
				ui.post(() -> showQuote(quote));
			} catch (Exception ignored) {
				// Any exception, including a malformed response, falls back to dashes for every
				// quote field.
				ui.post(this::renderQuoteUnavailable);
			}
		});
	}

	/** Loads position and transactions for the symbol in one call. */
	final void reloadPosition() {
		// A delete task can post this call after onDestroy; the guard avoids submitting to the
		// shut-down pool.
		if (io.isShutdown()) return;
		// Hides any earlier banner, including one left by a failed delete.
		errorBanner.setVisibility(View.GONE);
		io.execute(() -> {
			try {
				final StocksClient.SymbolView view = StocksClient.getSymbolView(getApplicationContext(), symbol);
				ui.post(() -> showSymbolView(view));
			} catch (Exception e) {
				// Read on the worker; a null message is shown as "?" by showPositionError.
				final String message = e.getMessage();
				ui.post(() -> showPositionError(message));
			}
		});
	}

	private void showPositionError(final String message) {
		errorBanner.setText(getString(R.string.stocks_load_failed, message != null ? message : "?"));
		errorBanner.setVisibility(View.VISIBLE);
	}

	private void showQuote(final StocksClient.Quote quote) {
		renderQuote(quote);
	}

	private void showSymbolView(final StocksClient.SymbolView view) {
		renderSymbolView(view);
	}

	private void reloadNews() {
		io.execute(() -> {
			List<StocksClient.NewsItem> items = Collections.emptyList();
			try {
				items = StocksClient.getNews(getApplicationContext(), symbol);
			} catch (Exception ignored) {
				// empty state
			}
			final List<StocksClient.NewsItem> result = items;
			ui.post(() -> showNews(result));
		});
	}

	private void showNews(final List<StocksClient.NewsItem> items) {
		newsAdapter.replace(items);
		// An empty list hides the recycler and shows the empty-state text instead.
		newsList.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
		newsEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void renderSymbolView(final StocksClient.SymbolView view) {
		renderPosition(view.position);
		transactionAdapter.replace(view.transactions);
		txList.setVisibility(view.transactions.isEmpty() ? View.GONE : View.VISIBLE);
		txEmpty.setVisibility(view.transactions.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void renderPosition(final StocksClient.Position position) {
		final BigDecimal shares = position.shares;
		// The card is hidden only when there are no shares and no realized profit or loss. A fully
		// sold position with shares 0 and realized 12.5 still shows the card.
		if (shares.signum() == 0 && position.realized.signum() == 0) {
			positionCard.setVisibility(View.GONE);
			return;
		}
		positionCard.setVisibility(View.VISIBLE);
		// Zero is replaced by BigDecimal.ZERO so it prints as "0". Other values drop trailing
		// zeros, so 10.500 prints "10.5", and toPlainString turns the 1E+2 that stripping leaves
		// for 100 back into "100".
		positionSharesAvg.setText(getString(R.string.stocks_shares_at_avg,
				(shares.signum() == 0 ? BigDecimal.ZERO : shares.stripTrailingZeros()).toPlainString(),
				formatMoney(position.avgCost.doubleValue())));
		final Double unrealized = position.unrealized;
		// A null unrealized value shows a dash and leaves the text colour unchanged.
		final String un = unrealized != null ? formatSigned(unrealized) : "—";
		positionUnrealizedRealized.setText(getString(
				R.string.stocks_unrealized_realized,
				un,
				formatSigned(position.realized.doubleValue())));
		if (unrealized != null) {
			positionUnrealizedRealized.setTextColor(colorForDelta(unrealized));
		}
	}

	private void renderQuote(final StocksClient.Quote quote) {
		quotePrice.setText(formatMoney(quote.current));
		// Example: change -1.5 and changePct -0.8 give formatSigned(-1.5) followed by "  (-0.80%)
		// today". For negative values the minus comes from %.2f, so the prefix is empty, and
		// Locale.US keeps the decimal point.
		quoteChange.setText(String.format(
				Locale.US, "%s  (%s%.2f%%) today",
				formatSigned(quote.change),
				quote.changePct >= 0 ? "+" : "",
				quote.changePct));
		quoteChange.setTextColor(colorForDelta(quote.change));
		// quoteTime is in seconds and is scaled to milliseconds; zero or negative means no
		// timestamp, and the live-market label is shown instead.
		final CharSequence relative = quote.quoteTime > 0
				? DateUtils.getRelativeTimeSpanString(quote.quoteTime * 1000L, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
				: getString(R.string.stocks_live_market);
		quoteSubtitle.setText(getString(R.string.stocks_quote_updated, relative, displaySource(quote.source)));
		quoteOpen.setText(getString(R.string.stocks_quote_stat_open, formatStat(quote.dayOpen)));
		quoteHigh.setText(getString(R.string.stocks_quote_stat_high, formatStat(quote.dayHigh)));
		quoteLow.setText(getString(R.string.stocks_quote_stat_low, formatStat(quote.dayLow)));
		quotePreviousClose.setText(getString(R.string.stocks_quote_stat_previous, formatStat(quote.previousClose)));
	}

	private void renderQuoteUnavailable() {
		quotePrice.setText("—");
		quoteChange.setText(R.string.stocks_quote_unavailable);
		quoteChange.setTextColor(MaterialColors.getColor(quoteChange, R.attr.colorOnSurfaceVariant, 0xFF9CA3AF));
		quoteSubtitle.setText(symbol);
		quoteOpen.setText(getString(R.string.stocks_quote_stat_open, "—"));
		quoteHigh.setText(getString(R.string.stocks_quote_stat_high, "—"));
		quoteLow.setText(getString(R.string.stocks_quote_stat_low, "—"));
		quotePreviousClose.setText(getString(R.string.stocks_quote_stat_previous, "—"));
	}

	private int colorForDelta(final double delta) {
		// A delta of exactly zero gets the positive colour.
		return getResources().getColor(delta >= 0 ? R.color.book_amount_positive : R.color.book_amount_negative,
				getTheme());
	}

	private static String displaySource(final String source) {
		// Null or empty becomes a generic label; otherwise the match is a case-sensitive substring
		// test, and unrecognised sources are shown as given.
		if (source == null || source.isEmpty()) {
			return "Market data";
		}
		if (source.contains("yahoo")) {
			return "Yahoo Finance";
		}
		if (source.contains("finnhub")) {
			return "Finnhub";
		}
		return source;
	}

	private static String formatMoney(final double amount) {
		return StocksActivity.formatMoney(amount);
	}

	private static String formatSigned(final double amount) {
		return StocksActivity.formatSigned(amount);
	}

	private static String formatStat(final double value) {
		// Zero or negative statistics are treated as missing and shown as a dash.
		return value > 0.0d ? formatMoney(value) : "—";
	}

	private static String formatDate(final String iso) {
		if (iso == null || iso.isEmpty()) {
			return "";
		}
		try {
			final Date d = ISO_PARSE.parse(iso);
			return DATE_FMT.format(d);
		} catch (Exception e) {
			// If parsing fails, the first ten characters are kept, which is the date part of an
			// ISO string.
			return iso.length() >= 10 ? iso.substring(0, 10) : iso;
		}
	}

	// ---------------- Transactions ----------------

	public final class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.VH> {
		/**
		 * Replaced as a whole by replace(); never modified in place.
		 */
		private List<StocksClient.Transaction> rows = Collections.emptyList();

		public void replace(final List<StocksClient.Transaction> next) {
			rows = next != null ? next : Collections.emptyList();
			// Rebinds every row because the new list has no diff against the old one.
			notifyDataSetChanged();
		}

		@Override
		public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new VH(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_transaction_row, parent, false));
		}

		@Override
		public void onBindViewHolder(final VH h, final int pos) {
			final StocksClient.Transaction row = rows.get(pos);
			final BigDecimal shares = row.shares;
			// Same zero and trailing-zero handling as in renderPosition.
			h.kindQty.setText(row.kind + " "
					+ (shares.signum() == 0 ? BigDecimal.ZERO : shares.stripTrailingZeros()).toPlainString()
					+ " @ " + formatMoney(row.pricePerShare.doubleValue()));
			h.subtitle.setText(formatDate(row.occurredAtIso));
			// Example: 2.5 shares at 40 gives 100, shown as "-" plus formatMoney(100) for BUY;
			// every other kind is prefixed "+".
			final BigDecimal notional = row.shares.multiply(row.pricePerShare);
			h.total.setText(("BUY".equals(row.kind) ? "-" : "+") + formatMoney(notional.doubleValue()));
			// Rebound on every bind, so a recycled holder always deletes the row it currently
			// shows.
			h.itemView.setOnLongClickListener(v -> {
				new MaterialAlertDialogBuilder(StockDetailActivity.this)
						.setMessage(R.string.stocks_delete_transaction_q)
						.setPositiveButton(android.R.string.ok, (d, w) -> io.execute(() -> {
							try {
								StocksClient.deleteTransaction(getApplicationContext(), row.id);
								// Reloads from StocksClient instead of removing the row locally,
								// so the list and the position totals stay consistent.
								ui.post(() -> reloadPosition());
							} catch (Exception e) {
								final String msg = e.getMessage();
								ui.post(() -> showSaveError(msg));
							}
						}))
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				// Consumes the long press so no click is also delivered.
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		/**
		 * Writes to the activity's shared banner; the next reloadPosition hides it again.
		 */
		private void showSaveError(final String message) {
			errorBanner.setText(getString(R.string.stocks_save_failed, message != null ? message : "?"));
			errorBanner.setVisibility(View.VISIBLE);
		}

		public final class VH extends RecyclerView.ViewHolder {
			final TextView kindQty;
			final TextView subtitle;
			final TextView total;

			public VH(final View v) {
				super(v);
				kindQty = v.findViewById(R.id.tx_kind_qty);
				subtitle = v.findViewById(R.id.tx_subtitle);
				total = v.findViewById(R.id.tx_total);
			}
		}
	}

	// ---------------- News ----------------

	public final class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.VH> {
		private List<StocksClient.NewsItem> rows = Collections.emptyList();

		public void replace(final List<StocksClient.NewsItem> next) {
			rows = next != null ? next : Collections.emptyList();
			notifyDataSetChanged();
		}

		@Override
		public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new VH(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_stock_news, parent, false));
		}

		@Override
		public void onBindViewHolder(final VH h, final int pos) {
			final StocksClient.NewsItem item = rows.get(pos);
			h.headline.setText(item.headline);
			// A null or blank source is replaced by the localized unknown label; trimming keeps
			// leading spaces out of the badge.
			final String source = item.source != null && !item.source.trim().isEmpty()
					? item.source.trim()
					: getString(R.string.stocks_news_source_unknown);
			// The badge shows the first character of the source, uppercased for the default
			// locale.
			h.badge.setText(source.substring(0, 1).toUpperCase(Locale.getDefault()));
			// publishedAt is in seconds; zero or negative omits the age part of the meta line.
			final String age = item.publishedAt > 0
					? DateUtils.getRelativeTimeSpanString(item.publishedAt * 1000L, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
					: "";
			h.meta.setText(age.isEmpty() ? source : source + " · " + age);
			h.itemView.setOnClickListener(v -> openArticle(item));
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		public final class VH extends RecyclerView.ViewHolder {
			final TextView badge;
			final TextView headline;
			final TextView meta;

			public VH(final View v) {
				super(v);
				badge = v.findViewById(R.id.news_badge);
				headline = v.findViewById(R.id.news_headline);
				meta = v.findViewById(R.id.news_meta);
			}
		}
	}

	/**
	 * Opens a news article in another app; only http and https links are accepted.
	 */
	private void openArticle(final StocksClient.NewsItem item) {
		final Uri uri = Uri.parse(item.url);
		final String scheme = uri.getScheme();
		// A missing scheme or any other scheme shows a toast instead of launching.
		if (scheme == null
				|| (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))) {
			Toast.makeText(this, R.string.stocks_article_unavailable, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e) {
			Toast.makeText(this, R.string.stocks_article_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
}
