/*
 * Runs as a long-lived service that draws the battery percentage as text in a system overlay
 * window over the status bar, with a second position used while the lockscreen is up. initService
 * loads SharedPreferences into the inner OverlayView and adds it and a FullscreenDetectView to the
 * WindowManager. It then registers receivers whose battery, time, screen, dock, status bar, ticker
 * and locale events set view state that onDraw reads. Later preference edits arrive through
 * onSharedPreferenceChanged, and a bound client uses the Messenger protocol to read, move, save or
 * reset the position. Several setters end in calculateDefaultPosition, which turns alignment,
 * density, hour format and offsets into pixel coordinates, while the custom and lockscreen offset
 * setters only store values and need an explicit call.
 */
package com.dorraren.overlaypercent;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorraren.overlaypercent.utils.ChargeBlinkerHandler;
import com.dorraren.overlaypercent.utils.FullscreenDetectView;
import com.dorraren.overlaypercent.utils.OnFullScreenListener;
import com.dorraren.overlaypercent.utils.OnNotificationListener;
import com.dorraren.overlaypercent.utils.Utils;
import com.dorraren.overlaypercent.utils.VisualWorkaroundAlarm;

import java.util.Locale;

@SuppressLint("NewApi")
public class BatteryOverlayPercent extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Shared by every instance; it holds only ACTION_TIME_CHANGED and is used solely for
	 * mTimeChangeReceiver, which reruns hourFormatHandler.
	 */
	static IntentFilter timeIntentsFilter = new IntentFilter();

	static {
		timeIntentsFilter.addAction(Intent.ACTION_TIME_CHANGED);

	}

	private static final int DEVICE_IDLE = 0;
	private static final int DEVICE_IN_CALL = 1;
	private static final int DEVICE_PLAYING_MEDIA = 2;

	/**
	 * Horizontal offsets in dp from the alignment anchor: calculateDefaultPosition multiplies
	 * horizontalOffsetDefault by densityRatio, so 58 at 320 dpi (ratio 2.0) becomes 116 px.
	 * hourFormatHandler switches to PRE_ICS_AMPM_POS only on API 10 and below, in 12-hour or alt24
	 * mode without a custom position.
	 */
	private static final int DEFAULT_POS = 58;
	private static final int PRE_ICS_AMPM_POS = 90;

	/**
	 * Created in initService and set to null in onDestroy; every receiver and the message handler
	 * dereference it, so they rely on running between those two calls.
	 */
	OverlayView overView;
	FullscreenDetectView fullscreenDetect;
	private boolean isRunning = false;
	/**
	 * Request code for the alignment PendingIntent; with FLAG_UPDATE_CURRENT a repeated
	 * createNotification reuses the same PendingIntent instead of adding another.
	 */
	private static final int BOP_CODE = 1234;

	/**
	 * Values of Message.what understood by IncomingHandler; a bound client must send the same
	 * numbers, and MSG_GET_POSITION is also the code of every position reply.
	 */
	public static final int MSG_GET_POSITION = 0;
	public static final int MSG_SAVE_CUSTOM_POSITION = 1;
	public static final int MSG_SET_POSITION = 2;
	public static final int MSG_SET_FONT_SIZE = 5;
	public static final int MSG_REGISTER = 6;
	public static final int MSG_UNREGISTER = 7;
	public static final int MSG_RESET_POS = 8;

	private static final String FLAG = "BatteryOverlayPercent";

	/**
	 * Built at field initialization, so its Handler binds to the looper of the thread constructing
	 * the service, the main thread; client messages therefore run there alongside the broadcast
	 * receivers.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Non-null only in 12-hour or alt24 mode, where hourFormatHandler creates and registers it; a
	 * replacement must unregister the old instance first, as hourFormatHandler does.
	 */
	VisualWorkaroundAlarm amPMalarm;

	/**
	 * Single reply target: MSG_REGISTER stores the sender's replyTo, a second registration
	 * replaces the first, and MSG_UNREGISTER clears it so position replies stop.
	 */
	Messenger client;

	/**
	 * Handles client messages one at a time; position changes go straight to the view, and only
	 * MSG_SAVE_CUSTOM_POSITION persists anything.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_GET_POSITION:
					if (client != null) {
						try {
							// The reply carries the vertical baseline in arg1 and, through
							// getHorizontalOffset, the horizontal offset with any one-digit-hour
							// shift added back, so the client sees the value it would store.
							client.send(Message.obtain(null, MSG_GET_POSITION, overView.getVerticalPos(),
							                           overView.getHorizontalOffset()));
						} catch (RemoteException e) {
							Log.d(FLAG, "msg_get_position failed sending position to client!");
							e.printStackTrace();
						}
					}
					break;
				case MSG_SAVE_CUSTOM_POSITION:
					Log.d(FLAG, "Saving custom position!");
					// Writes the flag and both coordinates in one synchronous commit; each key
					// that changes fires onSharedPreferenceChanged, which hands the stored values
					// back to the view.
					SharedPreferences.Editor saveCustom = prefs.edit();
					saveCustom.putBoolean("prefCustomPosition", true);
					saveCustom.putInt("prefCustomVerticalPos", overView.getVerticalPos());
					saveCustom.putInt("prefCustomHorizontalOffsetPos", overView.getHorizontalOffset());
					saveCustom.commit();
					break;
				case MSG_REGISTER:
					client = msg.replyTo;
					break;
				case MSG_UNREGISTER:
					client = null;
					break;
				case MSG_SET_POSITION:
					// arg1 is the vertical position and arg2 the horizontal offset, both in
					// pixels; the view moves at once, but nothing is stored until
					// MSG_SAVE_CUSTOM_POSITION arrives.
					if (overView != null) {
						overView.setIsCustomPosition(true);
						overView.setVerticalPosCustom(msg.arg1);
						overView.setHorizontalOffsetCustom(msg.arg2);
						overView.calculateDefaultPosition();
					}
					break;
				case MSG_SET_FONT_SIZE:
					// obj must be a boxed Float; it becomes the text size in pixels on both
					// paints.
					overView.setFontSize((Float) msg.obj);
					break;
				case MSG_RESET_POS:
					// Restores the default font size and color, zeroes the lockscreen horizontal
					// offset, leaves custom mode and recomputes, then sends the fresh position so
					// the client can show where the text now sits.
					overView.setFontSize(overView.DEFAULT_FONT_SIZE);
					overView.setColor(OverlayView.DEFAULT, OverlayView.DEFAULT_COLOR);
					overView.setHorizontalLockscreenOffset(0);
					overView.setIsCustomPosition(false);
					overView.calculateDefaultPosition();
					if (client != null) {
						try {
							client.send(Message.obtain(null, MSG_GET_POSITION, overView.getVerticalPos(),
							                           overView.getHorizontalOffset()));
						} catch (RemoteException e) {
							Log.e(FLAG, "Message Handler Number: " + msg.what);
							e.printStackTrace();
						}
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Binding hands out the Messenger's binder; clients send to it and pass their own
		// Messenger as replyTo with MSG_REGISTER.
		return mMessenger.getBinder();
	}

	/**
	 * Swaps left and right in both the status bar and lockscreen alignment prefs, on API 18 and
	 * later only. An unset status bar alignment counts as the view's current one; center, the
	 * lockscreen default, is left as is. Each apply() fires onSharedPreferenceChanged, which
	 * loads the new value into the view.
	 */
	private void changeAlignments() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			SharedPreferences.Editor editor;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			editor = prefs.edit();
			// An unset pref falls back to the view's current alignment. The value is read once, so
			// after the first branch writes, the second test still sees the old value and only one
			// swap happens; the lockscreen pair below works the same way.
			int alignTypeValue = Integer.parseInt(prefs.getString("prefAlignType", Integer.toString(overView.getAlignType())));
			if (alignTypeValue == OverlayView.ALIGN_RIGHT) {
				editor.putString("prefAlignType", Integer.toString(OverlayView.ALIGN_LEFT)).apply();
				Log.d(FLAG, "saved aligntype left");
			}
			if (alignTypeValue == OverlayView.ALIGN_LEFT) {
				editor.putString("prefAlignType", Integer.toString(OverlayView.ALIGN_RIGHT)).apply();
				Log.d(FLAG, "saved aligntype right");
			}
			// A missing lockscreen pref defaults to center, which neither test matches, so nothing
			// is written.
			alignTypeValue = Integer.parseInt(prefs.getString("prefAlignTypeLockscreen", Integer.toString(OverlayView.ALIGN_CENTER)));
			if (alignTypeValue == OverlayView.ALIGN_RIGHT) {
				editor.putString("prefAlignTypeLockscreen", Integer.toString(OverlayView.ALIGN_LEFT)).apply();
			}
			if (alignTypeValue == OverlayView.ALIGN_LEFT) {
				editor.putString("prefAlignTypeLockscreen", Integer.toString(OverlayView.ALIGN_RIGHT)).apply();
			}

			overView.calculateDefaultPosition();
		} else {
			Log.d(FLAG, "This is <4.3 no alignment of statusbar");
		}
	}

	/**
	 * Posts a notification whose tap broadcasts CHANGEALIGNMENT; alignmentChangeReceiver catches
	 * that and runs changeAlignments. localeReceiver calls this when the locale direction and the
	 * status bar alignment disagree.
	 */
	@SuppressLint("NewApi")
	public void createNotification(View view) {
		final Intent intent = new Intent();
		intent.setAction("com.dorraren.overlaypercent.CHANGEALIGNMENT");
		final PendingIntent pIntent = PendingIntent.getBroadcast(this, BOP_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = new Notification.Builder(this)
				.setTicker(getString(R.string.locale_change_notification_title)).setDefaults(Notification.DEFAULT_ALL).setContentTitle(
						getString(R.string.locale_fix_notification_text)).setContentText(
						getString(R.string.locale_change_notification_text)).setSubText(
						getString(R.string.locale_change_notifiction_sub_text)).setSmallIcon(
						R.drawable.ic_locale_notification).setContentIntent(pIntent).setOnlyAlertOnce(true).build();
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Auto-cancel removes it once tapped, and the fixed id 0 makes each new post replace the
		// earlier one rather than stack.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, noti);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initService();
	}

	/**
	 * Order matters: the view is built first, preferences are copied into it, the listener is
	 * registered, both windows are added, receivers are registered, and only then do
	 * hourFormatHandler and onChargeInitialHandler run, since both read overView and the settings
	 * just loaded into it.
	 */
	private void initService() {
		isRunning = true;
		overView = new OverlayView(this);
		fullscreenDetect = new FullscreenDetectView(this);
		WindowManager.LayoutParams params;
		WindowManager.LayoutParams fullscreenParams;
		WindowManager wm;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		overView.setShowPercentSymbol(prefs.getBoolean("prefShowPercent", false));
		overView.setChargeTone(prefs.getBoolean("prefChargeTone", false));
		try {
			// getFloat throws ClassCastException when the key holds another type; the catch
			// rewrites it as a float default, and the paints keep the size init set.
			overView.setFontSize(prefs.getFloat("prefFontSize", overView.DEFAULT_FONT_SIZE));
		} catch (Exception e) {
			prefs.edit().remove("prefFontSize").apply();
			prefs.edit().putFloat("prefFontSize", overView.DEFAULT_FONT_SIZE).apply();
		}
		overView.setShowOnFullscreen(prefs.getBoolean("prefShowOnFullScreen", false));
		// The pref holds the positive "show while charging" form, so it is inverted before being
		// stored in the view.
		overView.setDoNotShowOnCharge(!prefs.getBoolean("prefShowWhileCharge", false));
		overView.setHideOnLockscreen(prefs.getBoolean("prefHideOnLockscreen", true));
		overView.setHideWhileLockscreenAndCharging(prefs.getBoolean("prefHideWhileLockscreenAndCharging", false));
		overView.setHideWhenFullyCharged(prefs.getBoolean("prefHideWhenFullyCharged", false));
		// setAlignType also loads both lockscreen offsets; setLockscreenAlignType then recomputes
		// with them in place.
		setAlignType();
		setLockscreenAlignType();
		overView.setBlinkWhileCharge(prefs.getBoolean("prefBlinkWhileCharging", false));
		overView.setIgnoreAMPMOffset(prefs.getBoolean("prefIgnoreAMPM", false));
		overView.setIgnoreLockscreenAMPMOffset(prefs.getBoolean("prefIgnoreLockscreenAMPM", true));
		overView.setMotoHack(prefs.getBoolean("prefUseMotoHack", true));
		overView.setHasOutline(prefs.getBoolean("prefHasOutline", true));
		overView.setOutlineWidth(prefs.getInt("prefStrokeWidth", overView.DEFAULT_OUTLINE_WIDTH));
		// The default is DEFAULT_HOUR_DIGIT_OFFSET, 9 dp rounded, e.g. 18 px at 320 dpi; since it
		// is nonzero, setSingleDigitOffset's 35 dp fallback applies only when 0 was stored.
		overView.setSingleDigitOffset(prefs.getInt("prefHourDigitOffset",
		                                           Math.round(overView.DEFAULT_HOUR_DIGIT_OFFSET)));

		overView.setColor(OverlayView.DEFAULT, prefs.getInt("prefColor", OverlayView.DEFAULT_COLOR));
		overView.setOutlineColor(OverlayView.DEFAULT, prefs.getInt("prefColorOutline", OverlayView.DEFAULT_OUTLINE_COLOR));
		overView.setAlt24Clock(prefs.getBoolean("prefEnableSingleHourClock", OverlayView.DEFAULT_ALT_CLOCK));
		// setMoneyTime only ever sets the flag, so once on it stays on for the life of the view;
		// the per-level block below depends on this check running first.
		if (Utils.checkMoneyTime(getBaseContext())) {
			overView.setMoneyTime();
		}
		// A missing coordinate reads as NULL_POS. These setters only store values; the
		// hourFormatHandler call at the end of initService recomputes and applies them.
		if (prefs.getBoolean("prefCustomPosition", false)) {
			int v = prefs.getInt("prefCustomVerticalPos", OverlayView.NULL_POS);
			int h = prefs.getInt("prefCustomHorizontalOffsetPos", OverlayView.NULL_POS);

			overView.setVerticalPosCustom(v);
			overView.setHorizontalOffsetCustom(h);
			Log.d(FLAG, "set to isCustomPosition = true!");
			overView.setIsCustomPosition(true);
		}

		// Thresholds, colors and font styles for HIGH, LOW and CRITICAL are read by onDraw only
		// when this flag is set. The font style default "1" is Typeface.BOLD, matching the bold
		// face init uses.
		if (overView.isMoneyTime()) {
			overView.setPercentForColor(OverlayView.HIGH, prefs.getInt("prefHighPercentageValue", 90));
			overView.setPercentForColor(OverlayView.LOW, prefs.getInt("prefLowPercentageValue", 25));
			overView.setPercentForColor(OverlayView.CRITICAL, prefs.getInt("prefCriticalPercentageValue", 10));

			overView.setColor(OverlayView.HIGH, prefs.getInt("prefColorHigh", Color.GREEN));
			overView.setOutlineColor(OverlayView.HIGH, prefs.getInt("prefColorOutlineHigh", Color.BLACK));
			overView.setColor(OverlayView.LOW, prefs.getInt("prefColorLow", Color.YELLOW));
			overView.setOutlineColor(OverlayView.LOW, prefs.getInt("prefColorOutlineLow", Color.BLACK));
			overView.setColor(OverlayView.CRITICAL, prefs.getInt("prefColorCritical", Color.RED));
			overView.setOutlineColor(OverlayView.CRITICAL, prefs.getInt("prefColorOutlineCritical", Color.BLACK));
			overView.setFontStyle(OverlayView.DEFAULT, Integer.parseInt(prefs.getString("prefFontStyle", "1")));
			overView.setFontStyle(OverlayView.HIGH, Integer.parseInt(prefs.getString("prefFontStyleHigh", "1")));
			overView.setFontStyle(OverlayView.LOW, Integer.parseInt(prefs.getString("prefFontStyleLow", "1")));
			overView.setFontStyle(OverlayView.CRITICAL, Integer.parseInt(prefs.getString("prefFontStyleCritical", "1")));
			overView.setSinglePercent(prefs.getBoolean("prefSinglePercentValue", false));
		}
		// Registered after the initial load; from here on every edited key is routed through
		// onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		int layout_type;
		// prefUseAltOverlay is read only here, so a change takes effect the next time the service
		// is created.
		if (prefs.getBoolean("prefUseAltOverlay", false)) {
			layout_type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		} else {
			layout_type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		}
		// Shown over the keyguard, laid out in screen coordinates, and neither touchable nor
		// focusable, so input passes to whatever lies beneath; the three-argument constructor
		// fills the width, and the height is then cut to the status bar.
		params = new WindowManager.LayoutParams(
				layout_type, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.height = getStatusBarHeight();
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		// A full-height strip, as wide as the status bar is tall, used by FullscreenDetectView;
		// its changes reach overView.screenChanged through the listener set below.
		fullscreenParams = new WindowManager.LayoutParams(
				getStatusBarHeight(), WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		wm.addView(overView, params);
		wm.addView(fullscreenDetect, fullscreenParams);
		fullscreenDetect.setOnFullScreenListener(overView);

		// The custom actions here are broadcast by other parts of the app; each receiver only
		// forwards into overView or the service's own helpers.
		registerReceiver(notifyReceiver, new IntentFilter("com.dorraren.overlaypercent.NOTIFICATIONBROADCAST"));
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(mTimeChangeReceiver, timeIntentsFilter);
		registerReceiver(alignmentChangeReceiver, new IntentFilter("com.dorraren.overlaypercent.CHANGEALIGNMENT"));

		// Register all the lockscreen stuff.
		registerReceiver(mLockscreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		// The lockscreen receiver is registered once per action; the single unregisterReceiver in
		// onDestroy removes all of its filters together, as it does for the two status bar
		// registrations.
		registerReceiver(mLockscreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(mLockscreenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		registerReceiver(mLockscreenReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));
		if (overView.isMoneyTime()) {
			registerReceiver(mLockscreenReceiver, new IntentFilter("bop.intent.action.PHONE_STATE"));
		}

		registerReceiver(mStatusBarReceiver, new IntentFilter("com.dorraren.overlaypercent.STATUSBAR_EXPANDED"));
		registerReceiver(mStatusBarReceiver, new IntentFilter("com.dorraren.overlaypercent.STATUSBAR_COLLAPSED"));
		registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
		if (amPMalarm != null) {
			registerReceiver(amPMalarm, new IntentFilter());
		}
		// hourFormatHandler decides between 24-hour and 12-hour handling and recomputes the
		// position; onChargeInitialHandler seeds the charging state.
		hourFormatHandler();
		onChargeInitialHandler();
	}

	/**
	 * Maps each changed key to one view setter, rereading the value from the preferences. Keys not
	 * listed, such as prefUseAltOverlay, only reach the log line at the end.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (overView != null) {
			if (key.equals("prefFontSize")) {
				overView.setFontSize(sharedPreferences.getFloat(key, overView.DEFAULT_FONT_SIZE));
			} else if (key.equals("prefShowPercent")) {
				overView.setShowPercentSymbol(sharedPreferences.getBoolean(key, OverlayView.DEFAULT_HAS_PERCENT));
			} else if (key.equals("prefChargeTone")) {
				overView.setChargeTone(sharedPreferences.getBoolean(key, false));
			} else if (key.equals("prefHideWhenFullyCharged")) {
				overView.setHideWhenFullyCharged(sharedPreferences.getBoolean(key, false));
			} else if (key.equals("prefHighPercentageValue")) {
				overView.setPercentForColor(OverlayView.HIGH, sharedPreferences.getInt(key, 90));
				overView.invalidate();
			} else if (key.equals("prefLowPercentageValue")) {
				overView.setPercentForColor(OverlayView.LOW, sharedPreferences.getInt(key, 25));
				overView.invalidate();
			} else if (key.equals("prefCriticalPercentageValue")) {
				overView.setPercentForColor(OverlayView.CRITICAL, sharedPreferences.getInt(key, 10));
				overView.invalidate();
			} else if (key.equals("prefShowOnFullScreen")) {
				overView.setShowOnFullscreen(sharedPreferences.getBoolean(key, OverlayView.DEFAULT_SHOW_ON_SCREEN));
			} else if (key.equals("prefColor")) {
				overView.setColor(OverlayView.DEFAULT, sharedPreferences.getInt(key, OverlayView.DEFAULT_COLOR));
			} else if (key.equals("prefColorOutline")) {
				overView.setOutlineColor(OverlayView.DEFAULT,
				                         sharedPreferences.getInt(key, OverlayView.DEFAULT_OUTLINE_COLOR));
			} else if (key.equals("prefColorHigh")) {
				overView.setColor(OverlayView.HIGH, sharedPreferences.getInt(key, Color.GREEN));
			} else if (key.equals("prefColorOutlineHigh")) {
				overView.setOutlineColor(OverlayView.HIGH, sharedPreferences.getInt(key, OverlayView.DEFAULT_OUTLINE_COLOR));
			} else if (key.equals("prefColorLow")) {
				overView.setColor(OverlayView.LOW, sharedPreferences.getInt(key, Color.YELLOW));
			} else if (key.equals("prefColorOutlineLow")) {
				overView.setOutlineColor(OverlayView.LOW, sharedPreferences.getInt(key, OverlayView.DEFAULT_OUTLINE_COLOR));
			} else if (key.equals("prefColorCritical")) {
				overView.setColor(OverlayView.CRITICAL, sharedPreferences.getInt(key, Color.RED));
			} else if (key.equals("prefColorOutlineCritical")) {
				overView.setOutlineColor(OverlayView.CRITICAL,
				                         sharedPreferences.getInt(key, OverlayView.DEFAULT_OUTLINE_COLOR));
			} else if (key.equals("prefShowWhileCharge")) {
				overView.setDoNotShowOnCharge(!sharedPreferences.getBoolean(key, false));
				onChargeInitialHandler();
			} else if (key.equals("prefIgnoreAMPM")) {
				overView.setIgnoreAMPMOffset(sharedPreferences.getBoolean(key, OverlayView.DEFAULT_IGNORE_AMPM));
			} else if (key.equals("prefIgnoreLockscreenAMPM")) {
				overView.setIgnoreLockscreenAMPMOffset(sharedPreferences.getBoolean(key,
				                                                                    OverlayView.DEFAULT_IGNORE_LOCKSCREEN_AMPM));
			} else if (key.equals("prefCustomPosition")) {
				// The three custom keys only store values without recomputing, so the view moves
				// at its next calculateDefaultPosition. After MSG_SAVE_CUSTOM_POSITION commits
				// them, the values already match the view.
				overView.setIsCustomPosition(sharedPreferences.getBoolean(key, false));
			} else if (key.equals("prefCustomVerticalPos")) {
				overView.setVerticalPosCustom(prefs.getInt(key, OverlayView.NULL_POS));
			} else if (key.equals("prefCustomHorizontalOffsetPos")) {
				overView.setHorizontalOffsetCustom(prefs.getInt(key, OverlayView.NULL_POS));
			} else if (key.equals("prefSinglePercentValue")) {
				overView.setSinglePercent(sharedPreferences.getBoolean(key, false));
			} else if (key.equals("prefLockscreenHorizontalOffsetPos")) {
				// The lockscreen offset setters don't recompute on their own, hence the explicit
				// call; a vertical value of -1 falls back to the regular vertical position.
				overView.setHorizontalLockscreenOffset(prefs.getInt(key, 0));
				overView.calculateDefaultPosition();
			} else if (key.equals("prefLockscreenVerticalOffsetPos")) {
				overView.setVerticalLockscreenOffset(prefs.getInt(key, -1));
				overView.calculateDefaultPosition();
			} else if (key.equals("prefStrokeWidth")) {
				overView.setOutlineWidth(prefs.getInt(key, overView.DEFAULT_OUTLINE_WIDTH));
			} else if (key.equals("prefHideOnLockscreen")) {
				overView.setHideOnLockscreen(prefs.getBoolean(key, OverlayView.DEFAULT_HIDE_ON_LOCKSCREEN));
			} else {
				// This test stands apart from the chain below, so the key is applied here and then
				// also reaches the final log line.
				if (key.equals("prefHideWhileLockscreenAndCharging")) {
					overView.setHideWhileLockscreenAndCharging(prefs.getBoolean(key,
					                                                            OverlayView.DEFAULT_HIDE_WHILE_LOCKSCREEN_AND_CHARGING));
				}
				if (key.equals("prefAlignTypeLockscreen")) {
					setLockscreenAlignType();
				} else if (key.equals("prefAlignType")) {
					setAlignType();
				} else if (key.equals("prefBlinkWhileCharging")) {
					overView.setBlinkWhileCharge(prefs.getBoolean(key, false));
				} else if (key.equals("prefEnableSingleHourClock")) {
					overView.setAlt24Clock(prefs.getBoolean(key, false));
					overView.calculateDefaultPosition();
				} else if (key.equals("prefHourDigitOffset")) {
					overView.setSingleDigitOffset(prefs.getInt("prefHourDigitOffset",
					                                           Math.round(overView.DEFAULT_HOUR_DIGIT_OFFSET)));
				} else if (key.equals("prefHasOutline")) {
					overView.setHasOutline(prefs.getBoolean(key, OverlayView.DEFAULT_HAS_OUTLINE));
				} else if (key.equals("prefUseMotoHack")) {
					overView.setMotoHack(prefs.getBoolean(key, OverlayView.DEFAULT_MOTO_HACK));
					// Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED
					// intent without registering anything; reapplying its level shows the switch
					// between the raw and adjusted value at once instead of at the next battery
					// broadcast.
					Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					overView.setBatteryLevel(overView.useMotoHack() ? Utils.attemptOnePercentHack(level) : level);
				} else if (key.equals("prefFontStyle")) {
					// Font style keys recheck the flag first, so one that became true after
					// startup is picked up here without a restart.
					if (Utils.checkMoneyTime(getBaseContext())) {
						overView.setMoneyTime();
					}
					overView.setFontStyle(OverlayView.DEFAULT, Integer.parseInt(prefs.getString("prefFontStyle", "1")));
				} else if (key.equals("prefFontStyleHigh")) {
					if (Utils.checkMoneyTime(getBaseContext())) {
						overView.setMoneyTime();
					}
					overView.setFontStyle(OverlayView.HIGH, Integer.parseInt(prefs.getString("prefFontStyleHigh", "1")));
				} else if (key.equals("prefFontStyleLow")) {
					if (Utils.checkMoneyTime(getBaseContext())) {
						overView.setMoneyTime();
					}
					overView.setFontStyle(OverlayView.LOW, Integer.parseInt(prefs.getString("prefFontStyleLow", "1")));
				} else if (key.equals("prefFontStyleCritical")) {
					if (Utils.checkMoneyTime(getBaseContext())) {
						overView.setMoneyTime();
					}
					overView.setFontStyle(OverlayView.CRITICAL, Integer.parseInt(prefs.getString("prefFontStyleCritical", "1")));
				} else {
					Log.d(FLAG, "overView is null! - key: " + key);
				}
			}
		}
	}

	/**
	 * Removes both windows, then unregisters every receiver initService registered.
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * this list has to match the registrations.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (overView != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overView);
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(fullscreenDetect);
			overView = null;
		}
		unregisterReceiver(mTimeChangeReceiver);
		unregisterReceiver(mStatusBarReceiver);
		unregisterReceiver(notifyReceiver);
		unregisterReceiver(mBatInfoReceiver);
		unregisterReceiver(mLockscreenReceiver);
		unregisterReceiver(localeReceiver);
		unregisterReceiver(alignmentChangeReceiver);
		// amPMalarm is non-null only while hourFormatHandler has it registered.
		if (amPMalarm != null) {
			unregisterReceiver(amPMalarm);
		}
		isRunning = false;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// On API 19 and later, removing the app's task schedules a one-shot alarm that starts this
		// service again 1000 ms later on the elapsed-realtime clock, which does not wake a
		// sleeping device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Android 4.4 detected - if our
											// service is killed, restart it!
			Intent restartService = new Intent(getApplicationContext(),
			                                   this.getClass());
			restartService.setPackage(getPackageName());
			PendingIntent restartServicePI = PendingIntent.getService(
					getApplicationContext(), 1, restartService,
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(
					Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,
			                 restartServicePI);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// rebuilds everything, and the intent here is never read.
		return START_STICKY;
	}

	/*
	 * OverlayView Stuff
	 */

	class OverlayView extends View implements OnFullScreenListener,
	                                          OnNotificationListener, VisualWorkaroundAlarm.AMPMListener {

		/**
		 * The view draws batteryLevelString with a fill paint over an optional stroke paint, at
		 * one pixel position for the status bar and another for the lockscreen. Text is centered
		 * on the x coordinate and sits on the y coordinate as its baseline.
		 */
		private String FLAG = "OverlayView";

		public static final boolean DEFAULT_SHOW_ON_SCREEN = false;
		public static final boolean DEFAULT_HAS_PERCENT = false;
		public static final boolean DEFAULT_IGNORE_AMPM = false;
		public static final boolean DEFAULT_HIDE_ON_LOCKSCREEN = true;
		public static final boolean DEFAULT_ALT_CLOCK = false;
		public static final boolean DEFAULT_IGNORE_LOCKSCREEN_AMPM = true;
		public static final boolean DEFAULT_HIDE_WHILE_LOCKSCREEN_AND_CHARGING = false;
		public static final boolean DEFAULT_MOTO_HACK = true;
		public static final boolean DEFAULT_HAS_OUTLINE = true;
		/**
		 * Instance fields rather than constants because init derives them from display metrics: 12
		 * sp in pixels for the font and 9 dp rounded for the hour digit offset.
		 */
		float DEFAULT_FONT_SIZE = 0;

		float DEFAULT_HOUR_DIGIT_OFFSET = 0;
		int DEFAULT_OUTLINE_WIDTH = 4;

		public static final int DEFAULT_COLOR = Color.WHITE;
		public static final int DEFAULT_OUTLINE_COLOR = Color.BLACK;
		/**
		 * Milliseconds the overlay stays hidden per ticker line in onNotification.
		 */
		private static final int TICKER_SEGMENT_DELAY = 3400;
		/**
		 * Baseline in dp; calculateDefaultPosition scales it, giving 36 px at 320 dpi.
		 */
		private static final int verticalPosDefault = 18;

		/**
		 * Indexes into percentsForColors, colors, colorOutlines and fontStyles.
		 */
		public static final int CRITICAL = 0;
		public static final int LOW = 1;
		public static final int DEFAULT = 2;
		public static final int HIGH = 3;

		/**
		 * Stored in prefs as decimal strings and parsed with Integer.parseInt before reaching the
		 * view.
		 */
		public static final int ALIGN_LEFT = 0;
		public static final int ALIGN_CENTER = 1;
		public static final int ALIGN_RIGHT = 2;

		public static final int NULL_POS = -1024;

		/**
		 * Starts as 2 dp, and init converts it to pixels; onDraw shifts "100" left by this many
		 * pixels.
		 */
		private int fullyChargedNumberOffset = 2;
		private int horizontalOffsetDefault = DEFAULT_POS;

		/**
		 * horizontalPos is the absolute x of the text center; horizontalOffset is its distance
		 * from the alignment anchor, and horizontalOffsetCustom is the user's stored offset.
		 */
		private int horizontalPos;
		private int horizontalOffset;
		private int horizontalOffsetCustom;
		private int verticalPos;
		private int verticalPosCustom;

		private float singleDigitOffset = 0;
		private int batteryLevel;
		/**
		 * Shown as "?" until the first setBatteryLevel.
		 */
		private String batteryLevelString = "?";
		private boolean isCharging;
		private boolean doNotShowOnCharge;
		private boolean showOnFullScreen;
		private boolean isFullscreen;
		/**
		 * A drawing flag separate from View visibility: the charge blinker and ticker hiding flip
		 * it, while status bar expansion uses setVisibility instead.
		 */
		private boolean isVisible;
		private Paint mLoadPaint;
		private Paint mOutlinePaint;
		private float fontSize;
		private int alignType;
		private int alignTypeLockscreen;
		private boolean lockscreen;
		private int horizontalLockscreenOffset;
		private int verticalLockscreenOffset;
		private int horizontalLockscreenPos;
		private boolean singlePercent;
		private boolean moneyTime = false;
		/**
		 * onDraw reads only the HIGH, LOW and CRITICAL entries.
		 */
		private int[] percentsForColors = {10, 25, 0, 90};
		/**
		 * Zero until initService calls setColor and setOutlineColor.
		 */
		private int[] colors = new int[4];
		private int[] colorOutlines = new int[4];
		private int[] fontStyles = new int[4];
		private boolean hasPercentSymbol;
		private boolean hideWhenFullyCharged;
		private boolean hideOnLockscreen;
		private Typeface fontStyle;
		private boolean hideWhileLockscreenAndCharging;
		private boolean useMotoHack;
		private boolean isCustomPosition = false;
		private boolean blinkWhileCharge;
		private boolean ignoreAMPMoffset;
		/**
		 * Recomputed by each calculateDefaultPosition; it is true also when the AM/PM offset is
		 * ignored.
		 */
		boolean is24HourFormat = true;
		private boolean ignoreLockscreenAMPMoffset;
		ChargeBlinkerHandler chargeBlinkerHandler;
		/**
		 * Set through setTimeDigit and onTimeDigitChange; it changes positions only on the 12-hour
		 * path.
		 */
		private boolean isOneDigitHour;
		private boolean alt24Clock;
		private boolean hasOutline;
		private boolean chargeTone;
		private DisplayMetrics metrics;
		/**
		 * Density in dpi over 160, e.g. 2.0 at 320 dpi; it multiplies every dp default.
		 */
		private float densityRatio;
		private int outlineWidth;

		public OverlayView(Context context) {
			super(context);
			init();
		}

		private void init() {
			// 12 sp at the current font scale, in pixels.
			DEFAULT_FONT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
			DEFAULT_HOUR_DIGIT_OFFSET = Math.round(9 * (getResources().getDisplayMetrics().densityDpi / 160.0f));

			// Both tests pass above 500 dpi, so the width becomes 8 at 480 dpi but 4 × 2 × 4 = 32
			// at 560 dpi.
			if (getResources().getDisplayMetrics().densityDpi > 400) {
				DEFAULT_OUTLINE_WIDTH *= 2;
			}
			if (getResources().getDisplayMetrics().densityDpi > 500) {
				DEFAULT_OUTLINE_WIDTH *= 4;
			}
			isVisible = true;
			isCharging = false;
			alignType = ALIGN_RIGHT;
			alignTypeLockscreen = ALIGN_CENTER;
			horizontalLockscreenOffset = 0;

			metrics = getResources().getDisplayMetrics();
			densityRatio = metrics.densityDpi / 160.0f;
			// For example 2 dp × 2.0 = 4 px at 320 dpi.
			fullyChargedNumberOffset = Math.round(densityRatio * fullyChargedNumberOffset);
			fontStyle = Typeface.defaultFromStyle(Typeface.BOLD);
			mLoadPaint = new Paint();
			mLoadPaint.setAlpha(200);
			mLoadPaint.setAntiAlias(true);
			mLoadPaint.setTextAlign(Align.CENTER);
			mLoadPaint.setStyle(Style.FILL);
			mLoadPaint.setTypeface(fontStyle);
			mLoadPaint.setTextSize(DEFAULT_FONT_SIZE);
			// colors[DEFAULT] is still zero here; initService sets the real color right after
			// construction.
			mLoadPaint.setColor(colors[DEFAULT]);
			mLoadPaint.setStrokeWidth(2f);
			mOutlinePaint = new Paint();
			mOutlinePaint.setAntiAlias(true);
			mOutlinePaint.setTextAlign(Align.CENTER);
			mOutlinePaint.setTypeface(fontStyle);
			mOutlinePaint.setTextSize(DEFAULT_FONT_SIZE);
			mOutlinePaint.setColor(colorOutlines[DEFAULT]);
			mOutlinePaint.setStyle(Style.STROKE);
			mOutlinePaint.setStrokeWidth(DEFAULT_OUTLINE_WIDTH);
			// Runs before the view is laid out, so getWidth() is 0 and the center and right
			// positions stay provisional until onLayout recomputes them.
			calculateDefaultPosition();
			// ChargeBlinkerHandler calls this runnable while started; each call flips isVisible
			// and redraws.
			chargeBlinkerHandler = new ChargeBlinkerHandler(new Runnable() {

				@Override
				public void run() {
					setIsVisible(!isVisible); // toggle visibility...
				}
			});
		}

		/**
		 * Hides the overlay while a notification ticker scrolls, one delay segment per line.
		 */
		@Override
		public synchronized void onNotification(int lineCount) {
			// Hides only if currently visible, so a ticker that arrives while hidden does not
			// extend the delay. Visibility returns after lineCount × 3400 ms, e.g. 6800 ms for two
			// lines.
			if (lineCount > 0) {
				if (isVisible) {
					BatteryOverlayPercent.this.overView.setIsVisible(false);
					getHandler().postDelayed(new Runnable() {

						@Override
						public void run() {
							BatteryOverlayPercent.this.overView.setIsVisible(true);
						}
					}, lineCount * TICKER_SEGMENT_DELAY);
				}
			}
		}

		/**
		 * Called by FullscreenDetectView through the listener set in initService.
		 */
		@Override
		public void screenChanged(boolean isFullscreen) {
			// Callback when the screen state changes.
			this.isFullscreen = isFullscreen;
			invalidate();
		}

		/**
		 * Called through AMPMListener by VisualWorkaroundAlarm with the new one-digit state.
		 */
		@Override
		public void onTimeDigitChange(boolean isOneDigit) {
			this.isOneDigitHour = isOneDigit;
			calculateDefaultPosition(); // Recalculate in case we needed it -
			// alt24 or normal (24h).
			invalidate();
		}

		protected void calculateDefaultPosition() {
			// Ignoring the AM/PM offset counts as 24-hour; otherwise alt24Clock forces the 12-hour
			// path even when the system uses 24-hour time.
			if (ignoreAMPMoffset) {
				is24HourFormat = true;
			} else {
				is24HourFormat = android.text.format.DateFormat.is24HourFormat(this.getContext()) && !alt24Clock;
			}
			if (!isCustomPosition) {
				// Example at 320 dpi: 58 × 2.0 = 116 px. With a one-digit 12-hour time and an 18
				// px singleDigitOffset, left and right alignment end up at 98 px.
				horizontalOffset = (int) (horizontalOffsetDefault * densityRatio);
				if (!is24HourFormat && isOneDigitHour) {
					if ((alignType == ALIGN_RIGHT) || (alignType == ALIGN_LEFT)) {
						horizontalOffset = (int) (horizontalOffset - singleDigitOffset);
					}
					// In center alignment the one-digit case takes the custom offset even outside
					// custom mode.
					if (alignType == ALIGN_CENTER) {
						horizontalOffset = horizontalOffsetCustom;
					}
					Log.d(FLAG, "single digit");
				} else {
					Log.d(FLAG, "Default 24 or two digit");
				}

				verticalPos = (int) (verticalPosDefault * densityRatio);
			} else {
				// Custom mode subtracts the digit shift from the stored offset, e.g. 116 − 18 =
				// 98; getHorizontalOffset adds it back when the position is saved.
				if (!is24HourFormat && isOneDigitHour) {
					if ((alignType == ALIGN_RIGHT) || (alignType == ALIGN_LEFT)) {
						horizontalOffset = (int) (horizontalOffsetCustom - singleDigitOffset);
					}
					if (alignType == ALIGN_CENTER) {
						horizontalOffset = horizontalOffsetCustom;
					}
					Log.d(FLAG, "single digit");
				} else {

					horizontalOffset = horizontalOffsetCustom;
					Log.d(FLAG, "Custom 24 or two digit");
					Log.d(FLAG, "horizontalOffset :" + horizontalOffsetCustom);
				}
				verticalPos = verticalPosCustom;
			}

			// Right alignment measures from the right edge: width 720 with offset 116 gives x =
			// 604; center gives 360 + 116 = 476; left gives 116.
			switch (alignType) {
			case ALIGN_LEFT:
				horizontalPos = horizontalOffset;
				break;
			case ALIGN_CENTER:
				horizontalPos = (getWidth() / 2) + horizontalOffset;
				break;
			case ALIGN_RIGHT:
				horizontalPos = getWidth() - horizontalOffset;
				break;
			}
			// Runs after verticalPos is settled because a negative lockscreen vertical offset
			// takes its value.
			calculateLockscreen();
			Log.d(FLAG, "Lockscreen Calculations - HorizontalLockscreenPos: " + horizontalLockscreenPos
			      + " HorizontalOffset: " + horizontalLockscreenOffset + " AlignLockscreen: "
			      + Integer.toString(alignTypeLockscreen));
			invalidate();
			Log.d(FLAG, "calculated default - alignType: " + alignType + " hPos: " + horizontalPos + ", vPos:"
			      + verticalPos + " , hPosOffset: " + horizontalOffset);

		}

		/**
		 * Calculate the lockscreen position.
		 */
		private void calculateLockscreen() {
			// A negative vertical lockscreen offset means "use the regular vertical position".
			if (verticalLockscreenOffset < 0) {
				verticalLockscreenOffset = verticalPos;
			}
			// The one-digit shift is subtracted inside the offset. For center alignment at width
			// 720, offset 0 and shift 18, x = 360 + (0 − 18) = 342; with the shift off or ignored,
			// x = 360.
			if (!is24HourFormat && isOneDigitHour
			    && !ignoreLockscreenAMPMoffset) {
				switch (alignTypeLockscreen) {
				case ALIGN_LEFT:
					horizontalLockscreenPos = (int) (horizontalLockscreenOffset - singleDigitOffset);
					break;
				case ALIGN_CENTER:
					horizontalLockscreenPos = (getWidth() / 2)
					                          + (int) (horizontalLockscreenOffset - singleDigitOffset);
					break;
				case ALIGN_RIGHT:
					horizontalLockscreenPos = getWidth()
					                          - (int) (horizontalLockscreenOffset - singleDigitOffset);
					break;
				}
			} else {
				switch (alignTypeLockscreen) {
				case ALIGN_LEFT:
					horizontalLockscreenPos = horizontalLockscreenOffset;
					break;
				case ALIGN_CENTER:
					horizontalLockscreenPos = (getWidth() / 2) + horizontalLockscreenOffset;
					break;
				case ALIGN_RIGHT:
					horizontalLockscreenPos = getWidth() - horizontalLockscreenOffset;
					break;
				}
			}
		}

		/**
		 * getWidth() is known only after layout, so the anchor math from calculateDefaultPosition
		 * is repeated here with the real width; the offsets themselves are not recomputed.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			switch (alignType) {
			case ALIGN_LEFT:
				horizontalPos = horizontalOffset;
				break;
			case ALIGN_CENTER:
				horizontalPos = (getWidth() / 2) + horizontalOffset;
				break;
			case ALIGN_RIGHT:
				horizontalPos = getWidth() - horizontalOffset;
				break;
			}
			calculateLockscreen();
		}

		protected void setDefaultHorizontalPosition(int value) {
			horizontalOffsetDefault = value;
		}

		/**
		 * Example: 57 gives "57", or "5" with singlePercent; 7 stays "7"; 100 gives "F". The
		 * percent sign is appended afterwards, e.g. "5%".
		 */
		protected void setBatteryLevel(int level) {
			batteryLevel = level;
			if (singlePercent) {
				if (level >= 10) {
					batteryLevelString = String.valueOf(batteryLevel / 10);
				} else {
					batteryLevelString = String.valueOf(batteryLevel);
				}
				if (level >= 100) {
					batteryLevelString = "F";
				}
			} else {
				batteryLevelString = String.valueOf(batteryLevel);
			}
			batteryLevelString = hasPercentSymbol ? batteryLevelString + "%" : batteryLevelString;
			invalidate();
		}

		protected void setShowOnFullscreen(boolean value) {
			showOnFullScreen = value;
			invalidate();
		}

		protected void setDoNotShowOnCharge(boolean value) {
			doNotShowOnCharge = value;
			invalidate();
		}

		/**
		 * Starts the blinker when charging begins and, on unplug, stops it and forces the text
		 * visible so it does not stay hidden mid-blink.
		 */
		protected void setIsCharging(boolean value) {
			this.isCharging = value;
			invalidate();
			if (value) {
				if (blinkWhileCharge) {
					chargeBlinkerHandler.start();
				}
			} else {
				if (blinkWhileCharge) {
					chargeBlinkerHandler.stop();
					setIsVisible(true);
				}
			}

		}

		protected void setIgnoreAMPMOffset(boolean value) {
			this.ignoreAMPMoffset = value;
			calculateDefaultPosition();
		}

		protected void setIgnoreLockscreenAMPMOffset(boolean value) {
			this.ignoreLockscreenAMPMoffset = value;
			calculateDefaultPosition();
		}

		protected boolean isCustomPosition() {
			return this.isCustomPosition;
		}

		protected void setVerticalPosCustom(int value) {
			this.verticalPosCustom = value;
		}

		protected void setHorizontalOffsetCustom(int value) {
			this.horizontalOffsetCustom = value;
		}

		/**
		 * Both paints get the size so the outline keeps tracing the fill text.
		 */
		protected void setFontSize(float fontSize) {
			this.fontSize = fontSize;

			mLoadPaint.setTextSize(fontSize);
			mOutlinePaint.setTextSize(fontSize);
			invalidate();
		}

		/**
		 * Set the offset for a single digit hour on the clock. A value of 0 falls back to 35dp.
		 */
		protected void setSingleDigitOffset(float value) {
			if (value != 0) {
				this.singleDigitOffset = value;
			} else {
				this.singleDigitOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources()
						.getDisplayMetrics());
			}
			calculateDefaultPosition();
		}

		/**
		 * Changes only the stroke paint; DEFAULT_OUTLINE_WIDTH keeps its value.
		 */
		protected void setOutlineWidth(int value) {
			this.mOutlinePaint.setStrokeWidth(value);
			invalidate();
		}

		protected float getSingleDigitOffset() {
			return this.singleDigitOffset;
		}

		/**
		 * Only the DEFAULT slot goes straight into the paint; the other slots are applied by
		 * onDraw when the per-level flag is on.
		 */
		protected void setColor(int value, int color) {
			this.colors[value] = color;
			if (value == DEFAULT) {
				this.mLoadPaint.setColor(color);
			}
			invalidate();
		}

		protected void setOutlineColor(int value, int color) {
			this.colorOutlines[value] = color;
			if (value == DEFAULT) {
				this.mOutlinePaint.setColor(color);
			}
			invalidate();
		}

		protected void setPercentForColor(int value, int percent) {
			this.percentsForColors[value] = percent;
			invalidate();
		}

		/**
		 * Stored as Typeface style ints and turned into a Typeface only in onDraw.
		 */
		protected void setFontStyle(int value, int style) {
			this.fontStyles[value] = style;
			invalidate();
		}

		protected void setMotoHack(boolean value) {
			this.useMotoHack = value;
		}

		/**
		 * Rebuilds the string through setBatteryLevel so the sign appears or disappears right
		 * away.
		 */
		protected void setShowPercentSymbol(boolean hasPercent) {
			this.hasPercentSymbol = hasPercent;
			setBatteryLevel(this.batteryLevel);
			invalidate();
		}

		protected void setTimeDigit(boolean isOneDigit) {
			this.isOneDigitHour = isOneDigit;
			calculateDefaultPosition();
		}

		/**
		 * Does not recompute; callers follow with calculateDefaultPosition or rely on a later
		 * call.
		 */
		protected void setIsCustomPosition(boolean value) {
			this.isCustomPosition = value;
		}

		protected void setHasOutline(boolean value) {
			this.hasOutline = value;
			invalidate();
		}

		protected void setChargeTone(boolean value) {
			this.chargeTone = value;
		}

		/* Accessing stuff */

		public void setIsVisible(boolean value) {

			this.isVisible = value;
			invalidate();
		}

		/**
		 * Set by mLockscreenReceiver; onDraw switches between status bar and lockscreen
		 * coordinates on it.
		 */
		public void setLockscreen(boolean value) {
			this.lockscreen = value;
			invalidate();
			Log.d(FLAG, "view isVisible -" + isVisible);
		}

		/**
		 * Does not recompute; callers follow with calculateDefaultPosition.
		 */
		public void setHorizontalLockscreenOffset(int value) {
			this.horizontalLockscreenOffset = value;
		}

		/**
		 * Set the vertical offset for the lock screen. A negative value falls back to the regular vertical position.
		 */
		public void setVerticalLockscreenOffset(int value) {
			if (value < 0) {
				this.verticalLockscreenOffset = verticalPos;
			} else {
				this.verticalLockscreenOffset = value;
			}
		}

		/**
		 * Each alignment setter recomputes right away so the next draw uses the new anchor.
		 */
		public void setAlignType(int value) {
			alignType = value;
			calculateDefaultPosition();
		}

		public void setAlignTypeLockscreen(int value) {
			alignTypeLockscreen = value;
			calculateDefaultPosition();
		}

		public int getVerticalPos() {
			return this.verticalPos;
		}

		public boolean getAlt24Clock() {
			return this.alt24Clock;
		}

		public void setAlt24Clock(boolean value) {
			this.alt24Clock = value;
			calculateDefaultPosition();
		}

		/**
		 * Used when saving settings from the overlay itself.
		 */
		public int getHorizontalOffset() {
			// Example: right alignment, 12-hour, one-digit hour, horizontalOffset 98 and shift 18
			// gives 116, the two-digit value that custom mode later reduces again.
			if ((alignType == ALIGN_CENTER) || (ignoreAMPMoffset)) {
				return this.horizontalOffset;
			}
			if (DateFormat.is24HourFormat(getContext()) && !alt24Clock) { // 24h
				return this.horizontalOffset;
			}
			if (isOneDigitHour) {
				return Math.round(this.horizontalOffset + singleDigitOffset);
			} else { // Two digit AM-PM
				return this.horizontalOffset;
			}
		}

		public boolean getDoNotShowOnCharge() {
			return this.doNotShowOnCharge;
		}

		public boolean getChargeTone() {
			return this.chargeTone;
		}

		public int getAlignType() {
			return this.alignType;
		}

		public int getAlignTypeLockscreen() {
			return this.alignTypeLockscreen;
		}

		public boolean isOneDigitHour() {
			return this.isOneDigitHour;
		}

		protected boolean getIgnoreAMPMOffset() {
			return this.ignoreAMPMoffset;
		}

		protected boolean isCharging() {
			return this.isCharging;
		}

		protected boolean isMoneyTime() {
			return this.moneyTime;
		}

		protected boolean useMotoHack() {
			return this.useMotoHack;
		}

		protected void setHideOnLockscreen(boolean value) {
			this.hideOnLockscreen = value;
		}

		protected void setHideWhileLockscreenAndCharging(boolean value) {
			this.hideWhileLockscreenAndCharging = value;
		}

		protected void setSinglePercent(boolean value) {
			this.singlePercent = value;
			setBatteryLevel(this.batteryLevel); // Refresh
		}

		protected void setMoneyTime() {
			this.moneyTime = true;
		}

		protected void setHideWhenFullyCharged(boolean value) {
			this.hideWhenFullyCharged = value;
		}

		/**
		 * Takes effect even mid-charge: turning it off stops the blinker and shows the text,
		 * turning it on starts it.
		 */
		protected void setBlinkWhileCharge(boolean value) {
			this.blinkWhileCharge = value;
			if (!blinkWhileCharge && isCharging) {
				if (chargeBlinkerHandler != null) {
					chargeBlinkerHandler.stop();
					setIsVisible(true);
				}
			} else if (blinkWhileCharge && isCharging) {
				if (chargeBlinkerHandler != null) {
					chargeBlinkerHandler.start();
				}
			}
		}

		/**
		 * Any one of these hides the overlay: fullscreen without showOnFullScreen, charging while
		 * set not to show on charge, the lockscreen with hideOnLockscreen, the lockscreen while
		 * charging with hideWhileLockscreenAndCharging, or a level of 100 with hideWhenFullyCharged.
		 */
		private boolean showOverlayAllowed() {
			if ((isFullscreen && !showOnFullScreen)
			    || (isCharging && doNotShowOnCharge) || (lockscreen && hideOnLockscreen)
			    || (lockscreen && isCharging && hideWhileLockscreenAndCharging)
			    || (hideWhenFullyCharged && batteryLevel == 100)) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Two gates: showOverlayAllowed for settings and device states, then isVisible for
			// blinking and ticker hiding.
			if (showOverlayAllowed()) {
				if (this.isVisible) {
					if (moneyTime) {
						// With the defaults 90, 25 and 10: 95 is HIGH, 50 is DEFAULT, 20 is LOW
						// and 8 is CRITICAL. LOW is tested before CRITICAL, so CRITICAL wins only
						// inside the LOW range.
						if (this.batteryLevel >= percentsForColors[HIGH]) {
							mLoadPaint.setColor(colors[HIGH]);
							mOutlinePaint.setColor(colorOutlines[HIGH]);
							fontStyle = Typeface.defaultFromStyle(this.fontStyles[HIGH]);
						} else if (this.batteryLevel <= percentsForColors[LOW]) {
							if (this.batteryLevel <= percentsForColors[CRITICAL]) {
								mLoadPaint.setColor(colors[CRITICAL]);
								mOutlinePaint.setColor(colorOutlines[CRITICAL]);
								fontStyle = Typeface.defaultFromStyle(this.fontStyles[CRITICAL]);
							} else {
								mLoadPaint.setColor(colors[LOW]);
								mOutlinePaint.setColor(colorOutlines[LOW]);
								fontStyle = Typeface.defaultFromStyle(this.fontStyles[LOW]);
							}
						} else {
							mLoadPaint.setColor(colors[DEFAULT]);
							mOutlinePaint.setColor(colorOutlines[DEFAULT]);
							fontStyle = Typeface.defaultFromStyle(fontStyles[DEFAULT]);
						}
						mLoadPaint.setTypeface(fontStyle);
						mOutlinePaint.setTypeface(fontStyle);
					}
					int fullyCharged;
					// "100" shifts left by fullyChargedNumberOffset, e.g. 4 px at 320 dpi.
					if (this.batteryLevel == 100) {
						fullyCharged = this.fullyChargedNumberOffset;
					} else {
						fullyCharged = 0;
					}
					// Only draw when not by the lockscreen OR if not
					// hidden on lockscreen.
					if (lockscreen && !hideOnLockscreen) {
						// The lockscreen uses its own x and vertical offset. The stroke is drawn
						// first so the fill paints over its inner half.
						if (hasOutline) {
							canvas.drawText(this.batteryLevelString, this.horizontalLockscreenPos
							                                         - fullyCharged, this.verticalLockscreenOffset, this.mOutlinePaint);
						}
						canvas.drawText(this.batteryLevelString, this.horizontalLockscreenPos
						                                         - fullyCharged, this.verticalLockscreenOffset, this.mLoadPaint);
					} else if (!lockscreen) {
						if (hasOutline) {
							canvas.drawText(this.batteryLevelString, this.horizontalPos - fullyCharged,
							                this.verticalPos, this.mOutlinePaint);
						}
						canvas.drawText(this.batteryLevelString, this.horizontalPos - fullyCharged,
						                this.verticalPos, this.mLoadPaint);
					}
				}
			}
		}

	}

	/*
	 * OverlayView Stuff END
	 */

	private BroadcastReceiver mStatusBarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Uses View visibility, separate from isVisible, so it works alongside blinking; an
			// INVISIBLE view is not drawn at all.
			if (intent.getAction().equals("com.dorraren.overlaypercent.STATUSBAR_EXPANDED")) {
				overView.setVisibility(View.INVISIBLE);
			}
			if (intent.getAction().equals("com.dorraren.overlaypercent.STATUSBAR_COLLAPSED")) {
				overView.setVisibility(View.VISIBLE);
			}
		}
	};

	private BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	};

	/**
	 * Screen on, screen off and user present all ask KeyguardManager whether input is restricted
	 * and set the lockscreen state from the answer.
	 */
	private BroadcastReceiver mLockscreenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			KeyguardManager myKM = (KeyguardManager) context
			                                         .getSystemService(Context.KEYGUARD_SERVICE);
			if (action.equals(Intent.ACTION_DOCK_EVENT)) {
				// Just go by ANY docking state at the moment...
				int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
				// Any value other than EXTRA_DOCK_STATE_UNDOCKED, including the -1 used when the
				// extra is missing, counts as lockscreen.
				boolean docked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
				overView.setLockscreen(docked);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if (myKM.inKeyguardRestrictedInputMode()) {
					// its locked
					overView.setLockscreen(true);
				} else {
					// its not locked
					overView.setLockscreen(false);

				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (myKM.inKeyguardRestrictedInputMode()) {
					// its locked
					overView.setLockscreen(true);
				} else {
					// its not locked
					overView.setLockscreen(false);

				}
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				if (myKM.inKeyguardRestrictedInputMode()) {
					// its locked
					overView.setLockscreen(true);
				} else {
					// its not locked
					overView.setLockscreen(false);

				}
			}
		}
	};

	private BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reruns hourFormatHandler so the 24-hour or 12-hour handling follows the new time
			// settings.
			if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
				hourFormatHandler();
			}
		}
	};

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The level extra defaults to 0 when missing; the flag chooses between the raw level
			// and the result of Utils.attemptOnePercentHack.
			if (overView.useMotoHack()) {
				overView.setBatteryLevel(Utils.attemptOnePercentHack(intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
				                                                                        0)));
			} else {
				overView.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
			}

			// EXTRA_PLUGGED is 0 on battery and positive for any charger; comparing with
			// isCharging makes the tone play only on a change, not on every battery broadcast.
			if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0) {
				if ((!overView.isCharging())) {
					if (overView.getChargeTone()) {
						soundNotify(true);
					}
					overView.setIsCharging(true);
				}
			} else {
				if (overView.isCharging()) {
					if (overView.getChargeTone()) {
						soundNotify(false);
					}
					overView.setIsCharging(false);
				}
			}

		}
	};
	private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, and onNotification ignores counts of 0 or less.
			int length = intent.getIntExtra("ticker_length", 0);
			overView.onNotification(length);

		}
	};
	private BroadcastReceiver alignmentChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			changeAlignments();
		}

	};
	private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On API 18 and later, offers the swap notification when an RTL locale meets right
			// alignment or an LTR locale meets left alignment; it changes nothing by itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // Check if we have RTL/LTR
				// change with regard to prefs..
				if (((TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewGroup.LAYOUT_DIRECTION_RTL)
				     && (overView.getAlignType() == OverlayView.ALIGN_RIGHT))
				    || ((TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewGroup.LAYOUT_DIRECTION_LTR)
				        && (overView.getAlignType() == OverlayView.ALIGN_LEFT))) {
					createNotification(null);
				}
			}
			return;
		}
	};

	/**
	 * Only on API 18 does the unset default depend on the locale direction, left for RTL and right
	 * otherwise. The view's setAlignType recomputes, then both lockscreen offsets are reloaded;
	 * this runs at startup and on each prefAlignType change.
	 */
	private void setAlignType() {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if ((TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewGroup.LAYOUT_DIRECTION_RTL)) {
				overView.setAlignType(Integer.parseInt(prefs.getString("prefAlignType", Integer.toString(OverlayView.ALIGN_LEFT))));
			} else {
				overView.setAlignType(Integer.parseInt(prefs.getString("prefAlignType", Integer.toString(OverlayView.ALIGN_RIGHT))));
			}
		} else {
			overView.setAlignType(Integer.parseInt(prefs.getString("prefAlignType", Integer.toString(OverlayView.ALIGN_RIGHT))));
		}
		overView.setHorizontalLockscreenOffset(prefs.getInt("prefLockscreenHorizontalOffsetPos", 0));
		// Reloaded on every call, so an alignment change also picks up the stored lockscreen
		// offsets.
		overView.setVerticalLockscreenOffset(prefs.getInt("prefLockscreenVerticalOffsetPos", -1));
	}

	private void setLockscreenAlignType() {
		// Center is the default; the view's setter recomputes at once.
		overView.setAlignTypeLockscreen(Integer.parseInt(prefs.getString("prefAlignTypeLockscreen", Integer.toString(OverlayView.ALIGN_CENTER))));
	}

	SharedPreferences prefs;

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the framework dimension by name; 0 comes back when it is absent, which makes
		// the overlay window 0 px tall.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * 24-hour mode without alt24 drops the alarm. Otherwise, unless the AM/PM offset is ignored, a
	 * fresh alarm replaces any old one, seeds the one-digit state and is registered. API 10 and
	 * below also switch the default offset between 58 and 90 dp when no custom position is set.
	 * Both paths end in calculateDefaultPosition.
	 */
	public void hourFormatHandler() {
		if (DateFormat.is24HourFormat(getBaseContext()) && !overView.getAlt24Clock()) {
			if (overView != null) {
				Log.d(FLAG, "24h format detected");
				if (amPMalarm != null) {
					unregisterReceiver(amPMalarm);
					amPMalarm = null;
				}
				if (!overView.isCustomPosition()) {
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
						overView.setDefaultHorizontalPosition(DEFAULT_POS);
					}
				}
				overView.calculateDefaultPosition();
			}
		} else { // alt24h=enabled - OR - not 24h
			if (overView != null) {
				if (!overView.getIgnoreAMPMOffset()) {
					Log.d(FLAG, "12h format detected or Alt24");
					if (amPMalarm != null) {
						unregisterReceiver(amPMalarm);
					}
					// The view is the listener, so later digit changes reach onTimeDigitChange;
					// setTimeDigit seeds the state with the alarm's current answer first.
					amPMalarm = new VisualWorkaroundAlarm(getApplicationContext());
					amPMalarm.setAMPMListener(overView);
					overView.setTimeDigit(amPMalarm.isOneDigit());
					// Stays registered until the next hourFormatHandler call or onDestroy
					// unregisters it.
					registerReceiver(amPMalarm, new IntentFilter("com.dorraren.overlaypercent.VisualWorkaroundAlarm"));
					if (!overView.isCustomPosition()) {
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
							Log.d(FLAG, "PRE-ICS: setDefHorizontal to PRE_ICS_AMPM");

							overView.setDefaultHorizontalPosition(PRE_ICS_AMPM_POS);
						}
					}
				} else {
					Log.d(FLAG, "Hour format changed but - Ignoring AM/PM Offset");
					if (!overView.isCustomPosition()) {
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
							Log.d(FLAG, "PRE-ICS: setDefHorizontal to default");
							overView.setDefaultHorizontalPosition(DEFAULT_POS);
						}
					}
				}
			}
			overView.calculateDefaultPosition();

		}
	}

	public void soundNotify(boolean isCharge) {
		Uri notification;
		if (isCharge) {
			// Builds an android.resource URI from the package name and the raw resource id.
			notification = Uri.parse("android.resource://com.dorraren.overlaypercent/" + R.raw.charger_connect);
		} else {
			notification = Uri.parse("android.resource://com.dorraren.overlaypercent/" + R.raw.charger_disconnect);
		}
		// Any failure to load or play the tone is caught, so the battery receiver keeps going.
		try {

			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
		}
	}

	/**
	 * Handles some charge related changes on initial startup.
	 */
	public void onChargeInitialHandler() {
		// When charging hides the overlay, the charging state comes at once from the current
		// sticky battery broadcast; otherwise it starts as not charging, and mBatInfoReceiver sets
		// it on the next broadcast. Called at startup and whenever prefShowWhileCharge changes.
		if (overView.getDoNotShowOnCharge()) {
			Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			overView.setIsCharging(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0);
		} else {
			overView.setIsCharging(false);
			overView.invalidate();
		}
	}
}
