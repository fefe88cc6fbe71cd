package com.dornetor.sdk.pgbase.utils;

/**
 * An API call's failure: the server's code and message, or -1 with the cause's message.
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;
	private final String mErrorText;

	/**
	 * The message serves both as the exception message and as getErrorText. The code may also be
	 * an HTTP status.
	 */
	public ApiException(int code, String message) {
		super(message);
		mErrorCode = code;
		mErrorText = message;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorText() {
		return mErrorText;
	}
}
