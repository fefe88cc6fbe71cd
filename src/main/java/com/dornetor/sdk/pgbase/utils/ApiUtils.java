/*
 * callApi appends a path to the base address and passes the result to callPartnerApi, which
 * accepts any full URL. The body is built before the connection opens, then written; the status is
 * checked before the answer is read whole as UTF-8 text. Each failure comes out as ApiException:
 * the HTTP status as the code for a non-200 answer, or -1 for an I/O error.
 */
package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.util.Pair;

import com.dornetor.sdk.base.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Form-encoded POSTs to the SDK's API, whose base address is the string resource dornetor_api_url.
 */
public class ApiUtils {
	/**
	 * Applied separately to connecting and to each read, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;

	public static String callApi(Context context, String path, List<Pair<String, String>> params) throws ApiException {
		return callPartnerApi(context, context.getString(R.string.dornetor_api_url) + path, params);
	}

	public static String callPartnerApi(Context context, String url, List<Pair<String, String>> params) throws ApiException {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Pair<String, String> param : params) {
				// Pairs are joined as key=value separated by &; for example, (name, "a b") and (x,
				// null) give name=a+b&x=.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.first, "UTF-8")).append('=')
						.append(param.second == null ? "" : URLEncoder.encode(param.second, "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int status = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, is a failure whose code is
			// that status.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ApiException(status, "HTTP " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} catch (IOException e) {
			// getMessage may be null, and String.valueOf turns that into the text "null".
			throw new ApiException(-1, String.valueOf(e.getMessage()));
		} finally {
			// Runs on every path, including a thrown ApiException, so the connection is always
			// released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
