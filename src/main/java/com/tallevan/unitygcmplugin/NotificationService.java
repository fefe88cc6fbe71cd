/*
 * A service started by an alarm PendingIntent. It reads the message extra and hands it, titled
 * with the app_name string, to UnityGCMNotificationManager for display. START_NOT_STICKY keeps the
 * system from recreating the service with a null intent after killing it.
 */
package com.tallevan.unitygcmplugin;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class NotificationService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is used without a null check, which START_NOT_STICKY makes acceptable for
		// normal starts.
		showNotification( intent.getStringExtra("message") );
		return Service.START_NOT_STICKY;
	}

	/** The binder for client to connection */
	private final IBinder mBinder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * A local binder: clients in the same process get the service object itself through
	 * getService.
	 */
	public class ServiceBinder extends Binder {
		NotificationService getService() {
        	return NotificationService.this;
        }
    }

	/**
	 * Show notification
	 * @param message	Notification message
	 */
	private void showNotification(String message) {
		Log.i("KiriTest", "showNotification in service");
		Resources appR = getResources();
        // The title is looked up by resource name at runtime, so the app must define an app_name
        // string.
        CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", getPackageName()));
        UnityGCMNotificationManager.showNotification(this, (String) txt, message, "");
	}
}
