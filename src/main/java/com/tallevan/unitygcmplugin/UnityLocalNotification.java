package com.tallevan.unitygcmplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Local notification class for Unity using AlarmManager
 */
public class UnityLocalNotification {

	private static AlarmManager sManager = null;
	private static PendingIntent sPendingIntent = null;

	/**
	 * Start notification after the given interval
	 * @param message - Message to be parsed in Java side
	 * @param timeInterval - Delay [sec] until the notification, whole seconds only
	 */
	public static void startNotification(String message, float timeInterval) {
		
		Log.i("KiriTest", "startNotification in UnityLocalNotification");
		
		Activity activity = UnityPlayer.currentActivity;

		if(sManager == null) {
			sManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		Intent intent = new Intent(activity, NotificationService.class);
		intent.putExtra("message", message);
		sPendingIntent = PendingIntent.getService(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The seconds are cast to long before multiplying, so 2.9 becomes 2 and fires after 2000
		// ms; a new call replaces the pending alarm.
		sManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (long) timeInterval * 1000L, sPendingIntent);
	}

	/**
	 * Cancel all notifications
	 */
	public static void cancelAllNotification() {
		Log.i("KiriTest", "cancelAllNotification");
		
		// Does nothing until a notification has been started at least once.
		if(sManager != null ) {
			sManager.cancel(sPendingIntent);
		}
	}
}
