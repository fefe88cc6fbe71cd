/** Stand-in for the Facebook Android SDK's Response (not served by any registry): carries nothing. */
package com.facebook;

public class Response {
}
