package com.dorraren.overlaypercent.utils;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Detects status bar expand and collapse from window changes and, before JB MR2, notification
 * tickers. Results go out as broadcasts.
 */
public class AccessibilityListener extends AccessibilityService {
	private static final String FLAG = "NotificationDetector";
	private Parcelable eventParcelable;
	private Notification notification;
	/**
	 * Static so MainActivity can ask whether the service connected. It is set on connect and
	 * cleared on interrupt and on unbind.
	 */
	private static boolean isInit = false;

	boolean isStatusBarExpanded;
	KeyguardManager keyguardManager;

	// Event data
	private CharSequence lastPackage = "none";
	private CharSequence lastTickerText = "";
	private long lastNotificationTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Events without a package or class name are dropped, since later checks call equals on
		// them.
		if (event == null || event.getPackageName() == null
				|| event.getClass() == null || event.getClassName() == null)
			return;

		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			try {
				// A systemui window with one of these class names counts as the expanded status
				// bar. Any other window change counts as collapsed.
				if (event.getPackageName().equals("com.android.systemui")
						&& (event.getClassName()
								.equals("com.android.systemui.statusbar.phone.PhoneStatusBa\u200c\u200br$ExpandedDialog")
								|| event.getClassName().equals(
										"android.widget.FrameLayout") || event
								.getClassName()
								.equals("com.android.systemui.statusbar.StatusBarSe\u200c\u200brvice$ExpandedDialog"))) {
					// The flag makes each transition broadcast only once. No expansion is reported
					// while the keyguard restricts input.
					if (!keyguardManager.inKeyguardRestrictedInputMode()
							&& !isStatusBarExpanded) {
						isStatusBarExpanded = true;
						Intent intent = new Intent();
						intent.setAction("com.dorraren.overlaypercent.STATUSBAR_EXPANDED");
						sendBroadcast(intent);
					}
				} else {
					// Status bar is not expanded
					if (isStatusBarExpanded) {
						isStatusBarExpanded = false;
						Intent intent = new Intent();
						intent.setAction("com.dorraren.overlaypercent.STATUSBAR_COLLAPSED");
						sendBroadcast(intent);
					}
				}
			} catch (Exception e) {
			}
		}

		// On newer releases, notifications arrive through NotificationListener instead.
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED 
				&& !Utils.isAndroidNewerThanJellyBeanMR2()) {
			// Only android pre jb-mr2 notifications.
			CharSequence packageName = event.getPackageName();

			// Ignore our own messages.
			if (packageName != null
					&& !packageName
							.equals("com.dorraren.overlaypercent")) {
				// get data
				eventParcelable = event.getParcelableData();
				// The timestamp updates on every notification event from another package, even
				// when nothing is broadcast.
				long deltaTime = System.currentTimeMillis()
						- lastNotificationTime;
				lastNotificationTime = System.currentTimeMillis();

				if (eventParcelable instanceof Notification) {
					notification = (Notification) eventParcelable;
					if (notification.tickerText != null) {
						// A ticker equal to the previous one is never rebroadcast. A new ticker
						// from the same package within 1000 ms is also dropped, but it still
						// becomes lastTickerText.
						if (!lastTickerText.equals(notification.tickerText)) {
							lastTickerText = notification.tickerText;
							if (!packageName.equals(lastPackage)
									|| deltaTime > 1000) {
								lastPackage = packageName;
								// Set and send intent
								Intent intent = new Intent();
								intent.setAction("com.dorraren.overlaypercent.NOTIFICATIONBROADCAST");
								intent.putExtra(
										"ticker_length",
										approximateLineCount(notification.tickerText));
								sendBroadcast(intent);
							}
						}

					} else {
						Log.d(FLAG, "damn! this notification is null");
					}
				}
			} // End outs
		} // End event

	}

	@Override
	protected void onServiceConnected() {
		// Set the type of events that this service wants to listen to. Others
		// won't be passed to this service.
		if (!isInit) {
			// This configuration is applied once. It is not applied again until onInterrupt or
			// onUnbind clears isInit.
			AccessibilityServiceInfo info = new AccessibilityServiceInfo();
			info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
					| AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

			// Set the type of feedback your service will provide.
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

			this.setServiceInfo(info);
			isInit = true;
		}

	}

	// This function will receive the notification text and return the
	// approximate line count for the current screen orientation of this text
	// view on the notification.
	private int approximateLineCount(CharSequence text) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outmetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outmetrics);

		// Set system paints
		Rect bounds = new Rect();
		Paint paint = new Paint();
		// Estimate is text width at 15 dp over screen width less 24 dp, rounded up. At density 2
		// on a 720 px screen, a 1000 px ticker gives ceil(1000 / 672) = 2. Empty text gives 0.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				15, outmetrics));
		paint.getTextBounds(text.toString(), 0, text.length(), bounds);
		int textWidth = bounds.width();
		return (int) Math.ceil((double) textWidth
				/ (outmetrics.widthPixels - TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
								outmetrics)));
	}

	@Override
	public void onInterrupt() {
		isInit = false;

	}

	@Override
	public boolean onUnbind(Intent intent) {
		isInit = false;
		return super.onUnbind(intent);
	}

	public static boolean isInit() {
		return isInit;
	}

}
