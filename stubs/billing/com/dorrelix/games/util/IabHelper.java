package com.dorrelix.games.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play in-app billing, which can't be had here. The store is kept in this
 * process: it holds each purchase that was paid and not yet consumed, keyed by SKU. Setup always
 * succeeds; a purchase is paid only when the store's purchase screen returns RESULT_OK, which
 * nothing but a test does.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** The action of the store's purchase screen. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	static final Map<String, Purchase> sStore = new LinkedHashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	int mRequestCode = -1;
	String mPurchasingSku;
	String mPurchasingPayload;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Both arguments are ignored here. The public helper uses the key to check each purchase's
	 * signature.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void setDebugInfo(boolean enable, String tag, boolean testing) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Always succeeds at once. The public helper binds to the billing service and can report
		// failure.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		inv.mPurchaseMap.putAll(sStore);
		// Runs synchronously, unlike the public helper's background query.
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingPayload = extraData;
		mPurchaseListener = listener;
		// The public flow gets a buy intent from the billing service instead.
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	/** Returns false when the result is not for the pending purchase. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mRequestCode = -1;
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			return true;
		}
		Purchase purchase = new Purchase(mPurchasingSku, mPurchasingPayload);
		sStore.put(purchase.getSku(), purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Runs synchronously. The public helper consumes on a background thread.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (sStore.remove(purchase.getSku()) != null) {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
		}
	}

	public void dispose() {
		mPurchaseListener = null;
	}
}
