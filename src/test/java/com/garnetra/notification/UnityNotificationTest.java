/*
 * Checks that UnityNotification.send schedules an RTC wakeup alarm at the given delay, and that
 * firing the alarm's PendingIntent posts a notification under the given id with the given title,
 * text and the SDK icon. It then checks that cancel removes both the alarm and the shown
 * notification. The Unity activity is set up before any call, since UnityNotification takes no
 * context argument.
 */
package com.garnetra.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dornetor.sdk.base.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {

	@Test
	public void sendSchedulesTheNotificationAndCancelRemovesIt() throws Exception {
		Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager shown = shadowOf((NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE));
		// Read before send to bound the trigger time: 60 seconds must give now + 60000 ms, within
		// 1000 ms.
		long now = Calendar.getInstance().getTimeInMillis();

		UnityNotification.send(7, 60, "title", "text");
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(now + 60000, alarm.triggerAtTime, 1000);

		// Fires the alarm by hand; idling the main looper lets the work it triggers post the
		// notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shown.getNotification(7);
		assertEquals("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The small icon is the SDK's icon drawable.
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());

		// cancel(7) must clear both the pending alarm and the notification already shown.
		UnityNotification.cancel(7);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(shown.getNotification(7));
	}
}
