/*
 * Runs the settings screen for the battery percentage overlay. It shows each stored setting as a
 * summary and lets the user nudge the overlay position with arrow views and two text fields. It
 * talks to the BatteryOverlayPercent service through a pair of Messengers. onCreate loads the
 * preference XML and a layout, binds to the service and fills every summary. Once connected, the
 * activity registers itself and asks for the position, and OverlayHandler writes the reply into
 * the two fields. Arrow clicks, focus loss and text size changes send position or font messages.
 * onPause either asks the service to save a custom position or clears the custom flag, then
 * unbinds. mService, mIsBound, isCustomized and alignType are shared by these paths.
 */
package com.dorraren.overlaypercent;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorraren.overlaypercent.BatteryOverlayPercent.OverlayView;
import com.dorraren.overlaypercent.utils.Utils;
import com.dorraren.preferences.ColorPickerPreference;
import com.dorraren.preferences.SeekBarPreference;
import com.dorraren.preferences.TextSizePreference;

import java.util.Locale;

/**
 * Acts as three listeners at once: preference changes keep the summaries current, focus changes on
 * the two position fields push the typed position, and the text size preference reports new sizes
 * to be forwarded to the service.
 */
public class CustomizerPreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnFocusChangeListener, TextSizePreference.OnTextSizeChangedListener {
    public static final boolean DEFAULT_KEY_SINGLE_PERCENTAGE_VALUE = false;
    /**
     * A negative vertical offset is shown as an empty summary rather than a pixel value, so the
     * default of -1 displays nothing until a real offset is stored.
     */
    public static final int DEFAULT_LOCKSCREEN_VERTICAL_OFFSET = -1;
    public static final int DEFAULT_LOCKSCREEN_HORIZONTAL_OFFSET = 0;
    /**
     * These three thresholds serve both as read fallbacks for the summaries and as the values
     * resetAllValues writes back.
     */
    public static final int DEFAULT_HIGH_PERCENTAGE_VALUE = 90;
    public static final int DEFAULT_LOW_PERCENTAGE_VALUE = 25;
    public static final int DEFAULT_CRITICAL_PERCENTAGE_VALUE = 10;
    // Preference keys
    public static final String KEY_ALIGN_TYPE = "prefAlignType";
    public static final String KEY_ALIGN_TYPE_LOCKSCREEN = "prefAlignTypeLockscreen";
    public static final String KEY_SINGLE_PERCENTAGE_VALUE = "prefSinglePercentValue";
    public static final String KEY_CUSTOM_POSITION = "prefCustomPosition";
    public static final String KEY_IGNORE_AMPM = "prefIgnoreAMPM";
    public static final String KEY_IGNORE_AMPM_LOCKSCREEN = "prefIgnoreLockscreenAMPM";
    public static final String KEY_FONT_SIZE = "prefFontSize";
    public static final String KEY_FONT_STYLE = "prefFontStyle";
    public static final String KEY_SHOW_PERCENT_SYMBOL = "prefShowPercent";
    public static final String KEY_SHOW_ON_FULLSCREEN = "prefShowOnFullScreen";
    public static final String KEY_CHARGE_TONE = "prefChargeTone";
    public static final String KEY_SHOW_WHILE_CHARGE = "prefShowWhileCharge";
    public static final String KEY_HIDE_WHEN_FULLY_CHARGED = "prefHideWhenFullyCharged";
    public static final String KEY_HOUR_DIGIT_OFFSET = "prefHourDigitOffset";
    public static final String KEY_LOCKSCREEN_HORIZONTAL_OFFSET = "prefLockscreenHorizontalOffsetPos";
    public static final String KEY_LOCKSCREEN_VERTICAL_OFFSET = "prefLockscreenVerticalOffsetPos";

    public static final String KEY_HIDE_WHILE_LOCKSCREEN_AND_CHARGING = "prefHideWhileLockscreenAndCharging";
    /**
     * Used only as the log tag.
     */
    private static final String FLAG = "CustomizerPreferences";
    public static final String KEY_COLOR_DEFAULT = "prefColor";
    public static final String KEY_COLOR_HIGH = "prefColorHigh";
    public static final String KEY_COLOR_LOW = "prefColorLow";
    public static final String KEY_COLOR_CRITICAL = "prefColorCritical";
    public static final String KEY_COLOR_OUTLINE_DEFAULT = "prefColorOutline";
    public static final String KEY_COLOR_OUTLINE_HIGH = "prefColorOutlineHigh";
    public static final String KEY_COLOR_OUTLINE_LOW = "prefColorOutlineLow";
    public static final String KEY_COLOR_OUTLINE_CRITICAL = "prefColorOutlineCritical";
    public static final String KEY_LOW_FONT_STYLE = "prefFontStyleLow";
    public static final String KEY_HIGH_FONT_STYLE = "prefFontStyleHigh";
    public static final String KEY_CRITICAL_FONT_STYLE = "prefFontStyleCritical";
    public static final String KEY_OUTLINE_WIDTH = "prefStrokeWidth";
    public static final String KEY_LOW_PERCENTAGE_VALUE = "prefLowPercentageValue";
    public static final String KEY_HIGH_PERCENTAGE_VALUE = "prefHighPercentageValue";
    public static final String KEY_CRITICAL_PERCENTAGE_VALUE = "prefCriticalPercentageValue";
    /**
     * Holds 12sp converted to pixels for this display, computed in onCreate.
     */
    float DEFAULT_FONT_SIZE;
    /**
     * All four arrays are indexed by level: 0 critical, 1 low, 2 default, 3 high.
     * hookPreferenceViews fills only slots 0, 1 and 3 of percentageValues.
     */
    SeekBarPreference[] percentageValues = new SeekBarPreference[4];
    ColorPickerPreference[] colors = new ColorPickerPreference[4];
    ColorPickerPreference[] outlineColors = new ColorPickerPreference[4];
    ListPreference[] fontStyles = new ListPreference[4];
    TextSizePreference fontSize;
    EditTextPreference hourDigitNumberOffset;
    EditTextPreference outlineWidth;
    EditTextPreference lockscreenHorizontalOffset;
    EditTextPreference lockscreenVerticalOffset;
    ListPreference alignment;
    ListPreference lockscreenAlignment;

    Preference premium;
    Preference reset;
    /**
     * Becomes true as soon as bindService is called, before the connection exists. Senders
     * therefore also check mService for null.
     */
    boolean mIsBound;
    int hPos;
    int vPos;
    private EditText verticalPos;
    private EditText horizontalOffset;
    boolean ignore24offset = false;
    /**
     * Becomes true after a successful MSG_SET_POSITION send and false after a reset. onPause uses
     * it to choose between asking the service to save the position and writing prefCustomPosition
     * as false.
     */
    private boolean isCustomized = false;
    float DEFAULT_HOUR_DIGIT_OFFSET = 0;
    int DEFAULT_OUTLINE_WIDTH = 4;
    private int alignType;
    SharedPreferences prefs;
    /**
     * Receives the binder from BatteryOverlayPercent. The Messenger built from it is the only way
     * this activity reaches the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wrapping the binder lets every later send go through mService.send with a Message.
            mService = new Messenger(service);
            Message msg = null;
            try {
                // MSG_REGISTER is sent first, then MSG_GET_POSITION. The reply arrives in
                // OverlayHandler and fills the offset fields. The inner try lets a failure of the
                // second send be logged on its own.
                msg = Message.obtain(null, BatteryOverlayPercent.MSG_REGISTER);
                // replyTo carries this activity's Messenger so the service can answer into
                // OverlayHandler.
                msg.replyTo = mMessenger;
                mService.send(msg);
                msg = Message.obtain(null, BatteryOverlayPercent.MSG_GET_POSITION);
                msg.replyTo = mMessenger;
                try {
                    mService.send(msg);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even
                // do anything with it; we can count on soon being
                // disconnected (and then reconnected if it can be restarted)
                // so there is no need to do anything here.
            }
        }

        // Setting mService to null makes the guarded senders skip their sends. mIsBound stays
        // true, so doUnbindService still unbinds later.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };
    Messenger mService = null;
    /**
     * Built once per activity instance. Its handler is where every reply from the service arrives.
     */
    final Messenger mMessenger = new Messenger(new OverlayHandler());

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the views created afterwards use it.
        if (Utils.isAndroidNewerOrEqualLollipop()) {
            setTheme(R.style.BatteryOverlayTheme);
        }
        super.onCreate(savedInstanceState);
        // Converts 9dp to whole pixels. For example, densityDpi 480 gives 9 × 3 = 27.
        DEFAULT_HOUR_DIGIT_OFFSET = Math.round(9 * (this.getResources().getDisplayMetrics().densityDpi / 160f));
        DEFAULT_FONT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, this.getResources().getDisplayMetrics());
        // The two checks stack. At densityDpi 420 the width becomes 8, and at 560 it becomes 4 × 2
        // × 4 = 32. Because the field starts at 4 for each new instance, the scaling does not
        // compound across recreations.
        if (this.getResources().getDisplayMetrics().densityDpi > 400)
            DEFAULT_OUTLINE_WIDTH *= 2;
        if (this.getResources().getDisplayMetrics().densityDpi > 500)
            DEFAULT_OUTLINE_WIDTH *= 4;
        addPreferencesFromResource(R.xml.customize_preferences);
        setContentView(R.layout.customizer);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These lookups need setContentView to have run first, or findViewById finds nothing.
        horizontalOffset = (EditText) findViewById(R.id.horizontalView);
        verticalPos = (EditText) findViewById(R.id.verticalView);
        verticalPos.setOnFocusChangeListener(this);
        horizontalOffset.setOnFocusChangeListener(this);
        ignore24offset = PreferenceManager.getDefaultSharedPreferences(
                this).getBoolean(CustomizerPreferences.KEY_IGNORE_AMPM, false);
        // This reads the same key as KEY_CUSTOM_POSITION, so a position saved earlier keeps the
        // flag set for onPause.
        isCustomized = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("prefCustomPosition", false);
        // hookPreferenceViews must run before setDefaultValuesToSummary, because the summaries are
        // written into the fields it fills. The bind only starts the connection, and the position
        // arrives later through OverlayHandler.
        doBindService();
        hookPreferenceViews();
        setDefaultValuesToSummary();
    }

    /**
     * Each cast assumes the preference XML declares that key with that type. A missing key leaves
     * the field null, and the first call on it fails.
     */
    private void hookPreferenceViews() {
        premium = findPreference("prefPremium");
        alignment = (ListPreference) findPreference("prefAlignType");
        lockscreenAlignment = (ListPreference) findPreference("prefAlignTypeLockscreen");
        lockscreenHorizontalOffset = (EditTextPreference) findPreference(KEY_LOCKSCREEN_HORIZONTAL_OFFSET);
        lockscreenVerticalOffset = (EditTextPreference) findPreference(KEY_LOCKSCREEN_VERTICAL_OFFSET);

        hourDigitNumberOffset = (EditTextPreference) findPreference("prefHourDigitOffset");
        outlineWidth = (EditTextPreference) findPreference(KEY_OUTLINE_WIDTH);
        colors[3] = (ColorPickerPreference) findPreference(KEY_COLOR_HIGH);
        colors[2] = (ColorPickerPreference) findPreference(KEY_COLOR_DEFAULT);
        colors[1] = (ColorPickerPreference) findPreference(KEY_COLOR_LOW);
        colors[0] = (ColorPickerPreference) findPreference(KEY_COLOR_CRITICAL);
        outlineColors[3] = (ColorPickerPreference) findPreference(KEY_COLOR_OUTLINE_HIGH);
        outlineColors[2] = (ColorPickerPreference) findPreference(KEY_COLOR_OUTLINE_DEFAULT);
        outlineColors[1] = (ColorPickerPreference) findPreference(KEY_COLOR_OUTLINE_LOW);
        outlineColors[0] = (ColorPickerPreference) findPreference(KEY_COLOR_OUTLINE_CRITICAL);
        percentageValues[3] = (SeekBarPreference) findPreference(KEY_HIGH_PERCENTAGE_VALUE);
        percentageValues[1] = (SeekBarPreference) findPreference(KEY_LOW_PERCENTAGE_VALUE);
        percentageValues[0] = (SeekBarPreference) findPreference(KEY_CRITICAL_PERCENTAGE_VALUE);
        fontSize = (TextSizePreference) findPreference(KEY_FONT_SIZE);
        fontSize.setOnTextSizeChangedListener(this);
        fontSize.setMinValue(6f);
        // The upper bound scales with density and uses integer division. For example, 480 / 6 = 80
        // and 420 / 6 = 70.
        fontSize.setMaxValue(this.getResources().getDisplayMetrics().densityDpi / 6);
        fontStyles[3] = (ListPreference) findPreference(KEY_HIGH_FONT_STYLE);
        fontStyles[2] = (ListPreference) findPreference(KEY_FONT_STYLE);
        fontStyles[1] = (ListPreference) findPreference(KEY_LOW_FONT_STYLE);
        fontStyles[0] = (ListPreference) findPreference(KEY_CRITICAL_FONT_STYLE);
        reset = findPreference("resetBtn");
        // Returning false leaves the click unhandled after the reset. resetAllValues may already
        // have finished and restarted the activity by then.
        reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                resetAllValues();
                return false;
            }
        });
    }

    /**
     * Reads every stored value, falling back to the same defaults resetAllValues writes, and turns
     * each into display text.
     */
    private void setDefaultValuesToSummary() {
        // The premium entry is enabled only when checkMoneyTime returns true. Otherwise it keeps
        // the state set in the XML.
        if (Utils.checkMoneyTime(getApplicationContext()))
            premium.setEnabled(true);
        // alignType is cached here because offsetClick reads it to decide which way the horizontal
        // arrows move.
        alignType = getAlignType();
        // The alignment values are stored as numeric strings and used directly as indexes into
        // alignmentOptions. A non-numeric string makes parseInt throw.
        int alignTypeLockscreen = Integer.parseInt(prefs
                .getString("prefAlignTypeLockscreen", Integer.toString(OverlayView.ALIGN_CENTER)));
        alignment.setSummary(getResources().getStringArray(R.array.alignmentOptions)[alignType]);

        // The colour is shown as raw ARGB hex, so Color.WHITE appears as #ffffffff.
        colors[2].setSummary("#"
                + Integer.toHexString(prefs.getInt("prefColor", Color.WHITE)));
        lockscreenAlignment.setSummary(getResources().getStringArray(R.array.alignmentOptions)[alignTypeLockscreen]);
        lockscreenHorizontalOffset.setSummary(prefs.getInt(KEY_LOCKSCREEN_HORIZONTAL_OFFSET, DEFAULT_LOCKSCREEN_HORIZONTAL_OFFSET) + "px");

        int lockscreenVerticalValue = prefs.getInt(KEY_LOCKSCREEN_VERTICAL_OFFSET, DEFAULT_LOCKSCREEN_VERTICAL_OFFSET);
        lockscreenVerticalOffset.setSummary(lockscreenVerticalValue < 0 ? "" : lockscreenVerticalValue + "px");

        outlineWidth.setSummary(Integer.toString(prefs.getInt(
                KEY_OUTLINE_WIDTH, DEFAULT_OUTLINE_WIDTH)));

        fontSize.setSummary(Float.toString(prefs.getFloat(KEY_FONT_SIZE,
                DEFAULT_FONT_SIZE)));


        hourDigitNumberOffset.setSummary(prefs.getInt(KEY_HOUR_DIGIT_OFFSET, Math.round(DEFAULT_HOUR_DIGIT_OFFSET)) + "px");
        percentageValues[3].setSummary(prefs.getInt(KEY_HIGH_PERCENTAGE_VALUE, DEFAULT_HIGH_PERCENTAGE_VALUE) + getResources().getString(R.string.pref_battery_high_percentage_summary));
        percentageValues[1].setSummary(prefs.getInt(KEY_LOW_PERCENTAGE_VALUE, DEFAULT_LOW_PERCENTAGE_VALUE) + getResources().getString(R.string.pref_battery_low_percentage_summary));
        percentageValues[0].setSummary(prefs.getInt(KEY_CRITICAL_PERCENTAGE_VALUE, DEFAULT_CRITICAL_PERCENTAGE_VALUE) + getResources().getString(R.string.pref_battery_critical_percentage_summary));
        // Font styles are stored as strings holding Typeface constants. The default "1" equals
        // Typeface.BOLD, so an unset style shows the bold label.
        fontStyles[3].setSummary(getFontStyleString(Integer.parseInt(prefs.getString(KEY_HIGH_FONT_STYLE, "1"))));
        fontStyles[2].setSummary(getFontStyleString(Integer.parseInt(prefs.getString(KEY_FONT_STYLE, "1"))));
        fontStyles[1].setSummary(getFontStyleString(Integer.parseInt(prefs.getString(KEY_LOW_FONT_STYLE, "1"))));
        fontStyles[0].setSummary(getFontStyleString(Integer.parseInt(prefs.getString(KEY_CRITICAL_FONT_STYLE, "1"))));
    }

    /**
     * Handles the four arrow views by id. Each case updates one text field and computes both
     * totals, then movePosition sends them to the service.
     */
    public void offsetClick(View v) {

        int totalHPos = 0;
        int totalVPos = 0;
        switch (v.getId()) {
            case R.id.arrowUp:
                // Empty or non-numeric text in either field leaves the position unchanged.
                try {
                    // Example: vertical "12" and horizontal "30" makes the field show 11 and sends
                    // (11, 30).
                    totalVPos = Integer.valueOf(verticalPos.getText().toString()) - 1;
                    totalHPos = Integer.valueOf(horizontalOffset.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                if (verticalPos != null)
                    verticalPos.setText(Integer.toString(totalVPos));
                break;
            case R.id.arrowLeft:
                // With right alignment the horizontal offset runs the other way, so "left"
                // increases it. A text field that will not parse falls back to the stored
                // lockscreen horizontal offset plus or minus one.
                if (alignType == OverlayView.ALIGN_RIGHT) {
                    try {
                        // Example: with right alignment and "30" in the field, "left" gives 31.
                        totalHPos = Integer.valueOf(horizontalOffset.getText().toString()) + 1;
                    } catch (NumberFormatException e) {
                        totalHPos = prefs.getInt(KEY_LOCKSCREEN_HORIZONTAL_OFFSET, DEFAULT_LOCKSCREEN_HORIZONTAL_OFFSET) + 1;
                    }
                } else {
                    try {
                        totalHPos = Integer.valueOf(horizontalOffset.getText().toString()) - 1;
                    } catch (NumberFormatException e) {
                        totalHPos = prefs.getInt(KEY_LOCKSCREEN_HORIZONTAL_OFFSET, DEFAULT_LOCKSCREEN_HORIZONTAL_OFFSET) - 1;
                    }
                }
                // The vertical field must parse. If it does not, the method returns before the
                // horizontal field is changed or anything is sent.
                try {
                    totalVPos = Integer.valueOf(verticalPos.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                if (horizontalOffset != null)
                    horizontalOffset.setText(Integer.toString(totalHPos));
                break;
            case R.id.arrowRight:
                // This mirrors the left case. With right alignment "right" lowers the offset (30
                // becomes 29), and otherwise it raises it.
                if (alignType == OverlayView.ALIGN_RIGHT) {
                    try {
                        totalHPos = Integer.valueOf(horizontalOffset.getText().toString()) - 1;
                    } catch (NumberFormatException e) {
                        totalHPos = prefs.getInt(KEY_LOCKSCREEN_HORIZONTAL_OFFSET, DEFAULT_LOCKSCREEN_HORIZONTAL_OFFSET) - 1;
                    }
                } else {
                    try {
                        totalHPos = Integer.valueOf(horizontalOffset.getText().toString()) + 1;
                    } catch (NumberFormatException e) {
                        totalHPos = prefs.getInt(KEY_LOCKSCREEN_HORIZONTAL_OFFSET, DEFAULT_LOCKSCREEN_HORIZONTAL_OFFSET) + 1;
                    }
                }
                try {
                    totalVPos = Integer.valueOf(verticalPos.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                if (horizontalOffset != null)
                    horizontalOffset.setText(Integer.toString(totalHPos));
                break;
            case R.id.arrowDown:
                try {
                    // Example: vertical "4" and horizontal "30" makes the field show 5 and sends
                    // (5, 30).
                    totalVPos = Integer.valueOf(verticalPos.getText().toString()) + 1;
                    totalHPos = Integer.valueOf(horizontalOffset.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Moving down clamps the vertical value at zero and keeps the horizontal one, as
                // moving up does.
                if (totalVPos < 0)
                    totalVPos = 0;
                if (verticalPos != null)
                    verticalPos.setText(Integer.toString(totalVPos));
                break;
            default:
                break;
        }
        // The text field has already been updated at this point, so the shown value changes even
        // when no service connection exists to receive the send.
        movePosition(totalVPos, totalHPos);
    }

    /**
     * When the service is not connected, the call does nothing and isCustomized stays as it was.
     * The flag is set only after the send succeeds.
     */
    private void movePosition(int v, int h) {
        if (mIsBound && mService != null) {
            // arg1 carries the vertical position and arg2 the horizontal, the same order
            // OverlayHandler reads back from MSG_GET_POSITION.
            Message msg = Message.obtain(null, BatteryOverlayPercent.MSG_SET_POSITION,
                    v, h);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
                isCustomized = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the default for every customizable setting, tells the service to reset the position,
     * then recreates the activity so every summary and field is rebuilt from the new values.
     */
    private void resetAllValues() {
        // This does nothing until the service is connected. If the send throws, the prefs are
        // already committed but the activity is not restarted.
        if (mIsBound && mService != null) {
            Message msg = Message.obtain(null, BatteryOverlayPercent.MSG_RESET_POS);
            msg.replyTo = mMessenger;
            try {
                // This reads the same default SharedPreferences as the prefs field, through the
                // base context.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor edit = prefs.edit();
                // The alignment key is removed rather than written, so getAlignType falls back to
                // its default for the API level and locale.
                edit.remove(com.dorraren.overlaypercent.CustomizerPreferences.KEY_ALIGN_TYPE);
                edit.putString(KEY_ALIGN_TYPE_LOCKSCREEN, Integer.toString(OverlayView.ALIGN_CENTER));
                edit.putString("prefFontStyle", "1");
                edit.putString(KEY_HIGH_FONT_STYLE, "1");
                edit.putString(KEY_LOW_FONT_STYLE, "1");
                edit.putString(KEY_CRITICAL_FONT_STYLE, "1");
                edit.putInt(KEY_COLOR_CRITICAL, Color.RED);
                edit.putInt(KEY_COLOR_DEFAULT, Color.WHITE);
                edit.putInt(KEY_COLOR_HIGH, Color.GREEN);
                edit.putInt(KEY_COLOR_LOW, Color.YELLOW);
                edit.putInt(KEY_COLOR_OUTLINE_CRITICAL, Color.BLACK);
                edit.putInt(KEY_COLOR_OUTLINE_DEFAULT, Color.BLACK);
                edit.putInt(KEY_COLOR_OUTLINE_HIGH, Color.BLACK);
                edit.putInt(KEY_COLOR_OUTLINE_LOW, Color.BLACK);
                edit.putInt("prefCriticalPercentageValue", DEFAULT_CRITICAL_PERCENTAGE_VALUE);
                edit.putInt("prefLowPercentageValue", DEFAULT_LOW_PERCENTAGE_VALUE);
                edit.putInt("prefHighPercentageValue", DEFAULT_HIGH_PERCENTAGE_VALUE);

                // The font size, hour offset and outline width defaults depend on density and were
                // computed in onCreate, so they match this display.
                edit.putFloat(KEY_FONT_SIZE, DEFAULT_FONT_SIZE);
                edit.putInt(KEY_HOUR_DIGIT_OFFSET, Math.round(DEFAULT_HOUR_DIGIT_OFFSET));
                edit.putInt(KEY_OUTLINE_WIDTH, DEFAULT_OUTLINE_WIDTH);
                edit.putInt(KEY_LOCKSCREEN_HORIZONTAL_OFFSET, DEFAULT_LOCKSCREEN_HORIZONTAL_OFFSET);
                // Writing -1 makes the lockscreen vertical summary empty again.
                edit.putInt(KEY_LOCKSCREEN_VERTICAL_OFFSET, DEFAULT_LOCKSCREEN_VERTICAL_OFFSET);

                // The prefs are committed before MSG_RESET_POS is sent. When the service reacts, it
                // then finds the reset values already stored.
                edit.commit();
                mService.send(msg);
                // With the flag false, the onPause that follows finish() writes prefCustomPosition
                // as false instead of asking the service to save.
                isCustomized = false;
                // Restart the activity without animation to show the reset values
                final Intent intent = getIntent();
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On API 18 only, an RTL default locale makes left the fallback alignment, and on every other
     * API level the fallback is right. The stored string must be numeric, because the result
     * indexes alignmentOptions.
     */
    @SuppressLint("NewApi")
    private int getAlignType() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
                return Integer.parseInt(prefs.getString(KEY_ALIGN_TYPE, Integer.toString(OverlayView.ALIGN_LEFT)));
            else
                return Integer.parseInt(prefs.getString(KEY_ALIGN_TYPE, Integer.toString(OverlayView.ALIGN_RIGHT)));
        } else {
            return Integer.parseInt(prefs.getString(KEY_ALIGN_TYPE, Integer.toString(OverlayView.ALIGN_RIGHT)));
        }
    }

    @Override
    protected void onResume() {
        // The screen binds again on each resume, because onPause unbinds.
        super.onResume();
        doBindService();
        // The listener is registered only while the screen is resumed, so summaries are refreshed
        // only when it is visible.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // The flag is re-read because another screen may have changed prefCustomPosition while
        // this one was paused.
        isCustomized = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("prefCustomPosition", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without a preference screen, nothing is unregistered, saved or unbound on this pass.
        if (getPreferenceScreen() == null)
            Log.d(FLAG, "Warning: Null object when calling onPause()");
        else {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            if (isCustomized) {
                // mIsBound can be true while mService is still null. The NullPointerException that
                // send then throws is a RuntimeException and is caught below, which shows the
                // toast.
                if (mIsBound) {
                    Message msg = Message.obtain(null, BatteryOverlayPercent.MSG_SAVE_CUSTOM_POSITION);
                    msg.replyTo = mMessenger;
                    try {
                        mService.send(msg);
                        Log.d(FLAG, "Settings saved onPause");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        Toast.makeText(this, "Settings failed to save! Service not running.", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // commit writes synchronously, so the flag is stored before the activity stops.
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean(KEY_CUSTOM_POSITION, false).commit();
            }
            // Unbinding happens on every pause that has a preference screen, whichever branch ran
            // above.
            doUnbindService();
        }


    }

    /**
     * Fills the two position fields from a service reply. The views are looked up again if either
     * field is still null.
     */
    public void putPosValues(int v, int h) {
        if (horizontalOffset == null || verticalPos == null) {
            horizontalOffset = (EditText) findViewById(R.id.horizontalView);
            verticalPos = (EditText) findViewById(R.id.verticalView);
        }

        // setText does not move focus, so filling the fields does not trigger onFocusChange or
        // send the position back.
        horizontalOffset.setText(String.valueOf(h));
        verticalPos.setText(String.valueOf(v));
    }

    /**
     * mIsBound is set without checking the return value of bindService, and mService is filled
     * only later, in onServiceConnected.
     */
    void doBindService() {
        bindService(new Intent(this, BatteryOverlayPercent.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinding is skipped when nothing is bound, so calling this twice is harmless.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    // MSG_UNREGISTER is sent to the service before unbinding, and only while a
                    // connection exists.
                    Message msg = Message.obtain(null,
                            BatteryOverlayPercent.MSG_UNREGISTER);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * When either field loses focus, both fields are parsed and sent together. If either one fails
     * to parse, nothing is sent.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            try {
                movePosition(Integer.valueOf(verticalPos.getText().toString()), Integer.valueOf(horizontalOffset.getText().toString()));
            } catch (NumberFormatException e) {
                // Empty or invalid input: leave the position unchanged
            }
        }
    }

    /**
     * Maps a Typeface style constant to its label. Any value other than BOLD, ITALIC or
     * BOLD_ITALIC, including Typeface.NORMAL, gets the normal label.
     */
    private String getFontStyleString(int value) {
        String string;
        switch (value) {
            case Typeface.BOLD:
                string = getResources().getString(R.string.font_bold);
                break;
            case Typeface.ITALIC:
                string = getResources().getString(R.string.font_italic);
                break;
            case Typeface.BOLD_ITALIC:
                string = getResources().getString(R.string.font_bold_italic);
                break;
            default:
                string = getResources().getString(R.string.font_normal);
                break;
        }
        return string;
    }

    /**
     * Each key is checked separately, and only the summary tied to that key is refreshed. Among
     * the colours, only the default one has a summary.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals(KEY_ALIGN_TYPE)) {
            alignment.setSummary(getResources().getStringArray(
                    R.array.alignmentOptions)[getAlignType()]);
            // The summary is updated, then alignType is refreshed. MSG_GET_POSITION then asks the
            // service for the current position, because the offsets shown depend on alignment.
            alignType = getAlignType();
            if (mIsBound && mService != null) {
                Message msg = Message.obtain(null, BatteryOverlayPercent.MSG_GET_POSITION);
                msg.replyTo = mMessenger;
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        if (key.equals(KEY_ALIGN_TYPE_LOCKSCREEN)) {
            // Lockscreen alignment falls back to ALIGN_CENTER, the same value resetAllValues
            // writes.
            lockscreenAlignment.setSummary(getResources().getStringArray(
                    R.array.alignmentOptions)[Integer.parseInt(prefs.getString(KEY_ALIGN_TYPE_LOCKSCREEN,
                    Integer.toString(OverlayView.ALIGN_CENTER)))]);
        }

        if (key.equals(KEY_LOCKSCREEN_VERTICAL_OFFSET)) {
            int lockscreenVerticalValue = prefs.getInt(KEY_LOCKSCREEN_VERTICAL_OFFSET, DEFAULT_LOCKSCREEN_VERTICAL_OFFSET);
            lockscreenVerticalOffset.setSummary(lockscreenVerticalValue < 0 ? "" : lockscreenVerticalValue + "px");
        }
        if (key.equals(KEY_LOCKSCREEN_HORIZONTAL_OFFSET)) {
            lockscreenHorizontalOffset.setSummary(prefs.getInt(KEY_LOCKSCREEN_HORIZONTAL_OFFSET, DEFAULT_LOCKSCREEN_HORIZONTAL_OFFSET) + "px");
        }

        if (key.equals(KEY_COLOR_DEFAULT)) {
            colors[2].setSummary("#"
                    + Integer.toHexString(prefs.getInt(KEY_COLOR_DEFAULT,
                    Color.WHITE)));
        }
        if (key.equals(KEY_FONT_SIZE)) {
            fontSize.setSummary(Float.toString(prefs.getFloat(KEY_FONT_SIZE,
                    DEFAULT_FONT_SIZE)));
        }
        if (key.equals(KEY_HOUR_DIGIT_OFFSET)) {
            hourDigitNumberOffset.setSummary(prefs.getInt(KEY_HOUR_DIGIT_OFFSET, Math.round(DEFAULT_HOUR_DIGIT_OFFSET)) + "px");
        }
        if (key.equals(KEY_OUTLINE_WIDTH)) {
            outlineWidth.setSummary(Integer.toString(prefs.getInt(
                    KEY_OUTLINE_WIDTH, DEFAULT_OUTLINE_WIDTH)));
        }
        // Each summary is the stored number followed by a string resource. For example, the
        // default high threshold shows 90 and then that suffix.
        if (key.equals(KEY_HIGH_PERCENTAGE_VALUE))
            percentageValues[3].setSummary(prefs.getInt(KEY_HIGH_PERCENTAGE_VALUE, DEFAULT_HIGH_PERCENTAGE_VALUE) + getResources().getString(R.string.pref_battery_high_percentage_summary));
        if (key.equals(KEY_LOW_PERCENTAGE_VALUE))
            percentageValues[1].setSummary(prefs.getInt(KEY_LOW_PERCENTAGE_VALUE, DEFAULT_LOW_PERCENTAGE_VALUE) + getResources().getString(R.string.pref_battery_low_percentage_summary));
        if (key.equals(KEY_CRITICAL_PERCENTAGE_VALUE)) {
            int value = prefs.getInt(KEY_CRITICAL_PERCENTAGE_VALUE, DEFAULT_CRITICAL_PERCENTAGE_VALUE);
            percentageValues[0].setSummary(value + getResources().getString(R.string.pref_battery_critical_percentage_summary));
        }
        if (key.equals(KEY_HIGH_FONT_STYLE))
            fontStyles[3].setSummary(getFontStyleString(Integer.parseInt(prefs.getString(KEY_HIGH_FONT_STYLE, "1"))));
        if (key.equals(KEY_FONT_STYLE))
            fontStyles[2].setSummary(getFontStyleString(Integer.parseInt(prefs.getString(KEY_FONT_STYLE, "1"))));
        if (key.equals(KEY_LOW_FONT_STYLE))
            fontStyles[1].setSummary(getFontStyleString(Integer.parseInt(prefs.getString(KEY_LOW_FONT_STYLE, "1"))));
        if (key.equals(KEY_CRITICAL_FONT_STYLE))
            fontStyles[0].setSummary(getFontStyleString(Integer.parseInt(prefs.getString(KEY_CRITICAL_FONT_STYLE, "1"))));
    }

    /**
     * Called by the text size preference. The new size travels in msg.obj as a boxed Float, and
     * nothing is sent while the service is not connected.
     */
    @Override
    public void onTextSizeChanged(float value) {
        if (mIsBound && mService != null) {
            Message msg = Message.obtain(null,
                    BatteryOverlayPercent.MSG_SET_FONT_SIZE);
            msg.obj = value;
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created in a field initializer, so it runs on the main thread's looper. putPosValues can
     * therefore touch views directly. Only MSG_GET_POSITION is handled.
     */
    class OverlayHandler extends Handler {
        /**
         * arg1 is the vertical position and arg2 the horizontal one, the same order movePosition
         * uses when sending.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BatteryOverlayPercent.MSG_GET_POSITION:
                    putPosValues(msg.arg1, msg.arg2);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
