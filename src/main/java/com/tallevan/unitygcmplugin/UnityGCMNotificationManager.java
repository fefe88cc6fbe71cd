package com.tallevan.unitygcmplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class UnityGCMNotificationManager {

	/**
	 * One fixed ID, so each post replaces the last notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Posts the notification, replacing the previous one; tapping it opens the app's launcher
	 * activity. The last argument is unused: its only caller, NotificationService, passes "".
	 */
	public static void showNotification(Context context, String title, String message, String extra) {
		// This is null when the app has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
