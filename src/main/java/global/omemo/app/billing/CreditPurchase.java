/*
 * Offers a credit-purchase interface in which every path reports billing as unavailable:
 * isAvailable answers false, connect and purchase call onUnavailable with "no_play_billing",
 * priceOf gives null and close does nothing.
 */
package global.omemo.app.billing;

import android.app.Activity;

/** Credit purchase entry point; every request reports billing as unavailable.
*/
public final class CreditPurchase implements AutoCloseable {

	public interface Listener {
		void onCredited(long credits, String productId);
		void onError(String message);
		void onUnavailable(String reason);
	}

	public static final String[] PRODUCT_IDS = {
			"worldphone_credit_5", "worldphone_credit_10",
			"worldphone_credit_25", "worldphone_credit_50"};

	private final Listener listener;

	/**
	 * Only the listener is stored; the activity and agreement values are dropped, and a null
	 * listener makes connect and purchase throw NullPointerException.
	 */
	public CreditPurchase(final Activity activity, final String agreementId,
						  final String agreementHash, final Listener listener) {
		this.listener = listener;
	}

	public static boolean isAvailable() {
		return false;
	}

	public void connect() {
		listener.onUnavailable("no_play_billing");
	}

	@Override
	public void close() {
	}

	/**
	 * Gives null for every product id, so callers must cope with a missing price.
	 */
	public String priceOf(final String productId) {
		return null;
	}

	public void purchase(final String productId) {
		listener.onUnavailable("no_play_billing");
	}
}
