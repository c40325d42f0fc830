/*
 * Keeps the steps the tests rely on in one place, and ends each action with idle() so the main
 * looper has run the app's reactions before a test asserts. drawn() draws a view into a canvas
 * that records drawText calls, and shown() takes the last of them.
 */
package com.dorraren.overlaypercent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Test helper: does Android's part around the app (battery broadcasts, creating and binding the
 * service, placing windows below the status bar) and records what a view draws.
 */
public class Host {

    /** One drawText call: the text, where it was drawn and the paint's colour and style. */
    public static class Text {
        public final String text;
        public final float x, y;
        public final int color, typefaceStyle;
        public final float size, strokeWidth;

        Text(String text, float x, float y, Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = paint.getColor();
            this.size = paint.getTextSize();
            this.strokeWidth = paint.getStrokeWidth();
            // A paint without a typeface counts as style 0, Typeface.NORMAL.
            this.typefaceStyle = paint.getTypeface() == null ? 0 : paint.getTypeface().getStyle();
        }

        @Override
        public String toString() {
            return "\"" + text + "\" at (" + x + ", " + y + ") in #" + Integer.toHexString(color);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Runs everything queued on the main looper up to the current test time, without moving
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's 12/24-hour setting. */
    public static void clock24(boolean is24) {
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, is24 ? "24" : "12");
    }

    /**
     * Sets the default time zone so that the local hour of day is now the given one (0 to 23).
     */
    public static void localHour(int hour) {
        // The current UTC hour comes from the epoch millis; the offset is how many hours ahead
        // local time must be, kept in 0 to 23 by the double modulo.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        int offset = ((hour - utcHour) % 24 + 24) % 24;
        // Offsets above 14 become negative, so the zone lies between GMT-9 and GMT+14; for a
        // wanted hour 3 at 08 UTC, the offset 19 becomes GMT-5.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
    }

    /** The system's sticky battery broadcast. */
    public static void battery(int level, int plugged) {
        // Sticky, so a service that registers later still receives the last level; a scale of 100
        // makes the level a percentage.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
    }

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /** Creates the service as Android does on startService, with the status bar showing. */
    public static BatteryOverlayPercent startService() {
        // Built from a plain intent with create() only, so onStartCommand is not called.
        BatteryOverlayPercent service = Robolectric.buildService(BatteryOverlayPercent.class).create().get();
        statusBar(service, true);
        return service;
    }

    /** Hands the service's binder to whoever binds it, as Android would. */
    public static void bindable(BatteryOverlayPercent service) {
        // Any later bindService call for this component receives this binder, and the connection's
        // onServiceConnected runs once the looper idles.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BatteryOverlayPercent.class), service.onBind(null));
    }

    /**
     * Lays out the full-screen detector as the window manager does: below the status bar while it
     * shows, from the top of the screen while another app is full screen.
     */
    public static void statusBar(BatteryOverlayPercent service, boolean shown) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.fullscreenDetect.getLayoutParams();
        // Below the status bar while it shows, at the top otherwise; the height fills the rest of
        // the display, so the window reaches the bottom.
        params.y = shown ? service.getStatusBarHeight() : 0;
        params.height = app().getResources().getDisplayMetrics().heightPixels - params.y;
        // The relayout makes the detector's onLayout see its new top and report the change to the
        // service.
        service.getSystemService(WindowManager.class).updateViewLayout(service.fullscreenDetect, params);
        idle();
    }

    /** Taps a preference on a settings screen, as the user does. */
    public static void click(PreferenceActivity screen, String key) {
        ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // PreferenceScreen's onItemClick expects the preference's position in the root
            // adapter, so the loop looks it up first.
            if (items.getItem(i) == screen.findPreference(key)) {
                screen.getPreferenceScreen().onItemClick(screen.getListView(), null, i, 0);
            }
        }
        idle();
    }

    public static WindowManager.LayoutParams overlayWindow(BatteryOverlayPercent service) {
        return (WindowManager.LayoutParams) service.overView.getLayoutParams();
    }

    /** Every text that the view draws now. */
    public static List<Text> drawn(View view) {
        final List<Text> texts = new ArrayList<>();
        // Only drawText(String, float, float, Paint) is recorded; text drawn through other Canvas
        // methods does not appear in the list.
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(new Text(text, x, y, paint));
            }
        });
        return texts;
    }

    /** The filled text that the overlay shows, or null when it draws nothing. */
    public static Text shown(BatteryOverlayPercent service) {
        List<Text> texts = drawn(service.overView);
        // With an outline, the outline is drawn first and the fill last, so the last call is the
        // fill.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }
}
