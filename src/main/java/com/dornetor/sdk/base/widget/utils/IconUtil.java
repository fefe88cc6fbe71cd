/*
 * Small view helpers: the intrinsic size of a drawable resource, dp-to-pixel conversion by screen
 * density, and a background download that puts a bitmap from a URL above a TextView's text.
 */
package com.dornetor.sdk.base.widget.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.TextView;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class IconUtil {

	private static final String TAG = IconUtil.class.getSimpleName();

	public static class ImageData {
		public int width;
		public int height;
	}

	public static ImageData getResourceConfig(Context context, int drawableId) {
		Drawable drawable = context.getResources().getDrawable(drawableId);
		ImageData data = new ImageData();
		// Drawables with no intrinsic size, such as plain colors, report -1 for both sides.
		data.width = drawable.getIntrinsicWidth();
		data.height = drawable.getIntrinsicHeight();
		return data;
	}

	public static float changeDpToPixel(Context context, float dp) {
		// Density is pixels per dp; for example, 4 dp on a 2.0 display gives 8.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	// Sets the downloaded image as the view's top drawable; on failure the view is left as it is
	public static void getBitmapFromURL(final Context context, final TextView view, final String url) {
		// The download runs on a worker thread, and onPostExecute runs back on the main thread,
		// where the view may be changed.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						// decodeStream returns null for data that is not an image, and
						// onPostExecute treats that like a failed download.
						return BitmapFactory.decodeStream(conn.getInputStream());
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					LogUtils.e(TAG, "icon " + url, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null)
					return;
				// The array is ordered left, top, right, bottom; only the top slot is replaced, so
				// the other three drawables are kept.
				Drawable[] d = view.getCompoundDrawables();
				view.setCompoundDrawablesWithIntrinsicBounds(d[0],
						new BitmapDrawable(context.getResources(), bitmap), d[2], d[3]);
			}
		}.execute();
	}
}
