/*
 * Holds the Lebi total from a balance reply; the total is set once, when the object is built.
 */
package com.galvivo.impl.iap.lebi;

/** The player's Lebi. */
public class LebiStoreBalance {

	private final int total;

	LebiStoreBalance(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}
}
