/*
 * Gathers the result of one billing query: sku details keyed by sku and the owned purchases, which
 * code in the same package fills directly through the two fields.
 */
package com.galvivo.impl.iap.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The details of the skus asked for and the purchases owned. */
public class PlayStoreInventory {

	final Map<String, PlayStoreSkuDetails> details = new HashMap<String, PlayStoreSkuDetails>();
	final List<PlayStorePurchase> purchases = new ArrayList<PlayStorePurchase>();

	public boolean hasDetails(String sku) {
		return details.containsKey(sku);
	}

	public PlayStoreSkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	public List<PlayStorePurchase> getAllPurchases() {
		// Returns a new list on each call, so changing it leaves the inventory as it is.
		return new ArrayList<PlayStorePurchase>(purchases);
	}
}
