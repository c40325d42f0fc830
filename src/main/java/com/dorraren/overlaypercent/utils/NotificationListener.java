/*
 * Tracks posted notifications that have ticker text, keyed by id and package in a static list, and
 * broadcasts an approximate ticker line count for each one not already listed. The static access
 * flag, set on bind and cleared on unbind, tells MainActivity whether notification access is
 * active; unbind also empties the list. When the task is removed, an alarm restarts the service
 * one second later.
 */
package com.dorraren.overlaypercent.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {
	/**
	 * Static, so it is shared by every instance; it holds only notifications that had ticker text
	 * when posted.
	 */
	static ArrayList<Notif> notifications = new ArrayList<Notif>();
	public static boolean isNotificationAccessEnabled = false;

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// On KitKat and later a one-shot PendingIntent with request code 1 is set for 1000 ms of
		// elapsed realtime later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent restartService = new Intent(getApplicationContext(),
					this.getClass());
			restartService.setPackage(getPackageName());
			PendingIntent restartServicePI = PendingIntent.getService(
					getApplicationContext(), 1, restartService,
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext()
					.getSystemService(ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 1000, restartServicePI);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder binder = super.onBind(intent);
		isNotificationAccessEnabled = true;
		return binder;
	}

	@Override
	public synchronized boolean onUnbind(Intent intent) {
		boolean result = super.onUnbind(intent);
		isNotificationAccessEnabled = false;
		notifications.clear();
		return result;
	}

	/**
	 * Linear search using Notif.equals; returns the stored entry, or null when none matches.
	 */
	private Notif containsEquals(Notif item) {
		Iterator<Notif> itr = notifications.iterator();
		Notif notif;
		while (itr.hasNext()) {
			notif = itr.next();
			if (notif.equals(item)) {
				return notif;
			}
		}
		return null;
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Notif postedNotif = new Notif(sbn.getId(), sbn.getPackageName());
		// A notification without ticker text is neither tracked nor broadcast.
		if (sbn.getNotification().tickerText != null) {
			// A repost with the same id and package is already listed, so it sends nothing until
			// its removal takes it off the list.
			if (containsEquals(postedNotif) == null) {
				notifications.add(postedNotif);
				Intent i = new Intent(
						"com.dorraren.overlaypercent.NOTIFICATIONBROADCAST");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("ticker_length", approximateLineCount(sbn
						.getNotification().tickerText));
				sendBroadcast(i);
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {

		Notif item = new Notif(sbn.getId(), sbn.getPackageName());
		Notif fromList = containsEquals(item);
		if (fromList != null) {
			// remove matches by Notif.equals, so the stored entry with the same id and package is
			// removed.
			notifications.remove(item);
		}
	}

	/**
	 * Measures the text at 15 dp and divides by screen width less 24 dp, rounding up: at density 3
	 * and 1080 px width the divisor is 1008, so a 1500 px wide text gives 2.
	 */
	private int approximateLineCount(CharSequence text) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outmetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outmetrics);

		// Set system paints
		Rect bounds = new Rect();
		Paint paint = new Paint();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				15, outmetrics));
		paint.getTextBounds(text.toString(), 0, text.length(), bounds);
		int textWidth = bounds.width();
		return (int) Math.ceil((double) textWidth
				/ (outmetrics.widthPixels - TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
								outmetrics)));
	}

	/* a notification object that holds the id and the package that posted */
	class Notif {
		int id;
		String notifPackage;

		public Notif(int id, String notifPackage) {
			this.id = id;
			this.notifPackage = notifPackage;
		}

		@Override
		public boolean equals(Object cmp) {
			// Two entries are equal when both id and package match.
			if (!(cmp instanceof Notif))
				return false;

			return ((Notif) cmp).id == this.id
					&& ((Notif) cmp).notifPackage.equals(this.notifPackage);
		}
	}
}
