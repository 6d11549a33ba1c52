/*
 * Sends push broadcasts into the app and checks what its receivers do with them. A message with
 * text becomes exactly one notification, and tapping it opens the home activity. A widget-sync
 * message adds one widget update broadcast. Neither the sync message nor a deleted-messages notice
 * shows a notification.
 */
package de.pridaria.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.pridaria.Host;
import de.pridaria.activity.HomeWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A push message, as Play services deliver it. */
	private void push(Intent message) {
		// The action and the app's own package limit the broadcast to this app's receivers; idling
		// the main looper runs them before the test inspects anything.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts every recorded APPWIDGET_UPDATE broadcast; the record keeps growing during a test, so
	 * callers compare against a count taken earlier.
	 */
	private int widgetUpdates() {
		int updates = 0;
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			updates += AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction()) ? 1 : 0;
		}
		return updates;
	}

	@Test
	public void messageWithTextIsNotifiedAndItsTapOpensHome() throws Exception {
		push(new Intent().putExtra("contentTitle", "Bike returned").putExtra("contentText", "Thank you for riding"));

		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Thank you for riding", shadowOf(notification).getContentText());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HomeWebViewActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void syncWidgetMessageRefreshesTheWidgetAndOtherTypesAreIgnored() throws Exception {
		int before = widgetUpdates();
		push(new Intent().putExtra("collapse_key", "syncWidget").putExtra("contentTitle", "not shown"));
		assertEquals(before + 1, widgetUpdates());

		push(new Intent().putExtra("message_type", "deleted_messages").putExtra("contentTitle", "Gone"));
		// This is checked after both pushes, so it also covers the sync message, even though that
		// message carried a title.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
