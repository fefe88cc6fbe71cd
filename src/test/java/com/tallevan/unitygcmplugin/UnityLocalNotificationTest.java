/*
 * Tests that UnityLocalNotification schedules NotificationService on an elapsed-realtime wakeup
 * alarm. Running that service with the alarm's saved intent must show the app name as title with
 * the given text. cancelAllNotification must then leave no alarm. The @After hook nulls two static
 * fields by reflection so the next test starts without them.
 */
package com.tallevan.unitygcmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UnityLocalNotificationTest {

	/** UnityLocalNotification keeps its alarm manager and intent in statics, which outlive this test's app. */
	@After
	public void forgetAlarm() throws Exception {
		for (String name : new String[] {"sManager", "sPendingIntent"}) {
			Field field = UnityLocalNotification.class.getDeclaredField(name);
			field.setAccessible(true);
			// The receiver is null because both fields are static.
			field.set(null, null);
		}
	}

	@Test
	public void startSchedulesTheServiceWhichShowsAppNameAndText() {
		Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));

		UnityLocalNotification.startNotification("first", 12);
		// A second start replaces the first, leaving one alarm. The 2.9 seconds is scheduled as
		// 2000 ms, so the fraction is dropped before the conversion to milliseconds. Exact
		// equality holds because Robolectric's clock does not move on its own.
		UnityLocalNotification.startNotification("hello", 2.9f);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.triggerAtTime);

		Intent delivered = shadowOf(alarm.operation).getSavedIntent();
		// Delivers the saved intent as the alarm would; startCommand(0, 1) calls onStartCommand
		// with flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class, delivered).create().startCommand(0, 1);
		Notification notification = shadowOf((NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		// The title is the app name rather than any value the caller passed.
		assertEquals("英雄101", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		UnityLocalNotification.cancelAllNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
