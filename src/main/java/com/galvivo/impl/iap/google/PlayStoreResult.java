/*
 * Pairs a response code with a message; success depends only on the code, and the message is used
 * only by toString.
 */
package com.galvivo.impl.iap.google;

/** The outcome of a billing call: the billing service's response code (0 is success) or the helper's own (negative). */
public class PlayStoreResult {

	private final int response;
	private final String message;

	public PlayStoreResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == PlayStoreHelper.BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Any code other than the OK code counts as a failure, so the two checks never both hold.
	 */
	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "PlayStoreResult: " + message + " (response: " + response + ")";
	}
}
