package com.dornetor.sdk.pgbase.data;

import java.io.Serializable;

/**
 * The Google user's profile; GooglePlusAuthFragment declares a field of this type only.
 */
public class GoogleProfileVO implements Serializable {
	/**
	 * There are no fields, so every instance serializes the same.
	 */
	private static final long serialVersionUID = 1L;
}
