/*
 * Stand-in for the app store's in-app billing service, which this build has no store to reach.
 * Billing is always supported, and every purchase is answered as not paid, so the purchase check
 * stays in force; only a test may make it answer paid, by installing its own instance.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

public class BillingService {

	public interface PurchaseListener {
		public void onPurchaseFinished(String productID, boolean paid);
	}

	private static BillingService instance = null;

	public static synchronized BillingService getInstance() {
		if (instance == null)
			instance = new BillingService();
		return instance;
	}

	public boolean isBillingSupported(Context context) {
		return true;
	}

	public void purchase(Activity activity, String productID, PurchaseListener listener) {
		listener.onPurchaseFinished(productID, false);
	}
}
