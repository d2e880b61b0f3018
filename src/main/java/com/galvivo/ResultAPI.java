/*
 * A plain holder in which the code alone decides whether isSuccess or isFailure answers true.
 */
package com.galvivo;

/**
 * The outcome of an SDK call: a code and a message. Code 0 is success and a negative code a
 * failure; a positive code (10, "nothing to restore") is neither.
 */
public class ResultAPI {

	/**
	 * 0 by default, so new ResultAPI() is a success.
	 */
	public int code = 0;

	public String errorMessage = null;

	public ResultAPI() {
	}

	public ResultAPI(int code, String errorMessage) {
		this.code = code;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return code == 0;
	}

	/**
	 * With code 10, both isSuccess and isFailure are false.
	 */
	public boolean isFailure() {
		return code < 0;
	}

	@Override
	public String toString() {
		return "ResultAPI { code = " + code + ", errorMessage = " + errorMessage + " }";
	}
}
