/* Stand-in for the Facebook SDK (see FacebookSdk): the answer of a call. */
package com.facebook;

public interface FacebookCallback<T> {
	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
