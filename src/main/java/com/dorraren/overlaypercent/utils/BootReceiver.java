/*
 * Reacts to the boot broadcast by starting BatteryOverlayPercent with an explicit intent, reading
 * the start-on-boot choice from the default shared preferences that the settings screen writes.
 */
package com.dorraren.overlaypercent.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorraren.overlaypercent.BatteryOverlayPercent;

/**
 * Starts the overlay service after the device boots when "prefOnBoot" is checked (its default,
 * as on the settings screen).
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered here, or a stored false for "prefOnBoot", leaves the service
		// unstarted.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefOnBoot", true)) {
			Intent service = new Intent(context, BatteryOverlayPercent.class);
			service.setPackage("com.dorraren.overlaypercent");
			context.startService(service);
		}
	}
}
