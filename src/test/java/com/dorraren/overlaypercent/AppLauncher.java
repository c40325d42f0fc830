/*
 * Drives the app from start to finish and prints what it shows. A sticky battery level goes out
 * first, then the settings activity starts, and the service intent it sent creates the overlay
 * service. The customizer activity opens from the settings screen's intent, and the overlay view
 * is drawn into a recording canvas. The run makes no assertions.
 */
package com.dorraren.overlaypercent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorraren.overlaypercent.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, outside the default test run: runs the app in Robolectric. It does
 * only Android's part (the battery broadcast, creating the service that the app starts, handing
 * over its binder) and prints what the two screens and the overlay show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Walks the preference tree depth first, indenting each level by two more spaces; an entry
     * without a title prints nothing, but its children still print. Groups never get "(disabled)".
     */
    private static void print(Preference preference, String indent) {
        if (preference.getTitle() != null) {
            System.out.println(indent + preference.getTitle()
                    + (preference.getSummary() == null ? "" : " | " + preference.getSummary())
                    + (preference.isEnabled() || preference instanceof PreferenceGroup ? "" : " (disabled)"));
        }
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                print(group.getPreference(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() {
        // The level comes from the "level" system property, or 76 when that is not set.
        int level = Integer.getInteger("level", 76);
        Host.battery(level, 0);

        MainActivity settings = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + settings.getTitle());
        print(settings.getPreferenceScreen(), "");
        // Prints the message of every dialog the settings screen showed while starting.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("[dialog] " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }

        // The intent the settings activity passed to startService, used to create and start the
        // service as Android would.
        Intent started = shadowOf(settings).getNextStartedService();
        BatteryOverlayPercent service = Robolectric.buildService(BatteryOverlayPercent.class, started)
                .create().startCommand(0, 1).get();
        Host.statusBar(service, true);
        // Made bindable before the customizer opens, so that its bind receives the service's
        // binder.
        Host.bindable(service);

        settings.startActivity(settings.findPreference("prefCustomizer").getIntent());
        CustomizerPreferences customizer = Robolectric.buildActivity(CustomizerPreferences.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Runs the queued binding callback, so the position fields printed below hold the values
        // the customizer got from the service.
        Host.idle();
        System.out.println("== " + customizer.getTitle());
        print(customizer.getPreferenceScreen(), "");
        System.out.println("Horizontal offset: " + ((EditText) customizer.findViewById(R.id.horizontalView)).getText()
                + ", vertical position: " + ((EditText) customizer.findViewById(R.id.verticalView)).getText());

        System.out.println("== Overlay (" + service.overView.getWidth() + "x" + service.overView.getHeight()
                + " px over the status bar) for battery level " + level);
        for (Host.Text text : Host.drawn(service.overView)) {
            System.out.println(text);
        }
    }
}
