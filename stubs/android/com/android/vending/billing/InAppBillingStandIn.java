// Stand-in for the store's in-app billing service (Google Play in-app billing: buying a product,
// restoring purchases, and the store's localized prices), which cannot be had here. It is a plain
// stand-in with its own small API, and it answers as a store does for a user who pays nothing:
// no purchase completes, a restore finds nothing, and prices come back formatted as the store
// shows them. Nothing here switches it to paid: only the tests do (com.torritra.testing.PaidStore).
package com.android.vending.billing;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class InAppBillingStandIn {

	private static boolean sPaid = false;
	private static final Set<String> sOwned = new LinkedHashSet<String>();

	private InAppBillingStandIn() {
	}

	/**
	 * Runs the store's purchase flow for a product. Returns true when the product was bought; by
	 * default the user pays nothing and it returns false.
	 */
	public static synchronized boolean purchase(String productId, boolean isSubscription) {
		if (!sPaid) {
			return false;
		}
		sOwned.add(productId);
		return true;
	}

	/**
	 * The products the user owns, for a restore; by default none.
	 */
	public static synchronized List<String> getOwnedProducts() {
		return new ArrayList<String>(sOwned);
	}

	/**
	 * The store's price text for each product, from the price the publisher set for it (a plain
	 * number), in the currency format of the device's locale. Products whose price is no number
	 * are left out.
	 */
	public static Map<String, String> getLocalizedPrices(Map<String, String> prices) {
		Map<String, String> localized = new HashMap<String, String>();
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		for (Map.Entry<String, String> entry : prices.entrySet()) {
			try {
				localized.put(entry.getKey(), format.format(new BigDecimal(entry.getValue().trim())));
			} catch (RuntimeException e) {
				// not a price
			}
		}
		return localized;
	}
}
