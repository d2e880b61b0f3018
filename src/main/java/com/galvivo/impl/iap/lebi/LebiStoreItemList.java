/*
 * Wraps the product array from an items reply; the getter returns that same array, not a copy.
 */
package com.galvivo.impl.iap.lebi;

/** The items that the Lebi store sells. */
public class LebiStoreItemList {

	private final LebiStoreProduct[] products;

	LebiStoreItemList(LebiStoreProduct[] products) {
		this.products = products;
	}

	public LebiStoreProduct[] getLebiStoreProductList() {
		return products;
	}

	@Override
	public String toString() {
		return "LebiStoreItemList " + java.util.Arrays.toString(products);
	}
}
