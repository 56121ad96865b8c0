package com.dorrelix.games.util;

import java.util.HashMap;
import java.util.Map;

/** Part of the Play billing stand-in (see IabHelper): the purchases owned, keyed by SKU. */
public class Inventory {
	public final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
