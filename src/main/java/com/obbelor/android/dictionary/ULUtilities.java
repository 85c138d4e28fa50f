package com.obbelor.android.dictionary;

import android.content.Context;

import com.android.vending.billing.BillingService;

/**
 * Build-wide questions: is this the bookshelf build (several dictionaries and the in-app store),
 * and can the store sell anything on this device.
 */
public class ULUtilities {
	public static boolean isBookshelf(Context context) {
		return context.getResources().getBoolean(R.bool.is_bookshelf);
	}

	public static boolean hasStore(Context context) {
		return isBookshelf(context) && BillingService.getInstance().isBillingSupported(context);
	}
}
