/*
 * Looks texts up by resource name through Resource, so what is shown follows the app's string
 * resources and the device locale.
 */
package com.galvivo.impl.promotion;

import android.content.Context;

import com.galvivo.base.Resource;

/** The texts of the promotion views that come from the app's strings. */
public class PromotionWords {

	/** The label of the banner's "not again today" check box. */
	public static String getTextForCustomSizeView(Context context) {
		return Resource.getString(context, "hive_promotion_style_banner");
	}
}
