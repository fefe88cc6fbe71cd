/** Stand-in for the Play billing helper's Inventory (Google's sample billing code, not shipped here): never holds a purchase. */
package com.dornetor.sdk.pgbase.google.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	Inventory() {
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
