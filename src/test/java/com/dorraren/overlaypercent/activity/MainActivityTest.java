/*
 * Robolectric tests that launch MainActivity, click its preference entries through Host and check
 * which services, activities, dialogs and stored settings follow. Two helpers read Robolectric's
 * records: shownMessages collects the message text of recorded dialogs, and nextService takes one
 * intent from the shadow's started or stopped service queue. The prefs field points at the same
 * default store the activity reads, so tests seed values with commit() before setupActivity to
 * have them seen at creation. Robolectric resets shadows and preferences between tests, so each
 * test starts from defaults.
 */
package com.dorraren.overlaypercent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorraren.overlaypercent.BatteryOverlayPercent;
import com.dorraren.overlaypercent.Host;
import com.dorraren.overlaypercent.LocaleSwitchActivity;
import com.dorraren.overlaypercent.R;
import com.dorraren.overlaypercent.utils.AccessibilityListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Values written here with commit() are on disk before the next setupActivity, which is what
     * the upgrade and first-launch tests rely on.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    /**
     * Gathers every dialog recorded since the last ShadowDialog.reset(), so callers reset first
     * when they want only a newer launch's dialogs; each dialog must lay out a TextView with
     * android.R.id.message.
     */
    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        return messages;
    }

    /**
     * Both shadow getters remove the intent they return, so each call consumes one entry; an empty
     * queue gives null, which the tests use to prove nothing more was started.
     */
    private static String nextService(MainActivity activity, boolean started) {
        Intent intent = started ? shadowOf(activity).getNextStartedService() : shadowOf(activity).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void openingShowsSettingsStartsOverlayAndWarns() throws Exception {
        // setupActivity drives create, start and resume, so the overlay start and the warning
        // dialogs from those steps are already recorded.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(BatteryOverlayPercent.class.getName(), nextService(activity, true));
        assertEquals("Version 1.0", activity.findPreference("prefAbout").getTitle().toString());
        assertTrue(((CheckBoxPreference) activity.findPreference("prefShow")).isChecked());
        List<String> messages = shownMessages();
        assertTrue(messages.contains(activity.getString(R.string.service_listener_not_running_warn)));
        assertTrue(messages.contains(activity.getString(R.string.service_not_running_warn_jb_mr2)));

        // The accessibility warning goes while the service is connected and comes back once unbound.
        ServiceController<AccessibilityListener> listener = Robolectric.buildService(AccessibilityListener.class).create();
        // onServiceConnected is protected in AccessibilityService, so reflection with
        // setAccessible is the only way to mark the listener as connected from here.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(listener.get());
        // Clears the dialogs of the first launch, so the check below sees only the second launch's
        // dialogs.
        ShadowDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(shownMessages().contains(activity.getString(R.string.service_not_running_warn_jb_mr2)));
        listener.unbind();
        // No reset before this launch, so the list also holds the second launch's dialogs; since
        // those lacked the warning, finding it now proves this launch showed it.
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(shownMessages().contains(activity.getString(R.string.service_not_running_warn_jb_mr2)));
    }

    @Test
    public void togglingShowStopsAndStartsTheOverlay() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Drains the start made during creation so the queues are empty before the toggle.
        nextService(activity, true);

        // prefShow starts checked, so the first click unchecks it and only stops the overlay; the
        // second click checks it again and starts it.
        Host.click(activity, "prefShow");
        assertEquals(BatteryOverlayPercent.class.getName(), nextService(activity, false));
        assertNull(nextService(activity, true));
        Host.click(activity, "prefShow");
        assertEquals(BatteryOverlayPercent.class.getName(), nextService(activity, true));
    }

    @Test
    public void permissionEntriesOpenTheirSettingsWithTheSecurityFallback() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host.click(activity, "prefAllowNotification");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        Host.click(activity, "prefAllowAccessibility");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A device where only the security settings screen exists.
        ResolveInfo security = new ResolveInfo();
        security.activityInfo = new ActivityInfo();
        security.activityInfo.packageName = "com.android.settings";
        security.activityInfo.name = "SecuritySettings";
        // Registers only the security settings screen for the package manager to resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SECURITY_SETTINGS), security);
        // With checkActivities on, starting an intent no activity resolves fails, so the
        // notification listener intent cannot open and the click must fall back to the registered
        // security screen.
        shadowOf(activity.getApplication()).checkActivities(true);
        Host.click(activity, "prefAllowNotification");
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void reportMailHoldsDeviceInfoAndEverySetting() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host.click(activity, "reportToDeveloper");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = mail.getData().toString();
        assertTrue(uri.startsWith("mailto:"));
        // Adding 6 skips the six characters of "&body="; decoding undoes the percent-encoding so
        // the newlines below compare literally.
        String body = Uri.decode(uri.substring(uri.indexOf("&body=") + 6));
        // Each entry sits on its own line, so the surrounding newlines stop a key from matching
        // inside a longer line.
        assertTrue(body.contains("\nManufacturer: " + Build.MANUFACTURER + "\n"));
        assertTrue(body.contains("\nApp Version: 1\n"));
        assertTrue(body.contains("\nprefShow: true\n"));
        // 2 is the settings version written by the upgrade path tested further down.
        assertTrue(body.contains("\nprefSettingsVersion: 2\n"));
    }

    @Test
    public void alternativeOverlayRestartsTheServiceWithASystemErrorWindow() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        nextService(activity, true);
        // Switching the overlay kind restarts the service, so one stop and one new start are
        // expected after the creation start was drained.
        Host.click(activity, "prefUseAltOverlay");
        assertEquals(BatteryOverlayPercent.class.getName(), nextService(activity, false));
        assertEquals(BatteryOverlayPercent.class.getName(), nextService(activity, true));

        Host.battery(50, 0);
        // Starts the service directly, after setting the battery state, so it builds its window
        // from the now stored setting.
        BatteryOverlayPercent service = Host.startService();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, Host.overlayWindow(service).type);
    }

    @Test
    public void bootStartsTheOverlayOnlyWhenStartOnBootIsChecked() {
        // No prefOnBoot is stored yet, so the receiver acts on its default and starts the overlay.
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BatteryOverlayPercent.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("prefOnBoot", false).commit();
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The earlier start was consumed above, so null means this boot started nothing.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void firstLaunchOnMotorolaSetsTheOnePercentModeAndWarnsOnce() {
        ShadowBuild.setManufacturer("motorola");
        // Forcing false first means a true value afterwards can only come from this launch.
        prefs.edit().putBoolean("prefUseMotoHack", false).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(prefs.getBoolean("prefUseMotoHack", false));
        assertTrue(shownMessages().contains(Host.app().getString(R.string.device_motorola_warning_text)));

        ShadowDialog.reset();
        // The flag is cleared again, yet stays false on relaunch, so the Motorola setup and its
        // warning run on the first launch only.
        prefs.edit().putBoolean("prefUseMotoHack", false).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(prefs.getBoolean("prefUseMotoHack", false));
        assertFalse(shownMessages().contains(Host.app().getString(R.string.device_motorola_warning_text)));
    }

    @Test
    public void upgradeConvertsOldIntSettingsAndDropsUnreadableOnes() {
        // Version 1 marks an old store with int values: aligns 0 and 2 become the strings "0" and
        // "2", font size index 3 becomes 16sp converted to pixels with the display metrics, and
        // prefDonated is removed.
        prefs.edit().putInt("prefSettingsVersion", 1).putInt("prefAlignType", 0).putInt("prefAlignTypeLockscreen", 2)
                .putInt("prefFontSize", 3).putBoolean("prefDonated", true).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, prefs.getInt("prefSettingsVersion", -1));
        assertEquals("0", prefs.getString("prefAlignType", null));
        assertEquals("2", prefs.getString("prefAlignTypeLockscreen", null));
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, Host.app().getResources().getDisplayMetrics()),
                prefs.getFloat("prefFontSize", -1), 0);
        assertFalse(prefs.contains("prefDonated"));

        // A value of another type stops the reading: it and every later one are dropped.
        prefs.edit().putInt("prefSettingsVersion", 1).putInt("prefAlignType", 2).putString("prefAlignTypeLockscreen", "1")
                .putInt("prefFontSize", 1).commit();
        // prefAlignType is read before prefAlignTypeLockscreen, so its int 2 still becomes "2"
        // while the string value and the font size after it are dropped.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("2", prefs.getString("prefAlignType", null));
        assertFalse(prefs.contains("prefAlignTypeLockscreen"));
        assertFalse(prefs.contains("prefFontSize"));
    }

    @Test
    public void freshInstallOnlyStoresTheSettingsVersion() {
        // Without a stored prefSettingsVersion the store counts as fresh, so this int is left as
        // it is and only version 2 is added.
        prefs.edit().putInt("prefAlignType", 0).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, prefs.getInt("prefSettingsVersion", -1));
        assertEquals(0, prefs.getInt("prefAlignType", -1));
    }

    @Test
    public void withoutAKeyTheDonationEntryStaysUnpaid() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no key the donation entry keeps its unpaid title and stays enabled for clicking.
        assertEquals(activity.getString(R.string.pre_donated_string), activity.findPreference("prefDonated").getTitle());
        assertTrue(activity.findPreference("prefDonated").isEnabled());
    }

    @Test
    public void localeSwitchActivityShowsItsToast() {
        Robolectric.setupActivity(LocaleSwitchActivity.class);
        // Reads the most recent toast, which LocaleSwitchActivity shows while it is being set up.
        assertEquals("Orientation@", ShadowToast.getTextOfLatestToast());
    }
}
