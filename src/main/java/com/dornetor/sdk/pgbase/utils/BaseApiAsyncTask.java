package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.List;

/**
 * Posts getParameters() to getApiURL() off the main thread and hands the answer to onResponse there;
 * onSuccess or onFailure then runs on the main thread.
 */
public abstract class BaseApiAsyncTask extends AsyncTask<Void, Void, ApiException> {
	private final Context mContext;

	public BaseApiAsyncTask(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	protected abstract List<Pair<String, String>> getParameters();

	/**
	 * The result is a path appended to dornetor_api_url, not a full address.
	 */
	protected abstract String getApiURL();

	/**
	 * Runs on the background thread. Anything it throws other than ApiException reaches onFailure
	 * with code -1.
	 */
	protected abstract void onResponse(String responseString) throws Exception;

	protected abstract void onSuccess();

	protected abstract void onFailure(ApiException e);

	/**
	 * MD5 hex of the parts joined in the order given.
	 */
	protected String toSIG(String... parts) {
		// Nothing separates the parts, so toSIG("ab", "c") and toSIG("a", "bc") give the same
		// signature.
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			builder.append(part);
		}
		return CodeUtils.md5(builder.toString());
	}

	@Override
	protected ApiException doInBackground(Void... params) {
		try {
			onResponse(ApiUtils.callApi(mContext, getApiURL(), getParameters()));
			return null;
		} catch (ApiException e) {
			return e;
		} catch (Exception e) {
			LogUtils.e(getClass().getSimpleName(), "API call failed", e);
			return new ApiException(-1, String.valueOf(e.getMessage()));
		}
	}

	@Override
	protected void onPostExecute(ApiException e) {
		if (e == null) {
			onSuccess();
		} else {
			onFailure(e);
		}
	}
}
