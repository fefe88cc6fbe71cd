/*
 * Keeps an icon button floating over other apps while the service runs. onCreate adds the button
 * at the top-left edge through the window manager and then stores the instance in sInstance;
 * onDestroy removes the button and clears sInstance. The static showToolbar and hideToolbar reach
 * the running instance through sInstance and do nothing when no service is running. Tapping the
 * button records a widget event and opens a CircleDialog.
 */
package com.dornetor.sdk.base.toolbar;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.R;
import com.dornetor.sdk.base.widget.CircleDialog;
import com.dornetor.sdk.base.widget.LibraryInterface;

public class DornetorWidgetService extends Service {

	public static LibraryInterface lib;

	// The running service, null when it is not running
	private static DornetorWidgetService sInstance;

	private WindowManager mWindowManager;
	private ImageView mButton;

	public static void showToolbar() {
		setButtonVisibility(View.VISIBLE);
	}

	public static void hideToolbar() {
		setButtonVisibility(View.GONE);
	}

	// Unity calls these on its own thread, so the button is changed on the main thread
	private static void setButtonVisibility(final int visibility) {
		// Read once into a local so that an onDestroy clearing sInstance cannot turn it null
		// between the check and the posted change.
		final DornetorWidgetService service = sInstance;
		if (service == null)
			return;
		Runnable change = new Runnable() {
			@Override
			public void run() {
				service.mButton.setVisibility(visibility);
			}
		};
		// On the main thread the change runs at once, before the call returns; from any other
		// thread it is queued on the main looper.
		if (Looper.myLooper() == Looper.getMainLooper())
			change.run();
		else
			new Handler(Looper.getMainLooper()).post(change);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		mButton = new ImageView(this);
		mButton.setImageResource(R.drawable.icon);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameConsts.recordEvent(GameConsts.EVENT_WIDGET);
				CircleDialog dialog = new CircleDialog(DornetorWidgetService.this);
				// A Service context has no activity window, so the dialog gets the same phone
				// window type as the floating button.
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
				dialog.show();
			}
		});

		// FLAG_NOT_FOCUSABLE keeps key input going to whatever is underneath while the button
		// floats over it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// A value of -1 in DornetorSDK.widgetPosition means no position was set, so the button
		// starts at the top edge; any other value is its y offset.
		params.y = DornetorSDK.widgetPosition == -1 ? 0 : DornetorSDK.widgetPosition;
		mWindowManager.addView(mButton, params);

		// Set only after addView returns, so showToolbar and hideToolbar only reach a button that
		// has been added.
		sInstance = this;
	}

	@Override
	public void onDestroy() {
		// The overlay stays on screen until it is removed, so it is removed before the service
		// ends.
		mWindowManager.removeView(mButton);
		sInstance = null;
		super.onDestroy();
	}
}
