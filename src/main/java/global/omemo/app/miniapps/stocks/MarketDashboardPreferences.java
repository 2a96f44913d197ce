package global.omemo.app.miniapps.stocks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Which markets the dashboard shows (ids sent to {@code /api/v1/stocks/dashboard?markets=}) and
 * whether its cards are compact. Nothing stored means the first four choices, comfortable cards.
 */
final class MarketDashboardPreferences {

    private static final String PREFS = "stocks_dashboard";
    private static final String KEY_MARKETS = "markets_v1";
    private static final String KEY_COMPACT = "compact_cards_v1";

    /** A market the user can put on the dashboard. */
    static final class Choice {
        final String id;
        private final String label;

        Choice(String id, String label) {
            this.id = id;
            this.label = label;
        }

        CharSequence displayLabel() {
            return label;
        }
    }

    static final List<Choice> CHOICES = Collections.unmodifiableList(Arrays.asList(
            new Choice("sp500", "S&P 500"),
            new Choice("nasdaq100", "Nasdaq 100"),
            new Choice("dow", "Dow Jones"),
            new Choice("russell2000", "Russell 2000"),
            new Choice("ftse100", "FTSE 100"),
            new Choice("dax", "DAX"),
            new Choice("nikkei225", "Nikkei 225"),
            new Choice("gold", "Gold"),
            new Choice("crude_oil", "Crude oil"),
            new Choice("bitcoin", "Bitcoin")));

    private MarketDashboardPreferences() {
    }

    static List<String> load(Context context) {
        String stored = prefs(context).getString(KEY_MARKETS, "");
        List<String> ids = new ArrayList<>();
        if (!stored.isEmpty()) ids.addAll(Arrays.asList(stored.split(",")));
        if (ids.isEmpty()) {
            for (int i = 0; i < 4; i++) ids.add(CHOICES.get(i).id);
        }
        return ids;
    }

    static void save(Context context, List<String> ids) {
        prefs(context).edit().putString(KEY_MARKETS, TextUtils.join(",", ids)).apply();
    }

    static boolean useCompactCards(Context context) {
        return prefs(context).getBoolean(KEY_COMPACT, false);
    }

    static void setUseCompactCards(Context context, boolean compact) {
        prefs(context).edit().putBoolean(KEY_COMPACT, compact).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
