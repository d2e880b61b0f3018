/* Stand-in for the Facebook SDK (see FacebookSdk): the answer of a Graph API call. */
package com.facebook;

public class GraphResponse {

	private final FacebookException error;

	GraphResponse(FacebookException error) {
		this.error = error;
	}

	/** Null when the call succeeded. */
	public FacebookException getError() {
		return error;
	}
}
