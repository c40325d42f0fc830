package com.dorraren.overlaypercent;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomizerTest {

    @Test
    public void openingFillsSummariesAndPositionFromTheService() {
        Host.battery(57, 0);
        BatteryOverlayPercent service = Host.startService();
        Host.bindable(service);

        CustomizerPreferences screen = Robolectric.setupActivity(CustomizerPreferences.class);
        Host.idle();

        assertEquals("Right", screen.findPreference("prefAlignType").getSummary().toString());
        assertEquals("#ffffffff", screen.findPreference("prefColor").getSummary().toString());
        assertEquals("90% and above is high", screen.findPreference("prefHighPercentageValue").getSummary().toString());
        assertEquals(String.valueOf(service.overView.getVerticalPos()),
                ((EditText) screen.findViewById(R.id.verticalView)).getText().toString());
        assertEquals(String.valueOf(service.overView.getHorizontalOffset()),
                ((EditText) screen.findViewById(R.id.horizontalView)).getText().toString());
    }
}
