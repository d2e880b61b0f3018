/* Stand-in for ONE store's IAP SDK (see IapPlugin): a reply's content. */
package com.skplanet.dodo;

public class IapResponse {

	private final String content;

	IapResponse(String content) {
		this.content = content;
	}

	public int getContentLength() {
		return content.length();
	}

	public String getContentToString() {
		return content;
	}
}
