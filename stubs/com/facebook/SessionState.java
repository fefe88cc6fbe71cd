/** Stand-in for the Facebook Android SDK's SessionState (not served by any registry). */
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's OPENING and token-updated states.
	 */
	CREATED,
	OPENED,
	CLOSED,
	CLOSED_LOGIN_FAILED
}
