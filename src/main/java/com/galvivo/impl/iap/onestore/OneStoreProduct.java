/*
 * Copies a store SDK product into the shared market product, with the product name used as both
 * the title and the description.
 */
package com.galvivo.impl.iap.onestore;

import com.galvivo.impl.iap.MarketProduct;
import com.skplanet.dodo.pdu.Response;

/** A ONE store product: its id, name and price; ONE store sells in won. */
public class OneStoreProduct extends MarketProduct {

	public OneStoreProduct(Response.Product product) {
		marketPid = product.id;
		marketTitle = product.name;
		marketDescription = product.name;
		marketPrice = product.price;
		marketCurrency = "KRW";
	}
}
