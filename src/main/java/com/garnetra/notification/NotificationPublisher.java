/*
 * Receives the alarm broadcast that UnityNotification schedules and posts a notification built
 * from the intent's title, content, iconSmall and id extras. Tapping the notification brings
 * UnityPlayerActivity forward. The id extra is also the notification id, so a later broadcast with
 * the same id replaces the notification on screen.
 */
package com.garnetra.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class NotificationPublisher extends BroadcastReceiver 
{
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Log.d("Unity", "NotificationPublisher onReceive!");
    	String title = intent.getStringExtra("title");
    	String content = intent.getStringExtra("content");
    	String iconSmall = intent.getStringExtra("iconSmall");

    	// A missing id extra falls back to 0, so all such notifications share id 0 and replace
    	// each other.
    	int notifyId = intent.getIntExtra("id", 0);
    	
    	// The icon is resolved by drawable name at runtime; send always passes "icon". An unknown
    	// name gives 0.
    	int smallIcon = context.getResources().getIdentifier(iconSmall, "drawable", context.getPackageName());
    	
		Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent. SINGLE_TOP reuses the activity when it is already on top instead of
		// stacking a new one.
		PendingIntent activity = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
    	
		Notification.Builder notificationBuilder = new Notification.Builder(context.getApplicationContext());
		
		notificationBuilder.setSmallIcon(smallIcon);
		notificationBuilder.setContentTitle(title);		
		notificationBuilder.setContentText(content);		
		notificationBuilder.setContentIntent(activity);
		// Without auto-cancel the notification stays after it is tapped. DEFAULT_ALL adds the
		// default sound, vibration and lights.
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		
		// getNotification is the older name for build() and returns the finished Notification.
		Notification notification = notificationBuilder.getNotification();		
		
		Log.d("Unity", "notify id = " + notifyId);
        
		NotificationManager notificationManager = (NotificationManager) context .getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifyId, notification);
    }
}
