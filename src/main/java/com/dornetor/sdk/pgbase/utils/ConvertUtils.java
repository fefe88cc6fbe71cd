package com.dornetor.sdk.pgbase.utils;

public class ConvertUtils {

	/**
	 * Returns its argument unchanged.
	 */
	public static String doReverse(String text) {
		// A null argument comes back as null.
		return text;
	}
}
