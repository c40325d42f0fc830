/*
 * On creation, shows a short toast and, only when running on API 18 (JELLY_BEAN_MR2), mirrors the
 * stored overlay alignment for both the normal and lockscreen keys in the default
 * SharedPreferences. Right becomes left and left becomes right, and both keys go out in one edit.
 */
package com.dorraren.overlaypercent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dorraren.overlaypercent.BatteryOverlayPercent.OverlayView;

public class LocaleSwitchActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(getBaseContext(), "Orientation@", Toast.LENGTH_SHORT).show();
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Swap left/right alignment values; checks read the stored values, not pending edits
            if (prefs.getInt("prefAlignType", OverlayView.ALIGN_CENTER) == OverlayView.ALIGN_RIGHT)
                editor.putInt("prefAlignType", OverlayView.ALIGN_LEFT);
            // A stored center, or a missing key (read as center), matches neither branch and is
            // left unchanged.
            if (prefs.getInt("prefAlignType", OverlayView.ALIGN_CENTER) == OverlayView.ALIGN_LEFT)
                editor.putInt("prefAlignType", OverlayView.ALIGN_RIGHT);
            if (prefs.getInt("prefAlignTypeLockscreen", OverlayView.ALIGN_CENTER) == OverlayView.ALIGN_RIGHT)
                editor.putInt("prefAlignTypeLockscreen", OverlayView.ALIGN_LEFT);
            if (prefs.getInt("prefAlignTypeLockscreen", OverlayView.ALIGN_CENTER) == OverlayView.ALIGN_LEFT)
                editor.putInt("prefAlignTypeLockscreen", OverlayView.ALIGN_RIGHT);
            // commit writes synchronously, so any later read sees the swapped values. Each launch
            // flips them again, so two launches in a row restore the original alignment.
            editor.commit();
        }
    }
}
