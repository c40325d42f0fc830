/*
 * Keeps one colour int in a DialogPreference: each opening of the dialog builds the swatch row and
 * resets the pending colour, taps change only that pending colour and its panel, and OK passes it
 * through the change listener before storing it.
 */
package com.dorraren.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stores a colour as an int. Its dialog shows a row of colours to tap, with the stored colour and
 * the one tapped side by side; OK stores the new one.
 */
public class ColorPickerPreference
        extends DialogPreference
        implements View.OnClickListener
{
    /**
     * Swatches are added in this order from left to right, so child 4 of the picker row is
     * Color.RED.
     */
    private static final int[] PALETTE = {Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK, Color.RED,
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};
    private int value = Color.BLACK;
    private int newValue;
    private View newPanel;


    public ColorPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_color_picker);
        setDialogTitle(R.string.dialog_color_picker);
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // The XML default must be a colour string that Color.parseColor accepts, such as
        // "#ffffff"; other text makes it throw IllegalArgumentException.
        return Color.parseColor(a.getString(index));
    }


    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // With nothing persisted, the XML default is stored at once, so later reads find it.
        value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restoreValue)
            persistInt(value);
    }


    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        // Reset on every opening, so a dialog cancelled earlier leaves no tapped colour behind.
        newValue = value;
        view.findViewById(R.id.color_panel_old).setBackgroundColor(value);
        newPanel = view.findViewById(R.id.color_panel_new);
        newPanel.setBackgroundColor(value);
        LinearLayout picker = (LinearLayout) view.findViewById(R.id.color_picker_view);
        for (int color : PALETTE)
        {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setTag(color);
            swatch.setOnClickListener(this);
            // Width 0 with weight 1 gives each of the ten swatches an equal share of the row's
            // width.
            picker.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }


    @Override
    public void onClick(View swatch)
    {
        newValue = (Integer) swatch.getTag();
        newPanel.setBackgroundColor(newValue);
    }


    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult && callChangeListener(newValue))
        {
            value = newValue;
            persistInt(value);
        }
    }
}
