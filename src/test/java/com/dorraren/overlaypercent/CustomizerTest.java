/*
 * Exercises CustomizerPreferences against a running overlay service. Each test opens the screen,
 * acts as the user through Host and the dialog helpers, then checks stored preferences, summaries
 * and what Host.shown reports the overlay draws. Expected x values follow the 320 px test display:
 * right alignment draws at 320 minus the horizontal offset, left alignment at the offset itself,
 * and the lock screen at 160 plus the lock-screen offset.
 */
package com.dorraren.overlaypercent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomizerTest {

    /**
     * The same store that the app's screens and service read, so a commit here changes what they
     * see.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    private BatteryOverlayPercent service;

    @Before
    public void startOverlay() {
        // Fixes the clock format and the battery level at 57 before the service starts, then makes
        // it bindable so that the screen's bind gets its binder.
        Host.clock24(true);
        Host.battery(57, 0);
        service = Host.startService();
        Host.bindable(service);
    }

    private static ActivityController<CustomizerPreferences> open(Intent intent) {
        ActivityController<CustomizerPreferences> controller =
                Robolectric.buildActivity(CustomizerPreferences.class, intent).setup();
        // Lets the binding callback and other posted work run, so the screen shows values it got
        // from the service.
        Host.idle();
        return controller;
    }

    private static String summary(CustomizerPreferences screen, String key) {
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    private static AlertDialog dialogOf(CustomizerPreferences screen, String key) {
        Host.click(screen, key);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        // OK closes the dialog with a positive result, which is where the preferences store the
        // new value.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static void edit(CustomizerPreferences screen, String key, String text) {
        AlertDialog dialog = dialogOf(screen, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        ok(dialog);
    }

    @Test
    public void openingFillsSummariesAndPositionFromTheService() {
        CustomizerPreferences screen = open(null).get();

        assertEquals("Right", summary(screen, "prefAlignType"));
        assertEquals("#ffffffff", summary(screen, "prefColor"));
        assertEquals("90% and above is high", summary(screen, "prefHighPercentageValue"));
        // The position fields come from the service: 18 for the vertical position and 58 for the
        // offset from the right edge.
        assertEquals("18", ((EditText) screen.findViewById(R.id.verticalView)).getText().toString());
        assertEquals("58", ((EditText) screen.findViewById(R.id.horizontalView)).getText().toString());
    }

    @Test
    public void arrowsAndFieldsMoveTheOverlayLiveAndLeavingSavesThePosition() {
        ActivityController<CustomizerPreferences> controller = open(null);
        CustomizerPreferences screen = controller.get();
        EditText vertical = screen.findViewById(R.id.verticalView);
        EditText horizontal = screen.findViewById(R.id.horizontalView);

        // Up lowers the vertical position by one, and left raises the horizontal offset by one,
        // which under right alignment moves x from 320 - 58 to 320 - 59.
        screen.findViewById(R.id.arrowUp).performClick();
        screen.findViewById(R.id.arrowLeft).performClick();
        Host.idle();
        assertEquals("17", vertical.getText().toString());
        assertEquals("59", horizontal.getText().toString());
        assertEquals(17, Host.shown(service).y, 0);
        assertEquals(320 - 59, Host.shown(service).x, 0);

        horizontal.setText("70");
        // A typed value applies when the field loses focus; the listener is called directly
        // because focus does not move in this test.
        horizontal.getOnFocusChangeListener().onFocusChange(horizontal, false);
        Host.idle();
        assertEquals(320 - 70, Host.shown(service).x, 0);

        // An emptied field leaves the overlay where it is.
        vertical.setText("");
        screen.findViewById(R.id.arrowDown).performClick();
        screen.findViewById(R.id.arrowLeft).performClick();
        Host.idle();
        assertEquals(320 - 70, Host.shown(service).x, 0);
        // Refilled so the position stored on pause below has a vertical value.
        vertical.setText("17");

        // Pausing the screen stores the position shown and marks it as custom.
        controller.pause();
        Host.idle();
        assertTrue(prefs.getBoolean("prefCustomPosition", false));
        assertEquals(17, prefs.getInt("prefCustomVerticalPos", 0));
        assertEquals(70, prefs.getInt("prefCustomHorizontalOffsetPos", 0));

        // With the connection lost, the arrows do nothing.
        controller.resume();
        // Every connection the app has bound hears that the service is gone, as if it had died.
        for (ServiceConnection connection : shadowOf(Host.app()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        screen.findViewById(R.id.arrowUp).performClick();
        Host.idle();
        assertEquals(17, Host.shown(service).y, 0);
    }

    @Test
    public void appearanceChangesShowInSummariesAndOnTheOverlay() {
        CustomizerPreferences screen = open(null).get();

        // Item 0 of the alignment list is left, which puts x at the 58 px offset itself.
        shadowOf(dialogOf(screen, "prefAlignType")).clickOnItem(0);
        Host.idle();
        assertEquals("Left", summary(screen, "prefAlignType"));
        assertEquals(58, Host.shown(service).x, 0);

        AlertDialog colours = dialogOf(screen, "prefColor");
        ((ViewGroup) colours.findViewById(R.id.color_picker_view)).getChildAt(4).performClick();
        ok(colours);
        assertEquals("#ffff0000", summary(screen, "prefColor"));
        assertEquals(Color.RED, Host.shown(service).color);

        edit(screen, "prefStrokeWidth", "6");
        assertEquals(6, prefs.getInt("prefStrokeWidth", 0));
        assertEquals("6", summary(screen, "prefStrokeWidth"));
        // With an outline, the first drawText is the outline, drawn with the stored stroke width;
        // tapping the outline checkbox turns it off and leaves only the filled text.
        assertEquals(6, Host.drawn(service.overView).get(0).strokeWidth, 0);
        Host.click(screen, "prefHasOutline");
        assertEquals(1, Host.drawn(service.overView).size());

        edit(screen, "prefHourDigitOffset", "12");
        assertEquals("12px", summary(screen, "prefHourDigitOffset"));
        assertEquals(12, service.overView.getSingleDigitOffset(), 0);

        edit(screen, "prefLockscreenVerticalOffsetPos", "5");
        edit(screen, "prefLockscreenHorizontalOffsetPos", "30");
        assertEquals("5px", summary(screen, "prefLockscreenVerticalOffsetPos"));
        assertEquals("30px", summary(screen, "prefLockscreenHorizontalOffsetPos"));
        // Drawing on the lock screen also needs hiding on the lock screen turned off.
        prefs.edit().putBoolean("prefHideOnLockscreen", false).commit();
        service.overView.setLockscreen(true);
        // Half of the 320 px display plus the lock-screen offset of 30, and the lock-screen
        // vertical offset of 5.
        assertEquals(160 + 30, Host.shown(service).x, 0);
        assertEquals(5, Host.shown(service).y, 0);
    }

    @Test
    public void fontSizeResizesTheOverlayWhileTypingWithinItsLimitsAndStoresAFloat() {
        CustomizerPreferences screen = open(null).get();
        AlertDialog dialog = dialogOf(screen, "prefFontSize");
        EditText size = ((EditTextPreference) screen.findPreference("prefFontSize")).getEditText();

        size.setText("20");
        Host.idle();
        assertEquals(20, Host.shown(service).size, 0);
        assertFalse(prefs.contains("prefFontSize"));
        size.setText("3");
        Host.idle();
        // Below the lower limit the size is raised to 6; above the upper limit it is cut to 160 /
        // 6, which integer division makes 26.
        assertEquals(6, Host.shown(service).size, 0);
        size.setText("200");
        Host.idle();
        assertEquals(160 / 6, Host.shown(service).size, 0);

        ok(dialog);
        // OK stores the clamped value as a float, which the summary shows back as "26.0".
        assertEquals(160 / 6, prefs.getFloat("prefFontSize", 0), 0);
        assertEquals("26.0", summary(screen, "prefFontSize"));
    }

    @Test
    public void perLevelColoursStayBehindTheLicenceCheck() {
        CustomizerPreferences screen = open(null).get();
        // prefPremium starts disabled, and the stored per-level colour is not drawn at level 95
        // until setMoneyTime is called on the overlay view.
        assertFalse(screen.findPreference("prefPremium").isEnabled());

        prefs.edit().putInt("prefColorHigh", Color.BLUE).putString("prefFontStyleHigh", "2").commit();
        Host.battery(95, 0);
        assertEquals(Color.WHITE, Host.shown(service).color);

        // After setMoneyTime, the level-95 text takes the high colour and the stored style "2",
        // drawn as Typeface.ITALIC.
        service.overView.setMoneyTime();
        assertEquals(Color.BLUE, Host.shown(service).color);
        assertEquals(Typeface.ITALIC, Host.shown(service).typefaceStyle);
        // 89 is under the 90% high threshold, so the base colour returns.
        Host.battery(89, 0);
        assertEquals(Color.WHITE, Host.shown(service).color);
    }

    @Test
    public void resetStoresTheDefaultsResetsTheOverlayAndReopens() {
        prefs.edit().putInt("prefColor", Color.RED).putInt("prefStrokeWidth", 9).commit();
        ActivityController<CustomizerPreferences> controller = open(null);
        CustomizerPreferences screen = controller.get();
        // Moves the overlay off its default, so the reset's return to y 18 shows.
        screen.findViewById(R.id.arrowUp).performClick();
        Host.idle();

        Host.click(screen, "resetBtn");
        assertEquals(Color.WHITE, prefs.getInt("prefColor", 0));
        assertEquals(4, prefs.getInt("prefStrokeWidth", 0));
        assertEquals(Color.WHITE, Host.shown(service).color);
        assertEquals(18, Host.shown(service).y, 0);
        // The reset finishes this screen and starts a new one.
        assertTrue(screen.isFinishing());
        controller.pause();
        // The pause after the reset leaves the position marked as not custom, so the moved
        // position is not kept.
        assertFalse(prefs.getBoolean("prefCustomPosition", true));

        CustomizerPreferences reopened = open(shadowOf(screen).getNextStartedActivity()).get();
        assertEquals("#ffffffff", summary(reopened, "prefColor"));
        assertEquals("4", summary(reopened, "prefStrokeWidth"));
    }
}
