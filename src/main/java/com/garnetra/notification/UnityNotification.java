/*
 * Schedules and cancels one-off local notifications for Unity. send moves to the UI thread and
 * sets an RTC_WAKEUP alarm that, after inDelay seconds, broadcasts the id, title, message and icon
 * name to NotificationPublisher. The id serves as both the PendingIntent request code and the
 * notification id. That lets cancel rebuild a matching PendingIntent to drop the alarm and also
 * dismiss a notification already shown. Every call reads UnityPlayer.currentActivity, so a live
 * Unity activity is required.
 */
package com.garnetra.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class UnityNotification 
{	
    /**
     * inDelay is in seconds. For example, send(3, 60, ...) fires about a minute later, and sending
     * id 3 again replaces that pending alarm.
     */
    public static void send(final int inId, final int inDelay, final String inTitle, final String inMessage)
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    	{    			
			@Override
			public void run() 
			{
				startNotification(inId, PendingIntent.FLAG_UPDATE_CURRENT, inDelay, inTitle, inMessage, "icon");
			}
		});    	
    }
    
    public static void cancel(int inId)
	{
		Log.d("Unity", "cancel notification alarm id = " + inId);
		AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(UnityPlayer.currentActivity, NotificationPublisher.class);		
        // This matches the scheduled alarm because PendingIntent matching ignores extras: the same
        // target class and request code inId are enough.
        PendingIntent broadcast = PendingIntent.getBroadcast(UnityPlayer.currentActivity, inId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(broadcast);
        
        NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity .getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(inId);
	}
    
	private static void startNotification(int inId, int inIntentFlag, int inDelay, String inTitle, String inMessage, String inIconSmall)
	{			
		AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		
		Intent notificationIntent = new Intent(UnityPlayer.currentActivity, NotificationPublisher.class);		
		notificationIntent.putExtra("id", inId);
		notificationIntent.putExtra("title", inTitle);
		notificationIntent.putExtra("content", inMessage);
		notificationIntent.putExtra("iconSmall", inIconSmall);
		
        // Using inId as the request code keeps alarms with different ids apart.
        // FLAG_UPDATE_CURRENT swaps in the new extras when an id is reused.
        PendingIntent broadcast = PendingIntent.getBroadcast(UnityPlayer.currentActivity, inId, notificationIntent, inIntentFlag);

        // Current wall-clock time plus inDelay seconds. With a zero or negative delay the trigger
        // time is already past, so the alarm fires at once.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, inDelay);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
	}
}
