/** Stand-in for Google Play services' Plus Person (not served by any registry). */
package com.google.android.gms.plus.model.people;

public interface Person {
	int getGender();

	String getDisplayName();
}
