/*
 * Settings screen built from the preferences XML that also drives the overlay service: onCreate
 * starts the service, and onPreferenceClick starts, stops or restarts it, opens system settings
 * pages, or composes a report email. onCreate also records the first run, upgrades stored settings
 * when their stored version is below SETTINGS_VERSION, shows manufacturer warnings on first run,
 * and warns when the accessibility or notification listener has not connected, by reading their
 * static flags. The fields isFirstRun and settings_version are read from shared preferences in
 * onCreate before deviceDetector and upgradeSettings use them, so that order must be kept.
 */
package com.dorraren.overlaypercent.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;

import com.dorraren.overlaypercent.BatteryOverlayPercent;
import com.dorraren.overlaypercent.R;
import com.dorraren.overlaypercent.utils.AccessibilityListener;
import com.dorraren.overlaypercent.utils.NotificationListener;
import com.dorraren.overlaypercent.utils.Utils;

import java.util.Locale;
import java.util.Map;

public class MainActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	static final String SKU_DONATION = "donatedoverlay";

	private static final String FLAG = "MainActivity";
	/**
	 * Version of the stored settings layout; a stored value below it makes onCreate call
	 * upgradeSettings, which then writes this value.
	 */
	private static final int SETTINGS_VERSION = 2;
	/**
	 * Assigned from the local intent in onCreate, and reused by onPreferenceClick to start and
	 * stop the same service.
	 */
	Intent service;
	Preference serviceToggle, bootToggle, notificationPrefStart, accessibilityPrefStart,
			reportToDeveloper, donationStatus,
			altOverlay, prefIgnoreAMPM, showOnCharge;
	PreferenceCategory mainPrefGroup;
	/**
	 * Stays -1 when no "prefSettingsVersion" key is stored, which upgradeSettings treats as having
	 * no old settings to convert.
	 */
	private int settings_version = -1;
	private boolean isFirstRun = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Utils.isAndroidNewerOrEqualLollipop())
			setTheme(R.style.BatteryOverlayTheme);

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// This local intent shadows the field until it is copied to the field further down.
		Intent service = new Intent(this, BatteryOverlayPercent.class);
		service.setPackage("com.dorraren.overlaypercent");
		startService(service);

		appendVersionNumber(findPreference("prefAbout"));

		mainPrefGroup = (PreferenceCategory) findPreference("prefMainGroup");
		notificationPrefStart = findPreference("prefAllowNotification");
		notificationPrefStart.setOnPreferenceClickListener(this);

		accessibilityPrefStart = findPreference("prefAllowAccessibility");
		accessibilityPrefStart.setOnPreferenceClickListener(this);

		serviceToggle = findPreference("prefShow");
		serviceToggle.setOnPreferenceClickListener(this);

		reportToDeveloper = findPreference("reportToDeveloper");
		reportToDeveloper.setOnPreferenceClickListener(this);

		donationStatus = findPreference("prefDonated");
		altOverlay = findPreference("prefUseAltOverlay");

		checkForPremium();
		((CheckBoxPreference) serviceToggle).setChecked(true); // check the
																// toggle by
																// default on
																// startup.

		bootToggle = findPreference("prefOnBoot");
		bootToggle.setOnPreferenceClickListener(this);

		altOverlay.setOnPreferenceClickListener(this);

		this.service = service;

		// The flag is read and then set to false right away, so only the first launch sees true
		// and gets the deviceDetector warnings.
		isFirstRun = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("prefIsFirstRun", true);
		if (isFirstRun)
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("prefIsFirstRun", false).commit();

		settings_version = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("prefSettingsVersion", -1);
		if (settings_version < SETTINGS_VERSION) {
			upgradeSettings();
		}

		deviceDetector();

		// On newer releases notifications come from NotificationListener, so its access prompt is
		// kept; on older ones that entry is removed and AccessibilityListener handles
		// notifications.
		if (Utils.isAndroidNewerThanJellyBeanMR2()) {
			accessibilityPrefStart.setSummary(R.string.accessibility_service_jb_mr2_description);
			// The flag is static and set in NotificationListener.onBind, so it is false until the
			// system has bound that listener.
			if (!NotificationListener.isNotificationAccessEnabled)
				alert(getString(R.string.service_listener_not_running_warn));
		} else {
			mainPrefGroup.removePreference(notificationPrefStart);
		}

		// AccessibilityListener sets this static flag in onServiceConnected and clears it on
		// interrupt or unbind.
		if (!AccessibilityListener.isInit()) {
			if (Utils.isAndroidNewerThanJellyBeanMR2())
				alert(getString(R.string.service_not_running_warn_jb_mr2));
			else
				alert(getString(R.string.service_not_running_warn));
		}

	}

	/**
	 * Runs in onCreate and again in onResume, so the donation entry updates after the user
	 * returns; it is only changed when Utils.checkMoneyTime returns true.
	 */
	private void checkForPremium() {
		// check if this user is a premium user.
		if (Utils.checkMoneyTime(getApplicationContext())) {
			donationStatus.setTitle(R.string.post_donated_string);
			donationStatus.setSummary(R.string.thanks_for_donating);
			donationStatus.setEnabled(false);
		}
	}

	public void startAccessibility() {
		try {
			// Falls back to the general settings screen when no activity handles the accessibility
			// settings action.
			startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		checkForPremium();
	}

	public void startEnableNotificationListener() {
		try {
			// The notification listener settings action is given as a literal string; if nothing
			// handles it, the security settings screen opens instead.
			startActivity(new Intent(
					"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
		}

	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// The neutral button has no listener, so tapping it only dismisses the dialog.
		bld.setNeutralButton(getString(android.R.string.ok), null);
		Log.d(FLAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void alert(String title, String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(title);
		bld.setMessage(message);
		bld.setNeutralButton(getString(android.R.string.ok), null);
		Log.d(FLAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	// to upgrade settings
	public void upgradeSettings() {
		Log.d(FLAG, "Upgrading/Creating Settings Flag");
		final SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		preferencesEditor.putInt("prefSettingsVersion", SETTINGS_VERSION);
		// -1 means no version was stored, so there is nothing to convert; old values are converted
		// only when a lower stored version exists.
		if (settings_version < SETTINGS_VERSION && settings_version != -1) {
			// user had old settings, we need to convert..
			int alignType = -1, alignTypeLockscreen = -1, fontSize = -1;
			// Old values were ints; a value stored as another type throws and ends the reads
			// there, so it and any later ones stay -1 and their keys are only removed.
			try {
				alignType = PreferenceManager.getDefaultSharedPreferences(this)
						.getInt("prefAlignType", -1);
				alignTypeLockscreen = PreferenceManager.getDefaultSharedPreferences(this)
						.getInt("prefAlignTypeLockscreen", -1);
				fontSize = PreferenceManager.getDefaultSharedPreferences(this)
						.getInt("prefFontSize", -1);
			} catch (ClassCastException cce) {
				// do nothing.
			}
			// remove old preferences.
			preferencesEditor.remove("prefDonated");
			preferencesEditor.remove("prefAlignType");
			preferencesEditor.remove("prefAlignTypeLockscreen");
			preferencesEditor.remove("prefLockscreenHorizontalOffsetPos");
			preferencesEditor.remove("prefFontSize");

			// insert the settings values to new preferences
			if (alignType != -1)
				preferencesEditor
						.putString("prefAlignType", Integer.toString(alignType));
			if (alignTypeLockscreen != -1)
				preferencesEditor.putString("prefAlignTypeLockscreen",
						Integer.toString(alignTypeLockscreen));
			if (fontSize != -1) {
				float newFontSize;
				// Old size codes 0 to 3 map to 4, 8, 12 and 16 sp, and any other code to 12 sp;
				// applyDimension turns sp into pixels, so at a scaled density of 2 code 2 is
				// stored as 24.0.
				switch (fontSize) {
				case 0:
					newFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, getResources().getDisplayMetrics());
					break;
				case 1:
					newFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
					break;
				case 2:
					newFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
					break;
				case 3:
					newFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
					break;
				default:
					newFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
					break;
				}
				preferencesEditor.putFloat("prefFontSize", newFontSize);
			}
		}
		if (settings_version == 2) {
			// insert the settings values to new preferences
			preferencesEditor.putInt("prefSettingsVersion", SETTINGS_VERSION);
			preferencesEditor.putInt(
					"prefLockscreenVerticalOffsetPos",
					PreferenceManager.getDefaultSharedPreferences(this).getInt(
							"prefCustomVerticalPos", -1));
		}
		// The version key and all conversions are written together in one commit.
		preferencesEditor.commit();
	}

	public void deviceDetector() {
		String manufacturer = Build.MANUFACTURER;
		if (isFirstRun) {
			// The match ignores case, so "motorola" and "MOTOROLA" both match; only Motorola
			// devices get the stored "prefUseMotoHack" flag as well as a warning.
			if (manufacturer.compareToIgnoreCase("Motorola") == 0) {
				PreferenceManager
						.getDefaultSharedPreferences(this).edit()
						.putBoolean("prefUseMotoHack", true).commit();
				alert(getString(R.string.device_motorola_warning_title),
						getString(R.string.device_motorola_warning_text));
			}

			if (manufacturer.compareToIgnoreCase("Samsung") == 0) {
				alert(getString(R.string.device_samsung_warning_title),
						getString(R.string.device_samsung_warning_text));
			}
		}
	}

	/**
	 * Appends the package versionName to the existing title; if the package cannot be found the
	 * title stays unchanged and the error is logged.
	 */
	public void appendVersionNumber(Preference verPref) {
		String app_ver;
		try {
			app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			verPref.setTitle(verPref.getTitle() + app_ver);
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(FLAG, e.getMessage());
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Do toggle stuff.
		if (preference.equals(serviceToggle)) {
			if (((CheckBoxPreference) preference).isChecked())
				startService(service);
			else
				stopService(service);
		}
		
		// The checks are separate ifs, not else-ifs, so every branch whose preference matches
		// runs.
		if(preference.equals(notificationPrefStart))
			startEnableNotificationListener();
		
		if (preference.equals(accessibilityPrefStart)) {
			startAccessibility();
		}

		if (preference.equals(reportToDeveloper)) {
			// Stays -1 in the report when the package info cannot be read.
			int versionCode = -1;
			try {
				versionCode = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			Intent send = new Intent(Intent.ACTION_SENDTO);
			// Each part of the mailto URI is encoded with Uri.encode; the body holds device and
			// app details followed by every stored preference from settingsToText.
			String uriText = "mailto:"
					+ Uri.encode("reports@battery-app.example")
					+ "?subject="
					+ Uri.encode("Battery Overlay Report")
					+ "&body="
					+ Uri.encode("<Write your message here, also feel free to attach screenshots that may help.>\n\n\n"
							+ "\nDevice Info:" + "\nDevice: " + Build.DEVICE
							+ "\nManufacturer: " + Build.MANUFACTURER
							+ "\nModel: " + Build.MODEL + "\nAndroid Version: "
							+ Build.VERSION.RELEASE + "\nApp Version: "
							+ versionCode + "\nLocale: "
							+ Locale.getDefault().getDisplayLanguage()
							+ "\n24HourFormat: "
							+ DateFormat.is24HourFormat(getApplicationContext())
							+ "\n"
							+ settingsToText());

			Uri uri = Uri.parse(uriText);
			send.setData(uri);
			startActivity(Intent.createChooser(send, getResources().getString(R.string.pref_send_to_developer)));
		}

		if (preference.equals(altOverlay)) {
			// Stopping and then starting the service runs it again after the alternate overlay
			// option is clicked.
			stopService(service);
			startService(service);
		}

		// Returning true marks every click as handled.
		return true;

	}

	/**
	 * Builds one "key: value" line per entry in the default shared preferences, in the order the
	 * returned map iterates.
	 */
	private String settingsToText() {
		Map<String, ?> keys = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext()).getAll();

		StringBuilder settings = new StringBuilder();

		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			settings.append(entry.getKey() + ": " + entry.getValue().toString()
					+ "\n");
		}
		return settings.toString();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
