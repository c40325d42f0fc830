package com.dorraren.overlaypercent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.dorraren.overlaypercent.BatteryOverlayPercent;
import com.dorraren.overlaypercent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        return messages;
    }

    @Test
    public void openingShowsSettingsStartsOverlayAndWarns() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(BatteryOverlayPercent.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("Version 1.0", activity.findPreference("prefAbout").getTitle().toString());
        assertTrue(((CheckBoxPreference) activity.findPreference("prefShow")).isChecked());
        List<String> messages = shownMessages();
        assertTrue(messages.contains(activity.getString(R.string.service_listener_not_running_warn)));
        assertTrue(messages.contains(activity.getString(R.string.service_not_running_warn_jb_mr2)));
    }
}
