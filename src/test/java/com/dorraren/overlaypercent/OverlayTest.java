/*
 * Checks how the overlay service reacts to system events. Each test stores preferences, sends the
 * broadcasts or callbacks Android would, moves the main-looper clock with later() where timing
 * matters, and reads the result from the view's drawText calls through Host.shown. Time zone and
 * locale are JVM-wide, so both are saved at construction and put back after each test. Expected x
 * values assume the 320 px test display, a horizontal offset of 58 and right alignment, unless a
 * test stores others.
 */
package com.dorraren.overlaypercent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.dorraren.overlaypercent.utils.AccessibilityListener;
import com.dorraren.overlaypercent.utils.NotificationListener;
import com.dorraren.overlaypercent.utils.VisualWorkaroundAlarm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /**
     * The sticky battery broadcast goes out first, so the service reads this level and charge
     * state when it is created.
     */
    private BatteryOverlayPercent start(int level, int plugged) {
        Host.battery(level, plugged);
        return Host.startService();
    }

    private static void later(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void drawsTheBatteryLevelWithPercentWhenAsked() {
        BatteryOverlayPercent service = start(57, 0);
        assertEquals("57", Host.shown(service).text);

        prefs.edit().putBoolean("prefShowPercent", true).commit();
        // The next battery broadcast draws with the stored option, so 58 becomes "58%".
        Host.battery(58, 0);
        assertEquals("58%", Host.shown(service).text);
    }

    @Test
    public void hidesWhenFullyChargedOnlyWithTheOption() {
        BatteryOverlayPercent service = start(100, 0);
        assertEquals("100", Host.shown(service).text);

        prefs.edit().putBoolean("prefHideWhenFullyCharged", true).commit();
        // The commit alone hides the full battery, so the service reacts to preference changes
        // directly.
        assertNull(Host.shown(service));
        Host.battery(99, 0);
        assertEquals("99", Host.shown(service).text);

        Host.battery(100, 0);
        // A new service created while the sticky level is 100 draws nothing from the start.
        assertNull("loaded at start", Host.shown(Host.startService()));
    }

    @Test
    public void chargingHidesUnlessAskedBlinksAndPlaysTheTone() {
        AudioManager audio = Host.app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri connect = Uri.parse("android.resource://com.dorraren.overlaypercent/" + R.raw.charger_connect);
        Uri disconnect = Uri.parse("android.resource://com.dorraren.overlaypercent/" + R.raw.charger_disconnect);
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (Uri uri : new Uri[] {connect, disconnect}) {
            // Each tone is registered with a 300 ms duration and no preparation delay, so the
            // shadow player can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), uri), new ShadowMediaPlayer.MediaInfo(300, 0));
        }

        BatteryOverlayPercent service = start(50, 1);
        // Charging with the default options hides the level.
        assertNull(Host.shown(service));

        prefs.edit().putBoolean("prefShowWhileCharge", true).putBoolean("prefChargeTone", true)
                .putBoolean("prefBlinkWhileCharging", true).commit();
        Host.battery(50, 0);
        assertEquals("50", Host.shown(service).text);
        // Plugged in with blinking on: the text is hidden at once, shown after 1500 ms, and hidden
        // again after another 1500 ms.
        Host.battery(51, 1);
        assertNull(Host.shown(service));
        later(1500);
        assertEquals("51", Host.shown(service).text);
        later(1500);
        assertNull(Host.shown(service));
        // Unplugging stops the blinking and leaves the text shown.
        Host.battery(51, 0);
        assertEquals("51", Host.shown(service).text);

        // There is one player per plug change: the connect tone, started 3 s earlier, has run its
        // 300 ms and completed, while the disconnect tone has just started.
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(Host.app(), connect), shadowOf(players.get(0)).getDataSource());
        assertEquals(DataSource.toDataSource(Host.app(), disconnect), shadowOf(players.get(1)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    }

    @Test
    public void lockscreenAndDockHideOrDrawAtTheLockscreenPosition() {
        Host.clock24(true);
        BatteryOverlayPercent service = start(50, 0);
        KeyguardManager keyguard = Host.app().getSystemService(KeyguardManager.class);
        // Makes the keyguard report restricted input mode, which the service takes as locked when
        // the screen-off broadcast arrives.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        Host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(Host.shown(service));

        // With hiding off, the text moves to the lock-screen position: x 160 + 30 and y 18.
        prefs.edit().putBoolean("prefHideOnLockscreen", false).putInt("prefLockscreenHorizontalOffsetPos", 30).commit();
        Host.Text text = Host.shown(service);
        assertEquals(160 + 30, text.x, 0);
        assertEquals(18, text.y, 0);

        shadowOf(keyguard).setinRestrictedInputMode(false);
        // Unlocked and with the user present, the text returns to 320 - 58.
        Host.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(320 - 58, Host.shown(service).x, 0);

        // A desk dock draws at the lock-screen position even while unlocked.
        Host.broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertEquals(160 + 30, Host.shown(service).x, 0);
        prefs.edit().putBoolean("prefShowWhileCharge", true).putBoolean("prefHideWhileLockscreenAndCharging", true).commit();
        // Docked and charging with that option, the text is hidden; undocking restores the normal
        // position while still charging.
        Host.battery(50, 1);
        assertNull(Host.shown(service));
        Host.broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        assertEquals(320 - 58, Host.shown(service).x, 0);
    }

    /**
     * Builds the window-state event that accessibility delivers when a window comes to the front.
     */
    private static AccessibilityEvent windowChange(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test
    public void pulledDownStatusBarHidesTheOverlayAndCollapseShowsIt() {
        BatteryOverlayPercent service = start(50, 0);
        AccessibilityListener listener = Robolectric.buildService(AccessibilityListener.class).create().get();

        // A FrameLayout window from the system UI package makes the view invisible; a window from
        // another app makes it visible again.
        listener.onAccessibilityEvent(windowChange("com.android.systemui", "android.widget.FrameLayout"));
        Host.idle();
        assertEquals(View.INVISIBLE, service.overView.getVisibility());
        listener.onAccessibilityEvent(windowChange("com.example.mail", "com.example.mail.Inbox"));
        Host.idle();
        assertEquals(View.VISIBLE, service.overView.getVisibility());

        // A stopped service leaves no window behind and no longer hears the status bar.
        service.onDestroy();
        Host.idle();
        assertFalse(service.fullscreenDetect.isAttachedToWindow());
        // The test passes as long as this event, sent after onDestroy, raises nothing.
        listener.onAccessibilityEvent(windowChange("com.android.systemui", "android.widget.FrameLayout"));
        Host.idle();
    }

    /**
     * Android's text measuring for the ticker's line count, which legacy graphics leaves empty:
     * one pixel per character, as ShadowPaint.measureText.
     */
    @Implements(Paint.class)
    public static class ShadowMeasuringPaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            bounds.set(0, 0, Math.round(measureText(text, start, end)), 1);
        }
    }

    @Test
    @Config(shadows = ShadowMeasuringPaint.class)
    public void tickerHidesForItsLinesOncePerNotificationUntilRemoved() {
        BatteryOverlayPercent service = start(50, 0);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Notification notification = new Notification();
        notification.tickerText = "New mail";
        // Posted by another package with id 7, no tag, and the ticker text as its only content.
        StatusBarNotification posted = new StatusBarNotification("com.example.mail", "com.example.mail", 7, null,
                Process.myUid(), 0, notification, UserHandle.getUserHandleForUid(Process.myUid()), null, 0);

        listener.onNotificationPosted(posted);
        Host.idle();
        assertNull(Host.shown(service));
        // The text stays hidden through 3399 ms and shows at 3400 ms for this ticker.
        later(3399);
        assertNull(Host.shown(service));
        later(1);
        assertNotNull(Host.shown(service));

        listener.onNotificationPosted(posted);
        Host.idle();
        // The same notification posted again while still present does not hide the text; once
        // removed, posting it again does.
        assertNotNull("the same notification again", Host.shown(service));
        listener.onNotificationRemoved(posted);
        listener.onNotificationPosted(posted);
        Host.idle();
        assertNull(Host.shown(service));
    }

    @Test
    public void fullScreenHidesTheOverlayUnlessShowOnFullScreen() {
        BatteryOverlayPercent service = start(50, 0);
        // With the detector at the top of the screen, the service treats another app as full
        // screen.
        Host.statusBar(service, false);
        assertNull(Host.shown(service));

        prefs.edit().putBoolean("prefShowOnFullScreen", true).commit();
        // The option takes effect on commit; with it off again, the status bar's return shows the
        // text.
        assertNotNull(Host.shown(service));
        prefs.edit().putBoolean("prefShowOnFullScreen", false).commit();
        Host.statusBar(service, true);
        assertNotNull(Host.shown(service));
    }

    @Test
    public void oneDigitTwelveHourClockShiftsTheTextAndAlarmsAtTheNextBoundary() {
        // On a 12-hour clock at local hour 3, the hour shows one digit, and the offset of 20 cuts
        // the distance from the right edge from 58 to 38.
        Host.clock24(false);
        Host.localHour(3);
        prefs.edit().putInt("prefHourDigitOffset", 20).commit();
        BatteryOverlayPercent service = start(50, 0);
        assertEquals(320 - (58 - 20), Host.shown(service).x, 0);

        Calendar tenAm = Calendar.getInstance();
        tenAm.set(Calendar.HOUR_OF_DAY, 10);
        tenAm.set(Calendar.MINUTE, 0);
        tenAm.set(Calendar.SECOND, 0);
        tenAm.set(Calendar.MILLISECOND, 0);
        // The next alarm falls within a second of 10:00 today, when the 12-hour clock turns
        // two-digit after 3.
        long alarm = shadowOf(Host.app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
        assertTrue(alarm >= tenAm.getTimeInMillis() && alarm < tenAm.getTimeInMillis() + 1000);

        Host.clock24(true);
        // A time-change broadcast rereads the clock format; on a 24-hour clock the shift is gone
        // here.
        Host.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(320 - 58, Host.shown(service).x, 0);
    }

    @Test
    public void rightToLeftLocaleOffersTheSwapAndTappingItSwapsLeftAndRight() throws Exception {
        Host.clock24(true);
        // "2" is right and "0" is left, as the x values in these tests show.
        prefs.edit().putString("prefAlignType", "2").putString("prefAlignTypeLockscreen", "0").commit();
        BatteryOverlayPercent service = start(50, 0);

        Locale.setDefault(new Locale("ar"));
        Host.broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Switching to an Arabic locale posts notification 0 offering the swap, and sending its
        // content intent performs it.
        Notification offer = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(0);
        offer.contentIntent.send();
        Host.idle();

        assertEquals("0", prefs.getString("prefAlignType", null));
        assertEquals("2", prefs.getString("prefAlignTypeLockscreen", null));
        // Left alignment now puts x at the 58 px offset.
        assertEquals(58, Host.shown(service).x, 0);

        // Never chosen, the alignment is the view's right one, and the swap still makes it left.
        prefs.edit().remove("prefAlignType").commit();
        Host.broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(0).contentIntent.send();
        Host.idle();
        assertEquals("0", prefs.getString("prefAlignType", null));
    }

    @Test
    public void removingTheTaskSchedulesARestartOneSecondLater() {
        Host.clock24(true);
        BatteryOverlayPercent service = start(50, 0);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        ShadowAlarmManager alarms = shadowOf(Host.app().getSystemService(AlarmManager.class));

        // Both callbacks run before the check and the test clock does not advance, so each alarm
        // is exactly one second after now.
        service.onTaskRemoved(null);
        listener.onTaskRemoved(null);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
            assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        }
        // Alarm 0 restarts the service and alarm 1 restarts the listener, as shown by the
        // component in each saved intent.
        assertEquals(BatteryOverlayPercent.class.getName(),
                shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        assertEquals(NotificationListener.class.getName(),
                shadowOf(alarms.getScheduledAlarms().get(1).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void singlePercentShowsTheTensDigitAndFWhenFull() {
        BatteryOverlayPercent service = start(57, 0);
        prefs.edit().putBoolean("prefSinglePercentValue", true).putBoolean("prefShowPercent", true).commit();
        // Single-percent mode shows the tens digit of 57, a lone digit below 10, and F at 100.
        assertEquals("5%", Host.shown(service).text);
        Host.battery(7, 0);
        assertEquals("7%", Host.shown(service).text);
        Host.battery(100, 0);
        assertEquals("F%", Host.shown(service).text);
    }

    @Test
    public void customPositionsKeepTheirStoredOffsetThroughTheOneDigitShift() throws Exception {
        Host.clock24(false);
        Host.localHour(3);
        prefs.edit().putInt("prefHourDigitOffset", 20).putString("prefAlignType", "0").commit();
        BatteryOverlayPercent service = start(50, 0);
        assertEquals(58 - 20, Host.shown(service).x, 0);

        // The message carries the vertical position 10 as arg1 and the horizontal offset 100 as
        // arg2.
        service.mMessenger.send(Message.obtain(null, BatteryOverlayPercent.MSG_SET_POSITION, 10, 100));
        Host.idle();
        // Left alignment applies the 20 px one-digit shift to the drawn x, while the stored offset
        // stays 100.
        assertEquals(100 - 20, Host.shown(service).x, 0);
        assertEquals(10, Host.shown(service).y, 0);
        assertEquals(100, service.overView.getHorizontalOffset());

        prefs.edit().putString("prefAlignType", "1").commit();
        // Centre gives 160 + 100, and right with prefIgnoreAMPM gives 320 - 100; neither is
        // shifted, and the offset stays 100.
        assertEquals(160 + 100, Host.shown(service).x, 0);
        assertEquals(100, service.overView.getHorizontalOffset());

        prefs.edit().putString("prefAlignType", "2").putBoolean("prefIgnoreAMPM", true).commit();
        assertEquals(320 - 100, Host.shown(service).x, 0);
        assertEquals(100, service.overView.getHorizontalOffset());
    }

    @Test
    public void digitAlarmFindsOneDigitHoursAndTheNextBoundary() {
        // local hour now, one digit?, hour of the next alarm, days ahead; first 12-hour, then 24-hour
        int[][] twelveHour = {{0, 0, 1, 0}, {3, 1, 10, 0}, {11, 0, 13, 0}, {12, 0, 13, 0}, {15, 1, 22, 0}, {22, 0, 1, 1}};
        // On a 24-hour clock, 3 stays one digit until 10, and 15 stays two-digit until midnight
        // the next day.
        int[][] twentyFourHour = {{3, 1, 10, 0}, {15, 0, 0, 1}};
        for (int[][] cases : new int[][][] {twelveHour, twentyFourHour}) {
            Host.clock24(cases == twentyFourHour);
            for (int[] c : cases) {
                Host.localHour(c[0]);
                VisualWorkaroundAlarm alarm = new VisualWorkaroundAlarm(Host.app());
                assertEquals("hour " + c[0], c[1] == 1, alarm.isOneDigit());

                // The expected time is today's date plus c[3] days at hour c[2], and the alarm may
                // be up to one second later.
                Calendar next = Calendar.getInstance();
                next.add(Calendar.DAY_OF_MONTH, c[3]);
                next.set(Calendar.HOUR_OF_DAY, c[2]);
                next.set(Calendar.MINUTE, 0);
                next.set(Calendar.SECOND, 0);
                next.set(Calendar.MILLISECOND, 0);
                long at = shadowOf(Host.app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
                assertTrue("hour " + c[0], at >= next.getTimeInMillis() && at < next.getTimeInMillis() + 1000);
            }
        }
    }
}
