/** Stand-in for the Play billing helper's IabResult (Google's sample billing code, not shipped here): a response code and message. */
package com.dornetor.sdk.pgbase.google.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// Kept without the real class's appended response description.
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
