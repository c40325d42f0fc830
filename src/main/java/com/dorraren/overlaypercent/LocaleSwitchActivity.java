package com.dorraren.overlaypercent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class LocaleSwitchActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(getBaseContext(), "Orientation@", Toast.LENGTH_SHORT).show();
        // Runs only on API level 18 exactly; every other version leaves both alignment preferences
        // untouched.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final SharedPreferences mBatteryPrefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor mPrefEdit;
            mPrefEdit = mBatteryPrefs.edit();
            // Swap left/right alignment values; checks read the stored values, not pending edits
            if (mBatteryPrefs.getInt("prefAlignType", 1) == 2)
                mPrefEdit.putInt("prefAlignType", 0);
            // A stored 1, or a missing key (read as 1), matches neither branch and is left
            // unchanged.
            if (mBatteryPrefs.getInt("prefAlignType", 1) == 0)
                mPrefEdit.putInt("prefAlignType", 2);
            if (mBatteryPrefs.getInt("prefAlignTypeLockscreen", 1) == 2)
                mPrefEdit.putInt("prefAlignTypeLockscreen", 0);
            if (mBatteryPrefs.getInt("prefAlignTypeLockscreen", 1) == 0)
                mPrefEdit.putInt("prefAlignTypeLockscreen", 2);
            // Nothing staged on the editor is saved until this call.
            mPrefEdit.commit();
        }
    }
}
