/* Stand-in for ONE store's IAP SDK (see IapPlugin). */
package com.skplanet.dodo;

public enum ProcessType {
	FOREGROUND_IF_NEEDED, BACKGROUND_ONLY
}
