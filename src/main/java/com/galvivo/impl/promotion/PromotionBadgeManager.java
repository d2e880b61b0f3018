/*
 * Stores and reads, for each badge target, when its board was last requested. The time is kept in
 * the shared Property store under the target's promotion key. The store is loaded through the
 * Configuration context on first use.
 */
package com.galvivo.impl.promotion;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Property;

/**
 * When each board was last asked for, in epoch seconds: a badge shows only for contents that
 * started after its board was last opened.
 */
public class PromotionBadgeManager {

	private static Property property() {
		Property property = Property.getInstance();
		if (!property.isLoaded())
			property.loadProperties(Configuration.getContext());
		return property;
	}

	public static void memorizeContentsRequest(Promotion.PromotionBadgeTarget target) {
		// Milliseconds are divided by 1000 with integer division, so 12345678 ms is saved as
		// "12345".
		property().setValue(target.getPromotionKey(), Long.toString(System.currentTimeMillis() / 1000));
		if (!property().isAutosave())
			property().writeProperties(Configuration.getContext());
	}

	/** 0 when the board was never asked for. */
	public static long getTimeContentsRequested(Promotion.PromotionBadgeTarget target) {
		try {
			return Long.parseLong(property().getValue(target.getPromotionKey(), "0"));
		} catch (NumberFormatException e) {
			// A stored value that is not a number counts as no value and gives 0.
			return 0;
		}
	}
}
