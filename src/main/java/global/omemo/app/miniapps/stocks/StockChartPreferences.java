/*
 * Keeps the user's line or candlestick choice in a private shared preferences file. A choice that
 * was never set reads as false, which means line charts. Writes use apply(), so they reach disk
 * asynchronously.
 */
package global.omemo.app.miniapps.stocks;

import android.content.Context;

final class StockChartPreferences {

    private static final String PREFS = "stocks_charts";
    private static final String KEY_CANDLESTICKS = "use_candlesticks_v1";

    private StockChartPreferences() {
    }

    public static boolean useCandlesticks(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_CANDLESTICKS, false);
    }

    public static void setUseCandlesticks(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_CANDLESTICKS, enabled)
                .apply();
    }
}
