package com.dorrelix.games.util;

/** Part of the Play billing stand-in (see IabHelper): a paid purchase and its developer payload. */
public class Purchase {
	final String mSku;
	final String mDeveloperPayload;

	/**
	 * Unlike the public class, parses no purchase JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String toString() {
		return "Purchase(sku " + mSku + ", payload " + mDeveloperPayload + ")";
	}
}
