/** Stand-in for Google Play services' GoogleApiClient (not served by any registry): connecting always succeeds, later on the main looper. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * The builder keeps only the callbacks and account name, dropping APIs, scopes and the failure
 * listener; connect always succeeds, reporting a null hint from a main-looper task.
 */
public final class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private ConnectionCallbacks callbacks;
		private String accountName;

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
			callbacks = connectionCallbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder setAccountName(String name) {
			accountName = name;
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks, accountName);
		}
	}

	private final ConnectionCallbacks callbacks;
	private final String accountName;
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(ConnectionCallbacks callbacks, String accountName) {
		this.callbacks = callbacks;
		this.accountName = accountName;
	}

	/** The account name given to the builder; read by the Plus stand-in. */
	public String getAccountName() {
		return accountName;
	}

	public synchronized void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (GoogleApiClient.this) {
					if (!connecting) {
						return;
					}
					connecting = false;
					connected = true;
				}
				if (callbacks != null) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public synchronized void disconnect() {
		connecting = false;
		connected = false;
	}

	public synchronized boolean isConnected() {
		return connected;
	}
}
