/** Stand-in for Google Play services' Plus (not served by any registry): the person and account come from the client's account name. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * The current person is built from the client's account name: its part before '@' as display name,
 * gender 0; loadVisible does nothing.
 */
public final class Plus {

	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	private Plus() {
	}

	public static final class People {
		private People() {
		}

		public void loadVisible(GoogleApiClient client, String pageToken) {
		}

		public Person getCurrentPerson(GoogleApiClient client) {
			final String account = client.getAccountName();
			if (account == null) {
				return null;
			}
			final int at = account.indexOf('@');
			final String displayName = at >= 0 ? account.substring(0, at) : account;
			return new Person() {
				@Override
				public int getGender() {
					return 0;
				}

				@Override
				public String getDisplayName() {
					return displayName;
				}
			};
		}
	}

	public static final class Account {
		private Account() {
		}

		public String getAccountName(GoogleApiClient client) {
			return client.getAccountName();
		}
	}
}
