/*
 * Wraps NotificationManager calls for a Context. It finds active notifications by id or their age,
 * cancels one or all, and posts notifications on one high-importance channel. postNotification
 * picks an id, builds a tap intent to MainActivity and, for a positive action, a "Show" button
 * that opens LogActivity for a log timestamp. It then creates the channel before posting.
 */
package se.jalnobex.espressolog.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.security.SecureRandom;

import se.jalnobex.espressolog.android.ui.history.LogActivity;

public class NotificationHelper extends ContextWrapper {

	/**
	 * Fixed ids for callers. Posting again with the same id replaces the shown notification.
	 */
	public static final int NOTIF_SENSOR_EVENT = 1;
	public static final int NOTIF_LOG_EVENT = 2;

	/**
	 * Action codes read by postNotification. Only values above 0 add an action button.
	 */
	public static final int ACTION_NONE = -1;
	public static final int ACTION_SHOW_LOG = 1;

	public static final String NOTIF_CHANNEL_ID = "se.jalnobex.espressolog.android.NOTIF_CHANNEL_01";
	/**
	 * Passed as the channel's visible name. The id constant is what ties the builder to the
	 * channel.
	 */
	public static final String NOTIF_CHANNEL_NAME = "se.jalnobex.espressolog.android.NOTIF";

	private static final String TAG = NotificationHelper.class.getSimpleName();

	public NotificationHelper(Context base) {
		super(base);
	}

	// Returns the age in ms of an active notification, or -1 if it isn't active
	public long getNotificationAge(int id) {

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
		for (StatusBarNotification notification : notifications) {
			if (notification.getId() == id) {
				return (System.currentTimeMillis() - notification.getPostTime());
			}
		}
		return -1;

	}

	public StatusBarNotification[] getActiveNotifications() {

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		return notificationManager.getActiveNotifications();

	}

	public boolean activeNotification(int id) {

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
		for (StatusBarNotification notification : notifications) {
			if (notification.getId() == id) {
				return true;
			}
		}
		return false;

	}

	public void cancelAllNotifications() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public void cancelNotification(int id) {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	public void postNotification(Integer notificationId, Integer iconRef, String groupTitle, String title, String message, Integer action, Long timestamp) {

		// Needs at least one of title or message.
		if (title == null && message == null) return;

		int mId = 0;
		if (notificationId == null) {
			// A null id gets one from a RandomString built with length 6 and the digit set
			// "123456789", then parsed as an int.
			RandomString randomizer = new RandomString(6, new SecureRandom(), "123456789");
			mId = Integer.parseInt(randomizer.nextString().toUpperCase());
		}
		else {
			mId = notificationId;
		}

		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using mId as the request code keeps each notification's PendingIntent separate.
		PendingIntent p = PendingIntent.getActivity(this, mId, i, PendingIntent.FLAG_IMMUTABLE);

		// Recreating the channel with the same id on every post updates the existing channel.
		// createNotificationChannel must run before notify.
		NotificationChannel channel = new NotificationChannel(NOTIF_CHANNEL_ID, NOTIF_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_ALL)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(p)
			.setSmallIcon(R.drawable.ic_espresso_log_icon_24dp)
			.setContentTitle(title)
			.setSubText(groupTitle)
			.setContentText(message);


		// Optional large icon
		if (iconRef != null) {
			Log.i(TAG, "iconRef = " + iconRef);
			builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconRef));
		}

		// Set the icon background color to default app theme
		builder.setColor(ContextCompat.getColor(this, R.color.colorAppDefaultLight));

		Intent i2 = new Intent(this, se.jalnobex.espressolog.android.ui.history.LogActivity.class);
		i2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i2.setAction("se.jalnobex.espressolog.ACTION_LOG_AVAILABLE");
		// EXTRA_ID tells LogActivity which notification opened it.
		i2.putExtra("EXTRA_ID", mId);

		String actionTitle = "";

		// Other values leave the action title empty.
		switch(action) {
			case ACTION_SHOW_LOG:
				actionTitle = "Show";
				i2.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
				break;
			case ACTION_NONE:
				actionTitle = "";
				break;
		}

		if (action > 0) {
			// FLAG_ONE_SHOT lets the button's intent be sent only once.
			PendingIntent p1 = PendingIntent.getActivity(this, mId, i2, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			builder.addAction(R.drawable.ic_chevron_right_24dp, actionTitle, p1);
		}

		NotificationManager cm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		cm.createNotificationChannel(channel);
		cm.notify(mId, builder.build());

	}

}
