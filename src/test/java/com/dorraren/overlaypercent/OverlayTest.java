package com.dorraren.overlaypercent;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    @Test
    public void drawsTheBatteryLevelWithPercentWhenAsked() {
        Host.battery(57, 0);
        BatteryOverlayPercent service = Host.startService();
        assertEquals("57", Host.shown(service).text);

        prefs.edit().putBoolean("prefShowPercent", true).commit();
        Host.battery(58, 0);
        assertEquals("58%", Host.shown(service).text);
    }
}
