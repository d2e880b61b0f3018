/* Stand-in for TUNE's MobileAppTracker SDK (no registry serves it): one item of an event. */
package com.mobileapptracker;

public class MATEventItem {
	public final String item;
	public int quantity;

	public MATEventItem(String item) {
		this.item = item;
	}

	public MATEventItem withQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}
}
